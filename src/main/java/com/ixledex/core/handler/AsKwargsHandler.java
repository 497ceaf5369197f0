package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * [name, value, name, value...]: the named arguments, in the order given.
 */
public class AsKwargsHandler extends AbstractHandler {
    @Override
    Object process(Command command) {
        Map<String, Object> kwargs = new LinkedHashMap<>();
        for (int i = 0; i + 1 < command.getPayload().length; i += 2) {
            kwargs.put(command.getPayload()[i].toString(), command.getPayload()[i + 1]);
        }
        return kwargs;
    }
}
