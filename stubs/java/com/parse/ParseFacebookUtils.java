// A stand-in for Parse's Facebook utilities, written for this app. There is no Facebook here: the
// account is the one set with AccessToken.setCurrentAccessToken, and it signs in to the Parse
// Server through the 'anonymous' auth provider under that account's id, which the signed-in user
// then keeps on the server alone.
package com.parse;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {

    private ParseFacebookUtils() {
    }

    public static void initialize(Context context) {
    }

    /**
     * Signs in as the current account and answers on the main thread; with no account set it
     * answers (null, null).
     */
    public static void logInWithReadPermissionsInBackground(Fragment fragment,
            Collection<String> permissions, final LogInCallback callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.done(null, null);
                }
            });
            return;
        }
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", token.getUserId());
        ParseUser.logInWithInBackground("anonymous", authData).continueWith(
                new Continuation<ParseUser, Void>() {
                    @Override
                    public Void then(Task<ParseUser> task) {
                        if (task.isFaulted()) {
                            Exception e = task.getError();
                            callback.done(null, e instanceof ParseException
                                    ? (ParseException) e : new ParseException(e));
                        } else {
                            // A Facebook user is no anonymous user: hide the provider here, or
                            // setUsername would unlink it and the account would not come back.
                            ParseUser user = task.getResult();
                            user.setState(user.getState().newBuilder()
                                    .authData(new HashMap<String, Map<String, String>>()).build());
                            callback.done(user, null);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
