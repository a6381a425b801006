package com.ixlavio.android.host;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * A phone's platform gives the app one Apache HTTP client. android-all holds only a few of
 * org.apache.http's classes (conn/ssl, conn/scheme's socket factories, params), and Robolectric's
 * sandbox takes a class from android-all before the class path, so those mixed with httpclient
 * 4.5's others (IncompatibleClassChangeError: SSLSocketFactory does not implement
 * SchemeSocketFactory). The sandbox leaves all of org.apache.http to the class path, where
 * httpclient 4.5 and httpcore stand before android-all. Robolectric finds this configurer through
 * META-INF/services/org.robolectric.config.AndroidConfigurer.
 */
public class PlatformHttp extends AndroidConfigurer {

    public PlatformHttp(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
