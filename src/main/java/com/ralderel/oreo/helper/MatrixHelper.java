/*
 * Breaks an Android Matrix into translation, the raw scale entries, a uniform scale and a rotation
 * angle in radians, optionally after mirroring the bitmap within its own width.
 */
package com.ralderel.oreo.helper;

import android.graphics.Matrix;

public class MatrixHelper {
    float x;
    float y;
    float scale;
    float scaleX;
    float scaleY;
    float radian;
    public MatrixHelper(float x, float y, float scale, float scaleX, float scaleY, float radian){
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.radian = radian;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScale() {
        return scale;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getRadian() {
        return radian;
    }

    /**
     * The flip is pre-concatenated, so it acts on bitmap coordinates before oriMtx does: a point
     * at x maps to bmpWidth - x. Working on a copy leaves oriMtx unchanged.
     */
    public static MatrixHelper getMatrixData(Matrix oriMtx, boolean isFlip, float bmpWidth){
        Matrix mtx = new Matrix(oriMtx);

        if(isFlip) {
            Matrix flipHorizontalMtx = new Matrix();
            flipHorizontalMtx.setScale(-1, 1);
            flipHorizontalMtx.postTranslate(bmpWidth, 0);
            mtx.preConcat(flipHorizontalMtx);
        }
        return getMatrixData(mtx);
    }

    public static MatrixHelper getMatrixData(Matrix mtx){
        float[] v = new float[9];
        mtx.getValues(v);
        float x = v[Matrix.MTRANS_X];
        float y = v[Matrix.MTRANS_Y];
        float scalex = v[Matrix.MSCALE_X];
        float scaley = v[Matrix.MSCALE_Y];
        float skewy = v[Matrix.MSKEW_Y];
        float skewx = v[Matrix.MSKEW_X];
        // Assumes rotation plus uniform scale as in the layout below, with scale as the length of
        // the first column; a 90-degree turn at scale 2 (scalex 0, skewx -2, skewy 2) gives scale
        // 2 and angle pi/2.
        float scale = (float)Math.sqrt(scalex * scalex + skewy * skewy);
        float angle_rad = (float)-Math.atan2(skewx, scalex);

        /*
        [　scale*cosθ,  -scale*sinθ,  translateX]
        [　scale*sinθ,   scale*cosθ,  translateY]
        [　     0,        0,          1      ]]
        */
        return new MatrixHelper(x, y, scale, scalex, scaley, angle_rad);
    }
}
