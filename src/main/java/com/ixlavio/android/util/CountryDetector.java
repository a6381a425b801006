package com.ixlavio.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Works out the country the device is in: from the SIM, then the mobile network, then the
 * locale. The result (lower-case ISO code, and the network's MCC and MNC, 0 when unknown) is
 * handed to the listener on the main thread after detect() returns.
 */
public class CountryDetector {

    private static final String TAG = CountryDetector.class.getSimpleName();

    public interface ResultListener {
        void onResult(String countryIso, int mcc, int mnc);
    }

    private final Context context;
    private final ResultListener listener;

    public CountryDetector(Context context, ResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void detect() {
        String iso = null;
        int mcc = 0;
        int mnc = 0;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                iso = tm.getSimCountryIso();
                if (iso == null || iso.length() == 0) {
                    iso = tm.getNetworkCountryIso();
                }
                String operator = tm.getNetworkOperator();
                if (operator != null && operator.length() >= 5) {
                    mcc = Integer.parseInt(operator.substring(0, 3));
                    mnc = Integer.parseInt(operator.substring(3));
                }
            } catch (Exception e) {
                Log.ERROR(TAG, "telephony lookup failed: " + e);
            }
        }
        if (iso == null || iso.length() == 0) {
            Locale locale = context.getResources().getConfiguration().locale;
            iso = locale != null ? locale.getCountry() : "";
        }
        final String countryIso = iso.toLowerCase(Locale.US);
        final int resultMcc = mcc;
        final int resultMnc = mnc;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(countryIso, resultMcc, resultMnc);
            }
        });
    }
}
