/*
 * Empty marker type; DaldatixSshClient casts configured instances to ShellExecutionMethod.
 */
package com.daldatix.ssh;

public interface CommandExecutionMethod {

}
