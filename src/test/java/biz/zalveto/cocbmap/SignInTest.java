package biz.zalveto.cocbmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import biz.zalveto.cocbmap.activity.MainActivity;
import biz.zalveto.cocbmap.activity.SignInUpActivity;
import biz.zalveto.cocbmap.fragment.signInUp.LoginFragment;
import biz.zalveto.cocbmap.fragment.signInUp.RegisterFragment;

import com.facebook.AccessToken;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The sign-in screen: email sign-in, register, switching forms, Facebook and use without login. */
public class SignInTest extends AppTest {

    /**
     * Set by each test from launch() before any helper runs; every helper below reads it.
     */
    private SignInUpActivity activity;

    /** Fills the shown form's fields by id and clicks its button. */
    private void submit(int button, Object... idsAndTexts) {
        // The form is looked up on each call, so after the floating button swaps in the register
        // fragment this finds that form's view instead of the login one.
        View form = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place).getView();
        // Arguments alternate id, text: login passes four values, so two fields are filled. An odd
        // count would fail at i + 1.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) form.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        // The button is searched inside the shown form only, so ids used by both forms resolve to
        // the visible one.
        click(form.findViewById(button));
    }

    private void login(String email, String password) {
        submit(R.id.btnLogin, R.id.edEmail, email, R.id.edPassword, password);
    }

    private void register(String email, String name, String password, String rePassword) {
        submit(R.id.btnRegister, R.id.edEmail, email, R.id.edUserName, name, R.id.edPassword, password,
                R.id.edRePassword, rePassword);
    }

    /** The error shows, no spinner is left over it, and the screen stays. */
    private void expectError(int message) {
        expectError(activity.getString(message));
    }

    private void expectError(String message) {
        // The error is awaited before the spinner, so the spinner check covers the state after the
        // failure is shown. getNextStartedActivity takes the intent off the shadow's queue, so
        // each call sees only starts since the last check.
        waitForError(message);
        waitFor("the spinner to close", () -> !loading());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void toMain() {
        waitForStarted(activity, MainActivity.class);
        // The sign-in screen has to finish itself, so going back from the main screen cannot
        // return to it.
        assertTrue(activity.isFinishing());
    }

    private String storedUserId() {
        // The same preference file and key the app writes; null means no user id was stored.
        return activity.getSharedPreferences("cocbmap", Context.MODE_PRIVATE).getString("UserId", null);
    }

    @Test
    public void emailSignInLeadsToMain() throws Exception {
        String id = createUser("alice", "alice@example.com", "secret1", true);
        activity = launch();
        login("alice@example.com", "secret1");
        toMain();
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
        assertEquals(id, storedUserId());
    }

    @Test
    public void loginErrors() throws Exception {
        createUser("alice", "alice@example.com", "secret1", true);
        createUser("bob", "bob@example.com", "secret2", false);
        activity = launch();
        login("alice@example.com", "");
        expectError(R.string.error_all_field);
        login("", "secret1");
        expectError(R.string.error_all_field);
        // An unknown email and a wrong password give the same message.
        login("nobody@example.com", "secret1");
        expectError(R.string.user_not_exist);
        login("alice@example.com", "wrong12");
        expectError(R.string.user_not_exist);
        // Bob was created with false as the last argument and is refused as blocked even with the
        // right password.
        login("bob@example.com", "secret2");
        expectError(R.string.user_block);
        // No failed attempt may leave a session or a stored id behind.
        assertNull(ParseUser.getCurrentUser());
        assertNull(storedUserId());
    }

    @Test
    public void registerLeadsToMain() throws Exception {
        activity = launch();
        // The floating button has to switch to the register form first, or submit would find no
        // register fields.
        click(activity.findViewById(R.id.fab_toRegister));
        register("carol@example.com", "carol", "secret3", "secret3");
        toMain();
        JSONObject user = find("_User", new JSONObject().put("username", "carol")).getJSONObject(0);
        assertEquals("carol@example.com", user.getString("email"));
        assertTrue(user.getBoolean("Approve"));
        assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
        assertEquals(user.getString("objectId"), storedUserId());
    }

    @Test
    public void registerErrors() throws Exception {
        createUser("alice", "alice@example.com", "secret1", true);
        activity = launch();
        click(activity.findViewById(R.id.fab_toRegister));
        register("carol@example.com", "", "secret3", "secret3");
        expectError(R.string.error_all_field);
        // "carol@example" has no dot after the @ and is refused before the server is asked.
        register("carol@example", "carol", "secret3", "secret3");
        expectError(R.string.error_invalid_email);
        // A five-character password is refused; the seven-character "secret3" used elsewhere
        // passes.
        register("carol@example.com", "carol", "abc12", "abc12");
        expectError(R.string.error_password_count);
        register("carol@example.com", "carol", "secret3", "secret4");
        expectError(R.string.error_passowrd_not_much);
        register("carol@example.com", "alice", "secret3", "secret3");
        // The server's duplicate-account text reaches the screen as it is, so it is matched
        // literally.
        expectError("Account already exists for this username.");
        register("alice@example.com", "carol", "secret3", "secret3");
        expectError("Account already exists for this email address.");
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof RegisterFragment);
        // Only alice's row exists, so none of the failed registrations created a user.
        assertEquals(1, find("_User", new JSONObject()).length());
    }

    @Test
    public void floatingButtonSwitchesFormsAndBackFinishes() {
        activity = launch();
        FloatingActionButton fab = activity.findViewById(R.id.fab_toRegister);
        int orange = activity.getResources().getColor(R.color.app_color);
        int white = activity.getResources().getColor(R.color.white);
        // createdFromResId tells which drawable the button shows, since Drawable objects cannot be
        // compared directly.
        assertEquals(R.drawable.register_n, shadowOf(fab.getDrawable()).getCreatedFromResId());
        click(fab);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof RegisterFragment);
        assertEquals(R.drawable.login_n_orange, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertEquals(white, fab.getBackgroundTintList().getDefaultColor());
        assertFalse(activity.findViewById(R.id.btnLogin).isShown());
        click(fab);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof LoginFragment);
        // Switching back must not leave back-stack entries; otherwise the back press below would
        // pop a fragment instead of finishing.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(R.drawable.register_n, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertEquals(orange, fab.getBackgroundTintList().getDefaultColor());
        assertTrue(activity.findViewById(R.id.btnLogin).isShown());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookNewThenReturningAccount() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb42", "Dave", "dave@example.com"));
        activity = launch();
        click(activity.findViewById(R.id.btnLoginFacebook));
        toMain();
        JSONArray users = find("_User", new JSONObject());
        assertEquals(1, users.length());
        JSONObject user = users.getJSONObject(0);
        assertEquals("Dave", user.getString("username"));
        assertEquals("dave@example.com", user.getString("email"));
        assertEquals("fb42", user.getString("FacebookId"));
        // LoginType 0 marks an account made through Facebook.
        assertEquals(0, user.getInt("LoginType"));
        assertTrue(user.getBoolean("Approve"));
        assertEquals(user.getString("objectId"), storedUserId());

        // The second sign-in with the same token must find the existing user, so the row count
        // stays at one.
        ParseUser.logOut();
        activity = launch();
        click(activity.findViewById(R.id.btnLoginFacebook));
        toMain();
        assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
        assertEquals(1, find("_User", new JSONObject()).length());
    }

    @Test
    public void facebookErrors() throws Exception {
        activity = launch();
        click(activity.findViewById(R.id.btnLoginFacebook));
        expectError(R.string.error_facebook_login);
        rest("POST", "/users", new JSONObject().put("username", "Erin").put("Approve", false)
                .put("authData", new JSONObject().put("anonymous", new JSONObject().put("id", "fb7"))));
        AccessToken.setCurrentAccessToken(new AccessToken("fb7", "Erin", "erin@example.com"));
        click(activity.findViewById(R.id.btnLoginFacebook));
        expectError(R.string.user_block);
        assertNull(ParseUser.getCurrentUser());

        createUser("Fay", "fay@example.com", "secret1", true);
        // The Facebook name becomes the username, as the Dave test shows. "Fay" is already taken
        // by an email account, so the server's clash message is expected.
        AccessToken.setCurrentAccessToken(new AccessToken("fb9", "Fay", "fay@fb.com"));
        click(activity.findViewById(R.id.btnLoginFacebook));
        expectError("Account already exists for this username.");
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void useWithoutLoginLeadsToMainAsGuest() {
        activity = launch();
        click(activity.findViewById(R.id.btnUseWithOutLogin));
        toMain();
        assertNull(ParseUser.getCurrentUser());
    }
}
