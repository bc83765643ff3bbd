/*
 * Holds a player's first and last name and one postal address (street line, city, zip, state,
 * country code) as final strings. The constructor sets them once and the getters read them back;
 * there are no setters.
 */
package com.norrato.cribbage.model;

import java.io.Serializable;

/**
 * A player's name and postal address, as the account update and the game server take them.
 */
public class PlayerNameAddress implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String firstName;
	private final String lastName;
	private final String address1;
	private final String city;
	private final String zip;
	private final String stateStr;
	private final String countryCode;

	/**
	 * Stores each argument as given: nothing is checked, so null or empty strings pass straight
	 * through to the getters.
	 */
	public PlayerNameAddress(String firstName, String lastName, String address1, String city, String zip, String stateStr, String countryCode) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.address1 = address1;
		this.city = city;
		this.zip = zip;
		this.stateStr = stateStr;
		this.countryCode = countryCode;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getAddress1() {
		return address1;
	}

	public String getCity() {
		return city;
	}

	public String getZip() {
		return zip;
	}

	public String getStateStr() {
		return stateStr;
	}

	public String getCountryCode() {
		return countryCode;
	}
}
