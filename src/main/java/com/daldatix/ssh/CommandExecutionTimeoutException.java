/*
 * Command timeout whose message names the device address and the timeout value. Example: ("no
 * prompt", null, 5000L) reads "Device at Unknown: (5000 ms) no prompt".
 */
package com.daldatix.ssh;

public class CommandExecutionTimeoutException extends SshClientException{

	private static final long serialVersionUID = -6516767501550796897L;
	private String addressToShow;
    private Long timeout;
	
    public CommandExecutionTimeoutException(String addressToShow, Long timeout) {
        this(null, addressToShow, timeout);
    }

    public CommandExecutionTimeoutException(String message, String addressToShow, Long timeout) {
        super(message);
        this.addressToShow = addressToShow;
        this.timeout = timeout;
    }

    @Override
    public String getMessage() {
        // A null address prints as "Unknown"; the superclass message is appended last.
        return String.format("Device at %s: (%s ms) %s", addressToShow == null ? "Unknown" : addressToShow, timeout, super.getMessage());
    }
}
