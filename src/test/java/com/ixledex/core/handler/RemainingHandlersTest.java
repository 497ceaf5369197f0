/*
 * Covers the handlers beyond plain calls and fields, each test going through Handler via
 * TestSupport. Objects that come back as REFERENCE are read straight from the ReferencesCache
 * singleton, so tests can inspect the live object. Some commands answer other commands, such as
 * VALUE_FOR_UPDATE or AS_DTO, and handing those back in completes the round trip.
 */
package com.ixledex.core.handler;

import com.ixledex.core.referencecache.ReferencesCache;
import com.ixledex.utils.Command;
import com.ixledex.utils.abstractions.IIxledexLogging;
import com.ixledex.utils.logging.IxledexLogger;
import com.ixledex.utils.logging.LogsLevel;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static com.ixledex.TestSupport.cmd;
import static com.ixledex.TestSupport.run;
import static com.ixledex.TestSupport.value;
import static com.ixledex.utils.CommandType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemainingHandlersTest {
    /**
     * Holds a field of each kind the projection must carry: a primitive, text, a UUID, a list, an
     * enum and a nested Dto.
     */
    public static class Dto {
        public int id;
        public String name;
        public UUID key;
        public List<String> tags;
        public java.time.DayOfWeek day;
        public Dto child;
    }

    /**
     * These methods take AtomicReference, the holder type in which AS_REF and AS_OUT values reach
     * the called method.
     */
    public static class Counter {
        public static void increment(AtomicReference<Integer> ref) {
            ref.set(ref.get() + 1);
        }

        public static void answer(AtomicReference<Integer> out) {
            out.set(42);
        }
    }

    private static Command type(String name) {
        return cmd(GET_TYPE, name);
    }

    /**
     * Resolves the uuid at item 0 of a REFERENCE through the shared cache, giving the live object.
     */
    private static Object referenced(Command reference) {
        return ReferencesCache.getInstance().resolveReference((String) reference.getPayload()[0]);
    }

    @Test
    void enums() {
        Command friday = run(GET_ENUM_ITEM, type("java.time.DayOfWeek"), "FRIDAY");
        assertEquals("FRIDAY", value(GET_ENUM_NAME, friday));
        // GET_ENUM_VALUE answers the ordinal: FRIDAY is fifth in DayOfWeek, so 4.
        assertEquals(4, value(GET_ENUM_VALUE, friday));
        // An unknown constant name comes back as EXCEPTION.
        assertEquals(EXCEPTION, run(GET_ENUM_ITEM, type("java.time.DayOfWeek"), "FUNDAY").getCommandType());
    }

    @Test
    void refAndOutHoldersAreReadAndSetByTheCalledMethod() {
        // AS_REF wraps 1, and increment reads it and sets 2 in the same holder.
        Command ref = run(AS_REF, 1);
        run(INVOKE_STATIC_METHOD, type(Counter.class.getName()), "increment", ref);
        assertEquals(2, value(GET_REF_VALUE, ref));

        // AS_OUT starts with the type's default value, 0 for int and null for String.
        Command out = run(AS_OUT, type("int"));
        assertEquals(0, value(GET_REF_VALUE, out));
        run(INVOKE_STATIC_METHOD, type(Counter.class.getName()), "answer", out);
        assertEquals(42, value(GET_REF_VALUE, out));
        assertEquals(null, value(GET_REF_VALUE, cmd(AS_OUT, type("java.lang.String"))));
    }

    @Test
    void castAndConvert() {
        // CAST changes nothing: an Integer passes as int, but not as String.
        assertEquals(5, value(CAST, type("int"), 5));
        assertEquals(EXCEPTION, run(CAST, type("java.lang.String"), 5).getCommandType());

        // CONVERT_TYPE changes the value: 3 becomes 3L, 2.9 is cut to 2, text is parsed, and 7
        // becomes "7".
        assertEquals(3L, value(CONVERT_TYPE, type("long"), 3));
        assertEquals(2, value(CONVERT_TYPE, type("java.lang.Integer"), 2.9));
        assertEquals(12, value(CONVERT_TYPE, type("int"), "12"));
        assertEquals(true, value(CONVERT_TYPE, type("boolean"), "true"));
        assertEquals("7", value(CONVERT_TYPE, type("java.lang.String"), 7));
        // "seven" cannot be parsed as int.
        assertEquals(EXCEPTION, run(CONVERT_TYPE, type("int"), "seven").getCommandType());
    }

    @Test
    void delegatesAreInvokedAndPassedAsFunctionalInterfaces() {
        // The delegate is chosen by name and parameter types, here max(int, int), so invoking it
        // with 4 and 9 gives 9.
        Command max = run(GET_STATIC_METHOD_AS_DELEGATE, type("java.lang.Math"), "max", type("int"), type("int"));
        assertEquals(9, value(INVOKE_DELEGATE, max, 4, 9));

        // PASS_DELEGATE makes an object of the interface whose abstract method runs the delegate,
        // so apply(8, 3) gives 8 and equals on itself gives true.
        Command operator = run(PASS_DELEGATE, type("java.util.function.BinaryOperator"), max);
        assertEquals(8, value(INVOKE_INSTANCE_METHOD, operator, "apply", 8, 3));
        assertEquals(true, value(INVOKE_INSTANCE_METHOD, operator, "equals", operator));

        // the interface's default methods run as the interface writes them
        Command compare = run(GET_STATIC_METHOD_AS_DELEGATE, type("java.lang.Integer"), "compare", type("int"), type("int"));
        // reversed, a default method of Comparator, flips compare, so Collections.max over 1, 3
        // and 2 picks 1.
        Command comparator = run(PASS_DELEGATE, type("java.util.Comparator"), compare);
        Command numbers = cmd(INVOKE_STATIC_METHOD, type("java.util.List"), "of", 1, 3, 2);
        assertEquals(1, value(INVOKE_STATIC_METHOD, type("java.util.Collections"), "max", numbers, cmd(INVOKE_INSTANCE_METHOD, comparator, "reversed")));

        Command text = run(CREATE_INSTANCE, type("java.lang.StringBuilder"), "abc");
        // An instance delegate is bound to its object, so length of abc is 3.
        Command length = run(GET_INSTANCE_METHOD_AS_DELEGATE, text, "length");
        assertEquals(3, value(INVOKE_DELEGATE, length));

        // No method named maximum exists, so the lookup fails.
        assertEquals(EXCEPTION, run(GET_STATIC_METHOD_AS_DELEGATE, type("java.lang.Math"), "maximum", type("int")).getCommandType());
        // a failure inside the delegate comes back as the called method's own exception
        Command parse = run(GET_STATIC_METHOD_AS_DELEGATE, type("java.lang.Integer"), "parseInt", type("java.lang.String"));
        // Item 0 of the EXCEPTION payload is the exception class name.
        assertEquals("java.lang.NumberFormatException", run(INVOKE_DELEGATE, parse, "x").getPayload()[0]);
    }

    @Test
    void eventListenerHandsEventsToTheDelegate() {
        // The listener's delegate is add on the events list, so each fired event ends up stored in
        // that list.
        Command source = run(CREATE_INSTANCE, type("java.beans.PropertyChangeSupport"), "bean");
        Command events = run(CREATE_INSTANCE, type("java.util.ArrayList"));
        Command add = run(GET_INSTANCE_METHOD_AS_DELEGATE, events, "add", type("java.lang.Object"));
        run(ADD_EVENT_LISTENER, source, "propertyChange", add);

        // The old value 1 and the new value 2 differ, so one event naming size fires.
        run(INVOKE_INSTANCE_METHOD, source, "firePropertyChange", "size", 1, 2);
        List<?> received = (List<?>) referenced(events);
        assertEquals(1, received.size());
        assertTrue(received.get(0).toString().contains("size"));
        // An event name with no matching listener method fails.
        assertEquals(EXCEPTION, run(ADD_EVENT_LISTENER, source, "noSuchEvent", add).getCommandType());
    }

    @Test
    void asyncResultsKwargsResultTypeAndModules() {
        // A completed future's result comes back directly.
        Command future = run(INVOKE_STATIC_METHOD, type("java.util.concurrent.CompletableFuture"), "completedFuture", "done");
        assertEquals("done", value(GET_ASYNC_OPERATION_RESULT, future));

        // The keys keep the order in which they were given, b before a.
        Map<?, ?> kwargs = (Map<?, ?>) referenced(run(AS_KWARGS, "b", 2, "a", 1));
        assertEquals(List.of("b", "a"), new ArrayList<>(kwargs.keySet()));

        // GET_RESULT_TYPE answers the class name of the inner command's result.
        assertEquals("java.util.ArrayList", value(GET_RESULT_TYPE, cmd(CREATE_INSTANCE, type("java.util.ArrayList"))));

        // GET_MODULE resolves a module by name, and an unknown name fails.
        assertEquals("java.base", value(INVOKE_INSTANCE_METHOD, cmd(GET_MODULE, "java.base"), "getName"));
        assertEquals(EXCEPTION, run(GET_MODULE, "no.such.module").getCommandType());
    }

    @Test
    void globalFunctionsAndFields() {
        // A global name is the full class name followed by the member name, so abs(-10) gives 10.
        assertEquals(10, value(INVOKE_GLOBAL_FUNCTION, "java.lang.Math.abs", -10));
        assertEquals(Integer.MAX_VALUE, value(GET_GLOBAL_FIELD, "java.lang.Integer.MAX_VALUE"));
        assertEquals(EXCEPTION, run(INVOKE_GLOBAL_FUNCTION, "java.lang.Math.noSuchFunction", 1).getCommandType());
    }

    @Test
    void registeredValuesComeBackForUpdate() {
        UUID context = UUID.randomUUID();
        // REGISTER_FOR_UPDATE tags the target with a context id. The response carries add's
        // result, true, at 0 and a VALUE_FOR_UPDATE command at 1.
        Command response = run(INVOKE_INSTANCE_METHOD, cmd(REGISTER_FOR_UPDATE, cmd(CREATE_INSTANCE, type("java.util.ArrayList")), context.toString()), "add", "x");
        assertEquals(true, response.getPayload()[0]);

        Command update = (Command) response.getPayload()[1];
        assertEquals(VALUE_FOR_UPDATE, update.getCommandType());
        assertEquals(context.toString(), update.getPayload()[0]);
        // The update names the context at 0, and running it answers a reference to the list, which
        // now holds x.
        assertEquals(List.of("x"), referenced(run(VALUE_FOR_UPDATE, update.getPayload())));
        // the contexts are cleared once answered, also when the command fails
        assertEquals(EXCEPTION, run(INVOKE_INSTANCE_METHOD, cmd(REGISTER_FOR_UPDATE, "text", context.toString()), "noSuchMethod").getCommandType());
        // A plain VALUE afterwards holds only its value, so the failed command left no context
        // behind.
        assertEquals(1, run(VALUE, 1).getPayload().length);
    }

    @Test
    void dtoProjectionRebuildsTheObject() {
        Dto dto = new Dto();
        dto.id = 7;
        dto.name = "seven";
        dto.key = UUID.randomUUID();
        dto.tags = List.of("a", "b");
        dto.day = java.time.DayOfWeek.MONDAY;
        dto.child = new Dto();
        dto.child.id = 8;

        // PROJECT_RESULT_AS_DTO answers an AS_DTO command whose payload names the class at 0, and
        // running that command builds a new Dto.
        Command projection = run(PROJECT_RESULT_AS_DTO, dto);
        assertEquals(AS_DTO, projection.getCommandType());
        assertEquals(Dto.class.getName(), projection.getPayload()[0]);

        Dto rebuilt = (Dto) referenced(run(AS_DTO, projection.getPayload()));
        assertEquals(7, rebuilt.id);
        assertEquals("seven", rebuilt.name);
        assertEquals(dto.key, rebuilt.key);
        assertEquals(List.of("a", "b"), rebuilt.tags);
        assertEquals(java.time.DayOfWeek.MONDAY, rebuilt.day);
        assertEquals(8, rebuilt.child.id);
        // The nested child is rebuilt with id 8, and its own child stays null.
        assertEquals(null, rebuilt.child.child);
    }

    @Test
    void wrappersAnswerTheWrappedResult() {
        // HEART_BEAT echoes its argument, while OPTIMIZE and PLUGIN_WRAPPER answer the result of
        // the command they wrap, here abs of -5 and of -6.
        assertEquals("beat-1", value(HEART_BEAT, "beat-1"));
        assertEquals(5, value(OPTIMIZE, cmd(INVOKE_STATIC_METHOD, type("java.lang.Math"), "abs", -5)));
        assertEquals(6, value(PLUGIN_WRAPPER, cmd(VALUE, "plugin"), cmd(INVOKE_STATIC_METHOD, type("java.lang.Math"), "abs", -6)));
    }

    @Test
    void contextMetadataIsLoggedRedactedAndTheCommandRuns() {
        List<String> messages = new ArrayList<>();
        // This listener is always requested and records each message with its level.
        IIxledexLogging listener = new IIxledexLogging() {
            public boolean isRequested() {
                return true;
            }

            public void onLog(LogsLevel level, String message, Map<String, String> properties, Throwable exception) {
                messages.add(level + " " + message);
            }
        };
        // The listener is attached just before the command and detached in finally, so it does not
        // outlive this test.
        IxledexLogger.attach(listener);
        try {
            // CONTEXT_METADATA takes key and value pairs in a VALUE command, then the command to
            // run, and answers with that command's result: abs(-3) is 3.
            Command response = run(CONTEXT_METADATA,
                    cmd(VALUE, "traceId", "abc", "Authorization", "Bearer secret-token"),
                    cmd(INVOKE_STATIC_METHOD, type("java.lang.Math"), "abs", -3));
            assertEquals(3, response.getPayload()[0]);
        } finally {
            IxledexLogger.detach(listener);
        }
        // Each pair is logged at Debug, and the Authorization value is replaced by [REDACTED].
        assertEquals(List.of("Debug Context metadata traceId=abc", "Debug Context metadata Authorization=[REDACTED]"), messages);
    }
}
