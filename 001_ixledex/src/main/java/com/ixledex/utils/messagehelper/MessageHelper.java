/*
 * Sends usage events as JSON telemetry over HTTP through one shared static connection. The
 * version, host name and OS name are read once, when the class loads. getInstance lazily builds
 * the single instance, and its constructor opens the connection. Callers then send either
 * asynchronously or through the blocking wrapper.
 */
package com.ixledex.utils.messagehelper;

import com.google.gson.Gson;
import com.ixledex.sdk.RuntimeBridge;
import com.ixledex.sdk.tools.HttpConnection;
import com.ixledex.utils.UtilsConst;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;

public class MessageHelper {
    private static final String address = "https://dc.services.visualstudio.com/v2/track";
    /**
     * Read from the JAVONET_INSTRUMENTATION_KEY environment variable when it is set, otherwise the
     * literal fallback; it fills each payload's iKey.
     */
    private static final String instrumentationKey = System.getenv("JAVONET_INSTRUMENTATION_KEY") != null ? System.getenv("JAVONET_INSTRUMENTATION_KEY") : "YOUR_INSTRUMENTATION_KEY";
    private static final String callingRuntimeName = "Jvm";
    private static final Gson GSON = new Gson();
    /**
     * Static fields initialise in declaration order, so version and nodeName are computed once at
     * class load.
     */
    private static final String version = getVersion();
    private static final String nodeName = getHostName();
    private static final String osName = System.getProperty("os.name");
    private static MessageHelper instance_;
    /**
     * Static, yet assigned only by the constructor, so it is set only after getInstance has first
     * created the instance.
     */
    private static HttpConnection connection;

    private MessageHelper() {
        connection = new HttpConnection(address);
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static MessageHelper getInstance() {
        if (instance_ == null) {
            instance_ = new MessageHelper();
        }
        return instance_;
    }

    /**
     * Runs on the common fork-join pool. The future yields the connection's send result, 0 when
     * the send is skipped, or -1 when an exception is thrown inside the body.
     */
    public CompletableFuture<Integer> sendMessageToAppInsights(String eventName, String targetRuntimeName) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String licenseKey = UtilsConst.getLicenseKey();
                // Skips sending for BinariesUnloader exception reports under the functional-tests
                // license key; a null license key throws here and yields -1.
                if (targetRuntimeName.contains("BinariesUnloader exception") && licenseKey.equals("functional-tests-key")) {
                    return 0;
                }
                // GMT time formatted to whole seconds with no zone suffix.
                ZonedDateTime timestamp = ZonedDateTime.now(ZoneId.of("GMT"));
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
                String formattedTimestamp = timestamp.format(formatter);
                // nodeName fills two tags; targetRuntimeName becomes the event name and eventName
                // the operation name, both written as escaped JSON strings.
                String payload = String.format("{\"name\":\"AppEvents\",\"time\":\"%s\",\"iKey\":\"%s\",\"tags\":{\"ai.application.ver\":\"%s\",\"ai.cloud.roleInstance\":\"%s\",\"ai.operation.id\":\"0\",\"ai.operation.parentId\":\"0\",\"ai.operation.name\":%s,\"ai.internal.sdkVersion\":\"hypertube\",\"ai.internal.nodeName\":\"%s\"},\"data\":{\"baseType\":\"EventData\",\"baseData\":{\"ver\":2,\"name\":%s,\"properties\":{\"OperatingSystem\":\"%s\",\"LicenseKey\":\"%s\",\"CallingTechnology\":\"%s\"}}}}",
                        formattedTimestamp, instrumentationKey, version, nodeName, GSON.toJson(eventName), nodeName, GSON.toJson(targetRuntimeName), osName, licenseKey, callingRuntimeName);
                return connection.send(payload);
            } catch (Exception e) {
                return -1;
            }
        });
    }

    /**
     * Blocks until the asynchronous send finishes, discarding its status and swallowing any
     * exception from join.
     */
    public void sendMessageToAppInsightsSync(String eventName, String targetRuntimeName) {
        try {
            sendMessageToAppInsights(eventName, targetRuntimeName).join();
        } catch (Exception ignored) {
        }
    }

    /**
     * Implementation-Version from the manifest of RuntimeBridge's package; when it is absent the
     * value is null, which String.format writes as the text null.
     */
    private static String getVersion() {
        return RuntimeBridge.class.getPackage().getImplementationVersion();
    }

    /**
     * Returns a fixed label if the local host name cannot be resolved, so the static initialiser
     * does not fail.
     */
    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "Unknown Host";
        }
    }
}
