// The answer to one IOncamService request. Its Java (Stub and Proxy) is written by hand in
// src/main/java/com/ixlavio/android/service/IOncamHTTPResponse.java, so android-build.sh reads this
// file only for imports and generates no Java from it. Keep the order of the methods: it gives the
// transaction codes.
package com.ixlavio.android.service;

import android.os.Bundle;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.util.ParcelableException;

oneway interface IOncamHTTPResponse {
    void onResult(boolean success, in HTTPObject obj, in Bundle extra);
    void onBulkResult(boolean success, in HTTPObject[] objects, in Bundle extra);
    void onError(in ParcelableException e);
}
