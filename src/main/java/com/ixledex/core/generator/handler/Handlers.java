/*
 * Gathers the handlers that generation steps look up during one analysis or generation run, and
 * the queue of types still to analyse. Each instance builds its own maps and queue.
 * GetTypeGeneratorHandler reads SHARED_HANDLER to write type names and member bodies, and adds the
 * types it meets to typesToAnalyze.
 */
package com.ixledex.core.generator.handler;

import com.ixledex.core.generator.handler.shared.IHandler;
import com.ixledex.core.generator.handler.shared.SharedArgumentNameHandler;
import com.ixledex.core.generator.handler.shared.SharedClassNameHandler;
import com.ixledex.core.generator.handler.shared.SharedReturnTypeHandler;
import com.ixledex.core.generator.handler.shared.SharedTypeHandler;
import com.ixledex.core.generator.handler.shared.body.SharedBodyHandler;
import com.ixledex.core.generator.handler.shared.body.SharedCreateInstanceBodyHandler;
import com.ixledex.core.generator.handler.shared.body.SharedGetInstanceFieldBodyHandler;
import com.ixledex.core.generator.handler.shared.body.SharedGetStaticFieldBodyHandler;
import com.ixledex.core.generator.handler.shared.body.SharedGetTypeBodyHandler;
import com.ixledex.core.generator.handler.shared.body.SharedInvokeInstanceMethodBodyHandler;
import com.ixledex.core.generator.handler.shared.body.SharedInvokeStaticMethodBodyHandler;
import com.ixledex.core.generator.internal.SharedHandlerType;
import com.ixledex.utils.CommandType;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;

/**
 * The handlers of one analysis or generation, and the types still to analyse.
 */
public class Handlers {
    /**
     * Only GET_TYPE is registered, so a lookup for any other command type returns null.
     */
    public final Map<CommandType, IHandler> GENERATOR_HANDLER = new EnumMap<>(CommandType.class);
    public final Map<SharedHandlerType, IHandler> SHARED_HANDLER = new EnumMap<>(SharedHandlerType.class);
    /**
     * Keyed by the kinds of member command a GET_TYPE command carries, with GET_TYPE itself as
     * well.
     */
    public final Map<CommandType, IHandler> SHARED_BODY_HANDLER = new EnumMap<>(CommandType.class);
    /**
     * Holds types first referenced while a type is being described. typeRef adds a type only when
     * it is not the type in hand, not already described and not already queued. Types come out in
     * the order they were added.
     */
    public final Queue<Class<?>> typesToAnalyze = new ArrayDeque<>();

    public Handlers() {
        GENERATOR_HANDLER.put(CommandType.GET_TYPE, new GetTypeGeneratorHandler());

        SHARED_HANDLER.put(SharedHandlerType.TYPE, new SharedTypeHandler());
        SHARED_HANDLER.put(SharedHandlerType.ARGUMENT_NAME, new SharedArgumentNameHandler());
        SHARED_HANDLER.put(SharedHandlerType.CLASS_NAME, new SharedClassNameHandler());
        SHARED_HANDLER.put(SharedHandlerType.RETURN_TYPE, new SharedReturnTypeHandler());
        // METHOD_BODY is the handler GetTypeGeneratorHandler calls after writing each member's
        // signature.
        SHARED_HANDLER.put(SharedHandlerType.METHOD_BODY, new SharedBodyHandler());

        SHARED_BODY_HANDLER.put(CommandType.CREATE_INSTANCE, new SharedCreateInstanceBodyHandler());
        SHARED_BODY_HANDLER.put(CommandType.GET_TYPE, new SharedGetTypeBodyHandler());
        SHARED_BODY_HANDLER.put(CommandType.GET_STATIC_FIELD, new SharedGetStaticFieldBodyHandler());
        SHARED_BODY_HANDLER.put(CommandType.GET_INSTANCE_FIELD, new SharedGetInstanceFieldBodyHandler());
        SHARED_BODY_HANDLER.put(CommandType.INVOKE_STATIC_METHOD, new SharedInvokeStaticMethodBodyHandler());
        SHARED_BODY_HANDLER.put(CommandType.INVOKE_INSTANCE_METHOD, new SharedInvokeInstanceMethodBodyHandler());
    }
}
