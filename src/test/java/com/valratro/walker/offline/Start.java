package com.valratro.walker.offline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's start, with Robolectric as its host: opens the launcher activity as a user would,
 * prints the track titles on the screen and writes a picture of the window to target/start.png.
 * Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws IOException {
        // Bound before the activity is built, so the activity's bindService connects.
        Platform.bindable(AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(Audioplayer_1606207400_21e172fbe0.class).setup().get();
        // Delivers the playlist starts, so the list holds tracks before it is printed and drawn.
        Platform.run();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println(((TextView) tracks.getChildAt(i)).getText());
        }
        View window = activity.getWindow().getDecorView();
        // The decor view has its size once setup has laid it out. A width or height of 0 would
        // make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // Resolved against the working directory, which must contain target.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
