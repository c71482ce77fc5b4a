/*
 * A view that shows one bitmap in a collage cell. The user can move, pinch-scale and twist it by
 * touch, or snap it with align, fit, fill and quarter-turn commands. The bitmap sits in a
 * DraggableBitmap whose current matrix is the transform onDraw paints with. Touch gestures rebuild
 * that matrix from a saved copy taken when each gesture starts. addCollage must run before the
 * align and rotate methods, which read the active bitmap without a null check. When no bitmap is
 * active, a separate imageMatrix/matrix/savedMatrix set is moved instead.
 */
package com.ralderel.oreo.collage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Vibrator;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ralderel.oreo.R;
import com.ralderel.oreo.draggable.DraggableBitmap;
import com.ralderel.oreo.helper.MatrixHelper;

public class DraggableCollage extends View {

	/**
	 * Quarter-turn angles. value is in degrees and is passed straight to Matrix.postRotate.
	 */
	public static enum DEGREE {
		D0(0), D90(90), D180(180), D270(270);
		
		int value;
		DEGREE(int val) {
			value = val;
		}
	};
	
	/**
	 * FIT and FILL rebuild the matrix through resetMatrix. The other values only translate the
	 * bitmap's bounding box against one edge or the centre of the view.
	 */
	public static enum ALIGN { LEFT, CENTER_X, RIGHT, TOP, CENTER_Y, BOTTOM, FIT, FILL };
	
    /**
     * Gesture states for the fallback path that moves matrix when no bitmap is active. EDITMODE
     * plays the same role for the active bitmap.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    
    private Matrix imageMatrix = new Matrix();
    /**
     * After initMembers and each ACTION_DOWN this is the same object as imageMatrix, so changing
     * it changes imageMatrix too.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    /**
     * Holds the last matrix built by getIniMatrix, which is then handed to the active bitmap.
     */
    private Matrix iniMatrix = new Matrix();

    int mode = NONE;
    private GestureDetectorCompat mDetector; 

    private PointF start = new PointF();
    private PointF mid = new PointF();
    public float oldDist = 1f;
    private boolean drawImage = true;
    private boolean isTarget = false;
    private OnCollageLongPressListener mLongPressListener = null;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG |
            Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private DraggableBitmap mActiveBitmap = null;
	public boolean isTouch = false;
    private EDITMODE  mEditMode = EDITMODE.NONE;
    public static enum EDITMODE { NONE, DRAG, ZOOM, ROTATE }
	private PointF mStart = new PointF();
	private PointF mMid = new PointF();
	private float mOldDistance;
	private float mNewRotation = 0f;
	/**
	 * Set when a second pointer goes down and cleared on the next ACTION_DOWN. ZOOM moves apply
	 * rotation only while it is set.
	 */
	private float[] mLastEvent;
	private float mOldRotation = 0f;
	private boolean touchMoveEndChecker = false;
	private Toast mToast;
    
    public DraggableCollage(Context context) {
    	super(context);
    	initMembers(context);
    	mDetector = new GestureDetectorCompat(context,new MyGestureListener());
    }
    
    public DraggableCollage(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	initMembers(context);
    	mDetector = new GestureDetectorCompat(context,new MyGestureListener());
    }

    public Matrix getImageMatrix(){
    	return imageMatrix;		
    }
    
    public void setImageMatrix(Matrix imageMatrix){
    	this.imageMatrix = imageMatrix;
    }
    
    private void initMembers(Context context){
        matrix = getImageMatrix();
    }
    
    public void setOnLongPressListener(OnCollageLongPressListener onLongPressListener) {
        mLongPressListener = onLongPressListener;
    }
    
    /**
     * Receives every touch event through mDetector and forwards only long presses, and only when a
     * listener is set.
     */
    public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures"; 
   
        @Override
        public void onLongPress(MotionEvent e) {
        	if(mLongPressListener != null)
        		mLongPressListener.onLongPress(e);
        }
    }
    
    /**
     * Reads the bitmap's current angle from its matrix and picks the target quarter turn. It then
     * rotates by the difference around the centre of the bitmap's on-screen bounding box, so the
     * image turns in place. From 0 degrees with isLeft it lands on 90. From an unaligned 10
     * degrees it snaps back to 0 instead of adding a turn.
     */
    public void rotateCounterClockwiseToPerpendicular(boolean isLeft) {
    	RectF rec = new RectF(0, 0, mActiveBitmap.mBitmap.getWidth(), mActiveBitmap.mBitmap.getHeight());
    	mActiveBitmap.getCurrentMatrix().mapRect(rec);
    	MatrixHelper mtxData = MatrixHelper.getMatrixData(mActiveBitmap.getCurrentMatrix());
    	float currentDegree = (float)Math.toDegrees(mtxData.getRadian());
    	float finalDegree;
    	if(isLeft) {
    		finalDegree = calculatePerpendicularDegree(currentDegree, 90).value;
    	} else {
    		finalDegree = calculatePerpendicularDegree(currentDegree, -90).value;
    	}
    	
        mActiveBitmap.getCurrentMatrix().postRotate(finalDegree - currentDegree, rec.left + rec.width() / 2f, rec.top + rec.height() / 2f);
        invalidate();
    }
    
    /**
     * Adds addedDegree, wraps into 0..360, and returns D90, D180 or D270 when the result is within
     * one degree of those; anything else gives D0. When the sum is not a multiple of 90, the loop
     * finds the nearest multiple i and returns i minus addedDegree, which is the current angle
     * snapped to its own nearest quarter. Example: current 50 plus 90 gives 140, nearest 180, so
     * 180 − 90 = 90 and D90. Current 10 plus 90 gives 100, nearest 90, result 0 and D0.
     */
    private DEGREE calculatePerpendicularDegree(float currentDegree, float addedDegree) {
    	float toDegree = (currentDegree + addedDegree + 360) % 360;
    	float finalDegree = toDegree;
    	// if moving degree not in perpendicular: reduce difference with closet perpendicular line
    	if(Math.round(toDegree)%90 != 0) {
    		float min = 90f;
    		for(int i = 0 ; i <= 360 ; i+=90) {
    			if(Math.abs(i - toDegree) < min) {
    				min = Math.abs(i - toDegree);
    				finalDegree = (i - addedDegree + 360) % 360;
    			}
    		}
    	}
    	return finalDegree >= 89f && finalDegree <= 91f ? DEGREE.D90 : 
    		finalDegree >= 179f && finalDegree <= 181f ? DEGREE.D180 : 
    			finalDegree >= 269f && finalDegree <= 271f ? DEGREE.D270 : DEGREE.D0;
    }

    /**
     * For FIT and FILL, a false result from resetMatrix calls noticeCannotMove, but the new matrix
     * is applied either way.
     */
    public void performAlign(ALIGN alignState) {
    	if(alignState == ALIGN.FIT) {
    		if(!resetMatrix(getWidth(), getHeight(), true, false))
				noticeCannotMove();
            invalidate();
    	} else if(alignState == ALIGN.FILL){
    		if(!resetMatrix(getWidth(), getHeight(), false, false))
    			noticeCannotMove();
            invalidate();
    	} else {
    		float moveX = 0f, moveY = 0f;
    		RectF rec = new RectF(0, 0, mActiveBitmap.mBitmap.getWidth(), mActiveBitmap.mBitmap.getHeight());
    		mActiveBitmap.getCurrentMatrix().mapRect(rec);
	    	float minX = rec.left, maxX = rec.right, minY = rec.top, maxY = rec.bottom;
	    	switch (alignState) {
				case CENTER_X:
					// Shifts the box so its centre lands on the view centre. With width 400, minX
					// 50 and maxX 250, moveX is (400 − 250 − 50) / 2 = 50, moving the box to
					// 100..300.
					moveX = (getWidth() - maxX - minX) / 2f;
					break;
				case LEFT:
					moveX = -minX;
					break;
				case RIGHT:
					moveX = getWidth() - maxX;
					break;
				case CENTER_Y:
					moveY = (getHeight() - maxY - minY) / 2f;
					break;
				case TOP:
					moveY = -minY;
					break;
				case BOTTOM:
					moveY = getHeight() - maxY;
					break;
				default:
					break;
	    	}
	    	
			// Each case sets only one of moveX and moveY, so this sum is the size of that single
			// shift. A shift of five pixels or less is still applied but also triggers the notice.
			if (Math.abs(moveX + moveY) <= 5f) {
	            noticeCannotMove();
	        }
	    	
	    	mActiveBitmap.getCurrentMatrix().postTranslate(moveX, moveY);
	    	invalidate();
    	}
    }
    
    /**
     * Builds the toast once and reuses it on later calls, then vibrates for 100 ms.
     */
    public void noticeCannotMove() {
	    if(mToast == null)
	    	mToast = Toast.makeText(getContext(), R.string.error_crop_page_move_no_effect, Toast.LENGTH_SHORT);
	    
	    mToast.show();
	    Vibrator vb = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vb.vibrate(100);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event first, so long presses are caught whatever the
        // edit mode.
        this.mDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN :
				// Rebinds matrix to imageMatrix and saves the bitmap's matrix as the base that
				// every following move rebuilds from.
				matrix = getImageMatrix();
				isTouch = true;
				touchMoveEndChecker = true;
				mLastEvent = null;
				mEditMode = EDITMODE.DRAG;
				mStart.set(event.getX(),event.getY());
				if(mActiveBitmap!=null){
					mActiveBitmap.setSavedMatrix(mActiveBitmap.getCurrentMatrix());
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				touchMoveEndChecker = false;
				if(mActiveBitmap != null){
					mOldDistance = spacing(event);
					// If the two fingers are 10 px apart or less, no zoom baseline is taken. The
					// mode stays DRAG, so ACTION_MOVE never divides by a tiny distance.
					if (mOldDistance > 10f) {
						mActiveBitmap.setSavedMatrix(mActiveBitmap.getCurrentMatrix());
						midPoint(mMid, event);
						mEditMode = EDITMODE.ZOOM;
					}
					// Only marks that a second finger went down. The rotation baseline is
					// mOldRotation.
					mLastEvent = new float[4];
					mLastEvent[0] = event.getX(0);
					mLastEvent[1] = event.getX(1);
					mLastEvent[2] = event.getY(0);
					mLastEvent[3] = event.getY(1);
					// The angle of the line between the fingers when the second one lands. Each
					// move rotates by the change from this angle.
					mOldRotation = rotation(event);
					break;
				}else{
					// Fallback pinch on matrix when no bitmap is active, with the same 10 px
					// guard.
					oldDist = spacing(event);
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				}
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers ends the gesture. The remaining finger does nothing
				// until a fresh ACTION_DOWN starts a drag.
				mEditMode = EDITMODE.NONE;
				mode = NONE;
				break;
	        case MotionEvent.ACTION_MOVE:
            	
				touchMoveEndChecker = false;
				if (mActiveBitmap != null) {
					if (mEditMode == EDITMODE.DRAG) {
						// Each move restarts from the saved matrix and applies the total offset
						// from the down point, so errors do not build up across events.
						mActiveBitmap.setCurrentMatrix(mActiveBitmap.getSavedMatrix());

						float moveX = event.getX() - mStart.x;
						float moveY = event.getY() - mStart.y;
						float scrW = this.getWidth();
						float scrH = this.getHeight();

						// keep at least a quarter of the view covered by the bitmap
						RectF rec = new RectF(0, 0, mActiveBitmap.mBitmap.getWidth(), mActiveBitmap.mBitmap.getHeight());
						mActiveBitmap.getCurrentMatrix().mapRect(rec);
				    	float minX = rec.left, maxX = rec.right, minY = rec.top, maxY = rec.bottom;
						// limitW and limitH are a quarter of the view, from integer division. The
						// bitmap's right edge may not go left of limitW, and its left edge may not
						// go right of width − limitW; the vertical edges follow the same rule.
						// Example: width 400 gives limitW 100. With maxX 150 and a drag of −80 the
						// edge would reach 70, so moveX gains 30 to become −50 and the edge stops
						// at 100.
						float limitW = getWidth()/4;
						float limitH = getHeight()/4;
						//right
						if(maxX + moveX <= limitW){
							moveX += limitW - (maxX + moveX);
						}
						// left
						if(minX + moveX >= scrW - limitW){
							moveX += scrW - limitW - (minX + moveX);
						}
						
						//bottom
						if(maxY + moveY <= limitH){
							moveY += limitH - (maxY + moveY);
						}

						// top
						if(minY + moveY >= scrH - limitH){
							moveY += scrH - limitH - (minY + moveY);
						}
						
						mActiveBitmap.getCurrentMatrix().postTranslate(moveX, moveY);

					} else if (mEditMode == EDITMODE.ZOOM && event.getPointerCount() == 2) {
						float newDistance = spacing(event);
						mActiveBitmap.setCurrentMatrix(mActiveBitmap.getSavedMatrix());
						if (newDistance > 10) {
							// Scale is relative to the finger spacing at pointer-down and is
							// applied about the midpoint taken then. Spreading the fingers to
							// twice the gap doubles the image.
							float scale = newDistance / mOldDistance;
							mActiveBitmap.getCurrentMatrix().postScale(scale, scale, mMid.x, mMid.y);
						}
						
						
						if (mLastEvent != null) {
							mNewRotation = rotation(event);
							// Rotation is the change in finger angle. It is applied after scaling,
							// around the centre of the scaled bitmap's bounding box.
							float r = mNewRotation - mOldRotation;
							RectF rec = new RectF(0, 0, mActiveBitmap.mBitmap.getWidth(), mActiveBitmap.mBitmap.getHeight());
							mActiveBitmap.getCurrentMatrix().mapRect(rec);
				            mActiveBitmap.getCurrentMatrix().postRotate(r, rec.left + rec.width() / 2f, rec.top + rec.height() / 2f);
						}
					}
				}else{
					// Fallback drag and pinch on matrix, each rebuilt from savedMatrix.
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the transformation in the matrix of points
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
			            if (newDist > 10f) {
			                matrix.set(savedMatrix);
			                float scale = (newDist / oldDist);
			                matrix.postScale(scale, scale, mid.x, mid.y);
			            }
					}
				}
				// falls through to the touch-end handling
			case MotionEvent.ACTION_UP:
				isTouch = false;

				if(touchMoveEndChecker){
				}
				touchMoveEndChecker=true;
				break;
        }
    	// Every handled event ends by storing matrix as imageMatrix and redrawing. Returning true
    	// keeps the view receiving the rest of the gesture.
    	setImageMatrix(matrix);
    	invalidate();
        return true;
    }

    // rotate a point
    private PointF calculateRotatePoint (float start_x, float start_y, float pivot_x, float pivot_y, double radian) {
    	// Standard 2D rotation of the start point about the pivot by radian. With pivot (0,0),
    	// point (1,0) and radian π/2, the result is about (0,1).
    	float rotate_x = (float)(pivot_x + (start_x - pivot_x) * Math.cos(radian) - (start_y - pivot_y) * Math.sin(radian));
    	float rotate_y = (float)(pivot_y + (start_x - pivot_x) * Math.sin(radian) + (start_y - pivot_y) * Math.cos(radian));
    	return new PointF(rotate_x, rotate_y);
    }
    
    public DraggableBitmap getActiveBitmap(){
    	return  mActiveBitmap;
    }
    
    
    /**
     * Rebuilds the bitmap's matrix from scratch, scaled to fit or fill the given size. The angle
     * is the quarter turn nearest the current one, or 0 when isFixAngle is set. The new matrix is
     * applied even when success is false; false only means the change is too small to see. With no
     * bitmap it returns true and does nothing.
     */
    public boolean resetMatrix(int width, int height, boolean isFullImageInside, boolean isFixAngle) {
    	boolean success = true;
    	if(mActiveBitmap != null && mActiveBitmap.mBitmap != null) {
    		float currentDegree = 0;
    		if(!isFixAngle) {
	    		MatrixHelper mtxData = MatrixHelper.getMatrixData(mActiveBitmap.getCurrentMatrix());
	    		currentDegree = (float)Math.toDegrees(mtxData.getRadian());
    		}
    		iniMatrix = getIniMatrix(calculatePerpendicularDegree(currentDegree, 0),
    				isFullImageInside, 
    				width, 
    				height, 
					mActiveBitmap.mBitmap.getWidth(),
					mActiveBitmap.mBitmap.getHeight());
    		
    		if(mActiveBitmap.getCurrentMatrix() != null) {
	    		MatrixHelper oldMtxData = MatrixHelper.getMatrixData(mActiveBitmap.getCurrentMatrix());
	    		MatrixHelper newMtxData = MatrixHelper.getMatrixData(iniMatrix);
	    		
	    		// max diff is 10 pixel, degree diff is 4 (rad 0 ~ 0.06981)
	    		if(Math.abs(oldMtxData.getScale() - newMtxData.getScale()) * Math.max(mActiveBitmap.mBitmap.getWidth(), mActiveBitmap.mBitmap.getHeight()) < 10f &&
	    			Math.abs(oldMtxData.getRadian() - newMtxData.getRadian()) < 0.06981317007977318) {
	    			success = false;
	    		}
    		}
    		
    		mActiveBitmap.setCurrentMatrix(iniMatrix);
    	}
    	
    	return success;
    }

    public void addCollage(DraggableBitmap dBitmap, int width, int height, boolean isFullImageInside){
    	// Places a new bitmap at 0 degrees, centred and scaled to the cell, and makes it the
    	// active bitmap. The previous bitmap is replaced without being recycled.
    	iniMatrix = getIniMatrix(isFullImageInside, width, height, dBitmap.mBitmap.getWidth(), dBitmap.mBitmap.getHeight());
    	dBitmap.setCurrentMatrix(iniMatrix);
        mActiveBitmap = dBitmap;
    }
    
    private Matrix getIniMatrix(boolean isFullImageInside, int width, int height, int bmpWidth, int bmpHeight) {
    	return getIniMatrix(DEGREE.D0, isFullImageInside, width, height, bmpWidth, bmpHeight);
    }
    
    /**
     * Scale is the smaller (fit) or larger (fill) of the cell-to-bitmap ratios. For 90 and 270 the
     * bitmap sides are swapped, so the turned image is the one measured. The scaled, unrotated
     * bitmap is centred first and then turned about the cell centre, which keeps it centred. The
     * +1 makes the image overshoot the cell by about one pixel. Example: cell 400×300, bitmap
     * 800×400, fit: min(401/800, 301/400) = 0.50125, size 401×200.5, offset (−0.5, 49.75). Fill
     * uses 0.7525, size 602×301, offset (−101, −0.5).
     */
    private Matrix getIniMatrix(DEGREE degree, boolean isFullImageInside, int width, int height, int bmpWidth, int bmpHeight) {
		Matrix marginMtx = new Matrix();

		int rotateBmpWidth = bmpWidth;
		int rotateBmpHeight = bmpHeight;
		if(degree == DEGREE.D90 || degree == DEGREE.D270) {
			rotateBmpWidth = bmpHeight;
			rotateBmpHeight = bmpWidth;
		}
		
		float scale;
        if(isFullImageInside) {
        	scale = Math.min((float)(width + 1) / rotateBmpWidth, (float)(height + 1) / rotateBmpHeight);
        } else {
        	scale = Math.max((float)(width + 1) / rotateBmpWidth, (float)(height + 1) / rotateBmpHeight);
        }
        marginMtx.postScale(scale, scale);
        marginMtx.postTranslate((width - bmpWidth * scale) / 2f, (height - bmpHeight * scale) / 2f);
        marginMtx.postRotate(degree.value, width/2, height/2);
        
        Matrix ret = new Matrix();
        ret.postConcat(marginMtx);
        return ret;
    }
    
    public Bitmap getActiveCollageImage() {
    	return mActiveBitmap.mBitmap;
    }
    
	private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }
	
    // scale either x or y, target should be decreased by this rate to adapt new view scale
    public static PointF calculateMove(float x, float y, float scale, float radian, float importWidth, float importHeight, float realBmpWidth, float realBmpHeight) {
        // calculate distance by ratio
    	float moveX = x / scale;
    	// These steps map a screen offset into bitmap pixels. They undo the view scale, undo the
    	// rotation by turning through −radian, and then divide by the ratio of import size to real
    	// size.
    	float moveY = y / scale;
    	
        // calculate by rotate 
        float rotateExtraX = (float) (moveX * Math.cos(radian) + moveY * Math.sin(radian));
        float rotateExtraY = (float) (- moveX * Math.sin(radian) + moveY * Math.cos(radian));
        
        // if layer bitmap larger than import bitmap -> narrow to adapt import bitmap
        float scaleDiffX = importWidth / realBmpWidth;
        float scaleDiffY = importHeight / realBmpHeight;
        
        // Example: x 10, y 0, scale 2, radian 0, importWidth 500 and realBmpWidth 1000 give 5,
        // then 5 / 0.5 = 10.
        rotateExtraX = rotateExtraX / scaleDiffX;
        rotateExtraY = rotateExtraY / scaleDiffY;
        
        return new PointF(rotateExtraX, rotateExtraY);
	}
    
    
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    
	/**
	 * Angle in degrees, between −180 and 180, of the vector from the second pointer to the first.
	 */
	private float rotation(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double rad = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(rad);
	}
	
    public void hideImage() {
    	// Only stops painting; the bitmap and its matrix are kept.
    	drawImage = false;
    	invalidate();
    }
    
    public void showImage() {
    	drawImage = true;
    	invalidate();
    }

    public boolean isTarget() {
		return isTarget;
	}

	public void setTarget(boolean isTarget) {
		// While set, onDraw paints the bitmap at alpha 100 out of 255 instead of fully opaque.
		this.isTarget = isTarget;
		invalidate();
	}

	@Override
    @SuppressLint({ "DrawAllocation", "NewApi" })
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF bitmapRect = getInnerBitmapSize();
        if (bitmapRect != null && drawImage) {
	        // A recycled bitmap cannot be drawn, so a cell left recycled or nulled by destroy is
	        // simply painted empty.
	        if(mActiveBitmap != null && mActiveBitmap.mBitmap != null && !mActiveBitmap.mBitmap.isRecycled() && mActiveBitmap.getCurrentMatrix() != null) {	        
	        	if(isTarget) {
	        		mPaint.setAlpha(100);
	        	} else {
	        		mPaint.setAlpha(255);
	        	}
	        	canvas.drawBitmap(mActiveBitmap.mBitmap, mActiveBitmap.getCurrentMatrix(), mPaint);
	        }
        }
    }
    
    public RectF getInnerBitmapSize() {
	    // Maps the view bounds (0, 0, width, height) through imageMatrix and returns a new rect
	    // each call.
	    RectF bitmapRect = new RectF();
	    //Get the dimensions of the view
		bitmapRect.right = this.getWidth();
		bitmapRect.bottom = this.getHeight();
		//Map the rect to the image view matrix
		Matrix m = getImageMatrix();
		m.mapRect(bitmapRect);
		return bitmapRect;
    }
    
    public void clearListWithoutRecycle() {
    	try {
    		// Drops the reference without recycling, so the caller can still use the bitmap. The
    		// catch absorbs the error when no bitmap is active.
    		mActiveBitmap.mBitmap = null;
		} catch (Exception e) { }
    }
    
    // destroy manual for avoid wait for garbage collector
    public void destroy() {
    	// A cell without an active bitmap has nothing to recycle or clear.
    	try {
    		mActiveBitmap.mBitmap.recycle();
    		// Nulling after recycle makes onDraw's null check skip the cell.
    		mActiveBitmap.mBitmap = null;
		} catch (Exception e) { }
    }
    
    public interface OnCollageLongPressListener {
    	void onLongPress(MotionEvent e);
    }
}
