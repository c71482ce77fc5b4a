/*
 * Holds an ordered list of overlay bitmaps, each with its own transform matrix, and both renders
 * and edits them. A touch picks the topmost non-frame item under the finger and moves it to the
 * end of the list. One finger then drags it, and two fingers scale and rotate it, each move
 * rebuilding from the matrix saved when the gesture began. Every change of the active item goes
 * through setActive, so the listener is told and the white outline is redrawn. Textured doodles
 * are rendered into cached bitmaps held for each item.
 */
package com.ralderel.oreo.draggable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralderel.oreo.helper.DrawHelper;
import com.ralderel.oreo.util.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The decoration canvas: stickers, stamps, text and frame pieces drawn in list order (frame pieces
 * last, as the save draws the frame over the stickers). Touch picks, drags, scales and rotates.
 */
public class DraggableImageView extends View {

	public interface OnStickerActiveListener {
		void onStickerActive(boolean isActive, DraggableBitmap activeBmp);
	}

	/**
	 * NONE ignores moves, DRAG translates the active item, and ZOOM scales and rotates it with two
	 * pointers.
	 */
	private enum EDITMODE { NONE, DRAG, ZOOM }

	private List<DraggableBitmap> mOverlayList = new ArrayList<>();
	private DraggableBitmap mActiveBitmap = null;
	private OnStickerActiveListener mListener = null;
	/**
	 * When true, a touch down keeps the current active item instead of picking a new one under the
	 * finger.
	 */
	private boolean mForceLatestOnly = false;
	/**
	 * Multiplier colour that onDraw applies to frame pieces; white leaves their pixels unchanged.
	 */
	private int mFrameColor = Color.WHITE;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private EDITMODE mEditMode = EDITMODE.NONE;
	/**
	 * mStart is the first finger's down point; mMid, mOldDistance and mOldRotation hold the
	 * two-finger midpoint, spacing and angle at the moment ZOOM began.
	 */
	private PointF mStart = new PointF();
	private PointF mMid = new PointF();
	private float mOldDistance;
	private float mOldRotation;
	// textured stamps, rendered once for each bitmap, texture and colour instead of on every frame
	private Map<DraggableBitmap, Bitmap> mTextured = new HashMap<>();
	/**
	 * Records the inputs each cached bitmap was rendered from; a different key forces a new
	 * render.
	 */
	private Map<DraggableBitmap, String> mTexturedAs = new HashMap<>();

	public DraggableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStrokeWidth(2f);
	}

	public void setOnStickerActiveListener(OnStickerActiveListener listener) {
		mListener = listener;
	}

	public DraggableBitmap getActiveBitmap() {
		return mActiveBitmap;
	}

	/**
	 * The active item if it is a text item, otherwise null.
	 */
	public DraggableBitmap getActiveBitmapText() {
		return mActiveBitmap != null && mActiveBitmap.isHasTextData() ? mActiveBitmap : null;
	}

	public List<DraggableBitmap> getStickerOverlayList() {
		return mOverlayList;
	}

	public void addOverlaySticker(DraggableBitmap dBmp, int x, int y) {
		Matrix m = new Matrix();
		// Translation only, so the bitmap's top left corner lands at (x, y) in view coordinates,
		// unscaled and unrotated.
		m.postTranslate(x, y);
		dBmp.setCurrentMatrix(m);
		mOverlayList.add(dBmp);
		invalidate();
	}

	/**
	 * Makes the newest non-frame item active. With forceLatestOnly, touches move only that item
	 * until disableForceFocusOnLatestOnly.
	 */
	public void focusLatestSticker(boolean forceLatestOnly) {
		mForceLatestOnly = forceLatestOnly;
		DraggableBitmap latest = null;
		// Scans the whole list and keeps the last non-frame item, which is the topmost; latest
		// stays null when the list holds only frame pieces or nothing.
		for (DraggableBitmap db : mOverlayList) {
			if (!db.isFrameImage()) latest = db;
		}
		setActive(latest);
	}

	public void disableForceFocusOnLatestOnly() {
		mForceLatestOnly = false;
	}

	/**
	 * Unlike clearSelection, this leaves the force-latest mode as it is.
	 */
	public void activeBitmapNull() {
		setActive(null);
	}

	public void clearSelection() {
		mForceLatestOnly = false;
		setActive(null);
	}

	private void setActive(DraggableBitmap dBmp) {
		mActiveBitmap = dBmp;
		if (mListener != null) mListener.onStickerActive(dBmp != null, dBmp);
		invalidate();
	}

	/**
	 * Mirrors the active item across its own vertical centre line.
	 */
	public void flipActiveBitmap() {
		if (mActiveBitmap == null) return;
		Matrix flip = new Matrix();
		flip.setScale(-1, 1);
		// Scaling x by -1 about 0 mirrors the bitmap into negative x, and shifting it by the width
		// brings it back onto 0 to width; for example, with width 100, x 0 maps to 100 and 100
		// maps to 0. preConcat applies this in bitmap space, before the current transform, so the
		// item stays in place on screen.
		flip.postTranslate(mActiveBitmap.mBitmap.getWidth(), 0);
		mActiveBitmap.getCurrentMatrix().preConcat(flip);
		mActiveBitmap.toggleFlip();
		invalidate();
	}

	/**
	 * Removes the active item without recycling its bitmap (the sticker menu reuses it).
	 */
	public void deleteActiveSticker() {
		if (mActiveBitmap == null) return;
		mOverlayList.remove(mActiveBitmap);
		// Drops the cached textured copy together with the item.
		mTextured.remove(mActiveBitmap);
		setActive(null);
	}

	public void clearFrameImage() {
		for (Iterator<DraggableBitmap> it = mOverlayList.iterator(); it.hasNext(); ) {
			if (it.next().isFrameImage()) it.remove();
		}
		invalidate();
	}

	public void setFrameImageColor(int color) {
		mFrameColor = color;
		invalidate();
	}

	/**
	 * The view shrinks (or grows back) by these factors around its top left, so every item follows.
	 */
	public void scaleToFrame(float scaleX, float scaleY) {
		for (DraggableBitmap db : mOverlayList) {
			// postScale with no pivot scales about the view origin after each item's existing
			// transform; for example, 0.5 moves an item at (200, 100) to (100, 50) and halves its
			// size.
			db.getCurrentMatrix().postScale(scaleX, scaleY);
		}
		invalidate();
	}

	public void destroy() {
		// Only the references are dropped here; no bitmap is recycled.
		mOverlayList.clear();
		mTextured.clear();
		mActiveBitmap = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK strips the pointer index, so secondary pointer down and up events match the
		// POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mStart.set(event.getX(), event.getY());
				if (!mForceLatestOnly) {
					DraggableBitmap picked = pick(event.getX(), event.getY());
					if (picked != null) {
						// The picked item comes to the top, so it is also the latest one.
						mOverlayList.remove(picked);
						mOverlayList.add(picked);
					}
					setActive(picked);
				}
				if (mActiveBitmap != null) {
					// Snapshot at gesture start: each move restarts from the saved matrix and
					// applies the total offset since the down point, so the offsets do not pile up
					// from event to event.
					mActiveBitmap.setSavedMatrix(mActiveBitmap.getCurrentMatrix());
					mEditMode = EDITMODE.DRAG;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mOldDistance = spacing(event);
				// Fingers closer than 10 pixels are ignored, which keeps the starting distance
				// from being tiny enough to make the scale ratio explode.
				if (mActiveBitmap != null && mOldDistance > 10f) {
					mActiveBitmap.setSavedMatrix(mActiveBitmap.getCurrentMatrix());
					mMid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					mOldRotation = rotation(event);
					mEditMode = EDITMODE.ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mActiveBitmap == null) break;
				if (mEditMode == EDITMODE.DRAG) {
					mActiveBitmap.setCurrentMatrix(mActiveBitmap.getSavedMatrix());
					mActiveBitmap.getCurrentMatrix().postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
				} else if (mEditMode == EDITMODE.ZOOM && event.getPointerCount() == 2) {
					mActiveBitmap.setCurrentMatrix(mActiveBitmap.getSavedMatrix());
					Matrix m = mActiveBitmap.getCurrentMatrix();
					float newDistance = spacing(event);
					if (newDistance > 10f) {
						// The scale is relative to the spacing at gesture start, about the
						// starting midpoint; for example, fingers 100 apart at the start and 150
						// now give 1.5.
						float scale = newDistance / mOldDistance;
						m.postScale(scale, scale, mMid.x, mMid.y);
					}
					// The rotation pivots on the bitmap centre mapped through the already scaled
					// matrix, so the item turns in place by the change in the fingers' angle since
					// the start.
					float[] c = {mActiveBitmap.mBitmap.getWidth() / 2f, mActiveBitmap.mBitmap.getHeight() / 2f};
					m.mapPoints(c);
					m.postRotate(rotation(event) - mOldRotation, c[0], c[1]);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// Lifting any pointer ends the gesture, and the remaining finger does nothing
				// until the next ACTION_DOWN.
				mEditMode = EDITMODE.NONE;
				break;
		}
		// Always consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}

	// topmost non-frame item whose bitmap contains the point
	private DraggableBitmap pick(float x, float y) {
		Matrix inverse = new Matrix();
		// Walks from the end of the list, where the last-drawn items sit, so the item visually on
		// top wins.
		for (int i = mOverlayList.size() - 1; i >= 0; i--) {
			DraggableBitmap db = mOverlayList.get(i);
			// An item whose matrix cannot be inverted, such as one at zero scale, cannot be hit
			// and is skipped.
			if (db.isFrameImage() || !db.getCurrentMatrix().invert(inverse)) continue;
			float[] p = {x, y};
			inverse.mapPoints(p);
			// The test runs in bitmap coordinates with inclusive edges, so scale and rotation are
			// accounted for exactly.
			if (p[0] >= 0 && p[1] >= 0 && p[0] <= db.mBitmap.getWidth() && p[1] <= db.mBitmap.getHeight()) return db;
		}
		return null;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private float rotation(MotionEvent event) {
		// Angle in degrees of the line from pointer 1 to pointer 0; only differences between two
		// readings are used.
		return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Two passes keep every frame piece above all other items, whatever their order in the
		// list.
		for (DraggableBitmap db : mOverlayList) {
			if (!db.isFrameImage()) drawItem(canvas, db);
		}
		for (DraggableBitmap db : mOverlayList) {
			if (db.isFrameImage()) drawItem(canvas, db);
		}
		if (mActiveBitmap != null) {
			float w = mActiveBitmap.mBitmap.getWidth(), h = mActiveBitmap.mBitmap.getHeight();
			// Four edges as start and end pairs (top, right, bottom, left) in bitmap space, mapped
			// onto the screen below.
			float[] p = {0, 0, w, 0, w, 0, w, h, w, h, 0, h, 0, h, 0, 0};
			mActiveBitmap.getCurrentMatrix().mapPoints(p);
			canvas.drawLines(p, mBorderPaint);
		}
	}

	// drawn as DecorationActivity.saveImage draws it; frame pieces take the frame colour
	private void drawItem(Canvas canvas, DraggableBitmap db) {
		Matrix mtx = db.getCurrentMatrix();
		// Frame pieces and untextured doodles whose colour is not -1 are tinted by multiplying
		// their pixels with the colour, the frame colour or the doodle's own.
		if (db.isFrameImage() || (db.isDoodle() && db.getDoodleTexture() == Texture.NONE && db.getDoodleColor() != -1)) {
			Paint p = new Paint(mPaint);
			p.setColorFilter(new LightingColorFilter(db.isFrameImage() ? mFrameColor : db.getDoodleColor(), 0));
			canvas.drawBitmap(db.mBitmap, mtx, p);
		} else if (db.isDoodle() && db.getDoodleTexture() != Texture.NONE) {
			// The cache key combines the bitmap's identity, the texture and the colour, so
			// changing any of them causes a new render.
			String as = System.identityHashCode(db.mBitmap) + "/" + db.getDoodleTexture() + "/" + db.getDoodleColor();
			Bitmap textured = mTextured.get(db);
			if (textured == null || !as.equals(mTexturedAs.get(db))) {
				textured = Bitmap.createBitmap(db.mBitmap.getWidth(), db.mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				DrawHelper.getInstance(getContext()).drawTexture(new Canvas(textured), db.getDoodleTexture(), db.getDoodleColor(), db.mBitmap, 1);
				mTextured.put(db, textured);
				mTexturedAs.put(db, as);
			}
			canvas.drawBitmap(textured, mtx, mPaint);
		} else {
			// Every other item is drawn untinted with the shared paint.
			canvas.drawBitmap(db.mBitmap, mtx, mPaint);
		}
	}
}
