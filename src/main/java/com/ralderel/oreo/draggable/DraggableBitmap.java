/*
 * Holds one bitmap placed on an editing canvas together with its state: a current and a saved
 * transform matrix, a touch flag, a flip toggle, an optional sticker id, doodle colour and
 * texture, a frame flag and optional text data. The matrix setters store copies, so later changes
 * to the caller's Matrix do not move this item. updateBitmap swaps in a new bitmap and shifts the
 * current matrix so the new image stays centred where the old one was.
 */
package com.ralderel.oreo.draggable;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;

import com.ralderel.oreo.util.Texture;

public class DraggableBitmap {

	public Bitmap mBitmap;
	private boolean touched;
	private boolean isFlip = false;
	/**
	 * Stays -1 until setStickerId is called.
	 */
	private int stickerId = -1;

	private boolean isDoodle = false;
	private int doodleColor = -1;
	private Texture doodleTexture = Texture.NONE;
	
	private boolean isFrameImage = false;

	private Matrix currentMatrix = null;
	private Matrix savedMatrix = null;

	/**
	 * Null for items made without text data; updateTextBitmapData writes into this object, so it
	 * needs one passed to the first constructor.
	 */
	private TextBitmapData txtData;

	public DraggableBitmap(Bitmap b, TextBitmapData txtData) {
		this.mBitmap = b;
		this.txtData = txtData;
	}

	public DraggableBitmap(Bitmap b, boolean isFrameImage) {
		this(b, null);
		this.isFrameImage = isFrameImage;
	}

	public DraggableBitmap(Bitmap b) {
		this(b, null);
	}

	public boolean isHasTextData() {
		return txtData != null;
	}

	public void updateTextBitmapData(String txt, int color, Typeface font) {
		this.txtData.text = txt;
		this.txtData.color = color;
		this.txtData.font = font;
	}

	public TextBitmapData getTextData() {
		return this.txtData;
	}

	public void setCurrentMatrix(Matrix m) {
		this.currentMatrix = null;

		currentMatrix = new Matrix(m);
	}

	public void setSavedMatrix(Matrix m) {
		savedMatrix = null;

		savedMatrix = new Matrix(m);
	}

	public Matrix getCurrentMatrix() {
		return this.currentMatrix;
	}

	public Matrix getSavedMatrix() {
		return this.savedMatrix;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}

	public boolean isFlip() {
		return isFlip;
	}

	public void toggleFlip() {
		isFlip = !isFlip;
	}

	public boolean isDoodle() {
		return isDoodle;
	}

	public void setDoodle(boolean isDoodle) {
		this.isDoodle = isDoodle;
	}

	public int getDoodleColor() {
		return doodleColor;
	}

	public void setDoodleColor(int doodleColor) {
		this.doodleColor = doodleColor;
	}

	public Texture getDoodleTexture() {
		return doodleTexture;
	}

	public void setDoodleTexture(Texture doodleTexture) {
		this.doodleTexture = doodleTexture;
	}

	public boolean isFrameImage() {
		return isFrameImage;
	}
	
	public int getStickerId() {
		return this.stickerId;
	}
	
	public void setStickerId(int stickerId) {
		this.stickerId = stickerId;
	}

	public void updateBitmap(Bitmap bmp) {
		int diffWidth, diffHeight;
		float[] f = new float[9];
		// setCurrentMatrix must have been called first, since both this line and the postTranslate
		// below use currentMatrix.
		getCurrentMatrix().getValues(f);
		// Only the X scale is read, so the same factor is applied to the vertical shift.
		float scale = f[Matrix.MSCALE_X]; //f[0] = scaleX, f[4] = scaleY

		// Example: old width 200, new width 100, scale 2 gives (200 - 100) * 2 / 2 = 100, so the
		// smaller image moves 100 pixels right to keep the old centre; the int cast truncates
		// toward zero, and a larger new image gives a negative shift.
		diffWidth = (int) ((mBitmap.getWidth() - bmp.getWidth()) * scale / 2f);
		diffHeight = (int) ((mBitmap.getHeight() - bmp.getHeight()) * scale / 2f);
		mBitmap = bmp;
		currentMatrix.postTranslate(diffWidth, diffHeight);
	}

	public static class TextBitmapData {
		public String text;
		public int color;
		public Typeface font;

		public TextBitmapData(String text, int color, Typeface font) {
			this.text = text;
			this.color = color;
			this.font = font;
		}
	}

}
