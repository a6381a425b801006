package com.ixlavio.android.network;

import android.content.Context;

/**
 * Callback interface for Web service.
 */
public interface WSCallback {

    /**
     * On response.
     *
     * @param context    the context
     * @param serverData the server data
     */
    void onResponse(Context context, String serverData);
}
