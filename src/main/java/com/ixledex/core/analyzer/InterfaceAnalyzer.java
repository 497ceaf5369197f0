/*
 * Loads the classes of a jar file and keeps only the public ones for later analysis. A new
 * JvmClassLoader is built over the jar, with this class's own loader passed in beside it. Each
 * class name the scanner lists in the jar is then loaded through that loader.
 */
package com.ixledex.core.analyzer;

import com.ixledex.core.handler.loadlibrary.JvmClassLoader;
import com.ixledex.utils.ClasspathScanner;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class InterfaceAnalyzer {
    private InterfaceAnalyzer() {}

    /**
     * The public top-level classes of the jar, loaded without initialising them.
     */
    public static List<Class<?>> returnClassesFromJar(String jarPath) {
        File jar = new File(jarPath);
        List<Class<?>> classes = new ArrayList<>();
        try {
            JvmClassLoader classLoader = new JvmClassLoader(new URL[] { jar.toURI().toURL() }, InterfaceAnalyzer.class.getClassLoader());
            for (String className : new ClasspathScanner().getClassesFromJar(jar)) {
                // Passing false loads the class without running its static initialisers, so
                // listing a jar executes none of its code.
                Class<?> type = Class.forName(className, false, classLoader);
                if (Modifier.isPublic(type.getModifiers())) {
                    classes.add(type);
                }
            }
        } catch (MalformedURLException | ClassNotFoundException e) {
            // A bad path or a listed class that cannot be loaded becomes one unchecked exception
            // naming the jar, with the cause kept.
            throw new IllegalArgumentException("Cannot read the classes of " + jarPath, e);
        }
        return classes;
    }
}
