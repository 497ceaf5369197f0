/*
 * Keeps one started HTTP/2 async client per canonical connection key in a static cache and POSTs a
 * byte array through it as application/octet-stream, returning the response body. sendMessageBody
 * retries once with a replacement client after an IOException or IllegalStateException, and
 * sendMessage evicts and closes the cached client when a runtime failure escapes. Every cache
 * lookup that decides creation, replacement or removal runs under one lock, so concurrent callers
 * for a key share one client.
 */
package com.ixledex.core.http2client;

import com.ixledex.utils.connectiondata.Http2ConnectionData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpVersion;
import org.apache.hc.core5.http.ProtocolVersion;
import org.apache.hc.core5.util.Timeout;

/**
 * Shared HTTP/2 clients, one per connection data key, used to send binary
 * messages as POST requests and return the response body.
 */
public class Http2ClientJav implements AutoCloseable {

    /**
     * Entries change only inside CLIENTS_LOCK; the concurrent map alone would not stop two threads
     * from both creating a client for a missing key.
     */
    private static final Map<String, Http2ClientJav> CLIENTS = new ConcurrentHashMap<>();
    private static final Object CLIENTS_LOCK = new Object();
    /**
     * Counts the first try, so a value of 2 allows one retry.
     */
    private static final int MAX_ATTEMPTS = 2;
    /**
     * Used both for establishing connections and for waiting to lease a connection from the
     * client.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 120;

    /**
     * Volatile so that a close on one thread is seen by ensureOpen on threads still holding this
     * instance.
     */
    private volatile boolean disposed = false;

    private final Http2ConnectionData connectionData;
    private final URI uri;
    private final CloseableHttpAsyncClient client;
    private final RequestConfig requestConfig;
    private final int responseTimeoutInSeconds;
    private final boolean unlimitedTimeout;

    private Http2ClientJav(Http2ConnectionData connectionData) {
        this.connectionData = connectionData;
        try {
            this.uri = new URI(connectionData.getHostname());
        } catch (URISyntaxException ex) {
            throw new IllegalStateException("HTTP/2 connection data contains invalid URI: " + connectionData.getHostname(), ex);
        }

        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IllegalStateException("Http2Client requires 'http' (h2c) or 'https' (h2 over TLS) scheme. Provided connection data: " + connectionData);
        }

        this.responseTimeoutInSeconds = connectionData.getResponseTimeoutInSeconds();
        // A negative configured timeout means no limit: -1 disables the response timeout and the
        // future wait, while 30 bounds both to 30 seconds.
        this.unlimitedTimeout = responseTimeoutInSeconds < 0;

        Timeout connectTimeout = Timeout.ofSeconds(DEFAULT_CONNECT_TIMEOUT_SECONDS);
        Timeout requestTimeout = unlimitedTimeout ? Timeout.DISABLED : Timeout.ofSeconds(responseTimeoutInSeconds);

        ConnectionConfig connectionConfig = ConnectionConfig.custom()
                .setConnectTimeout(connectTimeout)
                .build();

        this.requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(connectTimeout)
                .setResponseTimeout(requestTimeout)
                .build();

        // Automatic retries are off, so the loop in sendMessageBody is the only retry; start must
        // run before any request is executed.
        this.client = HttpAsyncClients.customHttp2()
                .setDefaultConnectionConfig(connectionConfig)
                .setDefaultRequestConfig(requestConfig)
                .disableAutomaticRetries()
                .build();

        this.client.start();
    }

    /**
     * Any RuntimeException, including exhausted retries or a failed HTTP/2 negotiation, removes
     * and closes this key's cached client before being rethrown, so the next call builds a fresh
     * one.
     */
    public static byte[] sendMessage(Http2ConnectionData connectionData, byte[] message) {
        Objects.requireNonNull(connectionData, "connectionData");
        Objects.requireNonNull(message, "message");

        try {
            return sendMessageBody(connectionData, message);
        } catch (RuntimeException ex) {
            close(connectionData);
            throw ex;
        }
    }

    /**
     * With MAX_ATTEMPTS 2: attempt 0 throws IOException, which is recorded and the client swapped;
     * attempt 1 throws again and the loop breaks into an IllegalStateException carrying the last
     * message.
     */
    private static byte[] sendMessageBody(Http2ConnectionData connectionData, byte[] message) {
        Http2ClientJav client = createOrGetClient(connectionData, null);
        Exception lastEx = null;

        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            try {
                return client.sendByteArray(message);
            } catch (UnsupportedOperationException ex) {
                throw ex;
            } catch (IOException | IllegalStateException ex) {
                lastEx = ex;
                if (attempt == MAX_ATTEMPTS - 1) {
                    break;
                }
                client = createOrGetClient(connectionData, client);
            }
        }

        String errorMessage = lastEx != null ? lastEx.getMessage() : "unknown error";
        throw new IllegalStateException("HTTP/2 send to " + connectionData.getHostname() + " failed after " + MAX_ATTEMPTS
                + " attempts. Last error: " + errorMessage, lastEx);
    }

    /**
     * With no expected client it returns or creates the cached one; given a failed client it
     * returns a newer cached client if another thread already replaced it, otherwise closes and
     * evicts the failed one if still cached and creates a replacement.
     */
    private static Http2ClientJav createOrGetClient(Http2ConnectionData connectionData, Http2ClientJav expectedCurrent) {
        String key = connectionData.toCanonicalKey();
        synchronized (CLIENTS_LOCK) {
            if (expectedCurrent == null) {
                Http2ClientJav current = CLIENTS.get(key);
                if (current != null) {
                    return current;
                }

                Http2ClientJav created = new Http2ClientJav(connectionData);
                CLIENTS.put(key, created);
                return created;
            }

            Http2ClientJav existing = CLIENTS.get(key);
            if (existing != null && existing != expectedCurrent) {
                return existing;
            }

            if (existing == expectedCurrent) {
                existing.close();
                CLIENTS.remove(key);
            }

            Http2ClientJav recreated = new Http2ClientJav(connectionData);
            CLIENTS.put(key, recreated);
            return recreated;
        }
    }

    private byte[] sendByteArray(byte[] message) throws IOException {
        ensureOpen();

        SimpleRequestBuilder requestBuilder = SimpleRequestBuilder.post(uri)
                .setVersion(HttpVersion.HTTP_2)
                .setRequestConfig(requestConfig)
                .setBody(message, ContentType.APPLICATION_OCTET_STREAM);

        applyHeaders(requestBuilder, connectionData.getHeaders());

        SimpleHttpRequest request = requestBuilder.build();

        try {
            // The future wait uses the same limit as the response timeout; with an unlimited
            // timeout it blocks until the exchange completes or fails.
            SimpleHttpResponse response = unlimitedTimeout
                    ? client.execute(request, null).get()
                    : client.execute(request, null).get(responseTimeoutInSeconds, TimeUnit.SECONDS);

            // A missing body becomes an empty array.
            byte[] body = response.getBodyBytes() != null ? response.getBodyBytes() : new byte[0];

            ProtocolVersion version = response.getVersion();
            // A response below HTTP/2 raises UnsupportedOperationException, which sendMessageBody
            // rethrows without retrying.
            if (version == null || version.getMajor() < 2) {
                throw new UnsupportedOperationException(
                        "The endpoint did not negotiate HTTP/2. Negotiated version: " + version + ". URL: " + uri);
            }

            int statusCode = response.getCode();
            // Any status outside 200-299, such as 503, becomes an IOException and counts as a
            // retryable failure.
            if (statusCode < 200 || statusCode >= 300) {
                throw new IOException("HTTP/2 request to " + uri + " failed with status " + statusCode + " "
                        + response.getReasonPhrase() + ". ");
            }

            return body;
        } catch (SocketTimeoutException ex) {
            throw new IOException("HTTP/2 request to " + uri + " timed out after " + connectionData.getResponseTimeoutInSeconds() + " seconds.", ex);
        } catch (TimeoutException ex) {
            throw new IOException("HTTP/2 request to " + uri + " timed out after " + responseTimeoutInSeconds + " seconds.", ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("HTTP/2 request to " + uri + " was interrupted.", ex);
        } catch (ExecutionException ex) {
            // The cause is unwrapped so that an IOException or IllegalStateException is retried,
            // other runtime exceptions escape the loop, and any other cause is wrapped as an
            // IOException.
            Throwable cause = ex.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IOException("HTTP/2 request to " + uri + " failed.", cause);
        }
    }

    /**
     * Null maps and entries with a null key or value are skipped; Content-Type and
     * Content-Encoding replace any earlier value of that name, while other headers are appended.
     */
    private static void applyHeaders(SimpleRequestBuilder requestBuilder, Map<String, String> headers) {
        if (headers == null) {
            return;
        }

        for (Map.Entry<String, String> header : headers.entrySet()) {
            String key = header.getKey();
            String value = header.getValue();
            if (key == null || value == null) {
                continue;
            }

            try {
                if ("Content-Type".equalsIgnoreCase(key)) {
                    requestBuilder.setHeader(key, value);
                } else if ("Content-Encoding".equalsIgnoreCase(key)) {
                    requestBuilder.setHeader(key, value);
                } else {
                    requestBuilder.addHeader(key, value);
                }
            } catch (IllegalArgumentException ignored) {
                // Skip invalid/unsafe header names or values
            }
        }
    }

    /**
     * The IllegalStateException thrown for a disposed client is treated by sendMessageBody as
     * retryable, which leads to a replacement client.
     */
    private void ensureOpen() {
        if (disposed) {
            throw new IllegalStateException("HTTP/2 client is disposed for " + connectionData.getHostname()
                    + ". The connection may have been closed and should be recreated.");
        }
    }

    /**
     * Removes under the lock before closing so no later lookup can fetch this client; a missing
     * key is a no-op.
     */
    public static void close(Http2ConnectionData connectionData) {
        Objects.requireNonNull(connectionData, "connectionData");

        String key = connectionData.toCanonicalKey();
        synchronized (CLIENTS_LOCK) {
            Http2ClientJav client = CLIENTS.remove(key);
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Repeated calls return early; disposed is set in finally, so the instance refuses further
     * sends even if closing the underlying client throws.
     */
    @Override
    public void close() {
        if (disposed) {
            return;
        }

        try {
            client.close();
        } catch (IOException ignored) {
            // Closing the client is best effort.
        } finally {
            disposed = true;
        }
    }
}
