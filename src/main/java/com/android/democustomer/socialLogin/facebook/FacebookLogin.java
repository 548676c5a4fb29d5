/*
 * Registers a callback on the shared LoginManager that turns a Facebook login's outcome into calls
 * on an OnFacebookLoginListener; doLogin then starts the login from the held activity.
 * loginViaFacebook has to run before doLogin, and the caller must pass the activity's results to
 * the CallbackManager it returns. On success a Graph "me" request fetches the profile
 * asynchronously, and its answer reaches the listener as onSocialLogin or onError.
 */
package com.android.democustomer.socialLogin.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONException;

import java.util.Arrays;

/**
 * Logs in with Facebook and hands the user's id, first name and email to an
 * OnFacebookLoginListener. The login's result reaches LoginManager through the CallbackManager
 * that loginViaFacebook returns.
 */
public final class FacebookLogin {
    /**
     * Passed as the socialLoginType of onSocialLogin; MainActivityTest passes the same 1 for a
     * Facebook profile.
     */
    public static final int SOCIAL_LOGIN_TYPE_FACEBOOK = 1;
    public final Activity activity;

    /**
     * Each call creates a new CallbackManager, and the callback below hears a login only if the
     * activity's results are forwarded to that manager.
     */
    public CallbackManager loginViaFacebook(final OnFacebookLoginListener listener) {
        CallbackManager callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {
                    try {
                        // A null object means the Graph request returned no profile, so the
                        // listener gets onError rather than a login.
                        if (object == null) {
                            listener.onError();
                        } else {
                            listener.onSocialLogin(SOCIAL_LOGIN_TYPE_FACEBOOK, new FacebookLoginData(object));
                        }
                    } catch (JSONException e) {
                        // The answer lacks id, first_name or email.
                        listener.onError();
                    }
                });
                Bundle parameters = new Bundle();
                // Asks for exactly the three fields that FacebookLoginData's getters read; a
                // missing one would make them throw.
                parameters.putString("fields", "id,first_name,email");
                request.setParameters(parameters);
                // The lambda above runs when the answer arrives, after onSuccess has already
                // returned.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                listener.onError();
            }
        });
        return callbackManager;
    }

    public void doLogin() {
        // Only read permissions are asked for; email is what getEmail needs, and the outcome
        // returns through the activity to the CallbackManager.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
    }

    public FacebookLogin(Activity activity) {
        this.activity = activity;
    }
}
