package standin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): the app as a phone would start it, with Robolectric as its host and
 * the stand-ins on loopback. Runs for -Dstart.seconds (default 5), then reports the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        try {
            host.launch();
            host.run(Long.getLong("start.seconds", 5) * 1000);
            Activity top = host.top();
            File png = new File("target/start/screen.png");
            System.out.println("== activity: " + (top == null ? "none (the app has closed)" : top.getClass().getName()));
            if (top != null) {
                System.out.println("== visible text:\n" + host.visibleText());
                host.screenshot(png);
                System.out.println("== screen: " + png.getAbsolutePath());
            }
        } finally {
            host.stop();
        }
    }
}
