/*
 * Renders message templates by filling "{...}" holes from args in order, redacting values as it
 * goes and optionally collecting them as named properties. Each hole takes the next argument
 * whatever its name. A value whose hole name matches a sensitive key marker becomes the
 * placeholder, and other values go through value-based redaction. A per-thread StringBuilder is
 * rented and given back around each render instead of allocating one per call.
 */
package com.ixledex.utils.logging;

import java.util.Map;

final class LogsMessageTemplate {

    // Builders grown past this capacity are not pooled, so one oversized message does not stay attached to the thread
    private static final int MAX_POOLED_CAPACITY = 4 * 1024;

    /**
     * Holds at most one builder per thread; rent removes it, so a re-entrant render on the same
     * thread gets a new builder.
     */
    private static final ThreadLocal<StringBuilder> pooled = new ThreadLocal<>();

    private LogsMessageTemplate() {
    }

    static String render(String template, Object[] args, Map<String, String> properties) {
        // With no args the template comes back untouched, so doubled braces stay doubled and no
        // properties are recorded.
        if (args == null || args.length == 0 || template == null || template.isEmpty()) {
            return template;
        }

        StringBuilder builder = rent(template.length() + 32);
        try {
            int argIndex = 0;
            for (int i = 0; i < template.length(); i++) {
                char ch = template.charAt(i);
                // "{{" and "}}" emit a single brace, so "{{x}}" renders as "{x}".
                if ((ch == '{' || ch == '}') && i + 1 < template.length() && template.charAt(i + 1) == ch) {
                    builder.append(ch);
                    i++;
                    continue;
                }
                if (ch != '{') {
                    builder.append(ch);
                    continue;
                }

                int holeEnd = template.indexOf('}', i + 1);
                // An unclosed '{' or a hole past the last arg is copied literally; "{a} {b}" with
                // one arg renders as "v {b}".
                if (holeEnd < 0 || argIndex >= args.length) {
                    builder.append(ch);
                    continue;
                }

                // a hole is "{name[,alignment][:format]}"; alignment and format are ignored
                int[] name = readPlaceholderName(template, i + 1, holeEnd);
                // A hole with an empty or whitespace-only name still uses up an arg but is not
                // recorded as a property.
                boolean hasName = name[1] > 0;

                // format the arg once; reuse the same string for the message and the property value
                String value = format(args[argIndex++]);
                // The key check looks only at the hole name, so "{userPassword}" matches
                // "password"; a null or empty value is not masked and becomes "".
                if (hasName && value != null && !value.isEmpty() && LogsRedactor.isSensitiveKey(template, name[0], name[1])) {
                    value = LogsRedactor.PLACEHOLDER;
                } else {
                    value = LogsRedactor.redactValue(value);
                    if (value == null) {
                        value = "";
                    }
                }
                builder.append(value);

                if (properties != null && hasName) {
                    // If a name repeats, the later value overwrites the earlier one in properties.
                    properties.put(template.substring(name[0], name[0] + name[1]), value);
                }
                i = holeEnd;
            }

            if (properties != null) {
                // Leftover args are recorded under their position; template "{a}" with three args
                // adds arg1 and arg2.
                for (; argIndex < args.length; argIndex++) {
                    String value = LogsRedactor.redactValue(format(args[argIndex]));
                    properties.put("arg" + argIndex, value == null ? "" : value);
                }
            }
            return builder.toString();
        } finally {
            giveBack(builder);
        }
    }

    private static String format(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return String.valueOf(value);
        } catch (RuntimeException ex) {
            // If toString throws, the class name stands in, so a faulty argument does not abort
            // the log call.
            return value.getClass().getName();
        }
    }

    // start/length of the hole name inside template: "{name,alignment:format}" -> just "name"
    private static int[] readPlaceholderName(String template, int start, int end) {
        // The name ends at the first ',' or ':' and is then trimmed, so "{ id ,5:x}" gives the
        // start and length of "id".
        int nameEnd = end;
        for (int scan = start; scan < end; scan++) {
            char ch = template.charAt(scan);
            if (ch == ',' || ch == ':') {
                nameEnd = scan;
                break;
            }
        }
        while (start < nameEnd && Character.isWhitespace(template.charAt(start))) {
            start++;
        }
        while (nameEnd > start && Character.isWhitespace(template.charAt(nameEnd - 1))) {
            nameEnd--;
        }
        return new int[]{start, nameEnd - start};
    }

    private static StringBuilder rent(int capacity) {
        StringBuilder builder = pooled.get();
        if (builder == null) {
            return new StringBuilder(capacity);
        }
        pooled.remove();
        builder.setLength(0);
        builder.ensureCapacity(capacity);
        return builder;
    }

    private static void giveBack(StringBuilder builder) {
        // An oversized builder is dropped, and the empty slot makes the next rent allocate a new
        // one.
        if (builder.capacity() > MAX_POOLED_CAPACITY) {
            return;
        }
        builder.setLength(0);
        pooled.set(builder);
    }

}
