package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class knows how to read network connectivity info and network signal status.
 */
public class NetworkStatus {
	private final static String TAG = NetworkStatus.class.getSimpleName();
	private static volatile NetworkStatus instance;

	/**
	 * What-codes for the internal handler. Handling either one drops pending messages of both
	 * kinds, so a burst of broadcasts collapses into one refresh.
	 */
	public static final int MSG_WIFI_STATE = 0;
	public static final int MSG_CONNECTIVITY = 1;

	public interface NetworkListener {
		public void onNetworkChanged(NetworkType newNetworkType, SignalLevel newSignalLevel);
	}

	private ArrayList<NetworkListener> listeners = new ArrayList<NetworkListener>();

	/**
	 * Constants run from weakest to strongest, and ordinals 0..4 double as the levels forLevel
	 * maps. Reordering or inserting one shifts every mapping.
	 */
	public static enum SignalLevel {
		NO_NETWORK(-1, R.drawable.ic_network_no),
		POOR(R.string.signal_strength_poor, R.drawable.ic_network_poor),
		/**
		 * MEDIOCRE shares GOOD's label and differs only by icon.
		 */
		MEDIOCRE(R.string.signal_strength_good, R.drawable.ic_network_mediocre),
		GOOD(R.string.signal_strength_good, R.drawable.ic_network_good),
		EXCELLENT(R.string.signal_strength_excellent, R.drawable.ic_network_excellent);

		private int textRes;
		private int iconRes;

		private SignalLevel(int textRes, int iconRes) {
			this.textRes = textRes;
			this.iconRes = iconRes;
			// The map lives in the outer class because an enum constructor may not touch the
			// enum's own non-constant static fields.
			signalLevelsByOrdinal.put(this.ordinal(), this);
		}

		/**
		 * Returns null for any level outside 0..4.
		 */
		public static SignalLevel forLevel(int level) {
			return signalLevelsByOrdinal.get(level);
		}

		public String getLabel() {
			Context cxt = OncamApplication.getContext();
			// NO_NETWORK has no text resource (-1), so its label is empty.
			return textRes > 0 ? cxt.getResources().getString(textRes) : "";
		}

		public int getIconRes() {
			return iconRes;
		}
	}

	private static Map<Integer, SignalLevel> signalLevelsByOrdinal = new HashMap<Integer, SignalLevel>();

	public static enum NetworkType {
		UNKNOWN(R.string.no_internet_connection),
		WIFI(-1),
		TWO_G(R.string.network_type_twog),
		THREE_G(R.string.network_type_threeg),
		FOUR_G(R.string.network_type_fourg);

		private int labelRes;

		private NetworkType(int labelRes) {
			this.labelRes = labelRes;
			networkTypesByOrdinal.put(this.ordinal(), this);
		}

		public String getLabel() {
			Context cxt = OncamApplication.getContext();
			// Non-empty labels end with a trailing space; WIFI yields an empty string.
			return labelRes > 0 ? cxt.getResources().getString(labelRes) + " " : "";
		}

	}

	private static Map<Integer, NetworkType> networkTypesByOrdinal = new HashMap<Integer, NetworkType>();

	private ConnectivityManager connectivityManager;
	private TelephonyManager telephonyManager;
	private NetworkType networkType;
	private SignalLevel signalLevel;

	private ServiceState serviceState;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the
	 * singleton, so that thread must have one.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiUtils.logLn(TAG+" [SP][3118]  handleMessage(1) -:- msg.what ==> "+msg.what);
			switch (msg.what) {
				case MSG_WIFI_STATE:
					handler.removeMessages(MSG_WIFI_STATE);
					handler.removeMessages(MSG_CONNECTIVITY);
					updateNetworkState();
					break;
				case MSG_CONNECTIVITY:
					handler.removeMessages(MSG_WIFI_STATE);
					handler.removeMessages(MSG_CONNECTIVITY);
					updateNetworkState();
					break;
				default:
					break;
			}
		};
	};
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onSignalStrengthsChanged(android.telephony.SignalStrength signalStrength) {
			UiUtils.logLn(TAG+" [SP][3118]  onSignalStrengthsChanged(1) -:- signalStrength ==> "+signalStrength);
			updateSignalLevel(signalStrength);
		}

		;
	};

	/**
	 * NetworkStatus constructor.
	 */
	public NetworkStatus() {
		if (OncamApplication.getContext() != null) {
			connectivityManager = (ConnectivityManager)  OncamApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			telephonyManager = (TelephonyManager) OncamApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Signal-strength callbacks start as soon as the singleton exists.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		// These defaults stand until updateNetworkState finds an active connection; with none,
		// they are kept.
		signalLevel = SignalLevel.NO_NETWORK;
		networkType = NetworkType.UNKNOWN;
		updateNetworkState();

	}

	/**
	 * Handles a wifi state or connectivity broadcast.
	 */
	public void handleBroadcast(Context context, Intent intent) {
		String action = intent.getAction();

		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			// Wifi is connected or disconnected, update state and update Wifi RSSI
			Message msg = handler.obtainMessage(MSG_WIFI_STATE);
			msg.obj = intent;
			handler.sendMessage(msg);
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			Message msg = handler.obtainMessage(MSG_CONNECTIVITY);
			msg.obj = intent;
			handler.sendMessage(msg);
		}
	}

	// Singleton accessor method
	public static NetworkStatus getInstance() {
		// Created lazily on the first call, which must come from a thread with a Looper because of
		// the Handler field.
		if (instance == null) {
			synchronized (NetworkStatus.class) {
				if (instance == null) {
					instance = new NetworkStatus();
				}
			}
		}
		return instance;
	}

	/**
	 * Add a network listener
	 *
	 */
	public void addListener(NetworkListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
			listeners.notifyAll();
			// The new listener is called at once with the current state, inside the lock, rather
			// than waiting for the next change.
			listener.onNetworkChanged(networkType, signalLevel);
		}
	}

	public void removeListener(NetworkListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
			listeners.notifyAll();
		}
	}

	/**
	 * Updates network state and marries with the SignalStrength from the
	 * phone telephony info.
	 */
	public void updateNetworkState() {
		// With no active or connecting network, nothing is updated and no listener is notified.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
			// On mobile, the null strength resets the state to NO_NETWORK and UNKNOWN. Real values
			// arrive with the next signal-strength callback.
			int activeNetType = activeNetInfo.getType();
			if (activeNetType == ConnectivityManager.TYPE_WIFI) {
				updateWifiSignal();
			}
			else if (activeNetType == ConnectivityManager.TYPE_MOBILE) {
				// Check Subtype
				int netSubType = activeNetInfo.getSubtype();
				// Most info comes from the telephony info
				updateSignalLevel(null);
			}
		}
	}

	public boolean isWifiConnected() {
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
			int activeNetType = activeNetInfo.getType();
			return activeNetType == ConnectivityManager.TYPE_WIFI;
		}
		return false;
	}

	private void updateSignalLevel(SignalStrength signalStrength) {
		// Wi-Fi takes precedence over any cellular reading. Both paths notify listeners.
		if (isWifiConnected()) {
			// Wifi is connected
			updateWifiSignal();
		}
		else {
			if (signalStrength == null) {
				signalLevel =  SignalLevel.NO_NETWORK;
				networkType = NetworkType.UNKNOWN;
			}
			else {
				updateCellularSignal(signalStrength);
			}
			// updateCellularSignal only sets fields, so listeners are notified here.
			notifyListeners();
		}
	}

	private boolean isEvdoNetwork() {
		return telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_0
				|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_A
				|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_B;
	}

	private SignalLevel evdoSignalLevel(SignalStrength signalStrength) {
		if (signalStrength == null) {
			return null;
		}
		int evdoDbm = signalStrength.getEvdoDbm();
		int evdoSnr = signalStrength.getEvdoSnr();
		int evdoLevel = 0;
		int dbmLevel = 0;

		// EVDO dBm buckets: -65 or above is 4, -75 is 3, -90 is 2, -105 is 1, and anything lower
		// is 0.
		if (evdoDbm >= -65) {
			dbmLevel = 4;;
		} else if (evdoDbm >= -75) {
			dbmLevel = 3;
		} else if (evdoDbm >= -90) {
			dbmLevel = 2;
		} else if (evdoDbm >= -105) {
			dbmLevel = 1;
		} else {
			dbmLevel = 0;
		}

		if (evdoSnr >= 7) {
			evdoLevel = 4;
		} else if (evdoSnr >= 5) {
			evdoLevel = 3;
		} else if (evdoSnr >= 3) {
			evdoLevel = 2;
		} else if (evdoSnr >= 1) {
			evdoLevel = 1;
		} else {
			evdoLevel = 0;
		}

		// The weaker of the dBm and SNR levels wins. For example, -70 dBm (3) with SNR 2 (2) gives
		// 2, MEDIOCRE.
		evdoLevel = (evdoLevel >= dbmLevel) ? dbmLevel : evdoLevel;
		return SignalLevel.forLevel(evdoLevel);
	}

	private SignalLevel cdmaSignalLevel(SignalStrength signalStrength) {
		if (signalStrength == null) {
			return null;
		}
		int cdmaDbm = signalStrength.getCdmaDbm();
		int cdmaEcio = signalStrength.getCdmaEcio();
		int cdmaLevel = 0;
		int dbmLevel = 0;

		if (cdmaDbm >= -75) {
			dbmLevel = 4;;
		} else if (cdmaDbm >= -85) {
			dbmLevel = 3;
		} else if (cdmaDbm >= -95) {
			dbmLevel = 2;
		} else if (cdmaDbm >= -100) {
			dbmLevel = 1;
		} else {
			dbmLevel = 0;
		}

		// Ec/Io are in dB*10
		if (cdmaEcio >= -90) {
			cdmaLevel = 4;
		} else if (cdmaEcio >= -110) {
			cdmaLevel = 3;
		} else if (cdmaEcio >= -130) {
			cdmaLevel = 2;
		} else if (cdmaEcio >= -150) {
			cdmaLevel = 1;
		} else {
			cdmaLevel = 0;
		}

		// As for EVDO, the lower level wins. For example, -80 dBm (3) with Ec/Io -140 (1) gives 1,
		// POOR.
		cdmaLevel = (dbmLevel >= cdmaLevel) ? cdmaLevel : dbmLevel;
		return SignalLevel.forLevel(cdmaLevel);
	}

	private void updateCellularSignal(SignalStrength signalStrength) {
		if (signalStrength == null) {
			if (isWifiConnected()) {
				updateWifiSignal();
			}
			else {
				signalLevel = SignalLevel.NO_NETWORK;
			}
		}
		else {
			// Signal is rated only while mobile data is connected or connecting; otherwise type
			// and level reset.
			if (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED
					|| telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTING) {

				//Signal level
				int dataLevel = -1;
				//Get all of the CellInfo from the phone
				List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
				// getAllCellInfo may return null; the legacy readings below then decide.
				if (allCellInfo != null) {
					//Find the true signal level from the Registered CellInfo object
					for (int i = 0; i < allCellInfo.size(); i++) {
						CellInfo thisCell = allCellInfo.get(i);
						// The first registered GSM, CDMA or LTE cell decides. Other registered
						// cell kinds are passed over.
						if (thisCell.isRegistered()) {
							if (thisCell instanceof CellInfoGsm) {
								int networkType = telephonyManager.getNetworkType();
								this.setNetworkTypeFromRadio(networkType);
								//Unknown network type, so no signal level
								if (this.networkType == NetworkType.UNKNOWN) {
									signalLevel = SignalLevel.NO_NETWORK;
									// Returning here skips the fallback below and leaves
									// NO_NETWORK.
									return;
								}
								//This gets the true signal level for a GSM tower
								dataLevel = ((CellInfoGsm) thisCell).getCellSignalStrength().getLevel();
								break;
							} else if (thisCell instanceof CellInfoCdma) {
								int networkType = telephonyManager.getNetworkType();
								this.setNetworkTypeFromRadio(networkType);
								//Unknown network type, so no signal level
								if (this.networkType == NetworkType.UNKNOWN) {
									signalLevel = SignalLevel.NO_NETWORK;
									return;
								}
								//This gets the true signal level for a CDMA tower
								dataLevel = ((CellInfoCdma) thisCell).getCellSignalStrength().getLevel();
								break;
							} else if (thisCell instanceof CellInfoLte) {
								//LTE Network detected, so we can make this assumption
								CellInfoLte cellinfolte = (CellInfoLte) thisCell;
								// An LTE cell sets FOUR_G without consulting the radio network
								// type.
								this.networkType = NetworkType.FOUR_G;
								dataLevel = cellinfolte.getCellSignalStrength().getLevel();

								break;
							}
						}
					}
				}
				// CellSignalStrength.getLevel() values 0..4 map straight onto the constants, so 0
				// becomes NO_NETWORK.
				if (dataLevel >= 0) {
					this.signalLevel = SignalLevel.forLevel(dataLevel);
					return;

				}
				//Network Type
				int networkType = telephonyManager.getNetworkType();
				this.setNetworkTypeFromRadio(networkType);
				//Unknown network type, so no signal level
				if (this.networkType == NetworkType.UNKNOWN) {
					signalLevel = SignalLevel.NO_NETWORK;
				}
				//Get Signal Level On GSM Network
				else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
					// GSM Model "Bars" mapping to actual signal strengths here:
					int gsmSignalStrength = signalStrength.getGsmSignalStrength();

					// GSM strength is 0..31, with 99 meaning unknown. 16 and above is EXCELLENT,
					// 8..15 GOOD, 4..7 MEDIOCRE and 1..3 POOR; 0 or 99 means no signal.
					if (gsmSignalStrength > 0 && gsmSignalStrength != 99) {
						// Acceptable GSM value
						if (gsmSignalStrength >= 16) {
							signalLevel = SignalLevel.EXCELLENT;
						}
						else if (gsmSignalStrength >= 8) {
							signalLevel = SignalLevel.GOOD;
						}
						else if (gsmSignalStrength >= 4) {
							signalLevel = SignalLevel.MEDIOCRE;
						}
						else {
							signalLevel = SignalLevel.POOR;
						}
					}
					else {
						// No signal
						signalLevel = SignalLevel.NO_NETWORK;
					}
				}
				//Get Signal level On CDMA Network
				else {
					// check if it is in idle, and use EVDO level if not using voice
					if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE && isEvdoNetwork()) {
						// The EVDO rating is used only when no call is active and the radio is
						// EVDO; otherwise CDMA figures apply.
						signalLevel = evdoSignalLevel(signalStrength);
					}
					else {
						signalLevel = cdmaSignalLevel(signalStrength);
					}
				}
			}
			else {
				networkType = NetworkType.UNKNOWN;
				signalLevel = SignalLevel.NO_NETWORK;
			}
		}
	}

	private void setNetworkTypeFromRadio(int type) {
		//Set Network Type From Radio
		networkType = NetworkType.UNKNOWN;

		// networkType is reset to UNKNOWN just above, so any radio type not listed stays UNKNOWN.
		// Each map lookup returns the same constant as naming it directly.
		switch(type){
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				networkType = networkTypesByOrdinal.get(NetworkType.UNKNOWN.ordinal());
				break;

			//2G Network
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				networkType = networkTypesByOrdinal.get(NetworkType.TWO_G.ordinal());
				break;

			//3G Network
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_UMTS:
				networkType = networkTypesByOrdinal.get(NetworkType.THREE_G.ordinal());
				break;

			//4G Network
			case TelephonyManager.NETWORK_TYPE_LTE:
				networkType = networkTypesByOrdinal.get(NetworkType.FOUR_G.ordinal());
				break;

			default:
				break;
		}
	}

	private void updateWifiSignal() {
		// The type becomes WIFI even when getConnectionInfo returns null; the previous signal
		// level is then kept.
		networkType = networkTypesByOrdinal.get(NetworkType.WIFI.ordinal());
		// Now determine actual signal level. This version uses the Android signal level for our signal types.
		WifiManager wifiManager = (WifiManager) OncamApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			// Wifi is good
			int rssi = wifiInfo.getRssi();
			// Using the constant count as the bucket count yields 0..4, matching the ordinals, so
			// the strongest RSSI gives EXCELLENT. Adding a constant changes the buckets.
			int level = WifiManager.calculateSignalLevel(rssi, SignalLevel.values().length);
			signalLevel = SignalLevel.forLevel(level);
		}
		notifyListeners();
	}

	/**
	 * Listeners are called on whichever thread triggered the update.
	 */
	private void notifyListeners() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onNetworkChanged(networkType, signalLevel);
		}
	}
}
