/*
 * Registers a delegate from the calling side as a listener on an object by finding the matching
 * adder method through reflection. The listener passed to the adder is a proxy of the adder's
 * parameter type, built by PassDelegateHandler around the delegate.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.lang.reflect.Method;
import java.util.function.Function;

/**
 * [target, event name, delegate]: calls the target's add&lt;EventName&gt;Listener with a listener
 * that hands every event to the delegate.
 */
public class AddEventListenerHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 3;

    @Override
    @SuppressWarnings("unchecked")
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        Object target = command.getPayload()[0];
        String eventName = command.getPayload()[1].toString();
        // The event name "click" gives addClickListener, and an empty name throws at charAt(0).
        String adderName = "add" + Character.toUpperCase(eventName.charAt(0)) + eventName.substring(1) + "Listener";
        for (Method adder : target.getClass().getMethods()) {
            // Whichever public one-parameter method of that name getMethods lists first is used,
            // and no other overload is tried.
            if (adder.getName().equals(adderName) && adder.getParameterCount() == 1) {
                Class<?> listenerType = adder.getParameterTypes()[0];
                adder.invoke(target, PassDelegateHandler.proxy(listenerType, (Function<Object[], Object>) command.getPayload()[2]));
                // 0 reports success.
                return 0;
            }
        }
        throw new NoSuchMethodException(adderName + " with one listener parameter not found in " + target.getClass().getName());
    }
}
