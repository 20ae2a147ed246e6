package com.dev.app.nabil.cha3il;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/* ImageView whose width and/or height is based on the aspect ratio of its drawable */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;

	private final double heightRatio;
	private final double widthRatio;

	/* The resource Id of the ancestor whose size, scaled by the ratios, limits ours if specified.
	 * Makes us position-aware. */
	private final int ratioParentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// assign attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// adjust is a bit mask: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so a value of 3
		// sets both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 means no limiting ancestor, and onMeasure then skips the ancestor search.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int ws = MeasureSpec.getMode(widthSpec);
		int hs = MeasureSpec.getMode(heightSpec);
		int wsize = MeasureSpec.getSize(widthSpec);
		int hsize = MeasureSpec.getSize(heightSpec);

		int innerPaddingWidth = getPaddingLeft() + getPaddingRight();
		int innerPaddingHeight = getPaddingTop() + getPaddingBottom();

		// derive a reference size to be used with the drawable ratio
		// initial values based on given measure specs
		double refWidth = MeasureSpec.getSize(widthSpec) - innerPaddingWidth;
		// The reference sizes exclude padding; padding is added back whenever an EXACTLY spec is
		// built below.
		double refHeight = MeasureSpec.getSize(heightSpec) - innerPaddingHeight;

		// adjust further using the layout size of the specified ancestor, if given
		if ((ratioParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			ViewParent vp = getParent();
			View vb = null;

			// The walk ends at the first ancestor with the id, or when the parent chain runs out.
			while ((vb = (vp instanceof View) ? (View) vp : null) != null) {
				// stop at the ancestor with the target id
				if (vb.getId() == ratioParentId) {
					ViewGroup.LayoutParams lp = vb.getLayoutParams();
					if (lp == null) break;

					// available width, scaled by the width ratio
					double pw = 0.0;
					// A positive layout width wins; MATCH_PARENT, WRAP_CONTENT or 0 fall back to
					// the ancestor's last measured width.
					if (lp.width > 0) {
						pw = (lp.width * widthRatio) - innerPaddingWidth;
					} else {
						pw = (vb.getMeasuredWidth() * widthRatio) - innerPaddingWidth;
					}

					// same for height
					double ph = 0.0;
					if (lp.height > 0) {
						ph = (lp.height * heightRatio) - innerPaddingHeight;
					} else {
						ph = (vb.getMeasuredHeight() * heightRatio) - innerPaddingHeight;
					}

					// use whichever lesser, if applicable
					if ((pw > 0.0) && (refWidth > pw)) {
						refWidth = pw;
					}
					if ((ph > 0.0) && (refHeight > ph)) {
						refHeight = ph;
					}

					break;
				}
				vp = vb.getParent();
			}
		}

		// get the drawable and adjust size according to preference
		Drawable d = getDrawable();

		if ((d != null) && (adjustWidth || adjustHeight)) {
			if (adjustWidth && adjustHeight) {
				double cwidth = d.getIntrinsicWidth();
				double cheight = d.getIntrinsicHeight();

				// Both dimensions use the smaller scale factor so the drawable fits both. For
				// example, a 200x100 drawable with a 300x300 reference gives min(1.5, 3) = 1.5, so
				// the content is 300x150. Adding 0.5 before the cast rounds to the nearest pixel.
				if ((cwidth > 0.0) && (cheight > 0.0)) {
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + (cwidth * Math.min(Math
									.abs(refWidth / cwidth), Math.abs(refHeight / cheight)))) + innerPaddingWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (0.5 + (cheight * Math.min(Math
									.abs(refWidth / cwidth), Math.abs(refHeight / cheight)))) + innerPaddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else {
				// With only bit 1 set, the width spec passes through unchanged and the height
				// becomes refWidth times the drawable's height/width. For example, a 300 reference
				// and a 200x100 drawable give 150.
				if (adjustWidth) {
					double intrinsicWidth = d.getIntrinsicWidth();
					if (intrinsicWidth > 0.0) {
						super.onMeasure(widthSpec,
								MeasureSpec.makeMeasureSpec((int) (0.5 + ((refWidth * d.getIntrinsicHeight()) /
										intrinsicWidth)) + innerPaddingHeight,
										MeasureSpec.EXACTLY
								)
						);
					} else
						super.onMeasure(widthSpec, heightSpec);
				} else if (adjustHeight) {
					// With only bit 2 set, the height spec passes through unchanged and the width
					// is derived from refHeight the same way.
					double intrinsicHeight = d.getIntrinsicHeight();
					if (intrinsicHeight > 0.0) {
						super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + ((refHeight * d.getIntrinsicWidth()) /
								intrinsicHeight)) + innerPaddingWidth,
								MeasureSpec.EXACTLY),
								heightSpec
						);
					} else
						super.onMeasure(widthSpec, heightSpec);
				} else
					super.onMeasure(widthSpec, heightSpec);
			}
		} else {
			super.onMeasure(widthSpec, heightSpec);
		}
	}
}
