/*
 * Maps values between Python and Java in both directions. PARSING_FUNCTIONS is keyed by the
 * qualified Python type name; each entry reads the value from index 1 of the current command's
 * payload and builds the matching Java object. PARSING_ARGUMENT is keyed by Java class and builds
 * the Command that recreates a Java value in Python. Most entries do this by calling a Python
 * constructor or factory on a GET_TYPE command. Point, Color and URI are sent instead as a
 * COMPLEX_VALUE_TYPE carrying the Java class name and its fields. Both maps are built once in the
 * static initializer and exposed unmodifiable.
 */
package com.ixledex.sdk.tools.TypeParsingFunctions;

import com.ixledex.sdk.InvocationContext;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.RuntimeName;

import java.awt.Color;
import java.awt.Point;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public final class PythonTypeParsingFunctions {
    private PythonTypeParsingFunctions() {
    }

    public static final Map<String, Function<InvocationContext, Object>> PARSING_FUNCTIONS;
    public static final Map<Class<?>, Function<Object, Command>> PARSING_ARGUMENT;

    static {
        Map<String, Function<InvocationContext, Object>> parsers = new HashMap<>();

        // Naive datetimes without an offset are treated as UTC
        parsers.put("datetime.datetime", ic -> {
            String iso = (String) ic.getCurrentCommand().getPayload()[1];
            try {
                // Both branches return an OffsetDateTime. Text without an offset fails here and is
                // retried as a local date-time. Text that fits neither format throws from the
                // second parse.
                return OffsetDateTime.parse(iso, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            } catch (DateTimeParseException e) {
                return LocalDateTime.parse(iso, DateTimeFormatter.ISO_LOCAL_DATE_TIME).atOffset(ZoneOffset.UTC);
            }
        });

        parsers.put("uuid.UUID", ic -> UUID.fromString((String) ic.getCurrentCommand().getPayload()[1]));

        parsers.put("datetime.time", ic -> {
            String iso = (String) ic.getCurrentCommand().getPayload()[1];
            return LocalTime.parse(iso);
        });

        parsers.put("datetime.timedelta", ic -> {
            // The payload is the timedelta's total microseconds. Example: 1,500,000 gives 1 s and
            // 500,000 * 1,000 ns. A negative total such as -1,500,000 gives -1 s and -500,000,000
            // ns, which ofSeconds normalizes to -1.5 s.
            long totalMicros = ((Number) ic.getCurrentCommand().getPayload()[1]).longValue();
            return Duration.ofSeconds(totalMicros / 1_000_000L, (totalMicros % 1_000_000L) * 1_000L);
        });

        parsers.put("urllib.parse.ParseResult", ic -> URI.create((String) ic.getCurrentCommand().getPayload()[1]));

        PARSING_FUNCTIONS = Collections.unmodifiableMap(parsers);

        Map<Class<?>, Function<Object, Command>> argumentConverters = new HashMap<>();

        argumentConverters.put(Instant.class, value -> {
            // Instant.toString ends in Z for UTC; the Z is rewritten as an explicit +00:00 offset
            // before being passed to fromisoformat.
            String iso = ((Instant) value).toString().replace("Z", "+00:00");
            return new Command(RuntimeName.Python, CommandType.INVOKE_STATIC_METHOD,
                    new Command(RuntimeName.Python, CommandType.GET_TYPE, "datetime.datetime"),
                    "fromisoformat",
                    iso);
        });

        argumentConverters.put(OffsetDateTime.class, value -> {
            String iso = ((OffsetDateTime) value).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            return new Command(RuntimeName.Python, CommandType.INVOKE_STATIC_METHOD,
                    new Command(RuntimeName.Python, CommandType.GET_TYPE, "datetime.datetime"),
                    "fromisoformat",
                    iso);
        });

        argumentConverters.put(UUID.class, value -> {
            String uuidString = value.toString();
            // The target type is the uuid module itself, so the call made is uuid.UUID with the
            // canonical hyphenated string.
            return new Command(RuntimeName.Python, CommandType.INVOKE_STATIC_METHOD,
                    new Command(RuntimeName.Python, CommandType.GET_TYPE, "uuid"),
                    "UUID",
                    uuidString);
        });

        // timedelta(days, seconds, microseconds)
        argumentConverters.put(Duration.class, value -> {
            Duration d = (Duration) value;
            // Days are always 0 and the whole span goes into seconds. Nanoseconds are cut to
            // microseconds, so 90,061 s plus 1,500 ns is sent as (0, 90061, 1). A negative
            // Duration keeps a non-negative nano part, so -0.5 s is sent as (0, -1, 500000).
            return new Command(RuntimeName.Python, CommandType.CREATE_INSTANCE,
                    new Command(RuntimeName.Python, CommandType.GET_TYPE, "datetime.timedelta"),
                    0L,
                    d.getSeconds(),
                    d.getNano() / 1_000L);
        });

        argumentConverters.put(Point.class, value -> {
            Point point = (Point) value;
            // The Java class name travels as the first payload element, followed by the point's x
            // and y.
            return new Command(RuntimeName.Python, CommandType.COMPLEX_VALUE_TYPE,
                    "java.awt.Point",
                    point.x,
                    point.y);
        });

        argumentConverters.put(Color.class, value -> {
            Color color = (Color) value;
            // Components go out alpha first, then red, green and blue, each in 0 to 255 as Color
            // returns them.
            return new Command(RuntimeName.Python, CommandType.COMPLEX_VALUE_TYPE,
                    "java.awt.Color",
                    color.getAlpha(),
                    color.getRed(),
                    color.getGreen(),
                    color.getBlue());
        });

        argumentConverters.put(URI.class, value ->
                new Command(RuntimeName.Python, CommandType.COMPLEX_VALUE_TYPE,
                        "java.net.URI",
                        ((URI) value).toString()));

        PARSING_ARGUMENT = Collections.unmodifiableMap(argumentConverters);
    }
}
