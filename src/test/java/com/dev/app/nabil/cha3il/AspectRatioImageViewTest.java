/*
 * Checks how AspectRatioImageView sizes itself when measured. Each test builds the view from
 * attributes, gives it a 200 by 100 drawable and measures it with an at-most 300 pixel bound in
 * both directions, then reads the measured size. The adjust attribute picks which sides follow the
 * drawable's 2:1 ratio. A ratioParentId with widthRatio caps the width at a share of the named
 * ancestor's size.
 */
package com.dev.app.nabil.cha3il;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * The drawable's 2:1 ratio and the 300 bound are fixed, so every expected size follows from
	 * them. A parent, when given, is attached before measuring so the view has ancestors to
	 * search.
	 */
	private static AspectRatioImageView measured(AttributeSet attrs, FrameLayout parent) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		if (parent != null) parent.addView(view);
		// One spec serves both sides: a 300 wide view with a 2:1 drawable gets 300 / 2 = 150 high.
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
		view.measure(spec, spec);
		return view;
	}

	@Test
	public void bothAdjustedKeepTheDrawableRatio() {
		// With adjust "3" the width takes the whole 300 bound and the height follows the ratio at
		// 150.
		AspectRatioImageView view = measured(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "3").build(), null);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void widthAdjustedDerivesTheHeight() {
		// With adjust "1" the height comes out at 150, half the 300 the width may take.
		AspectRatioImageView view = measured(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "1").build(), null);
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void ratioParentLimitsTheSize() {
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		parent.setId(android.R.id.content);
		// The parent's layout params give 400, and widthRatio 0.5 caps the view at 400 × 0.5 = 200
		// wide, below the 300 bound. The height then follows at 200 / 2 = 100.
		parent.setLayoutParams(new LayoutParams(400, 400));
		AspectRatioImageView view = measured(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "3")
				.addAttribute(R.attr.ratioParentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5").build(), parent);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	/* In a window, the walk for an id that no ancestor carries ends at the window's root */
	@Test
	public void ratioParentMissingInAWindowLeavesTheSize() {
		// Setting the parent as an activity's content places it in a real view hierarchy with
		// ancestors above it.
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout parent = new FrameLayout(activity);
		activity.setContentView(parent);
		AspectRatioImageView view = measured(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "3")
				.addAttribute(R.attr.ratioParentId, "@android:id/list")
				.addAttribute(R.attr.widthRatio, "0.5").build(), parent);
		// With no ancestor matching the id, no cap applies and the width keeps the full 300 bound.
		assertEquals(300, view.getMeasuredWidth());
	}
}
