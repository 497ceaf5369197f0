/*
 * Lists the runtimes a Command can name as its own.
 */
package com.ixledex.utils;

public enum RuntimeName {
    Jvm,
    Netcore,
    Nodejs,
    Php,
    Python,
    Ruby
}
