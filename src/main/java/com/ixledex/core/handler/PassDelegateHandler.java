package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.function.Function;

/**
 * [functional interface type, delegate]: an implementation of the interface that calls the
 * delegate, for Java code that expects e.g. a Runnable or a Comparator.
 */
public class PassDelegateHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    @SuppressWarnings("unchecked")
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        return proxy((Class<?>) command.getPayload()[0], (Function<Object[], Object>) command.getPayload()[1]);
    }

    static Object proxy(Class<?> interfaceType, Function<Object[], Object> delegate) {
        return Proxy.newProxyInstance(interfaceType.getClassLoader(), new Class<?>[] { interfaceType },
                (proxy, method, arguments) -> {
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, arguments);
                    }
                    if (method.getDeclaringClass() == Object.class) {
                        // a proxy equals only itself; hashCode and toString are the delegate's
                        return method.getName().equals("equals") ? proxy == arguments[0] : method.invoke(delegate, arguments);
                    }
                    return delegate.apply(arguments == null ? new Object[0] : arguments);
                });
    }
}
