/*
 * Collects top-level class names, dotted and sorted, from jar entries and class-path folders; both
 * sources pass entry paths through addClassName, which keeps only .class files.
 */
package com.ixledex.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Lists class names, for messages that tell the user which types could be loaded.
 */
public class ClasspathScanner {

    /**
     * Answers a sorted set; a jar that cannot be opened yields an empty set.
     */
    public Set<String> getClassesFromJar(File jar) {
        Set<String> classes = new TreeSet<>();
        try (JarFile jarFile = new JarFile(jar)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                addClassName(classes, entries.nextElement().getName());
            }
        } catch (IOException ignored) {
            // an unreadable jar contributes no names
        }
        return classes;
    }

    /**
     * The classes of every jar and folder on java.class.path.
     */
    public Set<String> getClasses() {
        Set<String> classes = new TreeSet<>();
        // Entries are split with the platform separator, e.g. ':' on Unix; entries that are
        // neither folders nor .jar files are skipped.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            if (file.isDirectory()) {
                Path root = file.toPath();
                try (Stream<Path> paths = Files.walk(root)) {
                    // Paths are made relative to the folder root and given forward slashes so they
                    // look like jar entry names, e.g. com/x/A.class becomes com.x.A.
                    paths.forEach(path -> addClassName(classes, root.relativize(path).toString().replace(File.separatorChar, '/')));
                } catch (IOException ignored) {
                    // an unreadable folder contributes no names
                }
            } else if (file.getName().endsWith(".jar")) {
                classes.addAll(getClassesFromJar(file));
            }
        }
        return classes;
    }

    private static void addClassName(Set<String> classes, String entryName) {
        // Skips nested and anonymous classes, whose names contain $, and module descriptors.
        if (entryName.endsWith(".class") && !entryName.contains("$") && !entryName.endsWith("module-info.class")) {
            classes.add(entryName.substring(0, entryName.length() - ".class".length()).replace('/', '.'));
        }
    }
}
