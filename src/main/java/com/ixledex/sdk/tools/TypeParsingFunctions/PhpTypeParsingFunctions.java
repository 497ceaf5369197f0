/*
 * Converts values between PHP and Java in both directions. PARSING_FUNCTIONS is keyed by PHP type
 * name. Each entry reads the value from the current command of an InvocationContext, starting at
 * payload index 1, and returns a Java object. PARSING_ARGUMENT is keyed by Java class. Each entry
 * builds a Command that recreates the value in PHP: a GET_TYPE command nested inside a
 * CREATE_INSTANCE or INVOKE_STATIC_METHOD. Both maps are filled once in the static initializer and
 * then wrapped as unmodifiable. Durations travel both ways as 100-nanosecond ticks.
 */
package com.ixledex.sdk.tools.TypeParsingFunctions;

import com.ixledex.sdk.InvocationContext;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.RuntimeName;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class PhpTypeParsingFunctions {
    /**
     * These names serve both as keys in PARSING_FUNCTIONS and as GET_TYPE names in the converters,
     * so changing one changes both directions.
     */
    private static final String PHP_UUID_TYPE = "IxledexPhpUtils\\Uuid";
    private static final String PHP_URI_TYPE = "IxledexPhpUtils\\Uri";
    /**
     * Accepts only whole integers with an optional minus sign; any other text falls through to
     * ISO-8601 parsing.
     */
    private static final Pattern TICKS_PATTERN = Pattern.compile("^-?\\d+$");

    private PhpTypeParsingFunctions() {
    }

    public static final Map<String, Function<InvocationContext, Object>> PARSING_FUNCTIONS;
    public static final Map<Class<?>, Function<Object, Command>> PARSING_ARGUMENT;

    static {
        Map<String, Function<InvocationContext, Object>> parsers = new HashMap<>();

        Function<InvocationContext, Object> parseDateTime = ic -> {
            String iso = (String) ic.getCurrentCommand().getPayload()[1];
            iso = iso.replace("Z", "+00:00");
            return Instant.parse(iso);
        };
        parsers.put("DateTime", parseDateTime);
        parsers.put("DateTimeImmutable", parseDateTime);

        parsers.put("DateInterval", ic -> parseDateInterval(ic.getCurrentCommand().getPayload()[1]));

        Function<InvocationContext, Object> parseUuid = ic -> {
            Object[] payload = ic.getCurrentCommand().getPayload();
            // This matches the shape the UUID converter emits, INVOKE_STATIC_METHOD with a payload
            // of type, "fromString" and text, which puts the string at index 2; any other command
            // carries it at index 1.
            if (ic.getCurrentCommand().getCommandType() == CommandType.INVOKE_STATIC_METHOD && payload.length > 2 && "fromString".equals(payload[1])) {
                return UUID.fromString((String) payload[2]);
            }
            return UUID.fromString((String) payload[1]);
        };
        parsers.put(PHP_UUID_TYPE, parseUuid);
        parsers.put(PHP_URI_TYPE, ic -> URI.create((String) ic.getCurrentCommand().getPayload()[1]));

        PARSING_FUNCTIONS = Collections.unmodifiableMap(parsers);

        Map<Class<?>, Function<Object, Command>> argumentConverters = new HashMap<>();

        argumentConverters.put(Instant.class, value -> {
            Instant instant = (Instant) value;
            // Java keeps nanoseconds but the string has six fractional digits, so precision is cut
            // to microseconds: a nano field of 123456789 is written as .123456.
            int micros = instant.getNano() / 1000;
            String iso = String.format("%s.%06dZ",
                    instant.atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
                    micros);
            return new Command(RuntimeName.Php, CommandType.CREATE_INSTANCE,
                    new Command(RuntimeName.Php, CommandType.GET_TYPE, "DateTimeImmutable"),
                    iso);
        });

        argumentConverters.put(UUID.class, value ->
                new Command(RuntimeName.Php, CommandType.INVOKE_STATIC_METHOD,
                        new Command(RuntimeName.Php, CommandType.GET_TYPE, PHP_UUID_TYPE),
                        "fromString",
                        value.toString()));

        argumentConverters.put(URI.class, value ->
                new Command(RuntimeName.Php, CommandType.CREATE_INSTANCE,
                        new Command(RuntimeName.Php, CommandType.GET_TYPE, PHP_URI_TYPE),
                        value.toString()));


        // Durations are sent as ticks of 100 nanoseconds
        argumentConverters.put(Duration.class, value -> {
            Duration duration = (Duration) value;
            // Example: 1.5 s gives 1 * 10,000,000 + 500,000,000 / 100 = 15,000,000 ticks. A
            // negative duration has negative seconds and a non-negative nano part, so -0.5 s gives
            // -10,000,000 + 5,000,000 = -5,000,000.
            long ticks = duration.getSeconds() * 10_000_000L + duration.getNano() / 100L;
            return new Command(RuntimeName.Php, CommandType.CREATE_INSTANCE,
                    new Command(RuntimeName.Php, CommandType.GET_TYPE, "DateInterval"),
                    ticks);
        });

        PARSING_ARGUMENT = Collections.unmodifiableMap(argumentConverters);
    }

    // Accepts ticks of 100 nanoseconds (as a number or digit string) or an ISO-8601 duration
    private static Duration parseDateInterval(Object argument) {
        if (argument instanceof Number) {
            long ticks = ((Number) argument).longValue();
            // Division and remainder both truncate toward zero, and Duration.ofSeconds folds a
            // negative nano adjustment into the seconds: -15,000,000 ticks become -1 s plus
            // -500,000,000 ns, which is -1.5 s.
            return Duration.ofSeconds(ticks / 10_000_000L, (ticks % 10_000_000L) * 100L);
        }
        String text = argument.toString();
        // A digit string is read as ticks, just like a number. Any other text must be ISO-8601
        // such as PT1H30M, and Duration.parse throws DateTimeParseException if it is not.
        if (TICKS_PATTERN.matcher(text).matches()) {
            long ticks = Long.parseLong(text);
            return Duration.ofSeconds(ticks / 10_000_000L, (ticks % 10_000_000L) * 100L);
        }
        return Duration.parse(text);
    }
}
