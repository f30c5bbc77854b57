/*
 * Sends a test activity's showDialog (with and without a Bundle) and removeDialog calls on to
 * Activity's own methods through Robolectric's reflector, instead of letting ShadowActivity handle
 * them. All other activity calls still go through the inherited ShadowActivity.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's activity shadow keeps managed dialogs its own way: it prepares a dialog only
 * when it creates it, its removeDialog does not dismiss, and nothing is saved across a
 * recreation. This shadow hands those calls back to Android's own Activity code; it is set for
 * every test in robolectric.properties, since a shadow set for one test class alone does not reach
 * activities whose classes an earlier test has already used.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    /**
     * Robolectric injects the activity this shadow stands behind, and every forwarded call is made
     * on that instance.
     */
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, this.activity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        reflector(Real.class, this.activity).showDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, this.activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
