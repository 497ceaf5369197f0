/*
 * Turns a public method, chosen by name and exact parameter types, into a Function<Object[],
 * Object> that InvokeDelegateHandler can call later; the static form binds no receiver, and
 * GetInstanceMethodAsDelegateHandler reuses delegate with an instance.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.HandlerUtils;

import java.lang.reflect.Method;
import java.util.function.Function;

/**
 * [type, method name, parameter types...]: a delegate that calls that static method.
 */
public class GetStaticMethodAsDelegateHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        return delegate((Class<?>) command.getPayload()[0], null, command);
    }

    /**
     * The method named in payload[1] with the parameter types from payload[2...], bound to target.
     */
    static Function<Object[], Object> delegate(Class<?> type, Object target, Command command) throws NoSuchMethodException {
        // Every item after type and name is a parameter type, so [type, "max", int.class,
        // int.class] gives two; a payload of just type and name gives zero and picks the
        // no-argument method.
        Class<?>[] parameterTypes = new Class<?>[command.getPayload().length - 2];
        System.arraycopy(command.getPayload(), 2, parameterTypes, 0, parameterTypes.length);
        Method method = type.getMethod(command.getPayload()[1].toString(), parameterTypes);
        return arguments -> {
            try {
                return method.invoke(target, HandlerUtils.prepareArgumentsForInvocation(parameterTypes, arguments));
            } catch (ReflectiveOperationException e) {
                // Unwraps InvocationTargetException so the called method's own exception becomes
                // the cause of the RuntimeException.
                throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
            }
        };
    }
}
