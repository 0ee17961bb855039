/*
 * Offers three ways in: Facebook login through ParseFacebookUtils, email and password login, or
 * continuing without an account. Every click first shows the loading dialog, so each branch must
 * hide it before showing an error or leaving. Email login resolves the email to a username with a
 * user query, then logs in with that username, rejecting accounts whose Approve flag is false by
 * logging them out again. A brand-new Facebook user is filled in from the Graph /me response and
 * saved; a returning one only passes the Approve check. Success stores the user's object id in
 * MySharedPreferences and moves to MainActivity, and onActivityResult forwards results to
 * ParseFacebookUtils.
 */
package biz.zalveto.cocbmap.fragment.signInUp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.fragment.BaseFragment;
import biz.zalveto.cocbmap.util.MySharedPreferences;
import biz.zalveto.cocbmap.util.Utils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class LoginFragment extends BaseFragment {

    private Button btnLoginFacebook;
    private List<String> listPermission;
    private Button btnLogin;
    private Button btnUseWithOutLogin;

    /**
     * Holds the current user between saveNewUser and its save callback, which reads the object id
     * from it.
     */
    private ParseUser parseUser;

    private EditText edEmail;
    private EditText edPassword;

    private MySharedPreferences preferences;

    /**
     * email, password, name and facebookId are fields, not locals, because the asynchronous
     * callbacks below read them after the click handler has returned.
     */
    private String email;

    private String password;
    private String name;
    private String facebookId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container,
                false);

        initView(rootView);
        initEvent();
        initValue();
        return rootView;
    }

    private void initView(View rootView) {
        btnLoginFacebook = rootView.findViewById(R.id.btnLoginFacebook);
        btnLogin = rootView.findViewById(R.id.btnLogin);

        edEmail = rootView.findViewById(R.id.edEmail);
        edPassword = rootView.findViewById(R.id.edPassword);

        btnUseWithOutLogin = rootView.findViewById(R.id.btnUseWithOutLogin);
    }

    private void initEvent() {
        // Preferences must exist before any click, since every successful path writes the user id
        // into them.
        preferences = new MySharedPreferences(getActivity());
        btnLoginFacebook.setOnClickListener(onClick);
        btnLogin.setOnClickListener(onClick);
        btnUseWithOutLogin.setOnClickListener(onClick);
    }

    private void initValue() {
        // The "email" permission is what allows the Graph request to return the email field later.
        listPermission = new ArrayList<String>();

        listPermission.add("email");
        listPermission.add("public_profile");
    }

    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Shown before branching, so every branch below, including the no-login one, is
            // responsible for hiding it.
            showLoadingDialog();
            if (v.getId() == btnLoginFacebook.getId()) {
                // Passing this fragment routes the Facebook result back to this fragment's
                // onActivityResult.
                ParseFacebookUtils.logInWithReadPermissionsInBackground(LoginFragment.this, listPermission, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException err) {
                        // A null user covers both failed and cancelled logins; the exception text
                        // is not shown, only a generic message.
                        if (user == null) {
                            hideLoadingDialog();
                            showErrorDialog(getResources().getString(R.string.error_facebook_login));
                        } else if (user.isNew()) {
                            getUserInfoFromFB();
                        } else {
                            getUserInfo();
                        }
                    }
                });
            } else if (v.getId() == btnLogin.getId()) {
                email = edEmail.getText().toString();
                password = edPassword.getText().toString();
                // Only empty input is rejected here; any non-empty text goes on to the server.
                if (email.length() == 0 || password.length() == 0) {
                    hideLoadingDialog();
                    showErrorDialog(getResources().getString(R.string.error_all_field));
                } else {
                    // Look up the username by email, then log in with it
                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    // Login requires a username, so the account is first found by email; when
                    // nothing matches, the callback receives a null user.
                    query.whereEqualTo("email", email);
                    query.getFirstInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(ParseUser parseUser, ParseException e) {
                            if (parseUser == null) {
                                hideLoadingDialog();
                                showErrorDialog(getResources().getString(R.string.user_not_exist));
                            } else {
                                // Reads the password field captured at click time, since this runs
                                // later on a callback.
                                ParseUser.logInInBackground(parseUser.getString("username"), password, new LogInCallback() {
                                    public void done(ParseUser user, ParseException e) {
                                        if (user != null) {
                                            // getBoolean yields false for a missing flag too, so
                                            // such accounts are blocked and logged out right after
                                            // a successful login.
                                            if (!ParseUser.getCurrentUser().getBoolean("Approve")) {
                                                hideLoadingDialog();
                                                showErrorDialog(getResources().getString(R.string.user_block));
                                                ParseUser.getCurrentUser();
                                                ParseUser.logOut();
                                            } else {
                                                hideLoadingDialog();
                                                preferences.putUserId(ParseUser.getCurrentUser().getObjectId());
                                                Utils.moveToMainActivity(getActivity(), true);
                                            }
                                        } else {
                                            hideLoadingDialog();
                                            // A wrong password also lands here and is reported as
                                            // an unknown user.
                                            showErrorDialog(getResources().getString(R.string.user_not_exist));
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            } else if (v.getId() == btnUseWithOutLogin.getId()) {
                hideLoadingDialog();
                Utils.moveToMainActivity(getActivity(), true);
            }
        }
    };

    private void getUserInfoFromFB() {
        Log.d("FbLogin", "getUserInfoFromFB");
        Bundle parameters = new Bundle();
        // Asks Graph for email and name; the id is read from the same response.
        parameters.putString("fields", "email,name");
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/me",
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        try {
                            Log.d("FbLogin", "response:" + response.toString());
                            // If the response lacks any of these keys, getString throws, the
                            // exception is only printed and saveNewUser is not reached.
                            email = response.getJSONObject().getString("email");
                            name = response.getJSONObject().getString("name");
                            facebookId = response.getJSONObject().getString("id");
                            saveNewUser();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        request.executeAsync();
    }

    private void saveNewUser() {
        parseUser = ParseUser.getCurrentUser();

        // The Facebook display name becomes the Parse username, so a save can fail if that name is
        // already taken.
        parseUser.setUsername(name);
        parseUser.setEmail(email);
        // LoginType 0 marks Facebook accounts; RegisterFragment writes 1 for email sign-ups.
        parseUser.put("LoginType", 0);
        parseUser.put("FacebookId", facebookId);
        parseUser.put("Approve", true);

        parseUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                hideLoadingDialog();
                if (e != null) {
                    showErrorDialog(e.getMessage());
                    // Logging out on a failed save keeps a user without a saved profile from
                    // remaining the current session.
                    ParseUser.logOut();
                    return;
                }
                preferences.putUserId(parseUser.getObjectId());
                Utils.moveToMainActivity(getActivity(), true);
            }
        });
    }

    private void getUserInfo() {
        parseUser = ParseUser.getCurrentUser();
        // Any exception here is only printed, after the loading dialog has already been hidden.
        try {
            hideLoadingDialog();
            if (!ParseUser.getCurrentUser().getBoolean("Approve")) {
                showErrorDialog(getResources().getString(R.string.user_block));
                ParseUser.logOut();
            } else {
                preferences.putUserId(parseUser.getObjectId());
                Utils.moveToMainActivity(getActivity(), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets ParseFacebookUtils finish the Facebook login started from the button, which in turn
        // invokes its LogInCallback.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }
}
