/*
 * Default shell execution method. The connector learns the prompt (LearnMode), no inactivity
 * timeout is set, and three regex expressions strip terminal escape sequences from the output.
 * When the client disconnects, terminateCommand sends a fixed batch of commands to make the remote
 * shell end.
 */
package com.daldatix.ssh;

import com.daldatix.server.utils.ssh.LearnMode;
import com.daldatix.server.utils.ssh.PromptMode;
import com.daldatix.ssh.shell.ExpectExpression;
import com.daldatix.ssh.shell.RegexExpectExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExecutionMethod extends ShellExecutionMethod {
	
    private static final Logger logger = LoggerFactory.getLogger(DefaultExecutionMethod.class);

	private static final char CTRL_BREAK = 3;
    private static final char CTRL_D = 4;
    /**
     * Sent as one batch: the CTRL_BREAK character, the CTRL_D character, then the words exit and
     * quit.
     */
    private static final String[] TERMINATE_COMMANDS = new String[]{new String(new char[]{CTRL_BREAK}), new String(new char[]{CTRL_D}),  "exit",  "quit"};

    @Override
    public PromptMode getPromptMode() {
        return new LearnMode();
    }

    @Override
    public Long getInactivityTimeout() {
        // Null here means no inactivity timeout.
        return null;
    }

    @Override
    public List<ExpectExpression> getExpectedExpressions() {
        // Builds a new list on each call, so callers can change it without affecting later calls.
        ArrayList<ExpectExpression> retval = new ArrayList<>();

        // Remove all lines that are being cleared by pairs of CR [K.
        RegexExpectExpression deleteRow = new RegexExpectExpression(Pattern.compile("\\r.*\\[K"), "");

        // Remove VT52 style escape sequences. For example ESC=
        RegexExpectExpression vt52Controls = new RegexExpectExpression(Pattern.compile("\\x1b[=><]"), "");

        // Remove other control characters.
        RegexExpectExpression otherControlCharacters = new RegexExpectExpression(Pattern.compile("\\x1b\\[.*?[A-Za-z]"), "");

        // In Java, . does not match line terminators, so deleteRow removes only the text from a
        // carriage return to the last [K before the next line break. The lazy pattern removes
        // ESC[1;32m up to its first letter only.
        retval.add(deleteRow);
        retval.add(vt52Controls);
        retval.add(otherControlCharacters);

        return retval;
    }

	@Override
    public void terminateCommand(SshClient sshClient) throws SshClientException {
        // Only DaldatixSshClient exposes a host address; other clients log as "Unknown".
        String host = "Unknown";
        if(sshClient instanceof DaldatixSshClient){
            host = ((DaldatixSshClient)sshClient).getHostAddress().getHostAddress();
        }
        logger.info("executing terminate commands for " + host);
        // 30000 is the timeout given for the whole batch.
        sshClient.doTerminateCommands(TERMINATE_COMMANDS, 30000L);
    }

}
