package com.daldatix.ssh;

import java.util.regex.Pattern;

/**
 * interface for the implementation of the logic that selects a command execution method
 */
public interface CommandExecutionMethodDeterminer {

	/**
	 * Chooses a command execution method for the given client.
	 */
	CommandExecutionMethod determineExecutionMethod(SshClient sshClient);
	
	Pattern getDeterminer();
}
