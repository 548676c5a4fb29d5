package com.android.democustomer.socialLogin.facebook;

import org.json.JSONException;

/**
 * Told how a Facebook login ended. onSocialLogin gets the profile of a login that succeeded.
 */
public interface OnFacebookLoginListener {
    void onSocialLogin(int socialLoginType, FacebookLoginData loginData) throws JSONException;

    void onCancel();

    void onError();
}
