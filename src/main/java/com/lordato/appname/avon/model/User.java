/*
 * Holds one user as Jackson reads and writes it. The annotated fields map to the backend's
 * capitalised keys, while the @JsonIgnore fields stay out of JSON so that the app fills them
 * itself. Unknown keys in a reply are skipped rather than failing the parse.
 */
package com.lordato.appname.avon.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The signed-in user: the backend's user JSON plus the local row id, token, credentials and call
 * center number kept beside it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

	/**
	 * The local row id, separate from userId, which is the backend's own "Id" kept as a string.
	 */
	@JsonIgnore
	private long id;

	@JsonProperty("Id")
	private String userId;

	/**
	 * Not part of the user JSON, so it must be set apart from parsing.
	 */
	@JsonIgnore
	private String token;

	@JsonProperty("Email")
	private String email;

	@JsonProperty("UserName")
	private String userName;

	@JsonProperty("FirstName")
	private String firstName;

	@JsonProperty("LastName")
	private String lastName;

	/**
	 * Kept out of JSON in both directions, so a serialised user does not carry it.
	 */
	@JsonIgnore
	private String password;

	@JsonProperty("Phone")
	private String phone;

	@JsonProperty("Address")
	private String address;

	@JsonProperty("ZipCode")
	private String zipCode;

	/**
	 * When a reply lacks these keys, the primitives stay false.
	 */
	@JsonProperty("AutoDeleteMessage")
	private boolean autoDeleteMsg;

	@JsonProperty("VibrateOnNewMessage")
	private boolean vibrateOnNewMsg;

	@JsonProperty("RepresentativeName")
	private String representativeName;

	@JsonProperty("RepresentativeNumber")
	private String representativePhone;

	@JsonIgnore
	private String callCenterNumber;

	/**
	 * Starts empty, so a reply without "Profiles" still gives a list; setProfiles(null) would
	 * replace it with null.
	 */
	@JsonProperty("Profiles")
	private List<Integer> profiles = new ArrayList<Integer>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public boolean isAutoDeleteMsg() {
		return autoDeleteMsg;
	}

	public void setAutoDeleteMsg(boolean autoDeleteMsg) {
		this.autoDeleteMsg = autoDeleteMsg;
	}

	public boolean isVibrateOnNewMsg() {
		return vibrateOnNewMsg;
	}

	public void setVibrateOnNewMsg(boolean vibrateOnNewMsg) {
		this.vibrateOnNewMsg = vibrateOnNewMsg;
	}

	public String getRepresentativeName() {
		return representativeName;
	}

	public void setRepresentativeName(String representativeName) {
		this.representativeName = representativeName;
	}

	public String getRepresentativePhone() {
		return representativePhone;
	}

	public void setRepresentativePhone(String representativePhone) {
		this.representativePhone = representativePhone;
	}

	public String getCallCenterNumber() {
		return callCenterNumber;
	}

	public void setCallCenterNumber(String callCenterNumber) {
		this.callCenterNumber = callCenterNumber;
	}

	/**
	 * Returns the live list, so changes made through it change this user.
	 */
	public List<Integer> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<Integer> profiles) {
		this.profiles = profiles;
	}
}
