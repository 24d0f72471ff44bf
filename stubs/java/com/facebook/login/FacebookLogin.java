// Stand-in for Facebook's log-in, a sign-in service that is not rebuilt here: there is no real
// authentication and no token. Logging in answers the Facebook user that is signed in on this
// device, as Facebook's Graph API answers /me (the Graph stand-in holds who that is).
package com.facebook.login;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public final class FacebookLogin {
    private static final String ME = "https://graph.facebook.com/v2.8/me?fields=id,name";

    private FacebookLogin() {
    }

    /**
     * Blocks on the network. Answers the signed-in user, {"id","name"}; throws IOException when
     * nobody is signed in.
     */
    public static JSONObject logIn() throws IOException, JSONException {
        try (InputStream in = new URL(ME).openStream(); Scanner answer = new Scanner(in, "UTF-8")) {
            return new JSONObject(answer.useDelimiter("\\A").next());
        }
    }
}
