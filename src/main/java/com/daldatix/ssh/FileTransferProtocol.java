/*
 * File copy protocols; the chosen value goes into the SSH connection configuration.
 */
package com.daldatix.ssh;

public enum FileTransferProtocol {

	SFTP,
	SCP;
	
}
