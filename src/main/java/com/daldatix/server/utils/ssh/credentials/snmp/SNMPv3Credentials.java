/*
 * Holds the SNMP version 3 user-based security settings as eleven string fields, together with a
 * retry count and a request timeout, and reports its version as "3". It implements SNMPCredentials
 * directly rather than extending SNMPv1Credentials, so it keeps its own copies of the retry and
 * timeout fields and their defaults. All values are set through the constructor and can be
 * replaced later through the setters, so one instance can be changed after it has been handed to
 * other code.
 */
package com.daldatix.server.utils.ssh.credentials.snmp;

import com.daldatix.server.utils.ssh.credentials.SNMPCredentials;

public class SNMPv3Credentials implements SNMPCredentials {

	/**
	 * The snmp version string
	 */
	public final static String VERSION = "3";

	/**
	 * The retries for snmp version 3
	 */
	private int retries = 3;

	/**
	 * The timeout in milliseconds of the snmp version 3 request
	 */
	private long timeout = 500;

	/**
	 * These fields are stored exactly as given, with no validation, so any of them may be null or
	 * empty; no field here decides which security level is used.
	 */
	private String usmUserEngineID;
	private String usmUserName;
	private String usmUserSecurityName;
	private String usmUserCloneFrom;
	private String usmUserAuthProtocol;
	private String usmUserAuthKeyChange;
	private String usmUserOwnAuthKeyChange;
	private String usmUserPrivProtocol;
	private String usmUserPrivKeyChange;
	private String usmUserOwnPrivKeyChange;
	private String usmUserPublic;

	/**
	 * Constructor for the {@link SNMPv3Credentials} class
	 */
	public SNMPv3Credentials(String usmUserEngineID, String usmUserName, String usmUserSecurityName, String usmUserCloneFrom, String usmUserAuthProtocol,
			String usmUserAuthKeyChange, String usmUserOwnAuthKeyChange, String usmUserPrivProtocol, String usmUserPrivKeyChange, String usmUserOwnPrivKeyChange,
			String usmUserPublic) {
		// The constructor assigns purely by position, and every parameter is a String, so
		// arguments passed in the wrong order still compile and silently land in the wrong fields.
		this.usmUserEngineID = usmUserEngineID;
		this.usmUserName = usmUserName;
		this.usmUserSecurityName = usmUserSecurityName;
		this.usmUserCloneFrom = usmUserCloneFrom;
		this.usmUserAuthProtocol = usmUserAuthProtocol;
		this.usmUserAuthKeyChange = usmUserAuthKeyChange;
		this.usmUserOwnAuthKeyChange = usmUserOwnAuthKeyChange;
		this.usmUserPrivProtocol = usmUserPrivProtocol;
		this.usmUserPrivKeyChange = usmUserPrivKeyChange;
		this.usmUserOwnPrivKeyChange = usmUserOwnPrivKeyChange;
		this.usmUserPublic = usmUserPublic;
	}

	public String getUsmUserEngineID() {
		return usmUserEngineID;
	}

	public void setUsmUserEngineID(String usmUserEngineID) {
		this.usmUserEngineID = usmUserEngineID;
	}

	public String getUsmUserName() {
		return usmUserName;
	}

	public void setUsmUserName(String usmUserName) {
		this.usmUserName = usmUserName;
	}

	public String getUsmUserSecurityName() {
		return usmUserSecurityName;
	}

	public void setUsmUserSecurityName(String usmUserSecurityName) {
		this.usmUserSecurityName = usmUserSecurityName;
	}

	public String getUsmUserCloneFrom() {
		return usmUserCloneFrom;
	}

	public void setUsmUserCloneFrom(String usmUserCloneFrom) {
		this.usmUserCloneFrom = usmUserCloneFrom;
	}

	public String getUsmUserAuthProtocol() {
		return usmUserAuthProtocol;
	}

	public void setUsmUserAuthProtocol(String usmUserAuthProtocol) {
		this.usmUserAuthProtocol = usmUserAuthProtocol;
	}

	public String getUsmUserAuthKeyChange() {
		return usmUserAuthKeyChange;
	}

	public void setUsmUserAuthKeyChange(String usmUserAuthKeyChange) {
		this.usmUserAuthKeyChange = usmUserAuthKeyChange;
	}

	public String getUsmUserOwnAuthKeyChange() {
		return usmUserOwnAuthKeyChange;
	}

	public void setUsmUserOwnAuthKeyChange(String usmUserOwnAuthKeyChange) {
		this.usmUserOwnAuthKeyChange = usmUserOwnAuthKeyChange;
	}

	public String getUsmUserPrivProtocol() {
		return usmUserPrivProtocol;
	}

	public void setUsmUserPrivProtocol(String usmUserPrivProtocol) {
		this.usmUserPrivProtocol = usmUserPrivProtocol;
	}

	public String getUsmUserPrivKeyChange() {
		return usmUserPrivKeyChange;
	}

	public void setUsmUserPrivKeyChange(String usmUserPrivKeyChange) {
		this.usmUserPrivKeyChange = usmUserPrivKeyChange;
	}

	public String getUsmUserOwnPrivKeyChange() {
		return usmUserOwnPrivKeyChange;
	}

	public void setUsmUserOwnPrivKeyChange(String usmUserOwnPrivKeyChange) {
		this.usmUserOwnPrivKeyChange = usmUserOwnPrivKeyChange;
	}

	public String getUsmUserPublic() {
		return usmUserPublic;
	}

	public void setUsmUserPublic(String usmUserPublic) {
		this.usmUserPublic = usmUserPublic;
	}

	@Override
	public String getVersion() {
		// Callers can tell the credential kinds apart by this value: "1" for SNMPv1Credentials,
		// "2c" for SNMPv2cCredentials and "3" here.
		return VERSION;
	}

	@Override
	public void setRetries(int retries) {
		// No range check is made, so zero or a negative count is stored as given.
		this.retries = retries;
	}

	@Override
	public void setTimeOut(long timeout) {
		// The value is in milliseconds, going by the timeout field's comment, and it replaces the
		// default of 500 without any bounds check.
		this.timeout = timeout;
	}

	@Override
	public int getRetries() {
		return retries;
	}

	@Override
	public long getTimeOut() {
		return timeout;
	}

	/**
	 * getUsername is not declared in SNMPCredentials, so a caller needs the concrete type to reach
	 * it. Here it returns the USM user name, while SNMPv1Credentials returns its read community
	 * instead.
	 */
	public String getUsername() {
		return getUsmUserName();
	}
}
