/*
 * Resolves a Class from the first payload item, which may be a type name, a Class, or any object
 * whose runtime class is used. Primitive names come from a fixed map. Other names load through a
 * per-handler class loader seeded with the working directory, without running static initializers.
 * An optional second payload item makes asSubclass check the result. The type must then pass the
 * namespace and type allow caches, unless both caches are empty. Failures become
 * ClassNotFoundException, with the classpath and the classes from loaded jars in the message.
 */
package com.ixledex.core.handler;

import com.ixledex.core.handler.loadlibrary.JvmClassLoader;
import com.ixledex.core.namespacecache.NamespacesCache;
import com.ixledex.core.typecache.TypesCache;
import com.ixledex.utils.ClasspathScanner;
import com.ixledex.utils.Command;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GetTypeHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;
    /**
     * The loader starts with no URLs and delegates to this handler's own loader. Handler keeps a
     * single GetTypeHandler, so this loader persists across calls.
     */
    final JvmClassLoader jvmClassLoader = new JvmClassLoader(new URL[] {}, getClass().getClassLoader());
    /**
     * Needed because Class.forName cannot resolve primitive names such as "int".
     */
    private final Map<String, Class<?>> primitiveTypeMap;

    public GetTypeHandler() {
        // Make classes in the current working directory loadable
        try {
            // The working directory becomes a file URL. The checked MalformedURLException is
            // rethrown unchecked, so construction fails.
            jvmClassLoader.addUrl(new File(System.getProperty("user.dir")).toURI().toURL());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        
        this.primitiveTypeMap = new HashMap<>();
        this.primitiveTypeMap.put("boolean", boolean.class);
        this.primitiveTypeMap.put("byte", byte.class);
        this.primitiveTypeMap.put("char", char.class);
        this.primitiveTypeMap.put("short", short.class);
        this.primitiveTypeMap.put("int", int.class);
        this.primitiveTypeMap.put("long", long.class);
        this.primitiveTypeMap.put("float", float.class);
        this.primitiveTypeMap.put("double", double.class);
    }

    @Override
    public Class<?> process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        Class<?> typeToReturn = null;
        String typeName = "";
        
        // Accept a type name, a Class, or any other object whose class is used
        if (command.getPayload()[0] instanceof String) {
            typeName = (String) command.getPayload()[0];
        }
        else if (command.getPayload()[0] instanceof Class<?>) {
            // A Class is resolved again by its name so that it goes through the same allow check;
            // array names such as "[I" for int[] also resolve through forName.
            typeName = ((Class<?>) command.getPayload()[0]).getName();
        }
        else {
            typeName = command.getPayload()[0].getClass().getName();
        }

        if(primitiveTypeMap.containsKey(typeName)) {
            typeToReturn = primitiveTypeMap.get(typeName);
        }
        else
        {
            try {
                // initialize=false loads the class without running its static initializers.
                typeToReturn = Class.forName(typeName, false, jvmClassLoader);
            } catch (ClassNotFoundException ex) {
                // Builds a diagnostic listing of every class found in loaded .jar libraries,
                // followed by the classes that ClasspathScanner reports.
                Set<String> loadedJars = LoadLibraryHandler.getLoadedLibraries();
                Set<String> loadedJarsClasses = new HashSet<>();
                
                for(String availableClass : loadedJars)
                    if(availableClass.endsWith(".jar"))
                        loadedJarsClasses.addAll(new ClasspathScanner().getClassesFromJar(new File(availableClass)));
                String availableClasses = String.join("\n", loadedJarsClasses) + String.join("\n", new ClasspathScanner().getClasses());
                String classPath = System.getProperty("java.class.path");
                throw new ClassNotFoundException(String.format("Type %s not found in classpath\nLoad all libraries at the beginning of your application\nException: %s\nJava classpath: %s\nAvailable classes loaded by user: \n%s\n", typeName, ex, classPath, availableClasses));
            } catch (UnsupportedClassVersionError ex) {
                String classPath = System.getProperty("java.class.path");
                String javaVersion = System.getProperty("java.version");
                throw new ClassNotFoundException(String.format("Type %s not supported by current Java version. Check if library is compatible with java %s\nException: %s\nJava classpath: %s\n", typeName, javaVersion, ex, classPath));
            } catch (Error | Exception ex) {
                // Handle NoClassDefFoundError and generic errors
                String classPath = System.getProperty("java.class.path");
                // The same class listing as above, so the message shows what could have been
                // loaded.
                Set<String> loadedJars = LoadLibraryHandler.getLoadedLibraries();
                Set<String> loadedJarsClasses = new HashSet<>();
                
                for(String availableClass : loadedJars)
                    if(availableClass.endsWith(".jar"))
                        loadedJarsClasses.addAll(new ClasspathScanner().getClassesFromJar(new File(availableClass)));
                String availableClasses = String.join("\n", loadedJarsClasses) + String.join("\n", new ClasspathScanner().getClasses());
                throw new ClassNotFoundException(String.format("Type %s cannot be loaded from classpath\nException: %s\nJava classpath: %s\nAvailable classes loaded by user: %s\n", typeName, ex, classPath, availableClasses));
            }
        }     

        if (command.getPayload().length > 1) {
                // Throws ClassCastException unless the type is a subtype of the given Class. For
                // example, "java.util.ArrayList" with List.class passes. The second item must
                // itself be a Class.
                typeToReturn = typeToReturn.asSubclass((Class<?>) command.getPayload()[1]);
        }       
        
        NamespacesCache namespaceCache = NamespacesCache.getInstance();
        TypesCache typeCache = TypesCache.getInstance();
        
        // Empty namespace and type caches mean no restriction. Otherwise the type is allowed if
        // either cache accepts it.
        if ((namespaceCache.isNamespaceCacheEmpty() && typeCache.isTypeCacheEmpty()) || namespaceCache.isTypeAllowed(typeToReturn) || typeCache.isTypeAllowed(typeToReturn))
            return typeToReturn;
            
        String allowedNamespaces = String.join(", ", namespaceCache.getCachedNamespaces());
        String allowedTypes = String.join(", ", typeCache.getCachedTypes());
        throw new IllegalArgumentException(String.format("Type %s not allowed. \nAllowed namespaces: %s.\nAllowed types: %s", typeToReturn.getName(), allowedNamespaces, allowedTypes));
    }
}
