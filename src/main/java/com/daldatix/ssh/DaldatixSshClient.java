/*
 * Runs commands on one remote host over a shell-based SSH connection and manages that connection's
 * lifetime. connect() builds a ShellSshConnector from the first configured credentials and the
 * configured shell execution method, lets that method prepare the shell, and retries on open and
 * timeout failures; holding a non-null connector is the only connected state. Every doCommand and
 * doCommandWithoutPrepare overload ends in the protected doCommand, which optionally prepares the
 * shell, runs the command through the connector and reads the output back from a response
 * generator. disconnect() sends terminate commands, closes the connector and notifies the
 * registered listeners.
 */
package com.daldatix.ssh;

import com.daldatix.server.utils.ssh.ShellSshConnector;
import com.daldatix.server.utils.ssh.SshConnectionConfig;
import com.daldatix.server.utils.ssh.SshConnectionConfig$;
import com.daldatix.server.utils.ssh.SshConnector;
import com.daldatix.server.utils.ssh.SshServerKeyVerifier;
import com.daldatix.ssh.shell.ExpectExpression;
import com.daldatix.ssh.utils.Credentials;
import com.daldatix.ssh.utils.SshKeyCredentials;
import com.daldatix.ssh.utils.UsernamePasswordCredentials;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;

public class DaldatixSshClient implements SshClient, PromptChangeableSshClient {
	
	private static final Logger logger = LoggerFactory.getLogger(DaldatixSshClient.class);
	
	private static final int MAX_OUTPUT_SIZE = 100;
	
	private final InetAddress hostAddress;
	private final int port;
	private final SshClientConfiguration configuration;
	/**
	 * Null exactly when not connected: set by initSshConnector and cleared by disconnect.
	 * isConnected tests only this field, not the live session.
	 */
	private SshConnector sshConnector;
    /**
     * Every disconnect() call notifies these in registration order; listeners are only ever added.
     */
    private final List<SshClientDisconnectListener> sshClientDisconnectListeners;
    /**
     * Set at the start of the core doCommand and reset by its finally block once execution has
     * been attempted.
     */
    private String currentlyExecutedCommand;
     
    public DaldatixSshClient(final InetAddress hostAddress, final int port, final SshClientConfiguration configuration) {
        
    	this.hostAddress = hostAddress;
        this.port = port;
        this.configuration = configuration;
        this.sshClientDisconnectListeners = new LinkedList<>();
        
    }
    
    @Override
    public String getServerVersion(){
        // Connects first when needed. Any failure, including a failed connect, yields "UNKNOWN"
        // instead of an exception, and a connection opened here stays open.
        try {
            connect();
            return this.sshConnector.getServerVersion();
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    private void initSshConnector() throws SshClientException {
       
        // Precondition: not connected. connect() relies on failed attempts leaving the field null
        // so a later attempt can pass this check.
        if (sshConnector != null) {
            throw new SshInternalErrorException("sshConnector is not null");
        }
        
        //Make connection configuration
        if ((this.configuration.getCommandExecutionMethod()) == null) {
            throw new SshInternalErrorException("Command Execution method is null");
        }
        
        // Throws SshNoCredentialsException when the configuration holds no credentials.
        SshConnectionConfig clientConfig = createConnectionConfig(this.configuration);
        
        // The configured method must be a ShellExecutionMethod, because it is cast without a
        // check.
        final ShellExecutionMethod shellExecution = (ShellExecutionMethod) this.configuration.getCommandExecutionMethod();
        
        // The connector is stored before prepareShell runs, so the client already counts as
        // connected while prepareShell, which receives this client, runs.
        sshConnector = new ShellSshConnector(clientConfig, shellExecution.getPromptMode(), shellExecution.getExpectedExpressions());

        try {
            shellExecution.prepareShell(this, hostAddress, this.configuration.getProxyParameters());
        } catch (Exception e) {
            // Closing and clearing the new connector here lets the next connect() attempt start
            // from a null connector.
            disconnect();
            throw e;
        }
    }
    
    @Override
	public SshCommandResponse doCommand(String command, Long timeout) throws SshClientException {
		// Overloads that take no handler create a fresh generator, so the returned output starts
		// empty for each call.
		InteractiveSshCommandResponseGenerator sshCommandResponseGenerator = new InteractiveSshCommandResponseGenerator();
		
		return doCommand(command, timeout, sshCommandResponseGenerator);
	}
   
	@Override
	public SshCommandResponse doCommand(String command, Long timeout, InteractiveSshCommandResponseGenerator handler) throws SshClientException {
	        return doCommand(command, timeout, null, handler);
	    }
	
	
    @Override
    public SshCommandResponse doCommand(String command, Long timeout, List<ExpectExpression> expExprList) throws SshClientException {
        InteractiveSshCommandResponseGenerator sshCommandResponseGenerator = new InteractiveSshCommandResponseGenerator();
        return doCommand(command, timeout, expExprList, sshCommandResponseGenerator);
    }

    @Override
    public SshCommandResponse doCommand(String command, Long timeout, List<ExpectExpression> expExprList, InteractiveSshCommandResponseGenerator handler) throws SshClientException {
        // Preparing path: prepareForCommand runs first, and one reconnect-and-retry is allowed on
        // channel-open or I/O failures.
        return doCommand(command, timeout, expExprList, true, handler, 1);
    }

	@Override
	public SshCommandResponse doCommandWithoutPrepare(String command, Long timeout) throws SshClientException {
		InteractiveSshCommandResponseGenerator sshCommandResponseGenerator = new InteractiveSshCommandResponseGenerator();
		
		return doCommandWithoutPrepare(command, timeout, sshCommandResponseGenerator);
	}

	@Override
	public SshCommandResponse doCommandWithoutPrepare(String command, Long timeout,
			InteractiveSshCommandResponseGenerator handler) throws SshClientException {
		return doCommandWithoutPrepare(command, timeout, null, handler);
	}

	@Override
	public SshCommandResponse doCommandWithoutPrepare(String command, Long timeout,
			List<ExpectExpression> expExprList) throws SshClientException {
		InteractiveSshCommandResponseGenerator sshCommandResponseGenerator = new InteractiveSshCommandResponseGenerator();

		return doCommandWithoutPrepare(command, timeout, expExprList, sshCommandResponseGenerator);
	}

	@Override
	public SshCommandResponse doCommandWithoutPrepare(String command, Long timeout,
			List<ExpectExpression> expExprList, InteractiveSshCommandResponseGenerator lineHandler)
			throws SshClientException {
		// Same as the preparing path, except prepareForCommand is skipped; one retry is still
		// allowed.
		return doCommand(command, timeout, expExprList, false, lineHandler, 1);
	}

    @Override
    public void doTerminateCommands(String[] commands, Long timeout) throws SshClientException {
        // Needs the connector to be a ShellSshConnector. The command array is turned into a Scala
        // Seq for it, and a CommandExecutionException disconnects and is rethrown as an internal
        // error.
        try {
            ((ShellSshConnector)sshConnector).terminateCommands(JavaConversions.asScalaBuffer(Arrays.asList(commands)).toSeq(), timeout);
        } catch (CommandExecutionException ceio) {
            disconnect();
            throw new SshInternalErrorException("Unknown SSH error", ceio);
        }
    }
	@Override
	public void changeShell(String command, List<ExpectExpression> expExprList, Long timeout, Pattern promptRegexp)
			throws SshClientException {
	    logger.debug("changeShell: " + hostAddress.getHostAddress() + ": running " + command);
	    // Unlike doCommand this never reconnects or retries. The generator passed to changePrompt
	    // is created and dropped here, so the command's output is not returned.
	    if (!isConnected()) {
            throw new SshInternalErrorException("changeShell: " + hostAddress.getHostAddress() + ": Cannot execute a command when not connected.");
        }
		// A null expression list is passed as an empty list; promptRegexp goes to the connector's
		// changePrompt.
		try {
		    ((ShellSshConnector)sshConnector).changePrompt(command, timeout, promptRegexp, new InteractiveSshCommandResponseGenerator(), (expExprList == null)? new ArrayList<ExpectExpression>() : expExprList);
		} catch (CommandExecutionException ceio) {
			disconnect();
            throw new SshInternalErrorException("Unknown SSH error", ceio);
		}
		
	}

	    /**
	     * Core of all command overloads. triesLeft counts the reconnects still allowed: with 1, a
	     * channel-open or I/O failure reconnects and retries with 0, and a second such failure
	     * disconnects and rethrows.
	     */
	    protected SshCommandResponse doCommand(String command, Long timeout, List<ExpectExpression> expExprList,
	        boolean prepareShell, InteractiveSshCommandResponseGenerator interactiveCmdResponse, int triesLeft)
	            throws SshClientException {
	        currentlyExecutedCommand = command;
	        // The start time only feeds the elapsed time shown in the trace log.
	        long startTime = System.currentTimeMillis();
	    Integer commandExecutionResult;
	    String commandOutput;
	    
	    if (interactiveCmdResponse == null) {
	        throw new SshInternalErrorException("interactive command response should never be null");
	    }
	    if (!isConnected()) {
	        throw new SshInternalErrorException("doCommand: " + hostAddress.getHostAddress()
	        + ": Cannot execute a command when not connected.");
	    } 
	    try {
	        // Preparation happens only when requested and when the configured method is a
	        // ShellExecutionMethod; otherwise the command goes straight to the connector.
	        if (prepareShell && this.configuration.getCommandExecutionMethod() instanceof ShellExecutionMethod) {
	            ShellExecutionMethod shellExecution = ((ShellExecutionMethod) this.configuration.getCommandExecutionMethod());
	            shellExecution.prepareForCommand(this, hostAddress, command);
	        }
	    } catch (CommandPreparationException cpe) {
	        // A preparation failure drops the connection and is not retried.
	        logger.error("doCommand: " + hostAddress.getHostAddress() + "preparation for command error");
	        disconnect();
	        throw new SshInternalErrorException("preparation for command error " + cpe.getMessage());
	    }
	    try {
	        // The connector's return value becomes the response's execution result, and the text
	        // the generator collected becomes its output.
	        commandExecutionResult = sshConnector.executeCommand(command, timeout, interactiveCmdResponse, (expExprList == null)? new ArrayList<ExpectExpression>() : expExprList);
	        commandOutput = interactiveCmdResponse.getExecutionOutput();
	    } catch (CommandExecutionTimeoutException cete) {
	        // A timeout disconnects and is rethrown unchanged, without retry.
	        disconnect();
	        throw cete;
	    } catch (CommandExecutionChannelOpenException | CommandExecutionIOException ceio) {
	        // If reConnect itself throws, that exception leaves this catch block directly, the
	        // catch-all below does not wrap it, and the finally block still runs.
	        if (triesLeft > 0) {
	            logger.debug("doCommand: " + hostAddress.getHostAddress() + ": failed with: " + ceio.getMessage() + " retries left: " + triesLeft, ceio);
                reConnect();
                return doCommand(command, timeout, expExprList, prepareShell, interactiveCmdResponse, triesLeft - 1);
            } else {
                logger.error("doCommand: " + hostAddress.getHostAddress() + " No more tries to execute command: " + command + " failing");
                disconnect();
                throw ceio;
            }
        } catch (CommandTooLongException e){
               // Passed through unchanged, and unlike the other failures it leaves the connection
               // open.
               throw e;
           } catch (Exception e) {
            // Any other failure closes the connection and is wrapped as an internal error.
            disconnect();
            throw new SshInternalErrorException("Unknown SSH error", e);
        } finally {
            currentlyExecutedCommand = null;
        }
           
        // The trace message is built only when trace logging is enabled.
        if(logger.isTraceEnabled()) { 
            long endTime = System.currentTimeMillis();
            logger.trace("doCommand: " + hostAddress.getHostAddress() + ":  received for command \"" + command +"\" within: " + (endTime - startTime) + "ms  ---->> " + commandOutput);
        }
           
        return new SshCommandResponse(commandExecutionResult, commandOutput);
    }

	
	private String truncateOutput(String commandOutput){
		if(commandOutput.length() <= MAX_OUTPUT_SIZE){
			return commandOutput;
		}
		return commandOutput.substring(0, Math.min(MAX_OUTPUT_SIZE, commandOutput.length())) + " ... <truncated>";
	}
	
    /**
     * Only the first credentials entry is used. Key credentials supply a key and passphrase with
     * no password; any other entry is cast to UsernamePasswordCredentials and supplies only a
     * password, leaving key and passphrase null.
     */
    private SshConnectionConfig createConnectionConfig(SshClientConfiguration clientConfiguration) throws SshNoCredentialsException {
        if(clientConfiguration.getCredentials().isEmpty()) {
            throw new SshNoCredentialsException();
        }
        final String username;
        String password;
        String key;
        String passphrase;
        
        password=null;
        key=null;
        passphrase=null;
        
        Credentials creds = clientConfiguration.getCredentials().get(0);
        if (creds instanceof SshKeyCredentials){
            username = creds.username();
            SshKeyCredentials keyCreds = (SshKeyCredentials) creds;
            key = keyCreds.key();
            passphrase = keyCreds.passphrase();
            password = null;
        } else {
            username = creds.username();
            password = ((UsernamePasswordCredentials) creds).password();
            key = null;
        }
        
        // Built through the Scala companion object's apply. The server key verifier is made from
        // the configured host keys, and the PTY settings, connect timeout and transfer protocol
        // are passed through.
        return SshConnectionConfig$.MODULE$.apply(
                hostAddress.getHostAddress(),
                port,
                username,
                password,
                key,
                passphrase,
                new SshServerKeyVerifier(clientConfiguration.getHostKeys()),
                clientConfiguration.getPtyConfigurations(),
                clientConfiguration.getConnectionTimeout(),
                clientConfiguration.getFileTransferProtocol());
    }
    
    @Override
    public void copyFilesToServer(List<String> localFiles, String remoteDirectory, FileAttributes attr) throws IOException {
        // Delegates straight to the connector with no connected check, so callers connect first.
        this.sshConnector.copyFilesToServer(localFiles, remoteDirectory, attr);
        
    }

    @Override
    public void fetchFiles(String localDirectory, List<String> filePaths) throws IOException {
        this.sshConnector.fetchFiles(localDirectory, filePaths);
        
    }
   
	
    @Override
    public void connect() throws SshClientException {
    	// Does nothing when already connected. The configured retry count is the total number of
    	// attempts and is raised to 1 when below 1. Example: with 3, failures lead to three
    	// initSshConnector calls with a sleep after each of the first two.
    	if (!isConnected()) {
        	long numberOfLeftConnectRetries = this.configuration.getNumberOfConnectionRetries();
        	if (numberOfLeftConnectRetries < 1) {
        		numberOfLeftConnectRetries = 1;
        	}
	    		
          	while (numberOfLeftConnectRetries > 0) {
          		numberOfLeftConnectRetries--;
        		try {
	            	initSshConnector();
	            	// initSshConnector returning normally leaves the connector set, so this check
	            	// passes after every successful attempt.
	            	if (isConnected()) {
	            		// Recovery is logged only after more than one attempt: with 3 configured,
	            		// success on the second attempt leaves 1, and 3 - 1 = 2 attempts is
	            		// reported. With 0 configured the difference is 0, so nothing is logged.
	            		if ((this.configuration.getNumberOfConnectionRetries() - numberOfLeftConnectRetries) > 1) {
	            			logger.debug("SSH connection to (" + hostAddress.getHostAddress() + ":" + port + ") Successfully restored after " + (this.configuration.getNumberOfConnectionRetries() - numberOfLeftConnectRetries)  + " attempts ");
	            		}
	            		return;
	            	}
        		} catch (SshClientOpenConnectionException ex) {
	            	// Open-connection and connection-timeout failures are retried until no
	            	// attempts remain, then rethrown.
	            	if (numberOfLeftConnectRetries == 0) {
	            		// Return with exception if no more attempts 
	            		logger.warn("Error during init SSH connector (" + hostAddress.getHostAddress() + ":" + port + ") failed after " + this.configuration.getNumberOfConnectionRetries() + " retries");
	            		throw ex;
	            	} else {
	            		logger.debug("Error during init SSH connector (" + hostAddress.getHostAddress() + ":" + port + ") retrying in "+ this.configuration.getSleepBetweenConnectRetries() + " ms");
	            	}
	            } catch (SshConnectionTimeoutException ex) {
	            	if (numberOfLeftConnectRetries == 0) {
	            		// Return with exception if no more attempts 
	            		logger.warn("Error during init SSH connector (" + hostAddress.getHostAddress() + ":" + port + ") failed after " + this.configuration.getNumberOfConnectionRetries() + " retries");
	            		throw ex;
	            	} else {
	            		logger.debug("Error during init SSH connector (" + hostAddress.getHostAddress() + ":" + port + ") retrying in "+ this.configuration.getSleepBetweenConnectRetries() + " ms");
	            	}
	            } catch (Exception ex) {
		    		// If no need to retry, return with exception
		    		logger.warn("Error during init SSH connector (" + hostAddress.getHostAddress() + ":" + port + ") failed after " + this.configuration.getNumberOfConnectionRetries() + " retries");
		    		// Any other failure is rethrown at once, without retry or sleep.
		    		throw ex;
        		}
        		//  Failed to connect, sleep and continue loop
        		try {
        			// An interrupt ends the retries: the interrupt flag is restored and the connect fails.
        			Thread.sleep(this.configuration.getSleepBetweenConnectRetries());
        		} catch (InterruptedException ex) {
        			Thread.currentThread().interrupt();
        			throw new SshClientException("SSH connect to (" + hostAddress.getHostAddress() + ":" + port + ") interrupted", ex);
        		}
        		// Logged after the sleep and before the next attempt; the count has already been
        		// decremented for the failed attempt.
        		logger.error("Retrying SSH connect to (" + hostAddress.getHostAddress() + ":" + port + "), left attempts " + numberOfLeftConnectRetries);
        	}
    	}
    }

	@Override
	public boolean isConnected() {
		// A session closed by the server still counts as connected until disconnect() clears the
		// connector.
		return sshConnector != null;
	}

	@Override
	public void disconnect() {
		if (isConnected()) {
			logger.debug("disconnecting from: " + hostAddress.getHostAddress());
			// Terminate commands run while the connector is still set. terminateCommand logs and
			// swallows their failures, so close still follows.
			terminateCommand();
			sshConnector.close();
			// Clearing the field marks the client disconnected and lets a later connect() build a
			// new connector.
			sshConnector = null;	
		}
		// Listeners run on every call, even when the client was already disconnected.
		for (SshClientDisconnectListener listener : sshClientDisconnectListeners) {
            listener.onClientDisconnect(this);
        }	
	}
	
	private void terminateCommand(){
		try{
			// Assumes a ShellExecutionMethod; a failed cast is caught below like any other failure
			// and only logged at debug level.
			ShellExecutionMethod shellExecution = ((ShellExecutionMethod) this.configuration.getCommandExecutionMethod());
			shellExecution.terminateCommand(this);
		}catch(Exception e){
			logger.debug("Failed to execute pre-close command", e);
		}
		
	}
	
	private void reConnect() throws SshClientException{
		// Used by doCommand's retry: drops the current connection, which notifies listeners, then
		// runs the full connect() retry loop.
		logger.debug("reconnecting to: " + hostAddress.getHostAddress());
		disconnect();
		connect();
	}

	@Override
	public void addDisconnectListener(SshClientDisconnectListener sshClientDisconnectListener) {
		sshClientDisconnectListeners.add(sshClientDisconnectListener);
	}

	@Override
	public SshClientConfiguration getConfiguration() {
		return configuration;
	}
	
	@Override
    public String getCurrentlyExecutedCommand(){
        return currentlyExecutedCommand;
    }
	
	@Override
    public String getLastSeenPrompt() {
        // Returns the empty string when not connected, because a null connector is not an instance
        // of ShellSshConnector.
        if (sshConnector instanceof ShellSshConnector) {
            return ((ShellSshConnector)sshConnector).getLastSeenPrompt();
        }
        else {
            return "";
        }
    }

	@Override
	public RemoteChannel getRemoteChannel(String remoteIp, int port) {
		RemoteChannel remoteChannel = null;
		// Returns null when not connected instead of throwing.
		if(isConnected()){
			remoteChannel = sshConnector.getRemoteChannel(remoteIp, port);
		}
		return remoteChannel;
	}
	
    @Override
	public String getDeviceSshHostKey(){
    	// Unlike getRemoteChannel, a missing connection throws here.
    	if (!isConnected()) {
            throw new SshInternalErrorException("getDeviceSshHostKey: " + hostAddress.getHostAddress() + ": Cannot get device SSH host key when not connected.");
        }
    	return sshConnector.getDeviceSshHostKey();
    }

    @Override
    public String toString() {
        return "DaldatixSshClient{" +
                "hostAddress=" + hostAddress +
                ", port=" + port +
                '}';
    }

    public InetAddress getHostAddress() {
        return hostAddress;
    }

    public int getPort() {
        return port;
    }
    
    
}
