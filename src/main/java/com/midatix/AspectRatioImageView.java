/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. Styled attributes pick which side
 * is derived from which, an optional ancestor id, and width and height ratios that turn that
 * ancestor's size into a cap. onMeasure works on the content area: it removes padding from the
 * offered size and caps it by the ancestor. It then either fits the drawable inside both sides,
 * derives the height from the width, or derives the width from the height, handing exact specs to
 * ImageView; otherwise ImageView measures as usual.
 */
package com.midatix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// calc is a bit mask: bit value 1 derives height from width and bit value 2 derives width
		// from height. A value of 3 sets both, which scales the drawable to fit inside both sides;
		// the default of 0 sets neither.
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_calc, 0) & 1) == 1;
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_calc, 0) & 2) == 2;

		// -1 means no ancestor cap, and onMeasure also skips the cap when both ratios are 1.
		ratioParentId = a.getResourceId(
				R.styleable.AspectRatioImageView_ratio_parent, -1);

		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_width_ratio,
				1.0f);

		heightRatio = a.getFloat(
				R.styleable.AspectRatioImageView_height_ratio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Holds UNSPECIFIED if either side is unspecified; only the fit-both branch reads it.
		int measureparam = MeasureSpec.EXACTLY;

		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				|| MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			measureparam = MeasureSpec.UNSPECIFIED;

		}
		int mWidth = MeasureSpec.getSize(widthMeasureSpec);
		int mHeight = MeasureSpec.getSize(heightMeasureSpec);

		double dWidth = 1.0;
		double dHeight = 1.0;

		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();

		// Padding is removed here so ratios apply to the content area, and it is added back into
		// every spec built below.
		mWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		mHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		dWidth = mWidth;
		dHeight = mHeight;

		View view = null;
		ViewGroup.LayoutParams layoutParams = null;

		// Example: an ancestor with layout width 600, widthRatio 0.5 and 20 px of horizontal
		// padding gives a cap of 600 * 0.5 - 20 = 280, so an offered width of 400 becomes 280
		// while 200 stays 200.
		if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			view = (View) this.getParent();

			// walk up the hierarchy to the view whose size limits this one
			while (view != null && view.getId() != ratioParentId) {
				view = (View) view.getParent();
			}

			if (view != null) {
				double dRatioWidth = dWidth;
				double dRatioHeight = dHeight;
				layoutParams = view.getLayoutParams();

				if (layoutParams != null) {
					// Only a positive layout size is a fixed dimension; MATCH_PARENT and
					// WRAP_CONTENT are negative, so the ancestor's measured size is used instead.
					if (layoutParams.width > 0) {
						dRatioWidth = layoutParams.width * widthRatio
								- hPadding;
					} else {
						dRatioWidth = view.getMeasuredWidth()
								* widthRatio - hPadding;
					}
					if (layoutParams.height > 0) {
						dRatioHeight = layoutParams.height
								* heightRatio - vPadding;
					} else {
						dRatioHeight = view.getMeasuredHeight()
								* heightRatio - vPadding;
					}

					// A cap of zero or below, as from an ancestor measured at 0, is ignored rather
					// than shrinking this view to nothing.
					if (dRatioHeight > 0) {
						if (dHeight > dRatioHeight) {
							dHeight = dRatioHeight;
						}
					}

					if (dRatioWidth > 0) {
						if (dWidth > dRatioWidth) {
							dWidth = dRatioWidth;
						}
					}
				}
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {

			if (heightFromWidth && widthFromHeight) {
				double dIntrinsicWidth = drawable.getIntrinsicWidth();
				double dIntrinsicHeight = drawable.getIntrinsicHeight();
				if (dIntrinsicWidth > 0 && dIntrinsicHeight > 0) {

					// Example: a 300x400 content area and a 100x200 drawable give ratios 3 and 2;
					// the smaller, 2, yields 200x400, and the added 0.5 rounds to nearest when
					// cast to int.
					double dWRatio = Math.abs(dWidth / dIntrinsicWidth);
					double dHRatio = Math.abs(dHeight / dIntrinsicHeight);
					// An unspecified side, such as a scrolling list's height of 0, sets no bound, so
					// the other side alone gives the scale.
					if (measureparam == MeasureSpec.UNSPECIFIED) {
						// When both sides are unspecified, the width ratio is copied first, so
						// both end up using the width ratio.
						if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
							dHRatio = dWRatio;
						}
						if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
							dWRatio = dHRatio;
						}
					}

					double dScale = Math.min(dWRatio, dHRatio);
					dWidth = dScale * dIntrinsicWidth + 0.5;
					dHeight = dScale * dIntrinsicHeight + 0.5;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int) dWidth
							+ hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) dHeight
									+ vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				double dIntrinsicWidth = drawable.getIntrinsicWidth();
				if (dIntrinsicWidth > 0) {
					// Example: a width of 300 and a 100x50 drawable give a height of 150 plus
					// vertical padding. The original width spec is passed on unchanged, so the
					// ancestor cap affects only the derived height.
					double dh = dWidth * drawable.getIntrinsicHeight()
							/ dIntrinsicWidth;

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (dh + 0.5)
									+ vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double dIntrinsicHeight = drawable.getIntrinsicHeight();
				if (dIntrinsicHeight > 0) {
					// Mirror of the branch above: the height spec is passed on unchanged and only
					// the width is derived, plus horizontal padding.
					double dw = dHeight * drawable.getIntrinsicWidth()
							/ dIntrinsicHeight;

					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (dw + 0.5) + hPadding,
							MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				// calc 0 reaches here, as does a drawable without a positive intrinsic size in the
				// branches above.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
