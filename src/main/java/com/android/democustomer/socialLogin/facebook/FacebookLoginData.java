package com.android.democustomer.socialLogin.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile that the Graph "me" request answers. A field that the answer lacks throws
 * JSONException.
 */
public final class FacebookLoginData {
    public final JSONObject profile;

    public String getEmail() throws JSONException {
        return profile.getString("email");
    }

    public String getFirstName() throws JSONException {
        return profile.getString("first_name");
    }

    public String getSocialUserID() throws JSONException {
        return profile.getString("id");
    }

    public FacebookLoginData(JSONObject profile) {
        this.profile = profile;
    }
}
