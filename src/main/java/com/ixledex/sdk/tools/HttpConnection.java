/*
 * Sends one JSON document per call as a UTF-8 POST to the fixed address and answers the response
 * status, opening a new connection each time.
 */
package com.ixledex.sdk.tools;

import com.ixledex.utils.exceptions.Connection;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to one address and answers the HTTP status code.
 */
public class HttpConnection implements Connection {
    /**
     * Applies to both connecting and reading, so each phase can wait up to 10 seconds.
     */
    private static final int TIMEOUT_MILLIS = 10_000;
    private final String address;

    public HttpConnection(String address) {
        this.address = address;
    }

    @Override
    public int send(String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body stream is closed before getResponseCode is asked for the status; the
            // response body is never read.
            try (OutputStream body = connection.getOutputStream()) {
                body.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode answers error statuses such as 500 as numbers instead of throwing;
            // network failures surface as UncheckedIOException.
            int status = connection.getResponseCode();
            connection.disconnect();
            return status;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
