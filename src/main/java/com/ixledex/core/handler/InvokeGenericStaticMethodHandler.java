/*
 * Invokes a static method of a given class by reflection and returns its result, with the payload
 * laid out as a Class, a method name, then the call arguments.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.HandlerUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

public class InvokeGenericStaticMethodHandler extends AbstractHandler {

    private final int requiredArgumentsCount = 2;

    @Override
    public Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);

        Class<?> classToLoad = (Class<?>) command.getPayload()[0];
        String methodToInvoke = command.getPayload()[1].toString();
        // Everything after the first two payload entries is passed on as arguments, so a two-entry
        // payload yields an empty argument array.
        Object[] arguments = Arrays.stream(command.getPayload()).skip(2).toArray();

        Method foundMethod = HandlerUtils.findCompatibleMethod(classToLoad, methodToInvoke, arguments);
        Object[] argumentsForInvoke = HandlerUtils.prepareArgumentsForInvocation(foundMethod.getParameterTypes(), arguments);
        foundMethod.setAccessible(true);
        return foundMethod.invoke(null, argumentsForInvoke);
    }
}
