// Stand-in for the Facebook SDK's LoginButton: a click logs in at once with a new access token,
// makes it current and reports a LoginResult to the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.Random;
import java.util.UUID;

public class LoginButton extends Button {

    /**
     * The one Facebook user of this phone.
     */
    private static final String USER_ID = String.valueOf(100000000000000L
            + (long) (new Random().nextDouble() * 899999999999999L));

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    /**
     * No permission dialog is shown, so the permissions are not kept.
     */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), USER_ID);
        AccessToken.setCurrentAccessToken(accessToken);
        if (callback != null) {
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
