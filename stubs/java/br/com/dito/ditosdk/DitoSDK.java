// Stand-in for the Dito SDK's br.com.dito.ditosdk.DitoSDK: every call is written to the log.
package br.com.dito.ditosdk;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.List;

import br.com.dito.ditosdk.exception.DitoSDKException;
import br.com.dito.ditosdk.model.DitoAccount;
import br.com.dito.ditosdk.model.DitoCredentials;

/**
 * The callback parameters are never invoked; the app always passes null for them.
 */
public class DitoSDK {
    private static final String TAG = "DitoSDK";

    /**
     * The key and secret are ignored and no call in this stub reaches Dito's API, unlike the real
     * SDK, which sends identify, track and the other calls to it.
     */
    public static void configure(Context context, String apiKey, String secret) {
        Log.i(TAG, "configure " + context.getPackageName());
    }

    public static void identify(DitoCredentials credentials, String accessToken, JsonObject data, Object callback) {
        Log.i(TAG, "identify " + credentials + ": " + data);
    }

    public static void track(DitoCredentials credentials, JsonObject event, Object callback) {
        Log.i(TAG, "track " + credentials + ": " + event);
    }

    public static void alias(DitoCredentials credentials, List<DitoAccount> accounts, Object callback) {
        Log.i(TAG, "alias " + credentials + ": " + accounts);
    }

    public static void unalias(DitoCredentials credentials, List<DitoAccount> accounts, Object callback) {
        Log.i(TAG, "unalias " + credentials + ": " + accounts);
    }

    public static void registerDevice(DitoCredentials credentials, String token, Object callback) throws DitoSDKException {
        Log.i(TAG, "registerDevice " + credentials + ": " + token);
    }

    public static void notificationRead(DitoCredentials credentials, String notification, Object callback) throws DitoSDKException {
        Log.i(TAG, "notificationRead " + credentials + ": " + notification);
    }
}
