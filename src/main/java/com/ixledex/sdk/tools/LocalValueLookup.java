package com.ixledex.sdk.tools;

/**
 * The result of looking a value up in commands that are still built locally: known, with its
 * value (which may be null), or unknown.
 */
public final class LocalValueLookup {
    private static final LocalValueLookup UNKNOWN = new LocalValueLookup(false, null);

    private final boolean known;
    private final Object value;

    private LocalValueLookup(boolean known, Object value) {
        this.known = known;
        this.value = value;
    }

    public static LocalValueLookup known(Object value) {
        return new LocalValueLookup(true, value);
    }

    public static LocalValueLookup unknown() {
        return UNKNOWN;
    }

    public boolean isKnown() {
        return known;
    }

    public Object getValue() {
        return value;
    }
}
