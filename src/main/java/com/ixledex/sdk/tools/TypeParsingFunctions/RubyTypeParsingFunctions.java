/*
 * Translates values between Ruby and Java. Each parser reads the value from the current command's
 * payload starting at index 1. Each converter wraps a Java value in a Command that rebuilds it in
 * Ruby, either through CREATE_INSTANCE on an Ixledex::Utils type or through a static parse call on
 * Time or URI. When instants and durations are sent from Java to Ruby, only whole milliseconds are
 * kept, so a round trip can shorten them. The maps are filled once during class initialization and
 * published unmodifiable.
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

/**
 * Ruby counterpart of these maps. Most Ruby types are registered under both the Ixledex::Utils::
 * name and the short name, so either name resolves to the same parser.
 */
public final class RubyTypeParsingFunctions {
    private RubyTypeParsingFunctions() {
    }

    public static final Map<String, Function<InvocationContext, Object>> PARSING_FUNCTIONS;
    public static final Map<Class<?>, Function<Object, Command>> PARSING_ARGUMENT;

    static {
        Map<String, Function<InvocationContext, Object>> parsers = new HashMap<>();

        parsers.put("Time", ic -> {
            String iso = (String) ic.getCurrentCommand().getPayload()[1];
            // Rewriting Z to +00:00 lets the offset formatter handle UTC text. If that parse still
            // fails, Instant.parse is tried on the same rewritten string, and any exception it
            // throws propagates. Either way the result is an Instant.
            iso = iso.replace("Z", "+00:00");
            try {
                return OffsetDateTime.parse(iso, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
            } catch (DateTimeParseException e) {
                return Instant.parse(iso);
            }
        });

        parsers.put("URI", ic -> URI.create((String) ic.getCurrentCommand().getPayload()[1]));

        Function<InvocationContext, Object> parseUuid = ic -> UUID.fromString((String) ic.getCurrentCommand().getPayload()[1]);
        parsers.put("Ixledex::Utils::Uuid", parseUuid);
        parsers.put("Uuid", parseUuid);

        Function<InvocationContext, Object> parseDuration = ic -> {
            // The payload is a millisecond count that may be fractional. The cast truncates toward
            // zero, so 1500.7 becomes 1,500 ms and -1.9 becomes -1 ms.
            double ms = ((Number) ic.getCurrentCommand().getPayload()[1]).doubleValue();
            return Duration.ofMillis((long) ms);
        };
        parsers.put("Ixledex::Utils::Duration", parseDuration);
        parsers.put("Duration", parseDuration);

        Function<InvocationContext, Object> parseTimeOfDay = ic -> {
            String iso = (String) ic.getCurrentCommand().getPayload()[1];
            return LocalTime.parse(iso);
        };
        parsers.put("Ixledex::Utils::TimeOfDay", parseTimeOfDay);
        parsers.put("TimeOfDay", parseTimeOfDay);

        Function<InvocationContext, Object> parsePoint = ic -> {
            // x is at payload index 1 and y at index 2, the same order the Point converter sends
            // them in.
            int x = ((Number) ic.getCurrentCommand().getPayload()[1]).intValue();
            int y = ((Number) ic.getCurrentCommand().getPayload()[2]).intValue();
            return new Point(x, y);
        };
        parsers.put("Ixledex::Utils::Point", parsePoint);
        parsers.put("Point", parsePoint);

        // Payload order is alpha, red, green, blue
        Function<InvocationContext, Object> parseColor = ic -> {
            // Masking with 0xFF keeps the low eight bits, so out-of-range numbers wrap instead of
            // making the Color constructor throw: 256 becomes 0 and -1 becomes 255. The
            // constructor takes red, green, blue, alpha, hence the reordering below.
            int a = ((Number) ic.getCurrentCommand().getPayload()[1]).intValue() & 0xFF;
            int r = ((Number) ic.getCurrentCommand().getPayload()[2]).intValue() & 0xFF;
            int g = ((Number) ic.getCurrentCommand().getPayload()[3]).intValue() & 0xFF;
            int b = ((Number) ic.getCurrentCommand().getPayload()[4]).intValue() & 0xFF;
            return new Color(r, g, b, a);
        };
        parsers.put("Ixledex::Utils::Color", parseColor);
        parsers.put("Color", parseColor);

        PARSING_FUNCTIONS = Collections.unmodifiableMap(parsers);

        Map<Class<?>, Function<Object, Command>> argumentConverters = new HashMap<>();

        argumentConverters.put(Instant.class, value -> {
            // The instant is shown in UTC with exactly three fractional digits and a literal
            // +00:00 suffix. Nanoseconds beyond the millisecond are dropped: 123,456,789 ns is
            // written as .123.
            String iso = ((Instant) value).atOffset(ZoneOffset.UTC)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS+00:00"));
            return new Command(RuntimeName.Ruby, CommandType.INVOKE_STATIC_METHOD,
                    new Command(RuntimeName.Ruby, CommandType.GET_TYPE, "Time"),
                    "parse",
                    iso);
        });

        argumentConverters.put(UUID.class, value ->
                new Command(RuntimeName.Ruby, CommandType.CREATE_INSTANCE,
                        new Command(RuntimeName.Ruby, CommandType.GET_TYPE, "Ixledex::Utils::Uuid"),
                        value.toString()));

        argumentConverters.put(URI.class, value ->
                new Command(RuntimeName.Ruby, CommandType.INVOKE_STATIC_METHOD,
                        new Command(RuntimeName.Ruby, CommandType.GET_TYPE, "URI"),
                        "parse",
                        value.toString()));

        argumentConverters.put(Duration.class, value -> {
            Duration d = (Duration) value;
            return new Command(RuntimeName.Ruby, CommandType.CREATE_INSTANCE,
                    new Command(RuntimeName.Ruby, CommandType.GET_TYPE, "Ixledex::Utils::Duration"),
                    d.toMillis());
        });

        argumentConverters.put(LocalTime.class, value -> {
            LocalTime t = (LocalTime) value;
            return new Command(RuntimeName.Ruby, CommandType.CREATE_INSTANCE,
                    new Command(RuntimeName.Ruby, CommandType.GET_TYPE, "Ixledex::Utils::TimeOfDay"),
                    t.getHour(), t.getMinute(), t.getSecond(), t.getNano());
        });

        argumentConverters.put(Point.class, value -> {
            Point point = (Point) value;
            return new Command(RuntimeName.Ruby, CommandType.CREATE_INSTANCE,
                    new Command(RuntimeName.Ruby, CommandType.GET_TYPE, "Ixledex::Utils::Point"),
                    point.x, point.y);
        });

        argumentConverters.put(Color.class, value -> {
            Color color = (Color) value;
            return new Command(RuntimeName.Ruby, CommandType.CREATE_INSTANCE,
                    new Command(RuntimeName.Ruby, CommandType.GET_TYPE, "Ixledex::Utils::Color"),
                    color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
        });

        PARSING_ARGUMENT = Collections.unmodifiableMap(argumentConverters);
    }
}
