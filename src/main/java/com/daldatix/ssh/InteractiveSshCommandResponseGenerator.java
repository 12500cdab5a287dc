/*
 * Collects each line of a command's output, joined by '\n', and forwards each line to an optional
 * LineHandler. getResponseForLine answers every line with an empty string. getExecutionOutput
 * leaves off the number of trailing lines set through dropLines.
 */
package com.daldatix.ssh;

import com.daldatix.ssh.io.LineHandler;

import java.util.Arrays;
import java.util.List;

public class InteractiveSshCommandResponseGenerator implements SshCommandResponseGenerator{

	private StringBuilder executionOutput = new StringBuilder();
	private LineHandler lineHandler = null; 
	/**
	 * Number of trailing lines getExecutionOutput omits; 0 returns the text unchanged.
	 */
	private int dropLines = 0; 
	
	@Override
	public String getResponseForLine(String line){
		saveOutputLine(line);
		return "";
	}
	
	@Override
	public void dropLines(int n){
		this.dropLines =n;
	}

	public String getExecutionOutput() {
		if (dropLines>0){
			StringBuilder sb = new StringBuilder();
			String[] splittedLines = executionOutput.toString().split("(\\n)|(\\r\\n)");
			// Both \n and \r\n split lines. Example: "a\nb\nc" with dropLines(1) gives "a\nb", and
			// dropping 3 or more leaves an empty string.
			List<String> lines = Arrays.asList(splittedLines).subList(0, Math.max(0, splittedLines.length - dropLines));
			for (String line:lines){
				sb.append("\n").append(line);
			}
			// Only the '\n' put before the first kept line is removed.
			return sb.length() > 0 ? sb.substring(1) : "";
		} else {
			return executionOutput.toString();
		}
	}
	
	public void setLinesHandler(LineHandler linesHandler) {
		this.lineHandler = linesHandler;	
	}
	
	public boolean isResponseEmpty(){
		// Always false when no handler is set.
		return this.lineHandler != null && this.lineHandler.isResponseEmpty();
	}

	protected void saveOutputLine(String line) {
		if (executionOutput.length() > 0) {
			executionOutput.append('\n');
		}
		executionOutput.append(line);
		this.sendToHandler(line);
	}

	protected void sendToHandler(String line) {
		if (lineHandler!=null){
			lineHandler.handleLine(line);
		}
	}
}
