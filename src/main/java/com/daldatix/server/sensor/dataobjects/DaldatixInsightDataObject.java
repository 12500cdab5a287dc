/*
 * Mutable holder of an insight flag and a mail string. The empty constructor and the setters let a
 * deserializer fill the fields one by one, while the two-argument constructor sets both at once.
 */
package com.daldatix.server.sensor.dataobjects;

public class DaldatixInsightDataObject {

	private boolean insightEnabled;
	private String mail;

	public DaldatixInsightDataObject() {
		// Purposefully left blank for de-serialization
	}
	
	public void setInsightEnabled(boolean insightEnabled) {
		this.insightEnabled = insightEnabled;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}
	
	public DaldatixInsightDataObject(boolean insightEnabled, String mail) {
		this.insightEnabled = insightEnabled;
		this.mail = mail;
	}

	public boolean isInsightEnabled() {
		return insightEnabled;
	}

	public String getMail() {
		return mail;
	}

}
