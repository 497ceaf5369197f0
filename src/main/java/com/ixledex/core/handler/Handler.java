/*
 * Central dispatcher that routes each Command to the single handler registered for its
 * CommandType. handleCommand first unwraps a CONTEXT_METADATA envelope, then dispatches the inner
 * command. parseResponse turns the result into a reply Command and appends any VALUE_FOR_UPDATE
 * entries from the thread-local invocation contexts. Any exception becomes a serialized exception
 * Command instead of propagating, so callers always get a Command back.
 */
package com.ixledex.core.handler;

import com.ixledex.core.referencecache.ReferencesCache;
import com.ixledex.core.valueTypesParser.ValueTypeParser;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.RuntimeName;
import com.ixledex.utils.TypesHandler;
import com.ixledex.utils.exceptions.ExceptionSerializer;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Handler {
    /**
     * One handler instance per command type is reused for every command, so fields such as
     * GetTypeHandler's class loader are shared across all calls. A type with no entry makes get
     * return null; the call then throws NullPointerException inside the try, and that exception is
     * serialized as the reply.
     */
    static final Map<CommandType, AbstractHandler> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put(CommandType.VALUE, new ValueHandler());
        HANDLERS.put(CommandType.LOAD_LIBRARY, new LoadLibraryHandler());
        HANDLERS.put(CommandType.INVOKE_STATIC_METHOD, new InvokeStaticMethodHandler());
        HANDLERS.put(CommandType.GET_STATIC_FIELD, new GetStaticFieldHandler());
        HANDLERS.put(CommandType.SET_STATIC_FIELD, new SetStaticFieldHandler());
        HANDLERS.put(CommandType.CREATE_INSTANCE, new CreateInstanceHandler());
        HANDLERS.put(CommandType.GET_TYPE, new GetTypeHandler());
        HANDLERS.put(CommandType.REFERENCE, new ResolveInstanceHandler());
        HANDLERS.put(CommandType.GET_MODULE, new GetModuleHandler());
        HANDLERS.put(CommandType.INVOKE_INSTANCE_METHOD, new InvokeInstanceMethodHandler());
        HANDLERS.put(CommandType.EXCEPTION, new ExceptionHandler());
        HANDLERS.put(CommandType.HEART_BEAT, new HeartBeatHandler());
        HANDLERS.put(CommandType.CAST, new CastHandler());
        HANDLERS.put(CommandType.GET_INSTANCE_FIELD, new GetInstanceFieldHandler());
        HANDLERS.put(CommandType.OPTIMIZE, new OptimizeHandler());
        HANDLERS.put(CommandType.INVOKE_GLOBAL_FUNCTION, new InvokeGlobalFunctionHandler());
        HANDLERS.put(CommandType.DESTRUCT_REFERENCE, new DestructReferenceHandler());
        HANDLERS.put(CommandType.ARRAY_REFERENCE, new ArrayReferenceHandler());
        HANDLERS.put(CommandType.ARRAY_GET_ITEM, new ArrayGetItemHandler());
        HANDLERS.put(CommandType.ARRAY_GET_SIZE, new ArrayGetSizeHandler());
        HANDLERS.put(CommandType.ARRAY_GET_RANK, new ArrayGetRankHandler());
        HANDLERS.put(CommandType.ARRAY_SET_ITEM, new ArraySetItemHandler());
        HANDLERS.put(CommandType.ARRAY, new ArrayHandler());
        HANDLERS.put(CommandType.RETRIEVE_ARRAY, new RetrieveArrayHandler());
        HANDLERS.put(CommandType.SET_INSTANCE_FIELD, new SetInstanceFieldHandler());
        HANDLERS.put(CommandType.INVOKE_GENERIC_STATIC_METHOD, new InvokeGenericStaticMethodHandler());
        HANDLERS.put(CommandType.INVOKE_GENERIC_METHOD, new InvokeGenericMethodHandler());   
        HANDLERS.put(CommandType.GET_ENUM_ITEM, new GetEnumItemHandler());
        HANDLERS.put(CommandType.GET_ENUM_NAME, new GetEnumNameHandler());
        HANDLERS.put(CommandType.GET_ENUM_VALUE, new GetEnumValueHandler());
        HANDLERS.put(CommandType.AS_REF, new AsRefHandler());
        HANDLERS.put(CommandType.AS_OUT, new AsOutHandler());
        HANDLERS.put(CommandType.GET_REF_VALUE, new GetRefValueHandler());
        HANDLERS.put(CommandType.ENABLE_NAMESPACE, new EnableNamespaceHandler());
        HANDLERS.put(CommandType.ENABLE_TYPE, new EnableTypeHandler());
        HANDLERS.put(CommandType.CREATE_NULL, new CreateNullHandler());
        HANDLERS.put(CommandType.GET_STATIC_METHOD_AS_DELEGATE, new GetStaticMethodAsDelegateHandler());
        HANDLERS.put(CommandType.GET_INSTANCE_METHOD_AS_DELEGATE, new GetInstanceMethodAsDelegateHandler());
        HANDLERS.put(CommandType.PASS_DELEGATE, new PassDelegateHandler());
        HANDLERS.put(CommandType.INVOKE_DELEGATE, new InvokeDelegateHandler());
        HANDLERS.put(CommandType.CONVERT_TYPE, new ConvertTypeHandler());
        HANDLERS.put(CommandType.ADD_EVENT_LISTENER, new AddEventListenerHandler());
        HANDLERS.put(CommandType.PLUGIN_WRAPPER, new PluginWrapperHandler());
        HANDLERS.put(CommandType.GET_ASYNC_OPERATION_RESULT, new GetAsyncOperationResultHandler());
        HANDLERS.put(CommandType.AS_KWARGS, new AsKwargsHandler());
        HANDLERS.put(CommandType.GET_RESULT_TYPE, new GetResultTypeHandler());
        HANDLERS.put(CommandType.GET_GLOBAL_FIELD, new GetGlobalFieldHandler());
        HANDLERS.put(CommandType.REGISTER_FOR_UPDATE, new RegisterForUpdateHandler());
        HANDLERS.put(CommandType.VALUE_FOR_UPDATE, new ValueForUpdateHandler());
        HANDLERS.put(CommandType.AS_DTO, new AsDtoHandler());
        HANDLERS.put(CommandType.DTO_PROPERTY, new DtoPropertyHandler());
        HANDLERS.put(CommandType.PROJECT_RESULT_AS_DTO, new ProjectResultAsDtoHandler());
        HANDLERS.put(CommandType.PASS_BY_VALUE, new PassByValueHandler());
        HANDLERS.put(CommandType.CONTEXT_METADATA, new ContextMetadataHandler());
        HANDLERS.put(CommandType.GENERATE_LIB, new GenerateLibraryHandler());
    }

    private Handler() {}

    public static Command handleCommand(Command command) {
        try {
            // The metadata handler runs only for its side effects, and its return value is
            // discarded. The real command is payload[1], which must be a Command or the cast fails
            // and the failure is serialized.
            if (command.getCommandType() == CommandType.CONTEXT_METADATA) {
                HANDLERS.get(CommandType.CONTEXT_METADATA).process(command);
                command = (Command) command.getPayload()[1];
            }
            
            Object response = HANDLERS.get(command.getCommandType()).handleCommand(command);
            
            // The reply uses the runtime name of the command actually dispatched, which is the
            // inner one after unwrapping.
            return parseResponse(response, command.getRuntimeName());
            
        } catch (Exception ex) {
            // values registered for update before the failure belong to no answer
            RegisterForUpdateHandler.invocationContexts.remove();
            // If the failure came after unwrapping, the serialized exception refers to the inner
            // command.
            return resolveException(ex, command);
        }
    }

    /**
     * The order of the checks matters. Primitives and null are tested first, so null never reaches
     * response.getClass(). An existing Command passes through untouched. Parsable value types are
     * sent by value. Anything else is stored in ReferencesCache and returned as a reference id, so
     * the object stays held by the cache.
     */
    private static Command parseResponse(Object response, RuntimeName runtimeName) {        
        Command responseCommand;
        if (TypesHandler.isPrimitiveOrNull(response)) {
            responseCommand = Command.createResponse(response, runtimeName);
        }
        else if (response instanceof Command) {
            responseCommand = (Command) response;
        }
        else if (ValueTypeParser.isParsableValueType(response.getClass())) {
            responseCommand = ValueTypeParser.getCommandForParsableValueType(response, runtimeName);
        }
        else {
            ReferencesCache cache = ReferencesCache.getInstance();
            String uuid = cache.cacheReference(response);
            responseCommand = Command.createReference(uuid, runtimeName);
        }
        ConcurrentHashMap<UUID, Object> invocationContexts = RegisterForUpdateHandler.invocationContexts.get();

        // If command has a context, append VALUE_FOR_UPDATE to payload
        if (invocationContexts != null && !invocationContexts.isEmpty()) {
            ReferencesCache refCache = ReferencesCache.getInstance();

            // Each registered value is cached as a reference and appended as
            // VALUE_FOR_UPDATE(context id, reference id); two registered contexts add two
            // commands. addArgToPayload returns a Command, so it is reassigned on each pass.
            for (Map.Entry<UUID, Object> contextEntry : invocationContexts.entrySet()) {
                String instanceGuid = refCache.cacheReference(contextEntry.getValue());
                Command updateContextCommand = new Command(runtimeName, CommandType.VALUE_FOR_UPDATE,
                        contextEntry.getKey().toString(), instanceGuid);
                
                responseCommand = responseCommand.addArgToPayload(updateContextCommand);
            }

            // Clearing stops the next reply on the same thread from repeating these updates.
            invocationContexts.clear();
        }

        return responseCommand;
    }
 
    private static boolean isArrayPrimitiveType(Object result) {
        Class<?> resultClass = result.getClass();
        return resultClass.isArray() && resultClass.getComponentType().isPrimitive();
    }

    private static Object[] convertPrimitiveArrayToObjectArray(Object primitiveArray) {
        int length = Array.getLength(primitiveArray);
        Object[] objectArray = new Object[length];
        for (int i = 0; i < length; i++) {
            objectArray[i] = Array.get(primitiveArray, i);
        }
        return objectArray;
    }

    /**
     * Only one level of cause is unwrapped. For example, the InvocationTargetException from a
     * reflective call carries the invoked method's own exception as its cause, and that inner
     * exception is what gets serialized; the wrapper's message is dropped.
     */
    private static Command resolveException(Exception e, Command command) {
        if (e.getCause() != null) {
            return ExceptionSerializer.serializeException(e.getCause(), command);
        }
        
        return ExceptionSerializer.serializeException(e, command);
    }
}
