/*
 * Invokes a method on a given object by reflection and returns its result; the payload holds the
 * target instance, a method name, then the call arguments.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.HandlerUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

public class InvokeInstanceMethodHandler extends AbstractHandler {

    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);

        Object instance = command.getPayload()[0];
        String methodToInvoke = command.getPayload()[1].toString();
        Object[] arguments = Arrays.stream(command.getPayload()).skip(2).toArray();

        // Lookup uses the instance's runtime class, so a null instance throws NullPointerException
        // here; setAccessible below allows non-public matches to be invoked.
        Method foundMethod = HandlerUtils.findCompatibleMethod(instance.getClass(), methodToInvoke, arguments);
        Object[] argumentsForInvoke = HandlerUtils.prepareArgumentsForInvocation(foundMethod.getParameterTypes(), arguments);
        foundMethod.setAccessible(true);
        return foundMethod.invoke(instance, argumentsForInvoke);
    }
}
