package com.ixledex.core.handler;

import com.ixledex.core.valueTypesParser.ValueTypeParser;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.RuntimeName;
import com.ixledex.utils.TypesHandler;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Projects an object instance via field-by-field serialization,
 * returning a command chain (CreateInstance + SetInstanceField) that
 * reconstructs the object.
 */
public class PassByValueHandler extends AbstractHandler {

    private static final int REQUIRED_ARGUMENTS_COUNT = 1;

    @Override
    public Object process(Command command) throws Exception {
        validate(command, REQUIRED_ARGUMENTS_COUNT);

        Object instance = command.getPayload()[0];
        return projectValue(instance);
    }

    /**
     * Projects a single value: primitives/null pass through directly,
     * arrays are recursively projected element by element,
     * parsable value types are converted via ValueTypeParser,
     * and custom objects are serialized field-by-field.
     */
    private Object projectValue(Object value) throws Exception {
        if (TypesHandler.isPrimitiveOrNull(value)) {
            return value;
        }

        // Arrays of any component type, primitive ones included, are read through reflection, and
        // each element is projected, so nested arrays and objects become nested commands.
        if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            Object[] elements = new Object[length];
            for (int i = 0; i < length; i++) {
                elements[i] = projectValue(Array.get(value, i));
            }
            return new Command(RuntimeName.Jvm, CommandType.ARRAY, elements);
        }

        // Value types are checked before the field walk so they are sent as parsed values rather
        // than taken apart field by field.
        if (ValueTypeParser.isParsableValueType(value.getClass())) {
            return ValueTypeParser.getCommandForParsableValueType(value, RuntimeName.Jvm);
        }

        return projectObject(value);
    }

    /**
     * Projects a custom object instance by building a CreateInstance command chain
     * with SetInstanceField commands for each public field.
     */
    private Object projectObject(Object instance) throws Exception {
        String typeName = instance.getClass().getName();
        if (typeName == null || typeName.isEmpty()) {
            typeName = instance.getClass().getSimpleName();
        }

        List<String> propertyNames = new ArrayList<>();
        // Only public instance fields are projected, inherited ones included. A name is kept once,
        // so a field hidden by a subclass field of the same name is set only once.
        for (Field field : instance.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                String fieldName = field.getName();
                if (!propertyNames.contains(fieldName)) {
                    propertyNames.add(fieldName);
                }
            }
        }

        Command getTypeCommand = new Command(RuntimeName.Jvm, CommandType.GET_TYPE, typeName);
        // The chain is built inside out, each SetInstanceField wrapping the previous command. For
        // fields a and b the result is SET(SET(CREATE(GET_TYPE), a, va), b, vb).
        Command currentChain = new Command(RuntimeName.Jvm, CommandType.CREATE_INSTANCE, getTypeCommand);

        GetInstanceFieldHandler getInstanceFieldHandler = new GetInstanceFieldHandler();

        for (String propertyName : propertyNames) {
            Object propertyValue = getInstanceFieldHandler.process(new Command(RuntimeName.Jvm, CommandType.GET_INSTANCE_FIELD, instance, propertyName));
            Object projectedValue = projectValue(propertyValue);
            currentChain = new Command(RuntimeName.Jvm, CommandType.SET_INSTANCE_FIELD, currentChain, propertyName, projectedValue);
        }

        return currentChain;
    }
}
