/*
 * An unchecked exception whose three constructors pass an optional message and cause straight to
 * RuntimeException.
 */
package com.daldatix.server.sensor.credentials;

public class CredentialsExecption extends RuntimeException {

	public CredentialsExecption()
	{
		super();
	}
	
	public CredentialsExecption(String msg)
	{
		super(msg);
	}
	
	public CredentialsExecption(String msg, Throwable cause)
	{
		super(msg, cause);
	}

}
