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
 * Posts the JSON built by UserDirector.register to the server's users.json. On success the user
 * is stored and the screen closes; otherwise the server's errors, or the no-connection warning,
 * are shown.
 */
public class UserRegisterTask extends AsyncTask<JSONObject, Void, UserRegisterResult> {

	private Activity activity;

	public UserRegisterTask(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Null when the server cannot be reached.
	 */
	@Override
	protected UserRegisterResult doInBackground(JSONObject... params) {
		try {
			Response response = HTTPEngine.getInstance().post("users.json", params[0]);
			return new UserRegisterResult(response.code(), response.body().string());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(UserRegisterResult result) {
		if (result == null) {
			Toast.makeText(activity, R.string.warn_cannot_connect, Toast.LENGTH_LONG).show();
		} else if (result.isSuccess()) {
			UserDirector.getInstance().setCurrentUser(activity, result.getUserIfSuccess());
			activity.finish();
		} else {
			Toast.makeText(activity, result.getParsedJsonStringIfFail(), Toast.LENGTH_LONG).show();
		}
	}

}
