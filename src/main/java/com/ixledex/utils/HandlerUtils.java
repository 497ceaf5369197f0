package com.ixledex.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A utility class that provides methods to match and prepare method arguments for invocation.
 * This class primarily focuses on transforming potentially incompatible argument types
 * (such as boxed primitives or arrays) into forms suitable for
 * compatibility with Java reflection and method signatures.
 *
 * The class includes mappings for primitive and wrapper types, utility methods for type mapping,
 * conversion, and compatibility checks, and supports advanced handling like:
 * - Method parameters with primitive or boxed types.
 * - Deep handling of multidimensional arrays.
 * - Ambiguity checks to throw detailed exceptions.
 */
public class HandlerUtils {

    // Static maps for type mapping
    private static final Map<Class<?>, Class<?>> wrapperToPrimitiveMap = new HashMap<>();
    private static final Map<Class<?>, Class<?>> primitiveToWrapperMap = new HashMap<>();

    static {
        // Initialize type mappings
        wrapperToPrimitiveMap.put(Integer.class, int.class);
        wrapperToPrimitiveMap.put(Double.class, double.class);
        wrapperToPrimitiveMap.put(Float.class, float.class);
        wrapperToPrimitiveMap.put(Short.class, short.class);
        wrapperToPrimitiveMap.put(Long.class, long.class);
        wrapperToPrimitiveMap.put(Boolean.class, boolean.class);
        wrapperToPrimitiveMap.put(Byte.class, byte.class);
        wrapperToPrimitiveMap.put(Character.class, char.class);

        // The primitive map is built as the exact inverse of the wrapper map, so the two always
        // hold the same eight pairs.
        for (Map.Entry<Class<?>, Class<?>> entry : wrapperToPrimitiveMap.entrySet()) {
            primitiveToWrapperMap.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Get an array of boxed types for the provided arguments.
     *
     * @param arguments The arguments to map to types.
     * @return An array of types (boxed).
     */
    public static Class<?>[] getArgumentTypesAsBoxed(Object[] arguments) {
        // mapType leaves classes unchanged when primitives are not preferred, and runtime classes
        // are already boxed. A null still becomes Object.class.
        return mapArgumentTypes(arguments, false);
    }

    /**
     * Get an array of primitive types for the provided arguments.
     *
     * @param arguments The arguments to map to types.
     * @return An array of types (primitive).
     */
    public static Class<?>[] getArgumentTypesAsPrimitives(Object[] arguments) {
        return mapArgumentTypes(arguments, true);
    }

    /**
     * Convert arguments to their compatible primitives.
     *
     * @param arguments The arguments to convert.
     * @return An array of converted arguments.
     */
    public static Object[] convertArgumentsToPrimitives(Object[] arguments) {
        Object[] convertedArguments = new Object[arguments.length];
        Class<?>[] argumentTypesAsPrimitives = getArgumentTypesAsPrimitives(arguments);
        for (int i = 0; i < arguments.length; i++) {
            convertedArguments[i] = convertArrayArgument(argumentTypesAsPrimitives[i], arguments[i]);
        }
        return convertedArguments;
    }

    /**
     * Find a compatible method using actual runtime arguments.
     *
     * @param clazz The target class.
     * @param name The name of the method to find.
     * @param args The runtime arguments.
     * @return The compatible method.
     * @throws NoSuchMethodException If no compatible method is found.
     */
    public static Method findCompatibleMethod(Class<?> clazz, String name, Object[] args) throws NoSuchMethodException {
        Class<?>[] argTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            // A null argument keeps a null type here, which the scorer handles as a special case.
            // mapArgumentTypes uses Object.class for null instead.
            argTypes[i] = (args[i] == null) ? null : args[i].getClass();
        }
        return HandlerUtils.findCompatibleMethod(clazz, name, argTypes);
    }

    /**
     * Finds a compatible method using parameter types.
     *
     * @param clazz The target class.
     * @param methodName The name of the method.
     * @param argumentTypes The parameter types of the method.
     * @return The compatible method.
     * @throws NoSuchMethodException If no compatible method is found.
     */
    public static Method findCompatibleMethod(Class<?> clazz, String methodName, Class<?>[] argumentTypes) throws NoSuchMethodException {
        Method bestMatch = null;
        int lowestScore = Integer.MAX_VALUE;

        // Track all methods with the minimum score
        List<Method> bestMatches = new ArrayList<>();

        // Search through methods to find best compatible match
        for (Method method : clazz.getMethods()) {
            // Methods are filtered by exact arity, so a varargs method matches only when the
            // caller passes the array itself. Bridge methods are skipped: each stands beside the
            // method it forwards to and would make every call to it ambiguous.
            if (method.getName().equals(methodName) && !method.isBridge() && method.getParameterCount() == argumentTypes.length) {
                int score = getCompatibilityScore(method.getParameterTypes(), argumentTypes);
                if (score >= 0) {
                    if (score < lowestScore) {
                        bestMatch = method;
                        lowestScore = score;
                        // A strictly better score discards the earlier candidates, so the list
                        // only ever holds methods tied at the current lowest score.
                        bestMatches.clear();
                        bestMatches.add(method);
                    } else if (score == lowestScore) {
                        bestMatches.add(method);
                    }
                }
            }
        }

        // If there are multiple methods with the lowest score, throw an exception
        if (bestMatches.size() > 1) {
            throw new IllegalArgumentException(buildAmbiguousMethodMessage(clazz, methodName, argumentTypes, bestMatches));
        }

        if (bestMatch != null) {
            // A method of a non-public class (e.g. the list of Arrays.asList) cannot be made
            // accessible, so the same method is taken from a public type that declares it.
            return Modifier.isPublic(bestMatch.getDeclaringClass().getModifiers())
                    ? bestMatch : findPublicDeclaration(clazz, bestMatch);
        }

        // The message lists every public method of the class, not only those with the requested
        // name.
        throw new NoSuchMethodException(buildNoSuchMethodMessage(clazz, methodName, argumentTypes, clazz.getMethods()));
    }

    /**
     * Find the method of the same name and parameter types in a public superclass or interface.
     *
     * @param clazz The class the method was matched on.
     * @param method The matched method of a non-public class.
     * @return The publicly declared method, or the matched method when no public type declares it.
     */
    private static Method findPublicDeclaration(Class<?> clazz, Method method) {
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            List<Class<?>> candidates = new ArrayList<>(Arrays.asList(current.getInterfaces()));
            candidates.add(0, current);
            for (Class<?> candidate : candidates) {
                if (Modifier.isPublic(candidate.getModifiers())) {
                    try {
                        return candidate.getMethod(method.getName(), method.getParameterTypes());
                    } catch (NoSuchMethodException ignored) {
                        // Not declared by this type; the search goes on.
                    }
                }
            }
        }
        return method;
    }

    /**
     * Find a compatible constructor using actual runtime arguments.
     *
     * @param clazz The target class.
     * @param args The runtime arguments.
     * @return The compatible constructor.
     * @throws NoSuchMethodException If no compatible constructor is found.
     */
    public static Constructor<?> findCompatibleConstructor(Class<?> clazz, Object[] args) throws NoSuchMethodException {
        Class<?>[] argTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            argTypes[i] = (args[i] == null) ? null : args[i].getClass();
        }

        Constructor<?> bestMatch = null;
        int lowestScore = Integer.MAX_VALUE;

        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (constructor.getParameterCount() == argTypes.length) {
                int score = getCompatibilityScore(constructor.getParameterTypes(), argTypes);
                // Only a strictly lower score replaces the current choice, so among equally scored
                // constructors the first one returned by getConstructors wins and no ambiguity is
                // reported.
                if (score >= 0 && score < lowestScore) {
                    bestMatch = constructor;
                    lowestScore = score;
                }
            }
        }

        if (bestMatch != null) {
            return bestMatch;
        }

        throw new NoSuchMethodException(buildNoSuchConstructorMessage(
            clazz, argTypes, clazz.getConstructors()
        ));
    }

    /**
     * Prepare arguments for invocation by copying and converting types as needed.
     *
     * @param parameterTypes The method's expected parameter types.
     * @param args The runtime arguments.
     * @return Prepared arguments as an object array.
     */
    public static Object[] prepareArgumentsForInvocation(Class<?>[] parameterTypes, Object[] args) {
        // parameterTypes must have at least args.length entries. Every slot of the copy is
        // overwritten below.
        Object[] params = Arrays.copyOf(args, args.length);
        for (int i = 0; i < args.length; i++) {
            params[i] = convertArrayArgument(parameterTypes[i], args[i]);
        }
        return params;
    }

    /**
     * Convert an argument into its compatible primitive array equivalent, if applicable.
     *
     * @param clazzType The target class type.
     * @param argument The argument to convert.
     * @return The converted argument.
     */
    private static Object convertArrayArgument(Class<?> clazzType, Object argument) {
        // Only an array argument bound for an array parameter is rebuilt. Null values, a null type
        // and non-array arguments pass through unchanged, leaving single wrappers for reflection
        // to unbox.
        if (argument == null || clazzType == null || !clazzType.isArray() || !argument.getClass().isArray()) {
            return argument;
        }

        Class<?> clazzComponentType = clazzType.getComponentType();
        Class<?> argumentComponentType = argument.getClass().getComponentType();

        // Handle nested arrays recursively
        if (clazzComponentType.isArray() && argumentComponentType.isArray()) {
            int length = Array.getLength(argument);
            Object newComponentInstance = Array.newInstance(clazzComponentType, length);
            for (int i = 0; i < length; i++) {
                Array.set(
                    newComponentInstance,
                    i,
                    convertArrayArgument(clazzComponentType, Array.get(argument, i))
                );
            }
            return newComponentInstance;
        }

        // Handle primitive arrays
        if (clazzComponentType.isPrimitive() && !argumentComponentType.isPrimitive()) {
            int length = Array.getLength(argument);
            Object newArray = Array.newInstance(clazzComponentType, length);
            for (int i = 0; i < length; i++) {
                // Array.set unboxes each element and allows widening, so Integer[] can fill a
                // long[]. A null element cannot be stored in a primitive array and makes Array.set
                // throw IllegalArgumentException.
                Array.set(newArray, i, Array.get(argument, i));
            }
            return newArray;
        }

        // The same array instance is returned here, not a copy, for example a String[] passed for
        // an Object[] parameter.
        return argument;
    }

    /**
     * Map arguments to their types, optionally converting to primitives.
     *
     * @param arguments The arguments to map.
     * @param preferPrimitives Whether to prefer primitive types.
     * @return Array of types.
     */
    private static Class<?>[] mapArgumentTypes(Object[] arguments, boolean preferPrimitives) {
        Class<?>[] types = new Class[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] == null) {
                types[i] = Object.class;
            } else {
                Class<?> type = arguments[i].getClass();
                types[i] = mapType(type, preferPrimitives);
            }
        }
        return types;
    }

    /**
     * Calculate the overall compatibility score for method parameters.
     * Returns -1 if parameter types are incompatible.
     *
     * @param parameterTypes The parameter types of the method.
     * @param actualParamTypes The runtime types of arguments.
     * @return The compatibility score, or -1 if incompatible.
     */
    private static int getCompatibilityScore(Class<?>[] parameterTypes, Class<?>[] actualParamTypes) {
        // The score is summed over the parameters. For example, (Integer, String) against (long,
        // Object) scores 1 + 1 = 2.
        int score = 0;
        for (int i = 0; i < parameterTypes.length; i++) {
            int paramScore = getParameterCompatibilityScore(parameterTypes[i], actualParamTypes[i]);
            if (paramScore < 0) {
                return -1; // If any parameter is incompatible, the method is not usable
            }
            score += paramScore; // 0 for an exact match, higher for widening, subclass or null arguments
        }
        return score;
    }

    /**
     * Calculate the compatibility score for a single parameter.
     *
     * @param parameterType The method parameter type.
     * @param argumentType The runtime argument type.
     * @return The compatibility score, or -1 if incompatible.
     */
    private static int getParameterCompatibilityScore(Class<?> parameterType, Class<?> argumentType) {
        // NULL values can be passed as argumentType
        if (argumentType == null) {
            // A null argument can go to any reference parameter at the same cost of 10, so nulls
            // never separate reference overloads. A null cannot go to a primitive parameter.
            return parameterType.isPrimitive() ? -1 : 10;
        }

        // If types are a specific match, return the highest priority
        if (parameterType.equals(argumentType)) {
            return 0;
        }

        // Handle arrays
        if (parameterType.isArray()) {
            return getArrayCompatibilityScore(parameterType, argumentType);
        }

        // Handle primitives
        if (parameterType.isPrimitive()) {
            // This lookup returns the primitive for a wrapper class. A primitive argument type has
            // no entry here and only matches its identical parameter, which the check above
            // catches.
            Class<?> wrapperArgType = wrapperToPrimitiveMap.get(argumentType);
            if (wrapperArgType == null) {
                return -1;
            }
            if (parameterType.equals(wrapperArgType)) {
                return 0;
            } else if (isWideningPrimitiveConversion(wrapperArgType, parameterType)) {
                // Every widening costs 1 however far it reaches, so an Integer argument scores 1
                // for both f(long) and f(double), and those overloads tie and are reported as
                // ambiguous.
                return 1;
            }
            return -1;
        }

        // Handle inheritance
        return parameterType.isAssignableFrom(argumentType)
                ? getReferenceDistance(argumentType, parameterType) : -1;
    }

    /**
     * Calculate the compatibility score for array types.
     *
     * @param parameterType The parameter type.
     * @param argumentType The runtime argument type.
     * @return The compatibility score, or -1 if incompatible.
     */
    private static int getArrayCompatibilityScore(Class<?> parameterType, Class<?> argumentType) {
        if (!argumentType.isArray()) {
            return -1;
        }
        Class<?> parameterComponentType = parameterType.getComponentType();
        Class<?> argumentComponentType = argumentType.getComponentType();

        // Handle nested arrays
        if (parameterComponentType.isArray() && argumentComponentType.isArray()) {
            // Each matching level of nesting is removed. If the depths differ, for example an
            // int[] argument for an int[][] parameter, the primitive check below rejects it.
            return getArrayCompatibilityScore(parameterComponentType, argumentComponentType);
        }

        if (parameterComponentType.isPrimitive()) {
            Class<?> argumentComponentPrimitive = argumentComponentType.isPrimitive()
                    ? argumentComponentType : wrapperToPrimitiveMap.get(argumentComponentType);
            if (argumentComponentPrimitive == null) {
                return -1;
            }
            // A wrapper array scores 0 against the matching primitive array, just as it does
            // against its own type, so with an Integer[] argument, f(int[]) and f(Integer[]) tie.
            if (parameterComponentType.equals(argumentComponentPrimitive)) {
                return 0;
            } else if (isWideningPrimitiveConversion(argumentComponentPrimitive, parameterComponentType)) {
                return 1;
            }
            return -1;
        } else if (argumentComponentType.isPrimitive()) {
            return -1;
        }

        // Handle inheritance
        return (parameterComponentType.isAssignableFrom(argumentComponentType))
                ? 1 + getReferenceDistance(argumentComponentType, parameterComponentType) : -1;
    }

    /**
     * Calculate the inheritance distance between two reference types.
     *
     * @param childType The runtime type.
     * @param parentType The parameter type.
     * @return The inheritance distance.
     */
    private static int getReferenceDistance(Class<?> childType, Class<?> parentType) {
        // if the types are a match, distance is 0
        if (childType.equals(parentType)) {
            return 0;
        }
        // iterate through the parent classes, incrementing distance for each level
        int distance = 0;
        Class<?> currentType = childType;
        // Only superclass steps are counted: Integer to Number is 1 and Integer to Object is 2. An
        // interface is never on this chain, so the loop runs out and the match costs 1.
        while (currentType != null) {
            if (parentType.equals(currentType)) {
                return distance;
            }
            currentType = currentType.getSuperclass();
            distance++;
        }
        // Parent not found in the superclass chain (e.g. an interface)
        return 1;
    }

    /**
     * Check if a widening primitive conversion is allowed.
     *
     * @param fromClazz Source primitive type.
     * @param toClazz Target primitive type.
     * @return true if widening conversion is allowed, false otherwise.
     */
    private static boolean isWideningPrimitiveConversion(Class<?> fromClazz, Class<?> toClazz) {
        if (fromClazz.equals(toClazz)) {
            return true;
        }
        // Only the standard widening primitive conversions are accepted. Nothing widens to char,
        // byte or short never widens to char, and boolean widens to nothing.
        if (fromClazz == byte.class) {
            return toClazz == short.class || toClazz == int.class || toClazz == long.class
                    || toClazz == float.class || toClazz == double.class;
        }
        if (fromClazz == short.class) {
            return toClazz == int.class || toClazz == long.class || toClazz == float.class || toClazz == double.class;
        }
        if (fromClazz == char.class) {
            return toClazz == int.class || toClazz == long.class || toClazz == float.class || toClazz == double.class;
        }
        if (fromClazz == int.class) {
            return toClazz == long.class || toClazz == float.class || toClazz == double.class;
        }
        if (fromClazz == long.class) {
            return toClazz == float.class || toClazz == double.class;
        }
        if (fromClazz == float.class) {
            return toClazz == double.class;
        }
        return false;
    }

    /**
     * Build an error message for no matching method.
     *
     * @param clazz The target class.
     * @param methodName The method name.
     * @param argumentTypes The runtime argument types.
     * @param methods Available methods in the class.
     * @return The error message.
     */
    private static String buildNoSuchMethodMessage(
        Class<?> clazz,
        String methodName,
        Class<?>[] argumentTypes,
        Method[] methods
    ) {
        StringBuilder sb = new StringBuilder();
        sb.append("Method ")
          .append(methodName).append(" with arguments ")
          .append(Arrays.toString(argumentTypes)).append(" not found in class ")
          .append(clazz.getName()).append(". Available methods:\n");

        // List all available methods
        for (Method method : methods) {
            sb.append(method.getName()).append(" with arguments ")
                .append(Arrays.toString(method.getParameterTypes())).append("\n");
        }

        return sb.toString();
    }

    /**
     * Builds a descriptive error message when multiple methods are equally compatible.
     *
     * @param clazz The class containing the methods.
     * @param methodName The name of the method being searched for.
     * @param argumentTypes The argument types being used for matching.
     * @param matchingMethods The list of equally compatible methods.
     * @return The error message detailing the ambiguity.
     */
    private static String buildAmbiguousMethodMessage(Class<?> clazz, String methodName, Class<?>[] argumentTypes, List<Method> matchingMethods) {
        StringBuilder sb = new StringBuilder();
        sb.append("Ambiguous match found for method '")
          .append(methodName).append("' in class ")
          .append(clazz.getName()).append(" with arguments (")
          .append(formatArgumentTypes(argumentTypes)).append("). Candidates: ");

        for (int i = 0; i < matchingMethods.size(); i++) {
            Method method = matchingMethods.get(i);
            // toGenericString includes modifiers and generic parameter types, so candidates that
            // differ only in their generics can still be told apart.
            sb.append(method.toGenericString());
            if (i < matchingMethods.size() - 1) sb.append("; ");
        }

        return sb.toString();
    }

    /**
     * Formats an array of argument types into a comma-separated string.
     *
     * @param argumentTypes The argument types.
     * @return A formatted string of argument types.
     */
    private static String formatArgumentTypes(Class<?>[] argumentTypes) {
        String[] typeNames = new String[argumentTypes.length];
        for (int i = 0; i < argumentTypes.length; i++) {
            // Simple names drop the package, so classes with the same name from different packages
            // look alike in this message.
            typeNames[i] = (argumentTypes[i] == null) ? "null" : argumentTypes[i].getSimpleName();
        }
        return String.join(", ", typeNames);
    }

    /**
     * Build an error message for no matching constructor.
     *
     * @param clazz The target class.
     * @param argumentTypes The runtime argument types.
     * @param constructors Available constructors in the class.
     * @return The error message.
     */
    private static String buildNoSuchConstructorMessage(
        Class<?> clazz,
        Class<?>[] argumentTypes,
        Constructor<?>[] constructors
    ) {
        StringBuilder sb = new StringBuilder();
        sb.append("Constructor with arguments ")
          .append(Arrays.toString(argumentTypes)).append(" not found in class ")
          .append(clazz.getName()).append(". Available constructors:\n");

        // List all available constructors
        for (Constructor<?> constructor : constructors) {
            sb.append(constructor.getName()).append(" with arguments ")
                .append(Arrays.toString(constructor.getParameterTypes())).append("\n");
        }

        return sb.toString();
    }

    /**
     * Map a class to its primitive or wrapper type based on preference.
     *
     * @param clazz The class to map.
     * @param preferPrimitives Whether to prefer primitive types.
     * @return The mapped class.
     */
    public static Class<?> mapType(Class<?> clazz, boolean preferPrimitives) {
        if (!preferPrimitives) {
            return clazz;
        }
        if (clazz.isArray()) {
            Class<?> componentType = clazz.getComponentType();
            Class<?> mappedComponentType = mapType(componentType, true);
            // If no component changes, the original class object is returned, for example
            // String[].
            if (mappedComponentType.equals(componentType)) {
                return clazz;
            }
            // A zero-length array is created only to obtain the array class for the mapped
            // component, for example Integer[][] maps to int[][].
            return Array.newInstance(mappedComponentType, 0).getClass();
        }
        return wrapperToPrimitiveMap.getOrDefault(clazz, clazz);
    }

}
