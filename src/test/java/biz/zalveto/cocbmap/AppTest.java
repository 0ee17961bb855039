package biz.zalveto.cocbmap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import biz.zalveto.cocbmap.activity.MainActivity;
import biz.zalveto.cocbmap.activity.SignInUpActivity;
import biz.zalveto.cocbmap.fragment.SettingFragment;

import com.facebook.AccessToken;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: a clean local Parse Server before each test (seeded with the master
 * key), the app started from its launcher, and waits for Parse's callbacks on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String SERVER = "http://localhost:1337/parse";
    static final String MASTER_KEY = System.getProperty("parse.masterKey", "cocbmap-master-key");

    @Before
    public void cleanServer() throws Exception {
        // Frames wait for the clock, or the spinning progress views would keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        for (String className : new String[]{"Favorite", "Vote", "Photo", "_Session", "_User"}) {
            try {
                rest("DELETE", "/purge/" + className, null);
            } catch (RuntimeException e) {
                // the class doesn't exist yet
            }
        }
    }

    /** Activities that launch() started; destroyed after each test, as leaving the app would. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void resetParse() throws Exception {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                // Finished first, as back would: MainFragment is kept for the next start, and the
                // view state saved by an unfinished activity would restore its page there.
                started.get(i).get().finish();
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed by the app
            }
        }
        started.clear();
        // A new app process has no Settings singleton (it would keep the last test's field texts).
        java.lang.reflect.Field settings = SettingFragment.class.getDeclaredField("fragment");
        settings.setAccessible(true);
        settings.set(null, null);
        AccessToken.setCurrentAccessToken(null);
        ParseTestAccess.reset();
    }

    /** A REST call with the master key; the answer's JSON, or a RuntimeException for an error. */
    static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        return send(method, path, "application/json", body == null ? null : body.toString().getBytes("UTF-8"));
    }

    private static JSONObject send(String method, String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        c.setRequestProperty("Content-Type", contentType);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        boolean ok = c.getResponseCode() < 400;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = ok ? c.getInputStream() : c.getErrorStream()) {
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
        }
        if (!ok) throw new RuntimeException(method + " " + path + ": " + text);
        return new JSONObject(text.size() == 0 ? "{}" : text.toString("UTF-8"));
    }

    static JSONObject pointer(String className, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    /** A user as the server keeps it; returns its objectId. */
    static String createUser(String name, String email, String password, boolean approve) throws Exception {
        return rest("POST", "/users", new JSONObject().put("username", name).put("email", email)
                .put("password", password).put("Approve", approve).put("ClanName", name + " clan")
                .put("LoginType", 1)).getString("objectId");
    }

    /** A file on the server, as a Parse File field value. */
    static JSONObject createFile(String name) throws Exception {
        JSONObject answer = send("POST", "/files/" + name, "image/png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        return new JSONObject().put("__type", "File").put("name", answer.getString("name")).put("url", answer.getString("url"));
    }

    /**
     * An approved or hidden photo of the poster with its Vote row (counts resource, war, funny);
     * types are column names such as "TypeWar". Returns the photo's objectId.
     */
    static String createPhoto(String userId, int level, boolean approve, int[] counts, String... types) throws Exception {
        JSONObject photo = new JSONObject().put("Level", level).put("Approve", approve)
                .put("UserId", pointer("_User", userId)).put("Description", "Base TH" + level)
                .put("Photo", createFile("photo.png")).put("Thumbnail", createFile("thumb.png"));
        for (String type : new String[]{"TypeResource", "TypeWar", "TypeFunny", "TypeOther"}) {
            photo.put(type, java.util.Arrays.asList(types).contains(type));
        }
        String photoId = rest("POST", "/classes/Photo", photo).getString("objectId");
        String voteId = rest("POST", "/classes/Vote", new JSONObject().put("photoId", pointer("Photo", photoId))
                .put("UserId", pointer("_User", userId)).put("Resource", new JSONArray()).put("War", new JSONArray())
                .put("Funny", new JSONArray()).put("ResourceCount", counts[0]).put("WarCount", counts[1])
                .put("FunnyCount", counts[2])).getString("objectId");
        rest("PUT", "/classes/Photo/" + photoId, new JSONObject().put("VoteId", pointer("Vote", voteId)));
        return photoId;
    }

    static JSONArray find(String className, JSONObject where) throws Exception {
        return rest("GET", "/classes/" + className + "?where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results");
    }

    static void signIn(String name, String password) throws Exception {
        ParseUser.logIn(name, password);
    }

    /** The launcher activity, as Android starts the app. */
    static SignInUpActivity launch() {
        return launch(Robolectric.buildActivity(SignInUpActivity.class));
    }

    static <T extends Activity> T launch(ActivityController<T> controller) {
        started.add(controller);
        T activity = controller.setup().get();
        settle();
        return activity;
    }

    /**
     * The main screen as the launcher opens it: through the login form with this email and
     * password, or with "use without login" for a null email.
     */
    static MainActivity openMain(String email, String password) {
        SignInUpActivity launcher = launch();
        if (email != null) {
            ((EditText) launcher.findViewById(R.id.edEmail)).setText(email);
            ((EditText) launcher.findViewById(R.id.edPassword)).setText(password);
        }
        click(launcher.findViewById(email != null ? R.id.btnLogin : R.id.btnUseWithOutLogin));
        return launch(Robolectric.buildActivity(MainActivity.class, waitForStarted(launcher, MainActivity.class)));
    }

    /** Runs the main looper until the condition holds, with a deadline. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs what falls due on the main looper in the next 50 ms of its clock. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void click(View view) {
        assertTrue(view.performClick());
        settle();
    }

    /** A text of a dialog: its title_text or its content_text. */
    static String dialogText(Dialog dialog, int view) {
        return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(view)).getText());
    }

    /** The title of the dialog shown last. */
    static String dialogTitle() {
        return dialogText(ShadowDialog.getLatestDialog(), cn.pedant.SweetAlert.R.id.title_text);
    }

    /** The message of the dialog shown last when that is an error, else null. */
    static String errorMessage() {
        return "Error".equals(dialogTitle())
                ? dialogText(ShadowDialog.getLatestDialog(), cn.pedant.SweetAlert.R.id.content_text) : null;
    }

    static void waitForDialog(String title) {
        waitFor("dialog " + title, () -> title.equals(dialogTitle()));
    }

    static void waitForError(String message) {
        waitFor("error " + message, () -> message.equals(errorMessage()));
    }

    /** Whether a "Loading" spinner is on screen. */
    static boolean loading() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && "Loading".equals(dialogText(dialog, cn.pedant.SweetAlert.R.id.title_text)));
    }

    static Intent waitForStarted(Activity activity, Class<?> screen) {
        waitFor(screen.getSimpleName(), () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && screen.getName().equals(next.getComponent().getClassName());
        });
        return shadowOf(activity).getNextStartedActivity();
    }
}
