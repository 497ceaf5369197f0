/*
 * Unchecked exception for a command given too few arguments; its message names the command and the
 * minimum argument count.
 */
package com.ixledex.utils.exceptions;

public class JavonetArgumentsMismatchException extends RuntimeException {
    public JavonetArgumentsMismatchException(String commandName, int commandArgsLength) {
        super("Wrong argument number for command: " + commandName + " minimal required for this command is: " + commandArgsLength);
    }
}
