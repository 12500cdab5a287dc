package com.daldatix.ssh;

public interface SshCommandResponseGenerator {

	/**
	 * Gives the input to send back for a line of output from an interactive command.
	 */
	String getResponseForLine(final String line);
	
	/**
	 * Some response generators rely on detection and we would like to drop some lines upon detection in order to streamline the output data
	 */
	void dropLines(int linesCount);
	
}
