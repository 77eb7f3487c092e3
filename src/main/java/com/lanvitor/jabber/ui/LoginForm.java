package com.lanvitor.jabber.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The <code>LoginForm</code> shows the fields for the user name,
 * password and server used to log in.
 */
public class LoginForm extends Form {

	private String username = null;
	private String password = null;
	private String server = null;

	private TextField userNameField = null;
	private TextField passwordField = null;
	private TextField serverField = null;

	/**
	 * @param username initial user name
	 * @param password initial password
	 * @param server initial server
	 */
	public LoginForm(String username, String password, String server) {
		super("Login Screen");

		// populate globals
		this.username = username;
		this.password = password;
		this.server = server;

		// create fields
		userNameField = new TextField("User Name: ", this.username, 50, TextField.ANY);
		// MIDP TextField throws IllegalArgumentException when the initial text exceeds the
		// 50-character limit.
		passwordField = new TextField("Password: ", this.password, 50, TextField.ANY);
		serverField = new TextField("Server: ", server, 50, TextField.ANY);
		layoutFields();
	}

	/**
	 * Adds our text fields to form in desired order.
	 * 
	 */
	private void layoutFields() {
		append(userNameField);
		append(passwordField);
		append(serverField);
	}

	/**
	 * Getters return what is in the fields now, not the constructor values.
	 */
	public String getUsername() {
		return userNameField.getString();
	}

	public String getPassword() {
		return passwordField.getString();
	}

	public String getServer() {
		return serverField.getString();
	}

}
