package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.logging.IxledexLogger;
import com.ixledex.utils.logging.LogsCommandResolver;
import com.ixledex.utils.logging.LogsLevel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * [key/value pairs command, command]: logs the pairs at Debug; the hole of each value is named
 * after its key, so the logger redacts secrets. Answers the wrapped command's result.
 */
public class ContextMetadataHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        Map<String, String> headers = new LinkedHashMap<>();
        LogsCommandResolver.resolveForHandle(command, headers);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            IxledexLogger.getLogger().log(LogsLevel.Debug, "Context metadata " + header.getKey() + "={" + header.getKey() + "}", header.getValue());
        }
        return command.getPayload()[1];
    }
}
