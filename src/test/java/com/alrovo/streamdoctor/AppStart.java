package com.alrovo.streamdoctor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Paths;

/**
 * Starts the app on this machine, with Robolectric as its host and the stand-in server behind the
 * probes. Not a test: the README's start command runs it with -Dtest=AppStart and the steps to take
 * in -Dsteps, separated by ';': a button's label clicks it (in an open dialog first), and
 * "type:TEXT" types TEXT into the open dialog's text field. The stand-in listens on -Dstub.port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (StubServer stub = new StubServer(Paths.get("stubs"), Integer.getInteger("stub.port", 8089)).useForProbes()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = Screen.root(activity);
            System.out.println("Stand-in server: " + stub.url("/"));
            for (String step : System.getProperty("steps", "").split(";")) {
                if (step.isBlank()) continue;
                View dialog = openDialog();
                if (step.startsWith("type:")) {
                    Screen.field(dialog).setText(step.substring(5));
                    continue;
                }
                TextView button = dialog == null ? null : Screen.find(dialog, step);
                if (button == null) button = Screen.find(screen, step);
                if (button == null) throw new IllegalArgumentException("No button labelled " + step);
                button.performClick();
                Screen.awaitRun(activity);
            }
            System.out.println("SCREEN\n  " + String.join("\n  ", Screen.texts(screen)));
            if (openDialog() != null) System.out.println("DIALOG\n  " + String.join("\n  ", Screen.texts(openDialog())));
            System.out.println("TOAST\n  " + ShadowToast.getTextOfLatestToast());
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("PNG of the screen: target/screen.png");
        }
    }

    private static View openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }
}
