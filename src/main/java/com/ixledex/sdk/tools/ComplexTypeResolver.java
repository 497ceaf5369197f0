/*
 * Converts a result held by an InvocationContext into a Java value and maps Java values back to
 * Commands, one set of rules per runtime. The per-runtime tables are filled once by the static
 * block, and TYPE_MAP is filled by register. convertResult reads all of them: it tries a runtime's
 * parsing function for the result type first, then builds the class registered for that key by
 * reflection through createInstance. So register must run before convertResult for any key that
 * has no parsing function. resolveType loads a class by name, optionally from a jar file.
 */
package com.ixledex.sdk.tools;

import com.ixledex.sdk.InvocationContext;
import com.ixledex.sdk.tools.TypeParsingFunctions.JavaTypeParsingFunctions;
import com.ixledex.sdk.tools.TypeParsingFunctions.NetcoreTypeParsingFunctions;
import com.ixledex.sdk.tools.TypeParsingFunctions.NodejsTypeParsingFunctions;
import com.ixledex.sdk.tools.TypeParsingFunctions.PhpTypeParsingFunctions;
import com.ixledex.sdk.tools.TypeParsingFunctions.PythonTypeParsingFunctions;
import com.ixledex.sdk.tools.TypeParsingFunctions.RubyTypeParsingFunctions;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.RuntimeName;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public final class ComplexTypeResolver {
    
    /**
     * Holds the class to build for a result type and the constructor arguments used on the
     * stateful path. A null argument array becomes an empty one, which sends createInstance to the
     * no-argument constructor. The clone is a shallow copy, so later changes to the caller's array
     * do not reach it.
     */
    private static final class ActivatorDetails {
        final Class<?> type;
        final Object[] arguments;

        ActivatorDetails(Class<?> type, Object[] arguments) {
            this.type = Objects.requireNonNull(type, "type");
            this.arguments = arguments == null ? new Object[0] : arguments.clone();
        }
    }
    
    /**
     * Maps a result type key to what register stored for it. A second registration of the same key
     * replaces the first.
     */
    private static final Map<String, ActivatorDetails> TYPE_MAP = new HashMap<>();

    /**
     * Per runtime, maps a result type name to a function that parses the whole context. Outside
     * the stateless array case this table is checked before TYPE_MAP, so a parsing function wins
     * over a registered class with the same key.
     */
    private static final Map<RuntimeName, Map<String, Function<InvocationContext, Object>>> TYPE_PARSING_FUNCTIONS =
        new EnumMap<>(RuntimeName.class);
    /**
     * Per runtime, maps an exact Java class to a factory that builds a Command. Lookup uses the
     * payload's own class, so a subclass of a listed class is not found.
     */
    private static final Map<RuntimeName, Map<Class<?>, Function<Object, Command>>> COMPLEX_TYPE_TO_COMMAND_FUNCTIONS =
        new EnumMap<>(RuntimeName.class);

    static {
        // Runs once during class initialization. A runtime absent here gives a null table, and
        // convertResult then falls through to TYPE_MAP.
        TYPE_PARSING_FUNCTIONS.put(RuntimeName.Jvm, JavaTypeParsingFunctions.PARSING_FUNCTIONS);
        TYPE_PARSING_FUNCTIONS.put(RuntimeName.Python, PythonTypeParsingFunctions.PARSING_FUNCTIONS);
        TYPE_PARSING_FUNCTIONS.put(RuntimeName.Nodejs, NodejsTypeParsingFunctions.PARSING_FUNCTIONS);
        TYPE_PARSING_FUNCTIONS.put(RuntimeName.Netcore, NetcoreTypeParsingFunctions.PARSING_FUNCTIONS);
        TYPE_PARSING_FUNCTIONS.put(RuntimeName.Ruby, RubyTypeParsingFunctions.PARSING_FUNCTIONS);
        TYPE_PARSING_FUNCTIONS.put(RuntimeName.Php, PhpTypeParsingFunctions.PARSING_FUNCTIONS);

        COMPLEX_TYPE_TO_COMMAND_FUNCTIONS.put(RuntimeName.Jvm, JavaTypeParsingFunctions.PARSING_ARGUMENT);
        COMPLEX_TYPE_TO_COMMAND_FUNCTIONS.put(RuntimeName.Python, PythonTypeParsingFunctions.PARSING_ARGUMENT);
        COMPLEX_TYPE_TO_COMMAND_FUNCTIONS.put(RuntimeName.Nodejs, NodejsTypeParsingFunctions.PARSING_ARGUMENT);
        COMPLEX_TYPE_TO_COMMAND_FUNCTIONS.put(RuntimeName.Netcore, NetcoreTypeParsingFunctions.PARSING_ARGUMENT);
        COMPLEX_TYPE_TO_COMMAND_FUNCTIONS.put(RuntimeName.Ruby, RubyTypeParsingFunctions.PARSING_ARGUMENT);
        COMPLEX_TYPE_TO_COMMAND_FUNCTIONS.put(RuntimeName.Php, PhpTypeParsingFunctions.PARSING_ARGUMENT);
    }
    public static final ComplexTypeResolver INSTANCE = new ComplexTypeResolver();
    
    private ComplexTypeResolver() {}

    /**
     * A null key is ignored. A null clazz throws NullPointerException from the ActivatorDetails
     * constructor. The compute lambda ignores any old value, so this behaves as a plain put.
     */
    public void register(String resultType, Class<?> clazz, Object[] args) {
        if (resultType == null) {
            return;
        }
        
        TYPE_MAP.compute(resultType, (k, v) -> new ActivatorDetails(clazz, args));
    }
    
    public static Object convertResult(InvocationContext ic) {
        RuntimeName runtimeName = ic.getRuntimeName();

        // A complex value with a null value returns null before any lookup, so it needs no
        // registration.
        if (ic.getCurrentCommand() != null &&
            ic.getCurrentCommand().getCommandType() == CommandType.COMPLEX_VALUE_TYPE &&
            ic.getValue() == null) {
            return null;
        }
        
        // The stateless path passes the context itself to the registered constructor. The stateful
        // path at the end passes the arguments that were registered instead.
        if (ic.isStateless()) {
            Command currentCommand = ic.getCurrentCommand();
            
            // Every array element must be an InvocationContext, or the cast fails. Elements bypass
            // the parsing functions. For example, with elements [c0 with no result type, c1 with
            // "Point" registered to class P], the result is [c0, new P(c1)].
            if (currentCommand != null && currentCommand.getCommandType() == CommandType.ARRAY) {
                Object[] arr = ic.retrieveArray();
                
                Object[] result = new Object[arr.length];
                
                for (int i = 0; i < arr.length; i++) {
                    InvocationContext payloadItem = (InvocationContext) arr[i];

                    String resultType = payloadItem.getResultType();
                    if (resultType == null) {
                        result[i] = payloadItem;
                    } else {
                        ActivatorDetails details = TYPE_MAP.get(resultType);
                        if (details == null) {
                            throw new IllegalArgumentException("No type registered for key '" + resultType + "'.");
                        }

                        result[i] = createInstance(details.type, new Object[] { payloadItem });
                    }
                }
                
                return result;
            }

            String resultType = ic.getResultType();
            if (resultType == null) {
                return ic.getValue();
            }

            Map<String, Function<InvocationContext, Object>> runtimeMap = TYPE_PARSING_FUNCTIONS.get(runtimeName);
            if (runtimeMap != null) {
                Function<InvocationContext, Object> parsingFn = runtimeMap.get(resultType);
                if (parsingFn != null) {
                    return parsingFn.apply(ic);
                }
            }

            ActivatorDetails details = TYPE_MAP.get(resultType);
            if (details == null) {
                throw new IllegalArgumentException("No type registered for key '" + resultType + "'.");
            }

            // The registered class needs a constructor taking one parameter that is assignable
            // from the context's runtime class.
            return createInstance(details.type, new Object[] { ic });
        }
        
        Map<String, Function<InvocationContext, Object>> runtimeMap = TYPE_PARSING_FUNCTIONS.get(runtimeName);
        if (runtimeMap != null) {
            Function<InvocationContext, Object> parsingFn = runtimeMap.get(ic.getResultType());
            if (parsingFn != null) {
                return parsingFn.apply(ic);
            }
        }

        ActivatorDetails details = TYPE_MAP.get(ic.getResultType());

        if (details == null) {
            throw new IllegalArgumentException("No type registered for key '" + ic.getResultType() + "'.");
        }

        // Uses the registered arguments. When none were given, the class needs a no-argument
        // constructor.
        return createInstance(details.type, details.arguments);
    }
    
    /**
     * Builds the object by reflection. Empty args use the declared no-argument constructor.
     * Otherwise it takes the first declared constructor whose parameter count matches and whose
     * every parameter accepts the matching argument's runtime class. getDeclaredConstructors
     * returns constructors in no fixed order, so when several match, which one is picked is not
     * fixed. Reflection failures, and exceptions thrown by the constructor itself (as
     * InvocationTargetException), are rethrown wrapped in RuntimeException.
     */
    private static Object createInstance(Class<?> clazz, Object[] args) {
        try {
            if (args.length == 0) {
                return clazz.getDeclaredConstructor().newInstance();
            } else {
                for (Constructor<?> ctor : clazz.getDeclaredConstructors()) {
                    Class<?>[] paramTypes = ctor.getParameterTypes();

                    if (paramTypes.length == args.length) {
                        boolean compatible = true;
                        // The compatible flag in the loop condition stops the check at the first
                        // parameter that does not fit.
                        for (int i = 0; i < paramTypes.length && compatible; i++) {
                            compatible = isAssignable(paramTypes[i], args[i].getClass());
                        }
                        if (compatible) {
                            return ctor.newInstance(args);
                        }
                    }
                }

                // This is thrown inside the try, so callers see it as the cause of the
                // RuntimeException below.
                throw new NoSuchMethodException("No matching constructor found for " + clazz.getName());
            }
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException("Failed to create instance of " + clazz.getName(), e);
        }
    }

    /**
     * Reflection hands arguments over boxed, so argType is never primitive, and primitive
     * parameters need the wrapper checks below. No widening is done: an Integer argument for a
     * long parameter returns false.
     */
    private static boolean isAssignable(Class<?> paramType, Class<?> argType) {
        if (paramType.isAssignableFrom(argType)) {
            return true;
        }

        // Accept a wrapper argument for its matching primitive parameter
        if (paramType.isPrimitive()) {
            if (paramType == boolean.class && argType == Boolean.class) return true;
            if (paramType == byte.class && argType == Byte.class) return true;
            if (paramType == short.class && argType == Short.class) return true;
            if (paramType == int.class && argType == Integer.class) return true;
            if (paramType == long.class && argType == Long.class) return true;
            if (paramType == float.class && argType == Float.class) return true;
            if (paramType == double.class && argType == Double.class) return true;
            if (paramType == char.class && argType == Character.class) return true;
        }

        return false;
    }

    /**
     * Picks the factory by runtime and then by the payload's exact class. An unknown runtime or
     * class throws IllegalArgumentException, and a null payloadItem throws NullPointerException
     * from getClass.
     */
    public Command convertComplexTypeToCommand(RuntimeName runtimeName, Object payloadItem) {
        Map<Class<?>, Function<Object, Command>> runtimeMap = COMPLEX_TYPE_TO_COMMAND_FUNCTIONS.get(runtimeName);
        if (runtimeMap != null) {
            Function<Object, Command> factory = runtimeMap.get(payloadItem.getClass());
            if (factory != null) {
                return factory.apply(payloadItem);
            }
        }
        throw new IllegalArgumentException("Unsupported payload item type: " + payloadItem.getClass().getName());
    }
    
    /**
     * With a blank jar, Class.forName uses this class's loader. Otherwise each call makes a new
     * URLClassLoader whose parent is this class's loader. With parent-first delegation, classes
     * the parent can already see come from the parent. Loading the same jar class in two calls
     * gives two distinct Class objects. Initialization is requested, so static initializers run
     * here. Any Exception, including a bad path or a missing class, becomes IllegalStateException.
     */
    public static Class<?> resolveType(String className, String jar) {
        try {
            if (jar == null || jar.trim().isEmpty()) {
                return Class.forName(className);
            }
            
            Path path = Paths.get(jar).toAbsolutePath();
            URL jarUrl = path.toUri().toURL();

            // The loader stays open: the class loads the jar's other classes through it later.
            URLClassLoader loader = new URLClassLoader(
                new URL[]{ jarUrl },
                ComplexTypeResolver.class.getClassLoader());
            return Class.forName(className, true, loader);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to resolve type: " + className, ex);
        }
    }
}
