/*
 * Decides which JDK values are sent by their text instead of by reference and builds the
 * COMPLEX_VALUE_TYPE command that carries them.
 */
package com.ixledex.core.valueTypesParser;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.RuntimeName;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.util.Set;
import java.util.UUID;

/**
 * JDK value types whose text form parses back into an equal value; they travel as
 * COMPLEX_VALUE_TYPE [java class name, text form] instead of as references.
 */
public class ValueTypeParser {
    /**
     * Set.of is immutable, and lookups compare the exact class, so a subclass of BigDecimal or
     * BigInteger is not counted as parsable.
     */
    private static final Set<Class<?>> PARSABLE_VALUE_TYPES = Set.of(
            UUID.class, BigDecimal.class, BigInteger.class, URI.class,
            Instant.class, Duration.class, Period.class, LocalDate.class, LocalTime.class, LocalDateTime.class,
            OffsetDateTime.class, OffsetTime.class, ZonedDateTime.class, Year.class, YearMonth.class, MonthDay.class);

    private ValueTypeParser() {}

    public static boolean isParsableValueType(Class<?> type) {
        return PARSABLE_VALUE_TYPES.contains(type);
    }

    public static Command getCommandForParsableValueType(Object value, RuntimeName runtimeName) {
        // The payload is the class name and toString output, e.g. a Duration of 90 seconds becomes
        // ["java.time.Duration", "PT1M30S"]; any object is accepted here, so callers check
        // isParsableValueType first.
        return new Command(runtimeName, CommandType.COMPLEX_VALUE_TYPE, value.getClass().getName(), value.toString());
    }
}
