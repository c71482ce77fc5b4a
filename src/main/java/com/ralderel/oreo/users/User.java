/*
 * Holds one user's email, password, gender, birthdate and authentication token. The full
 * constructor sets every field. The token-only constructor is the one UserDirector and the login
 * and register result parsers use. Only the token can change after construction.
 */
package com.ralderel.oreo.users;

public class User {
	
	private String email;
	private String password;
	private int gender;
	private String birthdate;
	// store authentication token which get from the server after login successfully.
	private String authentication;

	public User(String email, String password, int gender, String birthdate, String authentication) {
		this.email = email;
		this.password = password;
		this.gender = gender;
		this.birthdate = birthdate;
		this.authentication = authentication;
	}
	
	/**
	 * Leaves email, password and birthdate null, and gender at 0, which equals
	 * UserDirector.GENDER_MALE. So getGender cannot tell a token-only user from a male one.
	 */
	public User(String authentication) {
		this.authentication = authentication;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getPassword() {
		return password;
	}
	
	public int getGender() {
		return gender;
	}
	
	public String getBirthdate() {
		return birthdate;
	}
	
	public String getAuthentication() {
		return authentication;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}
	
}
