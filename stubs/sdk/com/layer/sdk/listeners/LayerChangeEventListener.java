// Stand-in for the Layer SDK change listener: told on the main thread when a conversation of the
// client's user or a message in one is added.
package com.layer.sdk.listeners;

import android.net.Uri;

public interface LayerChangeEventListener {
    /**
     * changedId is the id of the new conversation or message.
     */
    void onChange(Uri changedId);
}
