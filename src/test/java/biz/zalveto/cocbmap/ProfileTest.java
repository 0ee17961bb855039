/*
 * Exercises the photo list and the profile form behind two drawer items, each reached from a main
 * screen opened without credentials, so whether a user is signed in depends on an earlier signIn
 * in the test. png builds single-colour images of exact sizes. pick hands one back as the gallery
 * result a button asked for and reports any error dialog, while size reads the bitmap an ImageView
 * now shows. Saved results are checked by fetching the stored user over REST rather than trusting
 * the form.
 */
package biz.zalveto.cocbmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import biz.zalveto.cocbmap.activity.DetailActivity;
import biz.zalveto.cocbmap.activity.MainActivity;
import biz.zalveto.cocbmap.util.DataStore;

import com.parse.ParseFile;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** My Photos and Settings, from the drawer of the main screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

    /** The main screen, reached from the launcher by "use without login" (signed in or not). */
    static MainActivity main(int menuItem) {
        MainActivity main = openMain(null, null);
        main.onNavigationItemSelected(menu(main).findItem(menuItem));
        // Settling after the selection lets the fragment transaction and its first loads run
        // before callers look up views.
        settle();
        return main;
    }

    static android.view.Menu menu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Encodes a width x height bitmap filled with one colour as PNG, which is lossless, so the
     * sizes the app decodes match what the test asked for.
     */
    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffff8800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Picks a width x height image from the gallery; the error it shows, or null. */
    static String pick(MainActivity main, int button, int width, int height) throws Exception {
        // If this dialog is still the latest after the pick, no error was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        // The click must come first: it starts the activity-for-result request that is answered
        // below.
        click(main.findViewById(button));
        // Each size gets its own file in the cache directory.
        File file = new File(main.getCacheDir(), width + "x" + height + ".png");
        Files.write(file.toPath(), png(width, height));
        // Answers the very intent the click started with an OK result carrying the file's URI, as
        // a gallery would.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        return ShadowDialog.getLatestDialog() == before ? null : errorMessage();
    }

    static String size(MainActivity main, int imageView) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) main.findViewById(imageView)).getDrawable();
        // Returns the size as "WxH", or null when the view holds no drawable or no bitmap.
        Bitmap bitmap = image == null ? null : image.getBitmap();
        return bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    static String text(MainActivity main, int view) {
        return ((TextView) main.findViewById(view)).getText().toString();
    }

    static JSONObject user(String id) throws Exception {
        // Reads the stored user directly, so a test sees what a save actually wrote.
        return rest("GET", "/users/" + id, null);
    }

    @Test
    public void myPhotosListsTheUsersPhotosWithTheirVotes() throws Exception {
        String ann = createUser("ann", "ann@example.com", "secret1", true);
        // ann's photo has votes 3, 2 and 1, shown as the protect, war and funny counts; bob's
        // photo must not appear in her list.
        String photo = createPhoto(ann, 9, true, new int[]{3, 2, 1}, "TypeWar");
        createPhoto(createUser("bob", "bob@example.com", "secret1", true), 8, true, new int[]{5, 5, 5});
        signIn("ann", "secret1");
        MainActivity main = main(R.id.nav_photo);

        ListView list = main.findViewById(R.id.lstViewMyPhoto);
        // Exactly one row, since only the signed-in user's photos are listed.
        waitFor("the list", () -> list.getChildCount() == 1);
        assertEquals("3 2 1", text(main, R.id.tvProtect) + " " + text(main, R.id.tvWar) + " " + text(main, R.id.tvFunny));
        // The drawer title carries her photo count, 1.
        assertEquals(main.getString(R.string.menu_photo, 1), menu(main).findItem(R.id.nav_photo).getTitle().toString());
        click(list.getChildAt(0));
        waitForStarted(main, DetailActivity.class);
        assertEquals(photo, DataStore.SEND_ITEM.getPhoto().getObjectId());
    }

    @Test
    public void guestSeesNoPhotos() {
        MainActivity main = main(R.id.nav_photo);
        // With no user the list is never given an adapter.
        assertNull(((ListView) main.findViewById(R.id.lstViewMyPhoto)).getAdapter());
    }

    @Test
    public void settingsShowAndSaveTheProfile() throws Exception {
        String ann = createUser("ann", "ann@example.com", "secret1", true);
        signIn("ann", "secret1");
        // The images are stored on the user before the screen opens, so the form must load them: a
        // 600x600 profile and a 1500x750 cover.
        ParseUser.getCurrentUser().put("ProfilePhoto", new ParseFile("p.png", png(600, 600)));
        ParseUser.getCurrentUser().put("CoverImage", new ParseFile("c.png", png(1500, 750)));
        ParseUser.getCurrentUser().save();
        MainActivity main = main(R.id.nav_setting);

        waitFor("the images", () -> "600x600".equals(size(main, R.id.imageProfile)) && "1500x750".equals(size(main, R.id.imageCover)));
        assertEquals("ann ann clan", text(main, R.id.edName) + " " + text(main, R.id.edClanName));
        // Both picks are above the minimums, so no error is shown and the views hold them at the
        // picked size.
        assertNull(pick(main, R.id.btnProfile, 800, 600));
        assertNull(pick(main, R.id.btnPC, 1600, 800));
        assertEquals("800x600 1600x800", size(main, R.id.imageProfile) + " " + size(main, R.id.imageCover));
        ((EditText) main.findViewById(R.id.edName)).setText("anna");
        ((EditText) main.findViewById(R.id.edClanName)).setText("Wolves");
        // Snapshot of the stored file names, used below to prove that the save uploaded new files.
        JSONObject before = user(ann);
        click(main.findViewById(R.id.layoutSave));

        // The save finishes asynchronously, so the test polls the server until the new name
        // appears; checked exceptions are rethrown unchecked inside the condition.
        waitFor("the saved user", () -> {
            try {
                return "anna".equals(user(ann).getString("username"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JSONObject after = user(ann);
        assertEquals("Wolves", after.getString("ClanName"));
        for (String file : new String[]{"ProfilePhoto", "CoverImage"}) {
            // Each image field must now name a different file than before the save.
            assertFalse(file, before.getJSONObject(file).getString("name").equals(after.getJSONObject(file).getString("name")));
        }
        // The form reloads from the saved user: the uploaded profile photo is cropped to 500x500.
        waitFor("the reload", () -> "500x500".equals(size(main, R.id.imageProfile)));
        // The text fields show the saved values after the reload.
        assertEquals("anna Wolves", text(main, R.id.edName) + " " + text(main, R.id.edClanName));
    }

    @Test
    public void profileAndCoverHaveMinimumSizes() throws Exception {
        createUser("ann", "ann@example.com", "secret1", true);
        signIn("ann", "secret1");
        MainActivity main = main(R.id.nav_setting);

        // The profile photo needs at least 500 in each dimension. One pixel short on either side
        // is refused, and the view is left empty.
        assertEquals("Photo too small.", pick(main, R.id.btnProfile, 499, 500));
        assertEquals("Photo too small.", pick(main, R.id.btnProfile, 500, 499));
        assertNull(size(main, R.id.imageProfile));
        assertNull(pick(main, R.id.btnProfile, 500, 500));
        // The cover needs at least 1400x700, checked per dimension in the same way.
        assertEquals("Photo too small.", pick(main, R.id.btnPC, 1399, 700));
        assertEquals("Photo too small.", pick(main, R.id.btnPC, 1400, 699));
        assertNull(size(main, R.id.imageCover));
        assertNull(pick(main, R.id.btnPC, 1400, 700));
        // Images exactly at the minimum are accepted and kept at that size.
        assertEquals("500x500 1400x700", size(main, R.id.imageProfile) + " " + size(main, R.id.imageCover));
    }

    @Test
    public void saveNeedsAChangeAndADeleteIsOne() throws Exception {
        String ann = createUser("ann", "ann@example.com", "secret1", true);
        signIn("ann", "secret1");
        ParseUser.getCurrentUser().put("ProfilePhoto", new ParseFile("p.png", png(600, 600)));
        ParseUser.getCurrentUser().save();
        MainActivity main = main(R.id.nav_setting);
        waitFor("the profile photo", () -> size(main, R.id.imageProfile) != null);

        // Nothing has changed since loading, so the save is refused with an error.
        click(main.findViewById(R.id.layoutSave));
        assertEquals("Please make a change.", errorMessage());
        // Deleting the profile photo empties the view at once and counts as a change; saving then
        // removes the field from the stored user.
        click(main.findViewById(R.id.btnDeleteProfile));
        assertNull(size(main, R.id.imageProfile));
        click(main.findViewById(R.id.layoutSave));
        waitFor("the deleted photo", () -> {
            try {
                return !user(ann).has("ProfilePhoto");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Renaming to an existing user's name must surface the backend's duplicate-username error.
        createUser("bob", "bob@example.com", "secret1", true);
        ((EditText) main.findViewById(R.id.edName)).setText("bob");
        click(main.findViewById(R.id.layoutSave));
        waitForError("Account already exists for this username.");
    }
}
