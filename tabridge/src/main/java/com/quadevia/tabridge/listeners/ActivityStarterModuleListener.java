package com.quadevia.tabridge.listeners;

import android.os.Bundle;

/**
 * Host callbacks for ActivityStarterModule. A true return from a handle method marks the event as
 * consumed, and the module resolves the JS promise with that flag.
 */
public interface ActivityStarterModuleListener {
    /**
     * Called by restartReactContext; an exception here rejects that call.
     */
    void onReload();
    /**
     * Get the initial props of the app, if this interface was implemented will be used to construct the react-native initial props
     * @return bundle with initial props of the app
     */
    Bundle getInitProps();

    /**
     * Callback when the view should be closed
     * @return true if it should be consumed false otherwise
     */
    boolean handleClose();

    /**
     * Callback when a URL is about to be opened
     * @return true if it should be consumed false otherwise
     */
    boolean handleOpenUrl(String url);

    /**
     * Callback when data is sent to tracker
     * @return true if it should be consumed false otherwise
     */
    boolean handleTrackAction(Bundle data);
    /**
     * Callback when the user's token has expired
     * @return true if it should be consumed false otherwise
     */
    boolean handleTokenExpired();

    /**
     * The app is running in action modus
     * @return true if the action modus is running false otherwise
     */
    boolean isActionModeVisible();
}
