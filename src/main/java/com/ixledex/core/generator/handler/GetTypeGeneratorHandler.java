package com.ixledex.core.generator.handler;

import com.ixledex.core.generator.handler.shared.IHandler;
import com.ixledex.core.generator.internal.CommonGenerator;
import com.ixledex.core.generator.internal.SharedHandlerType;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.JType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;

/**
 * Describes a class as a GET_TYPE command [class name, member commands...] and writes its wrapper
 * class from that command. Member commands:
 * constructor CREATE_INSTANCE [type name, modifiers, argument types, argument names];
 * method INVOKE_STATIC_METHOD or INVOKE_INSTANCE_METHOD [name, return type, modifiers,
 * declaring type name, argument types, argument names];
 * field GET_STATIC_FIELD or GET_INSTANCE_FIELD [name, type, modifiers, declaring type name].
 * A core type is written as its JType, any other as its class name. The public members the
 * library declares are described, inherited ones included; those whose types are neither core nor
 * of the analysed library are left out, and so are static fields of wrapped types, which the
 * static field body does not wrap, and fields whose getter name the type already uses.
 */
public class GetTypeGeneratorHandler implements IHandler {
    private static final String NEW_LINE = System.lineSeparator();

    @Override
    public Object generateCommand(Object analyzedObject, Command parentCommand, Handlers handlers) {
        Class<?> type = (Class<?>) analyzedObject;
        Command typeCommand = new Command(parentCommand.getRuntimeName(), CommandType.GET_TYPE, type.getName());

        for (Constructor<?> constructor : type.getConstructors()) {
            if (isSupported(type, constructor.getParameterTypes())) {
                typeCommand = typeCommand.addArgToPayload(new Command(parentCommand.getRuntimeName(), CommandType.CREATE_INSTANCE,
                        type.getName(), "public", typeRefs(constructor.getParameterTypes(), type, parentCommand, handlers),
                        names(constructor.getParameters())));
            }
        }
        for (Method method : type.getMethods()) {
            if (!method.isSynthetic() && isSupported(type, method.getDeclaringClass(), method.getReturnType())
                    && isSupported(type, method.getParameterTypes())) {
                boolean isStatic = Modifier.isStatic(method.getModifiers());
                typeCommand = typeCommand.addArgToPayload(new Command(parentCommand.getRuntimeName(),
                        isStatic ? CommandType.INVOKE_STATIC_METHOD : CommandType.INVOKE_INSTANCE_METHOD,
                        method.getName(), typeRef(method.getReturnType(), type, parentCommand, handlers), modifiers(isStatic),
                        method.getDeclaringClass().getName(), typeRefs(method.getParameterTypes(), type, parentCommand, handlers),
                        names(method.getParameters())));
            }
        }
        for (Field field : type.getFields()) {
            boolean isStatic = Modifier.isStatic(field.getModifiers());
            if (isSupported(type, field.getDeclaringClass()) && !hasMethod(type, getterName(field.getName()))
                    && (isStatic ? JType.of(field.getType()) != null : isSupported(type, field.getType()))) {
                typeCommand = typeCommand.addArgToPayload(new Command(parentCommand.getRuntimeName(),
                        isStatic ? CommandType.GET_STATIC_FIELD : CommandType.GET_INSTANCE_FIELD,
                        field.getName(), typeRef(field.getType(), type, parentCommand, handlers), modifiers(isStatic),
                        field.getDeclaringClass().getName()));
            }
        }
        return typeCommand;
    }

    @Override
    public void generateCode(StringBuilder code, Command commonCommand, Object usedObject, Handlers handlers) {
        Object[] payload = ((Command) usedObject).getPayload();
        String packageName = GeneratorHandler.getPackageName(payload[0].toString());
        String className = GeneratorHandler.getClassNameWithoutPackage(payload[0].toString());
        IHandler typeHandler = handlers.SHARED_HANDLER.get(SharedHandlerType.TYPE);

        if (!packageName.isEmpty()) {
            code.append("package ").append(packageName).append(";").append(NEW_LINE).append(NEW_LINE);
        }
        code.append("import com.ixledex.sdk.InvocationContext;").append(NEW_LINE);
        code.append("import com.ixledex.sdk.RuntimeBridge;").append(NEW_LINE).append(NEW_LINE);
        code.append("public class ").append(className).append(" {").append(NEW_LINE);
        code.append("private InvocationContext clazzInstance0;").append(NEW_LINE).append(NEW_LINE);
        code.append("public ").append(className).append("(InvocationContext clazzInstance0) {").append(NEW_LINE)
                .append("this.clazzInstance0 = clazzInstance0;").append(NEW_LINE).append("}").append(NEW_LINE);

        for (int i = 1; i < payload.length; i++) {
            Command member = (Command) payload[i];
            Object[] memberPayload = member.getPayload();
            code.append(NEW_LINE);
            switch (member.getCommandType()) {
                case CREATE_INSTANCE:
                    code.append("public ").append(className);
                    CommonGenerator.processMethodArguments(code, commonCommand, (Object[]) memberPayload[2], (Object[]) memberPayload[3], handlers);
                    break;
                case INVOKE_STATIC_METHOD:
                case INVOKE_INSTANCE_METHOD:
                    code.append(memberPayload[2]).append(" ");
                    typeHandler.generateCode(code, commonCommand, memberPayload[1], handlers);
                    code.append(memberPayload[0]);
                    CommonGenerator.processMethodArguments(code, commonCommand, (Object[]) memberPayload[4], (Object[]) memberPayload[5], handlers);
                    break;
                default:
                    // a field, read through a getter named after it
                    code.append(memberPayload[2]).append(" ");
                    typeHandler.generateCode(code, commonCommand, memberPayload[1], handlers);
                    code.append(getterName(memberPayload[0].toString())).append("()");
            }
            code.append(" ");
            handlers.SHARED_HANDLER.get(SharedHandlerType.METHOD_BODY).generateCode(code, commonCommand, member, handlers);
            code.append(NEW_LINE);
        }
        code.append("}").append(NEW_LINE);
    }

    private static String getterName(String fieldName) {
        return "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    /**
     * A field whose getter name the type already uses for a method of its own is left out.
     */
    private static boolean hasMethod(Class<?> type, String methodName) {
        try {
            type.getMethod(methodName);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Core types, and the types of the analysed library (loaded by the same class loader).
     */
    private static boolean isSupported(Class<?> analyzedType, Class<?>... types) {
        for (Class<?> type : types) {
            if (JType.of(type) == null && (type.isArray() || type.getClassLoader() != analyzedType.getClassLoader())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The JType of a core type; the name of any other, which is queued for analysis unless it is
     * being analysed, has been analysed or is queued already.
     */
    private static Object typeRef(Class<?> type, Class<?> analyzedType, Command parentCommand, Handlers handlers) {
        JType jType = JType.of(type);
        if (jType != null) {
            return jType;
        }
        boolean analyzed = type == analyzedType;
        for (Object typeCommand : parentCommand.getPayload()) {
            analyzed |= ((Command) typeCommand).getPayload()[0].equals(type.getName());
        }
        if (!analyzed && !handlers.typesToAnalyze.contains(type)) {
            handlers.typesToAnalyze.add(type);
        }
        return type.getName();
    }

    private static Object[] typeRefs(Class<?>[] types, Class<?> analyzedType, Command parentCommand, Handlers handlers) {
        Object[] refs = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            refs[i] = typeRef(types[i], analyzedType, parentCommand, handlers);
        }
        return refs;
    }

    private static Object[] names(Parameter[] parameters) {
        Object[] names = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            names[i] = parameters[i].getName();
        }
        return names;
    }

    private static String modifiers(boolean isStatic) {
        return isStatic ? "public static" : "public";
    }
}
