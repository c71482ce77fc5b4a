package com.ralderel.oreo.users;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ralderel.oreo.R;
import com.ralderel.oreo.http.HTTPEngine;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Posts the JSON built by UserDirector.loginEmail to the server's users/sign_in.json. On success
 * the user is stored; otherwise the server's errors, or the no-connection warning, are shown.
 */
public class UserLoginEmailTask extends AsyncTask<JSONObject, Void, UserLoginResult> {

	private Activity activity;

	public UserLoginEmailTask(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Null when the server cannot be reached.
	 */
	@Override
	protected UserLoginResult doInBackground(JSONObject... params) {
		try {
			Response response = HTTPEngine.getInstance().post("users/sign_in.json", params[0]);
			return new UserLoginResult(response.code(), response.body().string());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(UserLoginResult result) {
		if (result == null) {
			Toast.makeText(activity, R.string.warn_cannot_connect, Toast.LENGTH_LONG).show();
		} else if (result.isSuccess()) {
			UserDirector.getInstance().setCurrentUser(activity, result.getUserIfSuccess());
		} else {
			Toast.makeText(activity, result.getParsedJsonStringIfFail(), Toast.LENGTH_LONG).show();
		}
	}

}
