/*
 * Base class for the app's screens. onCreate starts ConnectivityHelper and lets the subclass set
 * its layout. When the subclass enables the toolbar, onCreate makes the view with id toolbar the
 * action bar, with an up arrow when the parent is reachable. The toolbar text colour comes from
 * the theme named by the toolbar_theme attribute and is kept in toolbarTextColor, which later
 * tints menu icons in onCreateOptionsMenu. A posted task then reads the toolbar's background
 * colour and hands both colours to onToolbarSwatchReady.
 */
package com.midatix;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass sets its layout, whose toolbar becomes the action bar.
 * Once the toolbar is laid out, its background and text colours go to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    static class NavigationHelper {
        /**
         * Whether the app's navigation style, the navigation_style string, is this one.
         */
        boolean hasStyle(Context context, String style) {
            return style.equals(context.getString(R.string.navigation_style));
        }
    }

    /**
     * Stays null until a toolbar theme resolves; the swatch callback then gets -1 and menu icons
     * keep their own colours.
     */
    private Integer toolbarTextColor;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /**
     * -1 stands for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityHelper.init(this);
        // setContentView has to run before findViewById, because the toolbar lives in the
        // subclass's layout.
        setContentView();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());

            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            // Zero means the attribute did not resolve to a theme, so no text colour is read.
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getToolbarColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
            // Posting defers the read until after onCreate returns; a background that is not a
            // plain ColorDrawable, such as a gradient or an image, reports -1.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    Drawable background = toolbar.getBackground();
                    int swatchColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
                    onToolbarSwatchReady(swatchColor, toolbarTextColor != null ? toolbarTextColor : -1);
                }
            });
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes a menu the subclass inflated; unless keepIconColors, the icons take the toolbar's
     * text colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean keepIconColors) {
        if (!keepIconColors && toolbarTextColor != null) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this item a drawable state of its own, so the filter does not
                    // tint other drawables that share the icon's state.
                    icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
}
