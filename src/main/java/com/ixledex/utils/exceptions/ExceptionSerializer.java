package com.ixledex.utils.exceptions;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;

/**
 * Turns a failure into the EXCEPTION command answered to the caller:
 * [exception class name, message, failed command type].
 */
public class ExceptionSerializer {
    private ExceptionSerializer() {}

    public static Command serializeException(Throwable exception, Command command) {
        return new Command(command.getRuntimeName(), CommandType.EXCEPTION,
                exception.getClass().getName(), exception.getMessage(), command.getCommandType().name());
    }
}
