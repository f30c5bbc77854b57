/*
 * Base activity for the app's screens. In onCreate it has the subclass set its content view, then
 * makes the layout's toolbar the action bar, showing up navigation only when isParentReachable
 * says so. In onPostCreate it reads the toolbar's background colour and themed text colour and
 * passes both to onToolbarSwatchReady. Subclasses change its behaviour by overriding the small
 * hook methods, which by default give a plain screen with a toolbar and no parent. The content
 * view must be set first, because both steps look the toolbar up by R.id.toolbar.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import com.velvevia.lagu_nussa_dan_rara.R;

/**
 * The base of the app's screens: sets the content view, the toolbar as the action bar and the up
 * navigation, and tells the subclass the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's content view; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * The default analytics title is the activity's title as text; String.valueOf turns a null
     * title into "null".
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(this.getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The activity classes, relative to the package name, that may be this screen's parent.
     */
    public String[] getParentClassNamesArray() {
        // An empty array means ParentChecker finds no parent unless the screen is a detail
        // activity.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called when an ad whose loading was delayed may load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Tells the subclass the toolbar's background and text colours.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the toolbar lookup below. A layout without R.id.toolbar leaves the
        // default action bar untouched.
        this.setContentView();

        if (this.isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
                ActionBar actionBar = this.getSupportActionBar();
                if (actionBar != null) {
                    // With the default isParentReachable of false, the up arrow stays hidden.
                    actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
                }
            }
        }
    }

    /**
     * The colours are reported once the subclass's onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (this.isToolbarEnabled() && (toolbar != null)) {
            Drawable background = toolbar.getBackground();
            // A toolbar background that is a plain colour gives its colour directly. Any other
            // drawable, or no background, falls back to the theme's colorPrimary.
            int toolbarColor = (background instanceof ColorDrawable)
                    ? ((ColorDrawable) background).getColor()
                    : ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // The text colour is the primary colour of a context themed with the toolbar_theme
            // attribute's resource. When that attribute resolves to 0, -1 is passed instead.
            int textColor = (themeId != 0)
                    ? ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId))
                    : -1;
            this.onToolbarSwatchReady(toolbarColor, textColor);
        }
    }

    protected void setToolbarTitle(int resId) {
        this.setTitle(resId);
    }

    /**
     * Finishes a subclass's options menu; returns whether the menu is to be shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The base class's result is ignored, so the caller's showMenu alone decides.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    /**
     * Tells whether a screen has a parent to go up to.
     */
    public static class ParentChecker {
        /**
         * True for a detail activity, or when a parent other than the activity itself is listed
         * in its parent class names.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // A detail activity always counts as reachable, whatever parents it lists.
            if (activity.isDetailActivity()) {
                return true;
            }
            String ownName = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                // Each listed name is prefixed with the package name and compared with the
                // activity's full class name; the first name of another class returns true.
                // Example: package p, class p.Main, list {"Main", "Home"}: "p.Main" is equal and
                // skipped, "p.Home" differs, so the result is true. A list holding only the
                // activity's own name gives false.
                if (!ownName.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
