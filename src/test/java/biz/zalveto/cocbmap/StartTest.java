/*
 * Starts the launcher activity against the local server under native graphics. It checks that the
 * Parse installation reaches the server, then draws the window to target/launcher.png.
 */
package biz.zalveto.cocbmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import biz.zalveto.cocbmap.activity.SignInUpActivity;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app as Android starts it: the launcher activity against the local server. Its screen is
 * saved to target/launcher.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void opensOnTheLoginFormAndSavesTheInstallation() throws Exception {
        SignInUpActivity activity = launch();

        assertNotNull(activity.findViewById(R.id.btnLoginFacebook));
        assertNotNull(activity.findViewById(R.id.btnUseWithOutLogin));
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // The objectId appears only once the background save has finished, so the server cannot be
        // queried before then.
        waitFor("the installation", () -> installation.getObjectId() != null);
        // Matching installationId on the server row proves the saved object is this device's
        // installation.
        assertEquals(installation.getInstallationId(),
                rest("GET", "/classes/_Installation/" + installation.getObjectId(), null).getString("installationId"));

        View screen = activity.getWindow().getDecorView();
        // The window has been laid out by now; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
