// Listener that IOncamService.registerCallback keeps. Its Java (Stub and Proxy) is written by hand
// in src/main/java/com/ixlavio/android/service/IOncamServiceCallback.java, so android-build.sh reads
// this file only for imports and generates no Java from it. Keep the order of the methods: it gives
// the transaction codes.
package com.ixlavio.android.service;

import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.util.ParcelableException;

oneway interface IOncamServiceCallback {
    void onOncamToken(String token);
    void onLogin(in HTTPObject e);
    void onError(in ParcelableException e);
}
