/*
 * The launcher is found through the package manager from the manifest, brought up with
 * Robolectric, and left to AppHost to deliver its service starts; the screen is then described as
 * text, line by line. Drawing uses native graphics on a 360 by 640 dp xhdpi screen, so
 * target/screen.png is a real rendering, and the target folder must exist or FileOutputStream
 * throws.
 */
package com.midatix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start: the launcher activity named by the manifest goes through its whole start-up in
 * the host; what the screen shows is printed and drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    @Test
    public void launcherActivityShowsTheShippedPlaylist() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Built here rather than through host.start so the activity gets the package manager's
        // launch intent, categories included.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        host.run();

        RecyclerView list = activity.findViewById(R.id.recycler);
        StringBuilder screen = new StringBuilder();
        screen.append("Toolbar: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        // getChildCount counts only rows laid out on screen, so the count check at the end also
        // requires every shipped track to fit in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            screen.append("Row ").append(i).append(": ").append(text(row, R.id.item_title)).append(" - ")
                    .append(text(row, R.id.item_description)).append(row.isActivated() ? " (current)" : "").append('\n');
        }
        screen.append("Track: ").append(text(activity.getWindow().getDecorView(), R.id.track_title))
                .append("  time ").append(text(activity.getWindow().getDecorView(), R.id.time_current))
                .append(" / ").append(text(activity.getWindow().getDecorView(), R.id.time_total)).append('\n');
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View control = activity.findViewById(id);
            // Each control prints as its resource name and state, such as "play shown", with "
            // disabled" appended when it is not enabled.
            screen.append(activity.getResources().getResourceEntryName(id)).append(control.getVisibility() == View.VISIBLE ? " shown" : " hidden")
                    .append(control.isEnabled() ? "" : " disabled").append('\n');
        }
        System.out.print(screen);
        draw(activity.getWindow().getDecorView(), "target/screen.png");

        assertEquals(activity.getResources().getStringArray(R.array.Audio321360_track_files).length, list.getChildCount());
        assertEquals("Middle tone", text(list.getChildAt(1), R.id.item_title));
        // Volume keys on this screen adjust the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void draw(View view, String path) throws IOException {
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
