package com.ixledex.sdk;

import com.ixledex.sdk.tools.GetIndexHelper;
import com.ixledex.sdk.tools.GetInstanceFieldHelper;
import com.ixledex.sdk.tools.GetResultTypeHelper;
import com.ixledex.sdk.tools.LocalValueLookup;
import com.ixledex.sdk.tools.TypeParsingFunctions.PhpTypeParsingFunctions;
import com.ixledex.sdk.tools.TypeParsingFunctions.PythonTypeParsingFunctions;
import com.ixledex.sdk.tools.TypeParsingFunctions.RubyTypeParsingFunctions;
import com.ixledex.utils.Command;
import com.ixledex.utils.RuntimeName;
import com.ixledex.utils.logging.LogsCommandResolver;
import com.ixledex.utils.logging.LogsRedactor;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.ixledex.TestSupport.cmd;
import static com.ixledex.TestSupport.run;
import static com.ixledex.utils.CommandType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SdkHelpersTest {
    public static class Item {
        public String label = "first";
        public int count = 3;
    }

    @Test
    void indexesAreReadFromLocalArraysAndTheirSets() {
        Command array = cmd(ARRAY, 1, cmd(ARRAY, 2, 3));
        Command set = cmd(ARRAY_SET_ITEM, array, new Object[] { 1, 0 }, cmd(VALUE, 9));

        assertEquals(9, GetIndexHelper.tryGetIndexValue(set, new Object[] { 1, 0 }).getValue());
        assertEquals(3, GetIndexHelper.tryGetIndexValue(set, new Object[] { 1L, 1L }).getValue());
        assertEquals(1, GetIndexHelper.tryGetIndexValue(set, new Object[] { new int[] { 0 } }).getValue());
        assertFalse(GetIndexHelper.tryGetIndexValue(set, new Object[] { 5 }).isKnown());
        assertFalse(GetIndexHelper.tryGetIndexValue(cmd(REFERENCE, "x"), new Object[] { 0 }).isKnown());
        assertEquals(2, GetIndexHelper.getLocalArrayLength(set));
        Command applied = GetIndexHelper.tryApplySetIndexChain(set);
        assertEquals(1, applied.getPayload()[0]);
        assertEquals(List.of(9, 3), List.of(((Command) applied.getPayload()[1]).getPayload()));
    }

    @Test
    void fieldsAreReadFromPassByValueChains() {
        Command chain = run(PASS_BY_VALUE, new Item());
        LocalValueLookup label = GetInstanceFieldHelper.tryGetFieldValue(chain, "label");
        assertTrue(label.isKnown());
        assertEquals("first", label.getValue());
        assertEquals(3, GetInstanceFieldHelper.getFieldValue(chain, "count"));
        assertFalse(GetInstanceFieldHelper.tryGetFieldValue(chain, "missing").isKnown());
    }

    @Test
    void resultTypesCountArrayDepth() {
        Command uuid = run(INVOKE_STATIC_METHOD, cmd(GET_TYPE, "java.util.UUID"), "randomUUID");
        assertEquals("java.util.UUID", GetResultTypeHelper.getResultType(uuid));
        assertEquals("java.util.UUID[][]", GetResultTypeHelper.getResultType(cmd(ARRAY, cmd(ARRAY, uuid))));
        assertEquals("java.lang.String", GetResultTypeHelper.getResultType(cmd(GET_RESULT_TYPE, cmd(VALUE, "java.lang.String"))));
    }

    @Test
    void wrappersAreWalkedForHeadersAndSecretsRedacted() {
        Command invoke = cmd(INVOKE_STATIC_METHOD, cmd(GET_TYPE, "java.lang.Math"), "abs", -1);
        Command wrapped = cmd(PLUGIN_WRAPPER, "plugin",
                cmd(CONTEXT_METADATA, cmd(VALUE, "traceId", "outer", "tenant", "t1"),
                        cmd(CONTEXT_METADATA, cmd(VALUE, "traceId", "inner"), cmd(PASS_BY_VALUE, invoke))));
        Map<String, String> headers = new HashMap<>();
        assertEquals(invoke, LogsCommandResolver.resolveForHandle(wrapped, headers));
        assertEquals(Map.of("traceId", "inner", "tenant", "t1"), headers);

        assertEquals("https://host/path", LogsRedactor.redactTarget("https://user:secret@host/path"));
        assertEquals("https://host/p?mail=a@b.com", LogsRedactor.redactTarget("https://host/p?mail=a@b.com"));
        assertEquals("[REDACTED]", LogsRedactor.redactValue("X-Api-Key", "abc"));
        assertEquals("[REDACTED]", LogsRedactor.redactValue("Endpoint=sb://x;SharedAccessKey=y"));
        assertEquals("auth [REDACTED] done, Bearer short", LogsRedactor.redactBody("auth Bearer abcdefghi123 done, Bearer short"));
        assertEquals("plain", LogsRedactor.redactValue("plain"));
    }

    @Test
    void typeParsingTablesReadTheCurrentCommand() {
        UUID uuid = UUID.randomUUID();
        InvocationContext javaUuid = RuntimeBridge.inMemory().jvm().getType("java.util.UUID")
                .invokeStaticMethod("fromString", uuid.toString()).execute();
        assertEquals(uuid, PythonTypeParsingFunctions.PARSING_FUNCTIONS.get("uuid.UUID").apply(javaUuid));
        assertEquals(uuid, RubyTypeParsingFunctions.PARSING_FUNCTIONS.get("Uuid").apply(javaUuid));

        InvocationContext rubyDuration = new InvocationContext(RuntimeName.Ruby, new Command(RuntimeName.Ruby, COMPLEX_VALUE_TYPE, "Duration", 1500.9));
        assertEquals(Duration.ofMillis(1500), RubyTypeParsingFunctions.PARSING_FUNCTIONS.get("Duration").apply(rubyDuration));
        InvocationContext phpUuid = new InvocationContext(RuntimeName.Php, new Command(RuntimeName.Php, INVOKE_STATIC_METHOD, "IxledexPhpUtils\\Uuid", "fromString", uuid.toString()));
        assertEquals(uuid, PhpTypeParsingFunctions.PARSING_FUNCTIONS.get("IxledexPhpUtils\\Uuid").apply(phpUuid));

        Command pythonArgument = PythonTypeParsingFunctions.PARSING_ARGUMENT.get(URI.class).apply(URI.create("https://x/y"));
        assertEquals(List.of("java.net.URI", "https://x/y"), List.of(pythonArgument.getPayload()));
        Command phpDuration = PhpTypeParsingFunctions.PARSING_ARGUMENT.get(Duration.class).apply(Duration.ofMillis(-500));
        assertEquals(-5_000_000L, phpDuration.getPayload()[1]);
    }
}
