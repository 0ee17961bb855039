package com.parse;

/**
 * Test helper: lets the next test's application initialise Parse afresh.
 */
public class ParseTestAccess {
    public static void reset() {
        ParseUser.logOut();
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // the command cache never got its connectivity notifier under Robolectric
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
