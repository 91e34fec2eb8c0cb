/*
 * Starts the StandInServer on the port from the standin.port property, 18080 by default, serving
 * the standin.root folder, launches the activity through Host and renders its window at a fixed
 * 480 by 800 pixels.
 */
package com.torvalin.dangdutkoplocampursari;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start (README): runs the app as its host does and saves a picture of the window to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 18080),
                new File(System.getProperty("standin.root", "stubs/standin/media")));
        try {
            Audio582741 activity = Host.launch();
            // The condition never holds, so the run stops only on Host's own terms.
            Host.runUntil(() -> false);
            View decor = activity.getWindow().getDecorView();
            // EXACTLY specs force the window to 480 by 800, so its layout matches the bitmap's
            // size.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // The server is stopped even when launching or drawing throws, freeing its port.
            server.stop();
        }
    }
}
