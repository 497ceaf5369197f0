/*
 * Keys for looking up shared code generators in Handlers.SHARED_HANDLER.
 */
package com.ixledex.core.generator.internal;

public enum SharedHandlerType {
    ARGUMENT_NAME,
    METHOD_BODY,
    CLASS_NAME,
    METHOD_NAME,
    MODIFIER,
    TYPE,
    CLAZZ_INSTANCE,
    RETURN_TYPE
}
