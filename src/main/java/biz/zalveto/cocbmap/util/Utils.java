package biz.zalveto.cocbmap.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Patterns;

import biz.zalveto.cocbmap.activity.MainActivity;

public class Utils {

    /**
     * Starts the main screen; with isFinish the calling screen is closed, so back leaves the app.
     */
    public static void moveToMainActivity(Activity activity, boolean isFinish) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        if (isFinish) {
            activity.finish();
        }
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
