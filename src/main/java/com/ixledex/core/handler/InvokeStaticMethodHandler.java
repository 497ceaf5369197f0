/*
 * Invokes a static method by reflection and returns its result; payload entry 0 must be a Class,
 * entry 1 names the method, and later entries are its arguments.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.HandlerUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

public class InvokeStaticMethodHandler extends AbstractHandler {

    private final int requiredArgumentsCount = 2;

    @Override
    public Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);

        Class<?> classToLoad = (Class<?>) command.getPayload()[0];
        String methodToInvoke = command.getPayload()[1].toString();
        Object[] arguments = Arrays.stream(command.getPayload()).skip(2).toArray();

        Method foundMethod = HandlerUtils.findCompatibleMethod(classToLoad, methodToInvoke, arguments);
        Object[] argumentsForInvoke = HandlerUtils.prepareArgumentsForInvocation(foundMethod.getParameterTypes(), arguments);
        foundMethod.setAccessible(true);
        // A null receiver is ignored for static methods; the arguments were already adapted to the
        // found method's parameter types.
        return foundMethod.invoke(null, argumentsForInvoke);
    }
}
