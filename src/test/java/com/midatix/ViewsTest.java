/*
 * Builds TintableImageView, AspectRatioImageView and SlidingPanel from attribute sets the way
 * layout inflation would, then measures, draws or animates them inside a plain Activity. Native
 * graphics mode makes drawing into a Bitmap produce real pixels. SlidingPanel's fade runs on the
 * main looper and is advanced with idleFor.
 */
package com.midatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The three custom views, made from XML attributes as a layout makes them, measured and drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * A fresh Activity per test supplies the context, resources and theme.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AttributeSet attrs(int attr1, String value1, int attr2, String value2) {
        return Robolectric.buildAttributeSet().addAttribute(attr1, value1).addAttribute(attr2, value2).build();
    }

    @Test
    public void aTintColoursTheImageAndSetTintReplacesOrClearsIt() {
        // A plain red tint makes the centre pixel of the drawn 48 by 48 view pure red.
        TintableImageView view = new TintableImageView(activity, attrs(android.R.attr.src, "@drawable/ic_play", R.attr.tint, "#ff0000"));
        view.measure(MeasureSpec.makeMeasureSpec(48, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(48, MeasureSpec.EXACTLY));
        view.layout(0, 0, 48, 48);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(24, 24));

        // setTint installs a PorterDuffColorFilter of the list's colour and the given mode; a null
        // list removes the filter whatever the mode.
        view.setTint(ColorStateList.valueOf(Color.BLUE), PorterDuff.Mode.SRC_ATOP);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP), view.getColorFilter());
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void aStatefulTintFollowsThePressedState() {
        // The app theme is needed for the stateful colour list to resolve; the filter then tracks
        // drawable state, accent while pressed and back to the earlier filter when released.
        activity.setTheme(R.style.AppTheme);
        TintableImageView view = new TintableImageView(activity, attrs(android.R.attr.src, "@drawable/ic_play", R.attr.tint, "@color/abc_tint_default"));
        PorterDuffColorFilter accent = new PorterDuffColorFilter(activity.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);
        ColorFilter normal = view.getColorFilter();

        assertNotEquals(accent, normal);
        view.setPressed(true);
        assertEquals(accent, view.getColorFilter());
        view.setPressed(false);
        assertEquals(normal, view.getColorFilter());
    }

    /**
     * Every case measures a 200 by 100 drawable, a 2:1 shape.
     */
    private static AspectRatioImageView measured(AspectRatioImageView view, int widthSpec, int heightSpec) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void eachCalcModeSizesTheViewFromItsDrawable() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        // calc height: width is exactly 300, so height is 300 * 100 / 200 = 150, within the
        // at-most 300 bound.
        AspectRatioImageView height = measured(new AspectRatioImageView(activity, attrs(R.attr.calc, "height", R.attr.width_ratio, "1")), exactly300, atMost300);
        assertEquals(150, height.getMeasuredHeight());
        // calc width: height is exactly 100, so width is 100 * 200 / 100 = 200.
        AspectRatioImageView width = measured(new AspectRatioImageView(activity, attrs(R.attr.calc, "width", R.attr.width_ratio, "1")),
                atMost300, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, width.getMeasuredWidth());
        // With both flags and an exact 300 by 300 spec, the width stays 300 and the height is
        // derived as 150.
        AspectRatioImageView both = measured(new AspectRatioImageView(activity, attrs(R.attr.calc, "height|width", R.attr.width_ratio, "1")), exactly300, exactly300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // An unspecified height, as a scrolling list gives, still yields 300 by 150.
        AspectRatioImageView inList = measured(new AspectRatioImageView(activity, attrs(R.attr.calc, "height|width", R.attr.width_ratio, "1")),
                exactly300, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, inList.getMeasuredWidth());
        assertEquals(150, inList.getMeasuredHeight());
    }

    @Test
    public void theRatioParentCapsTheSize() {
        // The parent with id recycler is 400 by 400; ratio_parent points at it and width_ratio 0.5
        // caps the width at 400 * 0.5 = 200 although the spec allows 300, and the height follows
        // from the drawable as 100.
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.calc, "height|width").addAttribute(R.attr.ratio_parent, "@id/recycler")
                .addAttribute(R.attr.width_ratio, "0.5").build());
        parent.addView(view);

        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        measured(view, exactly300, exactly300);

        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void toggleFadesAShownPanelOutAndShowsAHiddenOne() {
        // A shown 500 ms panel: toggle fades it out, and 600 ms of looper time passes the end so
        // it is GONE; a second toggle shows it at once with no time advanced.
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.duration, "500", android.R.attr.id, "@id/recycler"));
        activity.setContentView(panel, new FrameLayout.LayoutParams(100, 100));

        panel.toggle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());
        panel.toggle();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void thePanelFadesForItsDurationThenHidesAndKeepsItsVisibilityAcrossARestore() throws Exception {
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.duration, "500", android.R.attr.id, "@id/recycler"));
        activity.setContentView(panel, new FrameLayout.LayoutParams(100, 100));
        // The private animation field is read by reflection to check that the duration attribute
        // reached the fade.
        Field field = SlidingPanel.class.getDeclaredField("animation");
        field.setAccessible(true);
        Animation fade = (Animation) field.get(panel);
        assertEquals(500, fade.getDuration());

        // Running that fade directly also ends with the panel GONE.
        panel.startAnimation(fade);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());

        // The saved state is written to a Parcel and read back through CREATOR, then restored into
        // a new panel with the same id, since hierarchy state is keyed by view id.
        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);
        Parcel parcel = Parcel.obtain();
        state.get(R.id.recycler).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        state.put(R.id.recycler, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        SlidingPanel restored = new SlidingPanel(activity, attrs(R.attr.duration, "500", android.R.attr.id, "@id/recycler"));
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }
}
