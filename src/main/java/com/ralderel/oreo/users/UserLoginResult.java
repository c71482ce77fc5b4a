package com.ralderel.oreo.users;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities Class for handling result
 * from server when a user login.
 * This include the http request status and
 * the json string from the server.
 */

public class UserLoginResult {

	private int status;
	private String jsonString;
	
	public UserLoginResult(int status, String jsonString) {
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
	 * Return true if this login is success.
	 * Return false if it is fail.
	 */
	public boolean isSuccess() {
		// Only 200 counts as success; 401 and any other status are failures.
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
				// Expects {"user":{"auth_token":...}}. If the body is not JSON or a key is
				// missing, null is returned.
				JSONObject parsedJsonObject = new JSONObject(this.jsonString);
				JSONObject userJsonObject = parsedJsonObject.getJSONObject(UserDirector.JSON_USER_KEY);
				
				final String authToken = userJsonObject.getString("auth_token");
				result = new User(authToken);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * return the error message of a failed login.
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
	 * Login uses 401 here while registration uses 400; isSuccess compares against SUCCESS_CODE
	 * only.
	 */
	public static final int FAIL_CODE = 401;
	public static final int SUCCESS_CODE = 200;
	
}
