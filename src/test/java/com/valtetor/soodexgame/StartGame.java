package com.valtetor.soodexgame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.server.GameServer;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: starts the game server stand-in and the game under
 * Robolectric, lets the splash finish, and saves a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartGame {
    @Test
    public void start() throws Exception {
        // The server is stopped in finally, so a failing game start does not leave the port taken.
        GameServer server = GameServer.start(GameServer.DEFAULT_PORT);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the splash loads in the background; the screen after it replaces it in the container
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                // In PAUSED looper mode, posted main-thread work runs only when the looper is
                // idled.
                shadowOf(activity.getMainLooper()).idle();
                Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
                // The loop stops at the first resumed screen that is not the splash.
                if (screen != null && !"SPLASH".equals(screen.getTag()) && screen.isResumed()) break;
                // It also stops when any dialog is up, which the picture must then include.
                if (activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragment)) break;
                // After 30 s the loop ends without failing, and the picture shows whatever is up.
                Thread.sleep(50);
            }
            shadowOf(activity.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // The size comes from the qualifiers: 360x640 dp at xhdpi (2x) is 720x1280 px.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            // dialogs have windows of their own, drawn over the screen
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null)
                    ((DialogFragment) fragment).getDialog().getWindow().getDecorView().draw(canvas);
            // The path is relative to the working directory, which must already hold target/.
            // try-with-resources closes the file even if compress throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality value of 100 has no effect on it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
