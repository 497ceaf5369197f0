/*
 * Checks how GET_TYPE obeys the allow-lists. With none set, any type resolves. A namespace admits
 * its package and subpackages by whole segments, and a type entry admits one exact class.
 */
package com.ixledex.core.handler;

import org.junit.jupiter.api.Test;

import static com.ixledex.TestSupport.run;
import static com.ixledex.utils.CommandType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * In a class of its own: the allow-lists stay for the rest of the process.
 */
class AllowListTest {
    @Test
    void namespacesAllowTheirSubpackagesAndTypesAllowExactlyThemselves() {
        assertEquals(REFERENCE, run(GET_TYPE, "java.lang.Math").getCommandType());

        // A prefix that is not a whole segment admits nothing, and Math is now refused as well.
        run(ENABLE_NAMESPACE, "java.uti");
        assertEquals(EXCEPTION, run(GET_TYPE, "java.util.ArrayList").getCommandType());
        assertEquals(EXCEPTION, run(GET_TYPE, "java.lang.Math").getCommandType());

        run(ENABLE_NAMESPACE, "java.util");
        assertEquals(REFERENCE, run(GET_TYPE, "java.util.ArrayList").getCommandType());
        assertEquals(REFERENCE, run(GET_TYPE, "java.util.concurrent.ConcurrentHashMap").getCommandType());
        assertEquals(EXCEPTION, run(GET_TYPE, "java.lang.Math").getCommandType());

        run(ENABLE_TYPE, "java.lang.Math");
        assertEquals(REFERENCE, run(GET_TYPE, "java.lang.Math").getCommandType());
        // StrictMath begins like Math yet stays refused.
        assertEquals(EXCEPTION, run(GET_TYPE, "java.lang.StrictMath").getCommandType());
    }
}
