/*
 * The app's own interface for a connected account: the session check and the unbinding that
 * AccountsActivity uses for every connector.
 */
package com.facebook.android;

public interface IConnect {
    boolean isSessionValide();

    void disconnect();
}
