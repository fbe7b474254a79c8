// Stand-in for the Facebook SDK's AccessToken: a token string for a user id, and the current token
// of the signed-in user.
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private String token;
    private String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
