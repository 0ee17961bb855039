/*
 * Wraps one private SharedPreferences file. Each put writes one key with apply, and each get
 * returns the stored value, or a default when the key was never written.
 */
package biz.zalveto.cocbmap.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's id and the last search: town hall level (0 means none chosen) and the
 * four type boxes.
 */
public class MySharedPreferences {

    private static final String NAME = "cocbmap";
    private static final String USER_ID = "UserId", LEVEL = "Level", PROTECT = "Protect",
            WAR = "War", FUNNY = "Funny", OTHER = "Other";

    private SharedPreferences preferences;

    public MySharedPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void putUserId(String userId) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // get right after sees the new value.
        preferences.edit().putString(USER_ID, userId).apply();
    }

    /**
     * Removes only the user id; the search choices stay for the next user.
     */
    public void clearUser() {
        preferences.edit().remove(USER_ID).apply();
    }

    public int getLevel() {
        return preferences.getInt(LEVEL, 0);
    }

    public void putLevel(int level) {
        preferences.edit().putInt(LEVEL, level).apply();
    }

    public boolean getProtect() {
        // All four type boxes default to false, so a first search has none of them ticked.
        return preferences.getBoolean(PROTECT, false);
    }

    public void putProtect(boolean isProtect) {
        preferences.edit().putBoolean(PROTECT, isProtect).apply();
    }

    public boolean getWar() {
        return preferences.getBoolean(WAR, false);
    }

    public void putWar(boolean isWar) {
        preferences.edit().putBoolean(WAR, isWar).apply();
    }

    public boolean getFunny() {
        return preferences.getBoolean(FUNNY, false);
    }

    public void putFunny(boolean isFunny) {
        preferences.edit().putBoolean(FUNNY, isFunny).apply();
    }

    public boolean getOther() {
        return preferences.getBoolean(OTHER, false);
    }

    public void putOther(boolean isOther) {
        preferences.edit().putBoolean(OTHER, isOther).apply();
    }
}
