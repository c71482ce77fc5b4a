package com.ralderel.oreo.users;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Patterns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This singleton class directs every process of
 * a user.
 *
 */
public class UserDirector {

	/**
	 * Null before login and after logout; isUserLogin fills it from the stored token.
	 */
	private User currentUser;
	
	public static final int GENDER_NONE = -1;
	public static final int GENDER_MALE = 0;
	public static final int GENDER_FEMALE = 1;
	
	public static final int MINIMUM_PASSWORD_LENGTH  = 6;
	
	public static final String JSON_USER_KEY = "user";
	public static final String JSON_EMAIL_KEY = "email";
	public static final String JSON_PASSWORD_KEY = "password";
	public static final String JSON_GENDER_KEY = "gender";
	public static final String JSON_BIRTHDATE_KEY = "birthdate";
	
	public static final String PREF = "pref";
	public static final String PREF_AUTH_TOKEN = "auth_token";
	
	private static UserDirector instance;
	
	/**
	 * Launch a new UserDirector if it is null.
	 * Otherwise, returns the only instance of it.
	 */
	public static UserDirector getInstance() {
		// Created on the first call; every later caller gets the same instance.
		if(null == instance) {
			instance = new UserDirector();
		} 
		
		return instance;
	}
	
	
	/**
	 * Return true if a user is login. 
	 * false if not.
	 */
	public boolean isUserLogin(Activity a) {
		// The same file and key are used by setCurrentUser and logout.
		SharedPreferences settings = a.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		String authToken = settings.getString(PREF_AUTH_TOKEN, null);
		
		boolean check = true;
		
		// logout stores "" instead of removing the key, so an empty token means logged out just as
		// a missing one does.
		if(authToken == null || authToken.equals("")) {
			check = false;
		} else {
			check = true;
		}
		
		// When no token is found, a previously set currentUser is left as it was.
		if(check) {
			this.currentUser = new User(authToken);
		}
		
		return check;
	}
	
	/**
	 * Set the user which just logged in sucessfully.
	 */
	public void setCurrentUser(Activity a, User user) {
		this.currentUser = user;
		
		// Store the authToken in local storage so that
		// we don't need to use an explicit login later
		// on until they log out
		
		SharedPreferences settings = a.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Only the token is persisted; the other User fields live in memory only.
		editor.putString(PREF_AUTH_TOKEN, user.getAuthentication());
		
		// Commit the edits
		editor.commit();
	}
	
	/**
	 * getCurrentUser
	 * @return the User that just logged in successful
	 */
	public User getCurrentUser() {
		return this.currentUser;
	}
	
	/**
	 * loginEmail using email and password
	 */
	public void loginEmail(Activity a, String email, String password) {
		// build json object for post loging with email
		
		JSONObject loginData = new JSONObject();
		JSONObject userData = new JSONObject();
		
		try {
			userData.put(JSON_EMAIL_KEY, email);
			userData.put(JSON_PASSWORD_KEY, password);
			// Body shape: {"user":{"email":...,"password":...}}.
			loginData.put(JSON_USER_KEY, userData);
		} catch (JSONException e) {
			// On a JSON error the request is still sent with whatever keys were already added.
			e.printStackTrace();
		}
		
		(new UserLoginEmailTask(a)).execute(loginData);
	}
	
	public void logout(Activity a) {
		this.currentUser = null;
		
		// remove the authToken in the local storage also
		SharedPreferences settings = a.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Empty string rather than removal; isUserLogin treats it as logged out.
		editor.putString(PREF_AUTH_TOKEN, "");
		
		// Commit the edits
		editor.commit();
	}
	
	/**
	 * Body shape: {"user":{"email","password","gender","birthdate"}}, with gender sent as a
	 * number.
	 */
	public void register(Activity a, String email, String password, int gender, String birthdate) {
		JSONObject regData = new JSONObject();
		JSONObject userData = new JSONObject();
		
		try {
			userData.put(JSON_EMAIL_KEY, email);
			userData.put(JSON_PASSWORD_KEY, password);
			userData.put(JSON_GENDER_KEY, gender);
			userData.put(JSON_BIRTHDATE_KEY, birthdate);
			
			regData.put(JSON_USER_KEY, userData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		(new UserRegisterTask(a)).execute(regData);
	}
	
	/**
	 * Return true is email is in a valid formmat.
	 * Return false if invalid.
	 */
	public boolean validEmail(CharSequence email) {
	    // Null or empty input is rejected before the pattern is tried.
	    return (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches());

	}

	/**
	 * Return true if both passwords are mtached
	 * Return false if not.
	 */
	public boolean matchedPasswords(String password1, String password2) {
		return password1.equals(password2);
	}

	public boolean notEmptyPasswords(String password1, String password2) {
		return !password1.isEmpty() && !password2.isEmpty();
	}

	public boolean validLengthPassword(String password) {
		// Six characters pass and five fail.
		return password.length() >= MINIMUM_PASSWORD_LENGTH; 
	}

	public boolean validGender(int gender) {
		// GENDER_NONE (-1) and any value other than 0 or 1 fail.
		return gender == GENDER_MALE || gender == GENDER_FEMALE;
	}
	
}
