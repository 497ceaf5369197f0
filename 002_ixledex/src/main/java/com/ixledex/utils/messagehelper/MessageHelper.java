/*
 * Sends telemetry events as JSON to the endpoint in ADDRESS, through one shared instance from
 * getInstance. The private constructor gathers fixed context once: the instrumentation key from
 * the environment, the implementation version of the RuntimeBridge package, the local host name
 * and the OS name. The package-private constructor takes those values and the HttpConnection
 * directly. sendMessageToAppInsights reads the license key on each call, drops certain
 * functional-test failures, and otherwise posts the string built by buildPayload.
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
import java.util.concurrent.CompletableFuture;

/*
This class communicate with App Insights
 */
public class MessageHelper {

    final static String ADDRESS = "https://dc.services.visualstudio.com/v2/track";
    final static String DEFAULT_INSTRUMENTATION_KEY = "<INSTRUMENTATION_KEY>";

    private final String instrumentationKey;
    private final String version;
    private final String nodeName;
    private final String osName;
    private final HttpConnection connection;

    private final static Gson GSON = new Gson();
    private static volatile MessageHelper instance_;

    private MessageHelper() {
        this(
                new HttpConnection(ADDRESS),
                getInstrumentationKey(),
                getVersion(),
                getHostName(),
                System.getProperty("os.name", "Unknown"));
    }

    MessageHelper(HttpConnection connection, String instrumentationKey, String version, String nodeName, String osName) {
        this.connection = connection;
        this.instrumentationKey = instrumentationKey;
        this.version = version;
        this.nodeName = nodeName;
        this.osName = osName;
    }

    /**
     * Lazily creates one instance with double-checked locking. The unlocked first check skips the
     * lock once an instance exists. The second check inside the lock stops two threads that both
     * saw null from each building one, and the volatile field keeps a half-built instance from
     * being seen.
     */
    public static MessageHelper getInstance() {
        if (instance_ == null) {
            synchronized (MessageHelper.class) {
                if (instance_ == null) {
                    instance_ = new MessageHelper();
                }
            }
        }

        return instance_;
    }

    /**
     * Runs on the common ForkJoinPool because no executor is given, so the caller never blocks.
     * The future completes with 0 for a suppressed message and with -1 if anything throws,
     * including the license lookup, building the payload or sending. Otherwise it completes with
     * whatever connection.send returns, and it never completes exceptionally.
     */
    public CompletableFuture<Integer> sendMessageToAppInsights(final String operationName, final String message) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String licenseKey = UtilsConst.getLicenseKey();
                if (isSuppressedFunctionalTestMessage(message, licenseKey)) {
                    return 0;
                }

                String payload = buildPayload(operationName, message, licenseKey);
                return connection.send(payload);
            } catch (Throwable ignored) {
                return -1;
            }
        });
    }

    /**
     * Nests the message as the event name inside data.baseData, next to custom properties. The
     * operation id and parent id are always the string 0, and nodeName fills both the roleInstance
     * and nodeName tags.
     */
    String buildPayload(String operationName, String message, String licenseKey) {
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
        // Truncating to whole seconds drops the fraction before ISO_INSTANT formats it, so an
        // instant 12.7 seconds into a minute ends in :12Z.
        payload.addProperty("time", DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS)));
        payload.addProperty("iKey", this.instrumentationKey);
        payload.add("tags", tags);
        payload.add("data", data);
        return GSON.toJson(payload);
    }

    /**
     * True only when the license key is exactly functional-tests-key and a non-null message
     * mentions a BinariesUnloader or BinariesExtractor exception.
     */
    private static boolean isSuppressedFunctionalTestMessage(String message, String licenseKey) {
        return "functional-tests-key".equals(licenseKey)
                && message != null
                && (message.contains("BinariesUnloader exception")
                || message.contains("BinariesExtractor exception"));
    }

    private static String getInstrumentationKey() {
        String configured = System.getenv("IXLEDEX_INSTRUMENTATION_KEY");
        return configured != null && !configured.isEmpty()
                ? configured
                : DEFAULT_INSTRUMENTATION_KEY;
    }

    private static String getVersion() {
        String version = RuntimeBridge.class.getPackage().getImplementationVersion();
        return version == null ? "Unknown" : version;
    }

    /**
     * A failed local lookup gives Unknown Host instead of stopping the singleton from being built.
     */
    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "Unknown Host";
        }
    }

    private static final String CALLING_RUNTIME_NAME = "Jvm";
}
