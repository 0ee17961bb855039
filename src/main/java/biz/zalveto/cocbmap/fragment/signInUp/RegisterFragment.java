/*
 * Creates an email account from a four-field form. A click checks, in order, that all fields are
 * filled, that the email passes Utils.isEmailValid, that the password has at least 6 characters
 * and that both password entries match. The first check that fails shows an error and, from the
 * email check onward, focuses a field. A valid form builds a ParseUser with LoginType 1,
 * FacebookId "0" and Approve true and signs it up in the background. On success the Approve check
 * runs, the object id is stored in MySharedPreferences and MainActivity opens; on failure the
 * server's message is shown. When the activity is created, the soft keyboard is hidden.
 */
package biz.zalveto.cocbmap.fragment.signInUp;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import biz.zalveto.cocbmap.R;
import biz.zalveto.cocbmap.fragment.BaseFragment;
import biz.zalveto.cocbmap.util.MySharedPreferences;
import biz.zalveto.cocbmap.util.Utils;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class RegisterFragment extends BaseFragment {

    private Button btnRegister;
    private EditText edEmail;
    private EditText edUserName;
    private EditText edPassword;
    private EditText edRePassword;

    private MySharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        initView(view);
        initEvent();
        return view;
    }

    private void initView(View view) {
        edEmail = view.findViewById(R.id.edEmail);
        edUserName = view.findViewById(R.id.edUserName);
        edPassword = view.findViewById(R.id.edPassword);
        edRePassword = view.findViewById(R.id.edRePassword);
        btnRegister = view.findViewById(R.id.btnRegister);

        // Created during view setup so it exists before the sign-up callback writes the user id.
        preferences = new MySharedPreferences(getActivity());
    }

    private void initEvent() {
        btnRegister.setOnClickListener(onClick);
    }

    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = edEmail.getText().toString();
            String userName = edUserName.getText().toString();
            String password = edPassword.getText().toString();
            String rePassword = edRePassword.getText().toString();

            // Checked first, so an empty field is reported even if other fields would also be
            // invalid.
            if (email.length() == 0 || userName.length() == 0 || password.length() == 0 || rePassword.length() == 0) {
                showErrorDialog(getResources().getString(R.string.error_all_field));
            } else {
                if (!Utils.isEmailValid(email)) {
                    showErrorDialog(getResources().getString(R.string.error_invalid_email));
                    edEmail.requestFocus();
                } else if (password.length() < 6) {
                    showErrorDialog(getResources().getString(R.string.error_password_count));
                    edPassword.requestFocus();
                } else if (!password.equals(rePassword)) {
                    // On a mismatch focus goes to the first password field, not the repeat field.
                    showErrorDialog(getResources().getString(R.string.error_passowrd_not_much));
                    edPassword.requestFocus();
                } else {
                    // Loading is shown only once all local checks pass, and both callback branches
                    // hide it.
                    showLoadingDialog();
                    ParseUser parseUser = new ParseUser();
                    parseUser.setEmail(email);
                    parseUser.setPassword(password);
                    parseUser.setUsername(userName);
                    // LoginType 1 and the FacebookId string "0" distinguish email accounts from
                    // Facebook ones, which store type 0 and the Graph id.
                    parseUser.put("LoginType", 1);
                    parseUser.put("FacebookId", "0");
                    parseUser.put("Approve", true);
                    parseUser.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            // A successful sign-up makes the new user the current user, which the
                            // lines below rely on.
                            if (e == null) {
                                hideLoadingDialog();
                                // Approve was just set to true, so this reads back the stored flag
                                // before letting the user in.
                                if (!ParseUser.getCurrentUser().getBoolean("Approve")) {
                                    showErrorDialog(getResources().getString(R.string.user_block));
                                    ParseUser.getCurrentUser();
                                    ParseUser.logOut();
                                } else {
                                    Log.d("Move", "Move To Main");
                                    preferences.putUserId(ParseUser.getCurrentUser().getObjectId());
                                    Utils.moveToMainActivity(getActivity(), true);
                                }
                            } else {
                                hideLoadingDialog();
                                Log.d("Move", "Move To Main Error");
                                // The Parse exception's message is shown as returned, for example
                                // when the username or email is already registered.
                                showErrorDialog(e.getMessage());
                            }
                        }
                    });
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has returned the view, so getView supplies the window token used
        // to hide the keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
}
