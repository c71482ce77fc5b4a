package com.ralderel.oreo.users;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterResult {
	
	private int status;
	private String jsonString;

	public UserRegisterResult(int status, String jsonString) {
		this.status = status;
		this.jsonString = jsonString;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getJsonString() {
		return jsonString;
	}

	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}
	
	/**
	 * Return true if this registration is success.
	 * Return false if it is fail.
	 */
	public boolean isSuccess() {
		return this.status == SUCCESS_CODE;
	}
	
	/**
	 * return a user object if status is success.
	 * otherwise, return null;
	 */
	public User getUserIfSuccess() {
		User result = null; // default result
		
		// being successful, collect user info
		if(this.status == SUCCESS_CODE) {
			try {
				JSONObject parsedJsonObject = new JSONObject(this.jsonString);
				// Same response shape as login: the token sits at user.auth_token, and a parse
				// failure leaves null.
				JSONObject userJsonObject = parsedJsonObject.getJSONObject("user");
				final String authToken = userJsonObject.getString("auth_token");
				result = new User(authToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * return the error message of a failed registration.
	 * Return an empty string if status is success.
	 */
	public String getParsedJsonStringIfFail() {
		String result = ""; // default result
		// being fail, return error message
		if(this.status != SUCCESS_CODE) {
			try {
				JSONObject parsedJsonObject = new JSONObject(this.jsonString);
				// Reads the top-level "errors" value. If the body is not JSON or lacks it, the
				// empty default is kept.
				result = parsedJsonObject.getString("errors");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Registration uses 400 here while login uses 401; isSuccess compares against SUCCESS_CODE
	 * only.
	 */
	public static final int FAIL_CODE = 400;
	public static final int SUCCESS_CODE = 200;

}
