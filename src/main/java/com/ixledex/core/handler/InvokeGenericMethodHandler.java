/*
 * Calls the method named by the second payload item on the instance in the first, passing any
 * remaining payload items as arguments. HandlerUtils chooses an overload from the instance's
 * runtime class and the argument values, then adapts the arguments to that method's parameter
 * types before the reflective call. Exceptions thrown by the target arrive wrapped in
 * InvocationTargetException, which Handler unwraps.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.HandlerUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

public class InvokeGenericMethodHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    public Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);

        Object instance = command.getPayload()[0];
        String methodToInvoke = command.getPayload()[1].toString();
        Object[] arguments = Arrays.stream(command.getPayload())
                .skip(2)
                .toArray();

        Method foundMethod = HandlerUtils.findCompatibleMethod(instance.getClass(), methodToInvoke, arguments);
        Object[] argumentsForInvoke = HandlerUtils.prepareArgumentsForInvocation(foundMethod.getParameterTypes(),
                arguments);

        // setAccessible allows non-public methods to be invoked.
        foundMethod.setAccessible(true);
        return foundMethod.invoke(instance, argumentsForInvoke);
    }
}
