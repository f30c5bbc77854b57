/*
 * Launches the app's launcher activity under Robolectric, lets AppHost deliver its service work
 * until things go quiet, then prints the toolbar title and the visible track rows and draws the
 * whole window into a PNG file. Native graphics mode is what makes the drawn bitmap contain real
 * pixels.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.velvevia.lagu_nussa_dan_rara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app (mvn test -Dtest=AppStart) the way the launcher does: the manifest's MAIN/LAUNCHER activity, under
 * Robolectric with {@link AppHost} as the system. Prints the toolbar title and the track list,
 * and saves a picture of the window to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Must exist before the activity starts, so that its binds and service starts have
        // somewhere to go.
        AppHost host = new AppHost();
        // Robolectric answers from the merged manifest, so this is the same activity the launcher
        // would open.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Waits for the bound services and any loading started in onCreate or onResume to finish
        // before reading the views.
        host.settle();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out are children, so a long playlist prints just
        // the visible tracks.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
            System.out.println("Track " + (i + 1) + ": " + ((row != null) ? row.getText() : ""));
        }

        View window = activity.getWindow().getDecorView();
        // Uses the decor view's size from the layout pass that setup() triggered.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the module root,
        // where target already exists.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/app-start.png");
    }
}
