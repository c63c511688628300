/*
 * Stand-in for the Facebook SDK's DialogError, which no registry serves: an error with a message.
 */
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
