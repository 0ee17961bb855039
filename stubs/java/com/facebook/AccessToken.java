// A stand-in for Facebook's AccessToken, written for this app. There is no Facebook here: the
// account is whatever a test sets with setCurrentAccessToken.
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String userId;
    private final String name;
    private final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Sets the signed-in account; null signs it out. */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return "standin-" + userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
