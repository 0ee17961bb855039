/*
 * Starts the Parse SDK with the app's keys when the process starts, saves the current installation
 * in the background, then sets up Parse Facebook login support.
 */
package biz.zalveto.cocbmap.application;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;

public class COCBApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        ParseInstallation.getCurrentInstallation().saveInBackground();

        ParseFacebookUtils.initialize(this);

    }
}
