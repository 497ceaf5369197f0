package com.ixledex.sdk;

import com.ixledex.utils.RuntimeName;

/**
 * Entry point of the generated wrappers: inMemory() runs their commands in this process.
 */
public class RuntimeBridge {
    private static final RuntimeBridge IN_MEMORY = new RuntimeBridge();

    private RuntimeBridge() {}

    public static RuntimeBridge inMemory() {
        return IN_MEMORY;
    }

    public InvocationContext jvm() {
        return new InvocationContext(RuntimeName.Jvm, null);
    }
}
