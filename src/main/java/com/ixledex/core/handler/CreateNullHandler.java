/*
 * Answers null whatever the payload holds, even an empty one.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

public class CreateNullHandler extends AbstractHandler {
    @Override
    Object process(Command command) {
        return null;
    }
}
