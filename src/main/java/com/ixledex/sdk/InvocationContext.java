package com.ixledex.sdk;

import com.ixledex.core.handler.Handler;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.RuntimeName;

import java.lang.reflect.Field;

/**
 * Builds a chain of commands, each taking the previous one as its target, and runs it through
 * Handler on execute(). The context execute() answers holds the response: a REFERENCE goes on as
 * the target of the next call, a VALUE gives getValue(). A CREATE_INSTANCE runs once, when first
 * used as a target, so the object it creates keeps its state across calls.
 */
public class InvocationContext {
    private final RuntimeName runtimeName;
    private final Command currentCommand;
    private Command createdInstance;

    InvocationContext(RuntimeName runtimeName, Command currentCommand) {
        this.runtimeName = runtimeName;
        this.currentCommand = currentCommand;
    }

    public Command getCurrentCommand() {
        return currentCommand;
    }

    public InvocationContext getType(String typeName) {
        return new InvocationContext(runtimeName, new Command(runtimeName, CommandType.GET_TYPE, typeName));
    }

    public InvocationContext createInstance(Object... arguments) {
        return chain(new Command(runtimeName, CommandType.CREATE_INSTANCE, target()), arguments);
    }

    public InvocationContext invokeStaticMethod(String methodName, Object... arguments) {
        return chain(new Command(runtimeName, CommandType.INVOKE_STATIC_METHOD, target(), methodName), arguments);
    }

    public InvocationContext invokeInstanceMethod(String methodName, Object... arguments) {
        return chain(new Command(runtimeName, CommandType.INVOKE_INSTANCE_METHOD, target(), methodName), arguments);
    }

    public InvocationContext getStaticField(String fieldName) {
        return chain(new Command(runtimeName, CommandType.GET_STATIC_FIELD, target(), fieldName));
    }

    public InvocationContext getInstanceField(String fieldName) {
        return chain(new Command(runtimeName, CommandType.GET_INSTANCE_FIELD, target(), fieldName));
    }

    /**
     * Runs the chain; an EXCEPTION answer is thrown.
     */
    public InvocationContext execute() {
        Command response = Handler.handleCommand(currentCommand);
        if (response.getCommandType() == CommandType.EXCEPTION) {
            Object[] payload = response.getPayload();
            throw new RuntimeException(payload[0] + ": " + payload[1]);
        }
        return new InvocationContext(runtimeName, response);
    }

    public Object getValue() {
        return currentCommand.getPayload()[0];
    }

    private synchronized Command target() {
        if (currentCommand == null || currentCommand.getCommandType() != CommandType.CREATE_INSTANCE) {
            return currentCommand;
        }
        if (createdInstance == null) {
            createdInstance = execute().currentCommand;
        }
        return createdInstance;
    }

    private InvocationContext chain(Command command, Object... arguments) {
        for (Object argument : arguments) {
            command = command.addArgToPayload(wrappedTarget(argument));
        }
        return new InvocationContext(runtimeName, command);
    }

    /**
     * A generated wrapper passed as an argument stands for the object its clazzInstance0 targets.
     */
    private static Object wrappedTarget(Object argument) {
        if (argument == null) {
            return null;
        }
        for (Field field : argument.getClass().getDeclaredFields()) {
            if (field.getName().equals("clazzInstance0") && field.getType() == InvocationContext.class) {
                try {
                    field.setAccessible(true);
                    return ((InvocationContext) field.get(argument)).target();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return argument;
    }
}
