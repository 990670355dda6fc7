/*
 * Configures and inspects volumes on a storage backend through its SSH CLI, using the address and
 * password stored per backend host. The two setters open an interactive SSH session, switch it to
 * advanced privilege by answering the confirmation prompt, write commands separated by fixed
 * sleeps, and close with "exit". The two checkers run a one-shot remote command through /bin/sh,
 * filter one field of its output with grep and awk, and compare that field to an expected value.
 * The password reaches sshpass through the SSHPASS environment variable and is masked wherever a
 * command line is logged. Values written into the interactive session are rejected if they contain
 * control characters, while values placed in shell command lines are single-quoted.
 */
package com.kt.io.ncs.services;

import com.kt.io.ncs.entity.BackendInfoRepository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VolumeConfigService {
	private static final Logger log = LoggerFactory.getLogger(VolumeConfigService.class);
	
	/**
	 * Supplies the SSH destination and password for each backend host name, wrapped in a
	 * BackendInfoObject per call.
	 */
	@Autowired BackendInfoRepository backendInfoRepository;
	
	// wraps a value in single quotes so /bin/sh passes it on as one literal word
	private static String shellQuote(String value) {
		// Example: it's becomes 'it'\''s', which closes the quote, adds an escaped quote and
		// reopens the quote; a null value becomes the literal word null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	// a value written into the interactive CLI session must stay on its command line
	private static void requireSingleLine(String value) throws IOException {
		if (value == null) {
			return;
		}
		// Control characters include newline, carriage return and tab, so "vol1\nexit" is rejected
		// before it could end the current CLI command and start another one.
		for (int i = 0; i < value.length(); i++) {
			if (Character.isISOControl(value.charAt(i))) {
				throw new IOException("Invalid character in CLI argument");
			}
		}
	}
	
	// hides the ssh password before a command line is logged
	private static String maskPassword(String cmd, String password) {
		// Without this guard, an empty password would make String.replace insert "****" between
		// every character of the command.
		if (password == null || password.isEmpty()) {
			return cmd;
		}
		return cmd.replace(password, "****");
	}
	
	// this process's environment with the ssh password for "sshpass -e", so that no command line shows it
	private static String[] sshpassEnvironment(String password) {
		// Runtime.exec with an environment array replaces the child's whole environment, so the
		// current variables such as PATH are copied first and SSHPASS is added to them.
		List<String> environment = new ArrayList<>();
		System.getenv().forEach((name, value) -> environment.add(name + "=" + value));
		environment.add("SSHPASS=" + password);
		return environment.toArray(new String[0]);
	}
	
	/**
	 * Opens an interactive CLI session, undoes data compaction and cross-volume dedupe, and sets
	 * the space guarantee to volume; if the CLI output suggests undoing clone sharing-by-split, it
	 * runs that undo, polls until it finishes and sets the guarantee again.
	 */
	public void setThickProvision(String shareName, String svmName, String hostName) throws IOException, InterruptedException {

		requireSingleLine(shareName);
		requireSingleLine(svmName);

		// Names are validated first, so an invalid share or SVM name fails before any SSH process
		// is started.
		BackendInfoObject backendInfoObject = new BackendInfoObject (backendInfoRepository.findBackendInfo(hostName));
    	
    	// Runtime.exec(String) splits this command on whitespace without a shell, so the
    	// destination must be one whitespace-free word to stay a single ssh argument.
    	String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s",
    			backendInfoObject.getSshBackendDestination()
    			);
    	
        log.debug(maskPassword(cmd, backendInfoObject.getSshPassword()));
        
        Runtime runtime = Runtime. getRuntime();
        Process process = runtime.exec(cmd, sshpassEnvironment(backendInfoObject.getSshPassword()));
        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
        Scanner scanner = new Scanner (bufferedReader);
        String line = "";

        // enter to advanced mode
        bufferedWriter.write("set -privilege advanced\n");
        bufferedWriter.flush();

        // Reads whitespace-separated tokens until the advanced-mode "{y|n}: " prompt appears; if
        // the stream ends first, the process is destroyed and an IOException carrying the text
        // read so far is thrown.
        do {
            if (scanner.hasNext()) {
                line += scanner.next() + " ";
            } else {
                process.destroy();
                throw new IOException("CLI session ended before the prompt: " + line);
            }
        } while (! line.contains("{y|n}: "));
        bufferedWriter.write("y\n");
        bufferedWriter.flush();
        // The CLI gives no completion marker that is read here, so each command is followed by a
        // fixed pause before the next one is written.
        Thread.sleep(500);
        
        String compactionCommand = String.format("volume efficiency undo -vserver %s -volume %s -data-compaction true\n",
        		svmName, shareName);
        bufferedWriter.write(compactionCommand);
        log.debug("compactionCommand = {}", compactionCommand);
        bufferedWriter.flush();
        Thread.sleep(500);
        
        String volumeDedupeCommand = String.format("volume efficiency undo -vserver %s -volume %s -cross-volume-dedupe true\n",
        		svmName, shareName);
        bufferedWriter.write(volumeDedupeCommand);
        log.debug("volumeDedupeCommand = {}", volumeDedupeCommand);
        bufferedWriter.flush();
        Thread.sleep(500);
        
        	String spaceGuaranteeCommand = String.format("volume modify -vserver %s -volume %s -space-guarantee volume\n",
        			svmName, shareName);
        	bufferedWriter.write(spaceGuaranteeCommand);
        	log.debug("spaceGuaranteeCommand = {}", spaceGuaranteeCommand);
        	bufferedWriter.flush();
        
        
        Thread.sleep(500);
        String output = "";
        char[] buffer = new char[1024];
        int count;
        // ready() makes this loop drain only what is already buffered and stop instead of
        // blocking, so output arriving after the 500 ms pause is not captured.
        while(bufferedReader.ready() && (count = bufferedReader.read(buffer)) != -1) {
            output += new String(buffer, 0, count);
        }
        log.debug(output);
        
        // The clone-split undo branch runs only when the text captured after the three commands
        // contains this command name.
        if(output.contains("volume clone sharing-by-split undo start")) {
        	String volumeCloneUndo = String.format("volume clone sharing-by-split undo start -vserver %s -volume %s\n",
        			svmName, shareName);
        	bufferedWriter.write(volumeCloneUndo);
        	log.debug("volumeCloneUndo = {}", volumeCloneUndo);
        	bufferedWriter.flush();
        	Thread.sleep(1000);
        	
        	int counter = 0;
        	output = "";
        	// Polls every 5 seconds with no attempt limit; output keeps accumulating across polls,
        	// so the loop ends as soon as the "no operation in progress" text has appeared in any
        	// reply since the undo started.
        	do {
        		String volumeCloneUndoProgress = String.format("volume clone sharing-by-split undo show -vserver %s -volume %s\n",
            			svmName, shareName);
            	bufferedWriter.write(volumeCloneUndoProgress);
            	log.debug("volumeCloneUndoProgress = {}", volumeCloneUndoProgress);
            	log.debug("undoing clone sharing check try #{}", ++counter);
            	bufferedWriter.flush();
            	Thread.sleep(5000);
            	
            	while(bufferedReader.ready() && (count = bufferedReader.read(buffer)) != -1) {
                    output += new String(buffer, 0, count);
                }
            	log.debug(output);
        	} while(!output.contains("No sharing-by-split undo operation is in progress"));
        	
        		// The space guarantee command is sent a second time once the undo has finished.
        		bufferedWriter.write(spaceGuaranteeCommand);
            	log.debug("spaceGuaranteeCommand = {}", spaceGuaranteeCommand);
            	bufferedWriter.flush();
        }
        log.debug(output);
        
        Thread.sleep(500);
        
        // "exit" ends the remote CLI session before the local streams are closed and the ssh
        // process is destroyed.
        bufferedWriter.write("exit\n");
        bufferedWriter.flush();
        
        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();
        outputStream.close();
        outputStreamWriter.close();
        bufferedWriter.close();
        scanner.close();
        process.destroy();

	}
	
	/**
	 * Opens the same advanced-mode session and sets the SVM's NFSv4 grace period to 15 seconds and
	 * lease period to 14 seconds; shareName is validated but not sent to the CLI.
	 */
	public void setVserverGraceTime(String shareName, String svmName, String hostName) throws IOException, InterruptedException {
		
		requireSingleLine(shareName);
		requireSingleLine(svmName);
		
		BackendInfoObject backendInfoObject = new BackendInfoObject (backendInfoRepository.findBackendInfo(hostName));
    	
    	String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s"
    			,backendInfoObject.getSshBackendDestination()
    			);
    	
        log.debug(maskPassword(cmd, backendInfoObject.getSshPassword()));
        
        Runtime runtime = Runtime. getRuntime();
        Process process = runtime.exec(cmd, sshpassEnvironment(backendInfoObject.getSshPassword()));
        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
        Scanner scanner = new Scanner (bufferedReader);
        String line = "";

        // enter to advanced mode
        bufferedWriter.write("set -privilege advanced\n");
        bufferedWriter.flush();

        do {
            if (scanner.hasNext()) {
                line += scanner.next() + " ";
            } else {
                process.destroy();
                throw new IOException("CLI session ended before the prompt: " + line);
            }
        } while (! line.contains("{y|n}: "));
        bufferedWriter.write("y\n");
        bufferedWriter.flush();
        Thread.sleep(500);
        
        // The SVM name is interpolated into the interactive command, which is why it was checked
        // for control characters above.
        String v4Command = String.format("nfs modify -vserver %s -v4-grace-seconds 15 -v4-lease-seconds 14\n",
                                          svmName);
        
        bufferedWriter.write(v4Command);
        log.debug("v4Command = {}", v4Command);
        bufferedWriter.flush();
        Thread.sleep(500);
        
        
        bufferedWriter.write("exit\n");
        bufferedWriter.flush();
        
        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();
        outputStream.close();
        outputStreamWriter.close();
        bufferedWriter.close();
        scanner.close();
        process.destroy();
	}
	
	
	
	
	/**
	 * Runs "volume show" remotely and returns true only when the fourth field of the "Space
	 * Guarantee Style" line is exactly "volume"; the result is never null.
	 */
	public Boolean checkSpaceGuaranteeStyleVolume(String shareName, String svmName, String hostName) throws IOException {

		BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
    	
    	// Every argument is single-quoted, and the pipe to grep and awk needs /bin/sh -c, because
    	// Runtime.exec itself does not interpret pipes.
    	String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s volume show -vserver %s -volume %s",
    			shellQuote(backendInfoObject.getSshBackendDestination())
    			,shellQuote(svmName), shellQuote(shareName)
    			)+"|grep \"Space Guarantee Style\"|awk '{print$4}'";
    	
    	log.debug(maskPassword(cmd, backendInfoObject.getSshPassword()));
    	String[] cmdSet = {"/bin/sh","-c",cmd};
        
        Runtime runtime = Runtime. getRuntime();
        Process process = runtime.exec(cmdSet, sshpassEnvironment(backendInfoObject.getSshPassword()));
        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        Scanner scanner = new Scanner (bufferedReader);
        String line = "";
        Boolean result = false;
        
        // Only the first output token is read; Scanner.hasNext blocks until a token arrives or the
        // pipeline closes its output, and no output at all yields an empty line and a false
        // result.
        line = scanner.hasNext() ? scanner.next().trim() : "";
        log.debug("line : {}", line);
        scanner.close();
        process.destroy();

        if(line.equals("volume")) {
        	result = true;
        }
        return result;
	}
	
	/**
	 * Runs "nfs show" for the SVM and returns true only when the seventh field of the "NFSv4 Grace
	 * Timeout Value" line is exactly "15", matching the value setVserverGraceTime writes;
	 * shareName is not used.
	 */
	public Boolean checkNfsGraceTimeOut15(String shareName, String svmName, String hostName) throws IOException {

		BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
    	
    	String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s nfs show -vserver %s",
    			shellQuote(backendInfoObject.getSshBackendDestination())
    			,shellQuote(svmName)
    			)+"|grep \"NFSv4 Grace Timeout Value\"|awk '{print $7}'";
    	
    	log.debug(maskPassword(cmd, backendInfoObject.getSshPassword()));
    	String[] cmdSet = {"/bin/sh","-c",cmd};
        
        Runtime runtime = Runtime. getRuntime();
        Process process = runtime.exec(cmdSet, sshpassEnvironment(backendInfoObject.getSshPassword()));
        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        Scanner scanner = new Scanner (bufferedReader);
        String line = "";
        Boolean result = false;
        
        line = scanner.hasNext() ? scanner.next().trim() : "";
        log.debug("line : {}", line);
        scanner.close();
        process.destroy();

        // The comparison is on the exact text, so any value other than "15" returns false.
        if(line.equals("15")) {
        	result = true;
        }
        return result;
	}
	
}
