/*
 * Tests AspectRatioImageView, which sizes itself from its drawable's proportions according to the
 * driver flags and an optional width cap taken from a named ancestor, plus two activity-level
 * checks: the recycler's adapter is dropped on destroy, and Glide's decode format. view builds the
 * attribute set, measured gives the view a 200×100 drawable and measures it, and the tests compare
 * measured sizes.
 */
package com.cynelor.laguamysearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ImageView measured(ImageView view, int width, int widthMode, int height, int heightMode) {
        // A 2:1 drawable, so a driven height is half the width.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view;
    }

    private AspectRatioImageView view(String driver, String widthRatio, String ratioParent) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (driver != null) {
            attrs.addAttribute(R.attr.driver, driver);
        }
        if (widthRatio != null) {
            // widthRatio and ratioParent are only ever set together.
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
            attrs.addAttribute(R.attr.ratioParent, ratioParent);
        }
        AttributeSet set = attrs.build();
        return new AspectRatioImageView(context, set);
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromTheDrawable() {
        // Width 480 drives the height: 480 × 100 / 200 = 240.
        ImageView widthDriven = measured(view("width", null, null), 480, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
        assertEquals(480, widthDriven.getMeasuredWidth());
        assertEquals(240, widthDriven.getMeasuredHeight());
        // in a vertical scroller the height is not limited
        ImageView scrolled = measured(view("width|height", null, null), 480, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
        assertEquals(480, scrolled.getMeasuredWidth());
        assertEquals(240, scrolled.getMeasuredHeight());

        // Both flags, 480×480 at most: width 480 gives height 240, which fits.
        ImageView bothDriven = measured(view("width|height", null, null), 480, MeasureSpec.AT_MOST, 480, MeasureSpec.AT_MOST);
        assertEquals(480, bothDriven.getMeasuredWidth());
        assertEquals(240, bothDriven.getMeasuredHeight());

        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        AspectRatioImageView capped = view("width|height", "0.5", "@android:id/content");
        capped.setPadding(10, 10, 10, 10);
        ancestor.addView(capped);
        // The cap is 0.5 × the 1000 ancestor = 500 wide; less 20 of padding, the 480 content gives
        // 240, plus 20 padding = 260 high.
        measured(capped, 1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST);
        assertEquals(500, capped.getMeasuredWidth());
        assertEquals(260, capped.getMeasuredHeight());

        // Without driver flags the view must measure exactly like a plain ImageView.
        ImageView plain = measured(new ImageView(context), 480, MeasureSpec.AT_MOST, 480, MeasureSpec.AT_MOST);
        ImageView noFlag = measured(view(null, null, null), 480, MeasureSpec.AT_MOST, 480, MeasureSpec.AT_MOST);
        assertEquals(plain.getMeasuredWidth(), noFlag.getMeasuredWidth());
        assertEquals(plain.getMeasuredHeight(), noFlag.getMeasuredHeight());
    }

    @Test
    public void recyclerDropsItsAdapterWhenTheActivityIsDestroyed() {
        AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
        ActivityController<Audio571694> controller = Robolectric.buildActivity(Audio571694.class).setup();
        host.settle();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());
        // The recycler still has its adapter after setup and loses it once the activity is
        // destroyed.
        controller.pause().stop().destroy();
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideDecodesArgb8888InThisApp() {
        // The field is read by reflection.
        DecodeFormat format = ReflectionHelpers.getField(Glide.get(context), "decodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format);
    }
}
