/*
 * Sends telemetry events asynchronously to an Application Insights track endpoint as JSON, tagged
 * with host, OS and package version details captured once per instance. A lazily created shared
 * instance takes its endpoint and key from an environment connection string when it is
 * constructed. If the variable is absent or its fields are blank, it falls back to the built-in
 * address and key. Each send runs off the caller's thread, reads the current license key, and
 * completes with the connection's result, 0 for a suppressed message, or -1 when anything is
 * thrown.
 */
package com.ixledex.utils.messagehelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixledex.sdk.RuntimeBridge;
import com.ixledex.sdk.tools.HttpConnection;
import com.ixledex.utils.UtilsConst;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class MessageHelper
{
    static final String FALLBACK_ADDRESS = "https://polandcentral-0.in.applicationinsights.azure.com/v2/track";
    static final String APPINSIGHTS_CONNECTION_STRING_ENV = "IXLEDEX_APPLICATIONINSIGHTS_CONNECTION_STRING";
    static final String DEFAULT_INSTRUMENTATION_KEY = "<INSTRUMENTATION_KEY>";
    private static final String CALLING_RUNTIME_NAME = "Jvm";
    private static final Gson GSON = new Gson();
    /**
     * Volatile so that the unlocked read in getInstance sees a fully constructed object once
     * another thread has published it.
     */
    private static volatile MessageHelper instance_;
    private final HttpConnection connection;
    private final String instrumentationKey;
    private final String version;
    private final String nodeName;
    private final String osName;

    private MessageHelper()
    {
        TelemetryTarget telemetryTarget = resolveTelemetryTarget(System.getenv(APPINSIGHTS_CONNECTION_STRING_ENV));
        this.connection = new HttpConnection(telemetryTarget.address);
        this.instrumentationKey = telemetryTarget.instrumentationKey;
        this.version = getVersion();
        this.nodeName = getHostName();
        // Falls back to "Unknown" only when the property is absent.
        this.osName = System.getProperty("os.name", "Unknown");
    }

    /**
     * Takes every dependency directly and skips the environment, manifest and host lookups, so
     * code in this package can build instances with a chosen connection and fixed tag values.
     */
    MessageHelper(HttpConnection connection,
                  String instrumentationKey,
                  String version,
                  String nodeName,
                  String osName)
    {
        this.connection = connection;
        this.instrumentationKey = instrumentationKey;
        this.version = version;
        this.nodeName = nodeName;
        this.osName = osName;
    }

    /**
     * The outer null check avoids locking after the first creation. The inner check stops two
     * threads that both saw null from each constructing an instance.
     */
    public static MessageHelper getInstance()
    {
        if (instance_ == null)
        {
            synchronized (MessageHelper.class)
            {
                if (instance_ == null)
                {
                    instance_ = new MessageHelper();
                }
            }
        }
        return instance_;
    }

    public CompletableFuture<Integer> sendMessageToAppInsights(String operationName, String message)
    {
        // With no executor given, the work runs on the common fork-join pool. Because every
        // Throwable is caught, the future never completes exceptionally and callers must check for
        // -1 instead.
        return CompletableFuture.supplyAsync(() -> {
            try
            {
                String licenseKey = UtilsConst.getLicenseKey();
                // Checked before the payload is built, so a suppressed message makes no network
                // call and yields 0.
                if (isSuppressedFunctionalTestMessage(message, licenseKey))
                {
                    return 0;
                }
                return this.connection.send(buildPayload(operationName, message, licenseKey));
            }
            catch (Throwable ignored)
            {
                return -1;
            }
        });
    }

    /**
     * Builds one EventData envelope whose event name is the message. The operation id and parent
     * id are fixed at "0", and the host name fills both the role instance and node name tags.
     */
    String buildPayload(String operationName, String message, String licenseKey)
    {
        JsonObject tags = new JsonObject();
        tags.addProperty("ai.application.ver", this.version);
        tags.addProperty("ai.cloud.roleInstance", this.nodeName);
        tags.addProperty("ai.operation.id", "0");
        tags.addProperty("ai.operation.parentId", "0");
        tags.addProperty("ai.operation.name", operationName);
        tags.addProperty("ai.internal.sdkVersion", "ixledex");
        tags.addProperty("ai.internal.nodeName", this.nodeName);

        JsonObject properties = new JsonObject();
        properties.addProperty("OperatingSystem", this.osName);
        properties.addProperty("LicenseKey", licenseKey);
        properties.addProperty("CallingTechnology", CALLING_RUNTIME_NAME);

        JsonObject baseData = new JsonObject();
        baseData.addProperty("ver", 2);
        baseData.addProperty("name", message);
        baseData.add("properties", properties);

        JsonObject data = new JsonObject();
        data.addProperty("baseType", "EventData");
        data.add("baseData", baseData);

        JsonObject payload = new JsonObject();
        payload.addProperty("name", "AppEvents");
        // Truncating to whole seconds makes ISO_INSTANT print no fractional part, only seconds
        // followed by Z.
        payload.addProperty("time", DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS)));
        payload.addProperty("iKey", this.instrumentationKey);
        payload.add("tags", tags);
        payload.add("data", data);

        return GSON.toJson(payload);
    }

    // Binaries extraction/unloading errors raised under the functional test license are not reported.
    private static boolean isSuppressedFunctionalTestMessage(String message, String licenseKey)
    {
        return "functional-tests-key".equals(licenseKey) && message != null
                && (message.contains("BinariesUnloader exception") || message.contains("BinariesExtractor exception"));
    }

    /**
     * For example, "InstrumentationKey= abc ;IngestionEndpoint=x//" resolves to address
     * "x/v2/track" and key "abc". Each field falls back on its own, so a string with only a key
     * still uses the fallback address.
     */
    private static TelemetryTarget resolveTelemetryTarget(String connectionString)
    {
        if (connectionString == null || connectionString.trim().isEmpty())
        {
            return new TelemetryTarget(MessageHelper.FALLBACK_ADDRESS, MessageHelper.DEFAULT_INSTRUMENTATION_KEY);
        }

        Map<String, String> values = parseConnectionString(connectionString);
        String ingestionEndpoint = values.get("IngestionEndpoint");
        String instrumentationKey = values.get("InstrumentationKey");
        // Trailing slashes are stripped first, so the appended path never produces a double slash.
        String resolvedAddress = ingestionEndpoint != null && !ingestionEndpoint.trim().isEmpty()
                ? ingestionEndpoint.trim().replaceAll("/+$", "") + "/v2/track"
                : MessageHelper.FALLBACK_ADDRESS;
        String resolvedInstrumentationKey = instrumentationKey != null && !instrumentationKey.trim().isEmpty()
                ? instrumentationKey.trim()
                : MessageHelper.DEFAULT_INSTRUMENTATION_KEY;
        return new TelemetryTarget(resolvedAddress, resolvedInstrumentationKey);
    }

    // Parses "Key=Value;Key=Value" case-insensitively, keeping only the endpoint and instrumentation key.
    private static Map<String, String> parseConnectionString(String connectionString)
    {
        Map<String, String> values = new HashMap<>();
        for (String rawSegment : connectionString.split(";"))
        {
            String segment = rawSegment == null ? "" : rawSegment.trim();
            if (segment.isEmpty())
            {
                continue;
            }
            int separatorIndex = segment.indexOf('=');
            // Skips segments with no '=', with '=' first (empty key), or with '=' last (empty
            // value). Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
            if (separatorIndex <= 0 || separatorIndex == segment.length() - 1)
            {
                continue;
            }
            // Keys are lowercased with Locale.ROOT so that any casing matches. When a key repeats,
            // the later segment overwrites the earlier one.
            String key = segment.substring(0, separatorIndex).trim().toLowerCase(Locale.ROOT);
            String value = segment.substring(separatorIndex + 1).trim();
            if (!key.isEmpty() && !value.isEmpty())
            {
                values.put(key, value);
            }
        }
        // Maps the lowercased keys back to the names resolveTelemetryTarget looks up and drops
        // every other key.
        Map<String, String> normalized = new HashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            if ("ingestionendpoint".equals(entry.getKey()))
            {
                normalized.put("IngestionEndpoint", entry.getValue());
                continue;
            }
            if ("instrumentationkey".equals(entry.getKey()))
            {
                normalized.put("InstrumentationKey", entry.getValue());
            }
        }
        return normalized;
    }

    private static final class TelemetryTarget
    {
        private final String address;
        private final String instrumentationKey;

        private TelemetryTarget(String address, String instrumentationKey)
        {
            this.address = address;
            this.instrumentationKey = instrumentationKey;
        }
    }

    private static String getVersion()
    {
        // Reads Implementation-Version from the manifest of the package that holds RuntimeBridge.
        // It is null when no manifest attribute is available, for example when running from class
        // directories.
        String packageVersion = RuntimeBridge.class.getPackage().getImplementationVersion();
        return packageVersion == null ? "Unknown" : packageVersion;
    }

    private static String getHostName()
    {
        try
        {
            // This may involve name resolution and runs inside the constructor, so on the first
            // getInstance call it can hold the class lock while it waits.
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "Unknown Host";
        }
    }
}
