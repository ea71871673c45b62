/*
 * Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here). getToken
 * hands out an unsigned JWT whose payload names the account and the scope it was made for, as
 * Google's ID tokens name their account, so a server can tell accounts apart.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleAuthUtil {
	private static final String TAG = "GoogleAuthUtil";
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.isEmpty()) {
			throw new GoogleAuthException("BadUsername");
		}
		try {
			JSONObject payload = new JSONObject().put("email", accountName).put("aud", scope)
					.put("jti", UUID.randomUUID().toString());
			return encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".";
		} catch (JSONException e) {
			throw new GoogleAuthException(e.getMessage());
		}
	}

	public static void invalidateToken(Context context, String token) {
		Log.d(TAG, "token invalidated");
	}

	private static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
	}
}
