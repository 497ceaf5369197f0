/*
 * Declares one operation that sends a text message and returns an integer result.
 */
package com.ixledex.utils.exceptions;

public interface Connection {
    int send(String message);
}
