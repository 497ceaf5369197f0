/*
 * Adds the jar or folder at the path in payload[0] to the class loader GET_TYPE uses, and records
 * its absolute path in a shared set that getLoadedLibraries exposes.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes the classes of a jar or folder loadable by GET_TYPE.
 */
public class LoadLibraryHandler extends AbstractHandler {
    /**
     * Synchronized and insertion-ordered, so a path loaded twice is listed once, in the order it
     * was first loaded.
     */
    private static final Set<String> loadedLibraries = Collections.synchronizedSet(new LinkedHashSet<>());
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        File library = new File(command.getPayload()[0].toString());
        // A missing path fails before the loader is touched, so nothing is recorded.
        if (!library.exists()) {
            throw new FileNotFoundException("Library not found: " + library.getAbsolutePath());
        }
        ((GetTypeHandler) Handler.HANDLERS.get(CommandType.GET_TYPE)).jvmClassLoader.addUrl(library.toURI().toURL());
        loadedLibraries.add(library.getAbsolutePath());
        return 0;
    }

    public static Set<String> getLoadedLibraries() {
        return loadedLibraries;
    }
}
