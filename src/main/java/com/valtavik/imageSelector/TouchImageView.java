package com.valtavik.imageSelector;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the photo under the crop frame of PhotoBarberActivity. One finger pans, two fingers pinch;
 * the image always covers the square frame centred in the view.
 */
public class TouchImageView extends ImageView
{
	/**
	 * Crop area as fractions of the image as stored: x of its width, y and h (the square's side) of
	 * its height.
	 */
	public static class ImgRect
	{
		public float	x;
		public float	y;
		public float	h;
	}

	static final int	NONE	= 0;
	static final int	DRAG	= 1;
	static final int	ZOOM	= 2;

	Matrix				mMatrix	= new Matrix();
	int					mMode	= NONE;
	// Image size in drawable units, the scale and where the image's top-left lies in the view.
	float				mImgWidth;
	float				mImgHeight;
	float				mScale	= 1;
	float				mLeft;
	float				mTop;
	// The frame: its top-left in the view and its side.
	float				mFrameLeft;
	float				mFrameTop;
	float				mFrameSide;
	float				mLastX;
	float				mLastY;
	float				mLastDist;
	// Clockwise degrees by which the shown image is turned from the stored one: 0, 90, 180 or 270.
	int					mRotation;

	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Scales the image so its shorter side matches the frame, and centres it in the container,
	 * where the frame is centred too. Without an image only the frame is kept.
	 */
	public void DefaultPos(int containerWidth, int containerHeight, int frameSide)
	{
		mFrameSide = frameSide;
		mFrameLeft = (containerWidth - frameSide) / 2f;
		mFrameTop = (containerHeight - frameSide) / 2f;

		Drawable d = getDrawable();
		if (d == null)
			return;

		mImgWidth = d.getIntrinsicWidth();
		mImgHeight = d.getIntrinsicHeight();
		mScale = MinScale();
		mLeft = (containerWidth - mScale * mImgWidth) / 2f;
		mTop = (containerHeight - mScale * mImgHeight) / 2f;
		Apply();
	}

	public void SetRotation(int rotation)
	{
		mRotation = rotation;
	}

	/** The frame in the shown image, turned back by mRotation onto the stored image. */
	public ImgRect GetCropArea()
	{
		float left = (mFrameLeft - mLeft) / mScale;
		float top = (mFrameTop - mTop) / mScale;
		float side = mFrameSide / mScale;
		// How much of the image lies right of and below the frame.
		float right = mImgWidth - left - side;
		float bottom = mImgHeight - top - side;

		ImgRect rect = new ImgRect();
		switch (mRotation)
		{
		case 90:
			rect.x = top / mImgHeight;
			rect.y = right / mImgWidth;
			rect.h = side / mImgWidth;
			break;
		case 180:
			rect.x = right / mImgWidth;
			rect.y = bottom / mImgHeight;
			rect.h = side / mImgHeight;
			break;
		case 270:
			rect.x = bottom / mImgHeight;
			rect.y = left / mImgWidth;
			rect.h = side / mImgWidth;
			break;
		default:
			rect.x = left / mImgWidth;
			rect.y = top / mImgHeight;
			rect.h = side / mImgHeight;
		}
		return rect;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Nothing to move until DefaultPos has placed an image.
		if (mImgWidth == 0)
			return true;

		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			StartDrag(event, 0);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2)
			{
				mLastDist = Distance(event);
				mMode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Back to panning with the finger that stays down.
			if (event.getPointerCount() == 2)
				StartDrag(event, event.getActionIndex() == 0 ? 1 : 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMode == DRAG)
			{
				mLeft += event.getX() - mLastX;
				mTop += event.getY() - mLastY;
				mLastX = event.getX();
				mLastY = event.getY();
				Apply();
			}
			else if (mMode == ZOOM)
			{
				float dist = Distance(event);
				float scale = Math.max(mScale * dist / mLastDist, MinScale());
				// Zooms about the point between the fingers.
				float midX = (event.getX(0) + event.getX(1)) / 2;
				float midY = (event.getY(0) + event.getY(1)) / 2;
				mLeft = midX - (midX - mLeft) * scale / mScale;
				mTop = midY - (midY - mTop) * scale / mScale;
				mScale = scale;
				mLastDist = dist;
				Apply();
			}
			break;
		}
		return true;
	}

	void StartDrag(MotionEvent event, int pointerIndex)
	{
		mLastX = event.getX(pointerIndex);
		mLastY = event.getY(pointerIndex);
		mMode = DRAG;
	}

	float Distance(MotionEvent event)
	{
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	float MinScale()
	{
		return mFrameSide / Math.min(mImgWidth, mImgHeight);
	}

	/** Keeps the frame inside the image, then shows the image at its place. */
	void Apply()
	{
		mLeft = MathUtils.clamp(mLeft, mFrameLeft + mFrameSide - mScale * mImgWidth, mFrameLeft);
		mTop = MathUtils.clamp(mTop, mFrameTop + mFrameSide - mScale * mImgHeight, mFrameTop);

		mMatrix.setScale(mScale, mScale);
		mMatrix.postTranslate(mLeft, mTop);
		setImageMatrix(mMatrix);
	}
}
