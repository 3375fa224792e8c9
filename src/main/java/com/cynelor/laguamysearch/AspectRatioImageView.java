/*
 * Sizes an ImageView so its box follows the drawable's own aspect ratio, with width, height or
 * both as the driving side, chosen by a bit-flag attribute. The constructor reads the attributes
 * once into final fields, and onMeasure does all the work from them. onMeasure first takes the
 * space the measure specs allow minus padding. It may cap that space by a fraction of a named
 * ancestor's size, then hands ImageView.onMeasure EXACTLY specs that match the ratio. With no
 * drawable, no driver flag, or an unknown intrinsic size, it falls back to ImageView's normal
 * measuring.
 */
package com.cynelor.laguamysearch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean widthDriven;
	private final boolean heightDriven;
	/**
	 * Id of an ancestor found by walking up getParent(); its size times widthRatio and heightRatio
	 * caps the room this view may use.
	 */
	private final int ratioParentId;
	/**
	 * Both ratios default to 1.0, and when both stay at 1.0 the ancestor walk is skipped. For
	 * example, an ancestor 400 wide with widthRatio 0.5 and 20 of horizontal padding gives a cap
	 * of 180.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// driver flags (bit 1 = width, bit 2 = height)
		widthDriven = (attributes.getInt(R.styleable.AspectRatioImageView_driver, 0) & 0x1) == 0x1;
		heightDriven = (attributes.getInt(R.styleable.AspectRatioImageView_driver, 0) & 0x2) == 0x2;
		// NO_ID means no ancestor cap, and onMeasure skips the ancestor walk.
		ratioParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent,
				View.NO_ID);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// TypedArray instances are pooled, so every value is read into a field before it is
		// recycled.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		// An UNSPECIFIED side sets no limit.
		double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - paddingWidth;
		double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - paddingHeight;

		if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();
			// The walk stops at the first ancestor whose id matches; if none matches before the
			// top, the limits stay as the specs gave them.
			while (parent != null) {
				if (parent.getId() == ratioParentId) {

					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {

						// MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit pixel
						// size is used directly; otherwise the ancestor's measured size is used,
						// which may come from its previous measure pass.
						double parentWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
						double parentHeight = params.height > 0 ? params.height : parent.getMeasuredHeight();

						final double maxW = parentWidth * widthRatio - paddingWidth;
						final double maxH = parentHeight * heightRatio - paddingHeight;

						// A cap can only tighten a limit, and a cap of zero or less (padding
						// larger than the scaled ancestor) is ignored.
						if (maxW > 0 && maxWidth > maxW) {
							maxWidth = maxW;
						}
						if (maxH > 0 && maxHeight > maxH) {
							maxHeight = maxH;
						}
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			final double dWidth;
			final double dHeight;

			if (widthDriven && heightDriven) {
				dWidth = drawable.getIntrinsicWidth();
				dHeight = drawable.getIntrinsicHeight();

				if (dWidth > 0 && dHeight > 0) {
					// The drawable is scaled by the smaller of the two fit factors, so it fits
					// inside both limits. For example, a 200x100 drawable in a 300x300 limit gives
					// min(1.5, 3) = 1.5, so the view is 300x150.
					double multiplier = Math.min(Math.abs(maxWidth / dWidth), Math.abs(maxHeight
							/ dHeight));
					// With no limit on either side the drawable keeps its own size.
					if (Double.isInfinite(multiplier)) {
						multiplier = 1.0;
					}

					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					final int width = (int) (dWidth * multiplier + 0.5);
					final int height = (int) (dHeight * multiplier + 0.5);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height + paddingHeight, MeasureSpec.EXACTLY));

				} else {
					// A drawable with no intrinsic size, such as a plain color that reports -1,
					// cannot give a ratio.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (widthDriven) {
				dWidth = drawable.getIntrinsicWidth();
				final int height;
				// Height follows from the full available width. For example, maxWidth 300 with a
				// 200x100 drawable gives 150. The width spec is passed on unchanged, and an
				// unlimited width falls back to normal measuring.
				if (dWidth > 0 && !Double.isInfinite(maxWidth)) {
					dHeight = drawable.getIntrinsicHeight();
					height = (int) ((maxWidth * dHeight) / dWidth + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (heightDriven) {
				dHeight = drawable.getIntrinsicHeight();
				final int width;
				if (dHeight > 0 && !Double.isInfinite(maxHeight)) {
					dWidth = drawable.getIntrinsicWidth();
					// This mirrors the width-driven case. For example, maxHeight 150 with a
					// 200x100 drawable gives width 300, while the height spec is left as it came.
					width = (int) ((maxHeight * dWidth) / dHeight + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
