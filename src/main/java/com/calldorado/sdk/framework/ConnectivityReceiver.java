/*
 * Tracks Wi-Fi and mobile connectivity from three system broadcasts (connectivity change,
 * supplicant state change, Wi-Fi network state change) and rebroadcasts a ConnectionInfo snapshot
 * whenever the reported connection really changes. The supplicant and network-state handlers
 * record when each phase of a Wi-Fi join starts, giving time-to-IP and time-to-connect, which are
 * attached to the snapshot and then cleared by resetTimers. notifyConnectionState compares each
 * snapshot with the last reported type, BSSID and cell identifiers, held in static fields, and
 * only broadcasts and reports on a difference. All state is static and shared, register must run
 * before any event arrives, and unregister drops the last reported state.
 */
package com.calldorado.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 *
 * ConnectivityReceiver is responsible for handling and processing changes in connection state
 * and reporting to its listener.
 *
 */

class ConnectivityReceiver {

	/**
	 * Tag for every LogManager entry written by this class.
	 */
	private static final String TAG = "TUConnectivityReceiver";

	/**
	 * Set on the first OBTAINING_IPADDR event of a join attempt so later ones do not move
	 * ipObtainingTimestamp; resetTimers clears it.
	 */
	private static boolean ipAddressObtained = false;
	/**
	 * True between the first AUTHENTICATING event and the next OBTAINING_IPADDR or ASSOCIATED, so
	 * only the first authentication event stamps authenticatingTimestamp.
	 */
	private static boolean authenticating = false;
	/**
	 * Set by a Wi-Fi CONNECTING network state; while true, supplicant COMPLETED leaves the report
	 * to the CONNECTED network state handler.
	 */
	private static boolean connecting = false;
	/**
	 * Set only when CONNECTED follows CONNECTING or supplicant COMPLETED; the CONNECTIVITY_ACTION
	 * Wi-Fi branch returns early unless it is true.
	 */
	private static boolean connected = false;
	/**
	 * Lets a CONNECTED network state count as a real connection even when no CONNECTING state was
	 * seen in this attempt.
	 */
	private static boolean supplicantCompleted = false;

	/**
	 * Phase start times in milliseconds from System.currentTimeMillis; the min sentinel means the
	 * phase has not been seen in the current attempt.
	 */
	private static long connectingTimestamp = QosDefaults.getMinSentinel();
	private static long authenticatingTimestamp = QosDefaults.getMinSentinel();
	private static long ipObtainingTimestamp = QosDefaults.getMinSentinel();
	/**
	 * timeToIp is IP-obtaining time minus authenticating (or else connecting) time; timeToConnect
	 * is completion time minus IP-obtaining time. Example: authenticating at 1000, obtaining IP at
	 * 1600, completed at 1900 gives timeToIp 600 and timeToConnect 300.
	 */
	private static long timeToIp = QosDefaults.getMinSentinel();
	private static long timeToConnect = QosDefaults.getMinSentinel();

	// General
	private static String bssid = QosDefaults.getHalfMinSentinelText();
	/**
	 * Passed to ConnectionInformation.buildWifiReporter with each reported Wi-Fi or mobile change.
	 */
	private static boolean userConsent = false;
	// Mobile
	private static int connTechnology = QosDefaults.getMinSentinel();
	/**
	 * Cell values from the last reported mobile snapshot; notifyConnectionState compares new
	 * snapshots against them to decide whether to broadcast.
	 */
	private static int lac = QosDefaults.getMinSentinel();
	private static long cid = QosDefaults.getMinSentinel();
	private static int pci = QosDefaults.getMinSentinel();
	private static int psc = QosDefaults.getMinSentinel();
	private static int cpid = QosDefaults.getMinSentinel();
	private static int bsic = QosDefaults.getMinSentinel();
	private static int rfcn = QosDefaults.getMinSentinel();
	private static int bandwidth = QosDefaults.getMinSentinel();
	private static int meteredness = QosDefaults.getMinSentinel();

	// Broadcast field
	private static long lastTimestamp = QosDefaults.getMinSentinel();

	/**
	 * Last reported network type; UNKNOWN means nothing has been reported yet, and the next
	 * notification adopts its type as the baseline.
	 */
	private static NetworkType connectionState = NetworkType.UNKNOWN;
	/**
	 * Guards register and unregister so the receiver is added or removed at most once per cycle.
	 */
	private static boolean registered = false;

	/**
	 * Runs on the handler given at registration, so all events are handled in order on that one
	 * thread.
	 */
	private static BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// One timestamp per event, used for every phase time this event records or
				// computes.
				long supplicantStateChangeTimestamp = System.currentTimeMillis();

				// A null action makes the String switch throw, which the catch below logs.
				switch (action) {
					case ConnectivityManager.CONNECTIVITY_ACTION:
						NetworkInfo networkInfo1 = intent
								.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

						if (networkInfo1 == null) {
							return;
						}

						// The snapshot is built before filtering so the Wi-Fi branch can attach
						// timings to it.
						ConnectionInfo connectionInfo = createConnectionInfo(context,
								supplicantStateChangeTimestamp, ConnectionInformation
										.getConnectivityState(context));
						// Update timeToConnect and timeToIp when wifi is on and
						// connectivity state is changed
						if (UtilityFunctions.isWifi(connectionInfo.getNetworkType()) &&
								networkInfo1.getType() == ConnectivityManager.TYPE_WIFI) {
							// Wi-Fi connectivity changes are ignored until handleNetworkState has
							// marked the connection as made in this attempt.
							if (!connected) {
								return;
							}
							// Keeps a timeToConnect already computed by the state handlers; only
							// an unset or zero value is recomputed here.
							if (timeToConnect == QosDefaults.getMinSentinel() || timeToConnect == 0) {
								if (ipObtainingTimestamp != QosDefaults.getMinSentinel()) {
									timeToConnect = supplicantStateChangeTimestamp - ipObtainingTimestamp;
								} else {
									timeToConnect = QosDefaults.getMinSentinel();
								}
							}
							// With no known prior state or no Wi-Fi state permission, both timings
							// get the half-min sentinel, which marks them as not measurable rather
							// than just unset.
							if (connectionState == NetworkType.UNKNOWN || !UtilityFunctions.getWifiStatePermission()) {
								timeToConnect = QosDefaults.getHalfMinSentinel();
								timeToIp = QosDefaults.getHalfMinSentinel();
							}
							connectionInfo.setTimeToIp(timeToIp);
							connectionInfo.setTimeToConnect(timeToConnect);
							// Clearing after copying starts the next attempt fresh; it also clears
							// connected, so later Wi-Fi connectivity broadcasts return early until
							// the next CONNECTED.
							resetTimers();
						}

						/*
						 * notify only if networkinfo state is connected or there is
						 * no data service
						 */
						if (networkInfo1.getState() != NetworkInfo.State.CONNECTED &&
								(connectionInfo.getNetworkType() != NetworkType.CALL_SERVICE_ONLY &&
										connectionInfo.getNetworkType() != NetworkType.NONE &&
										connectionInfo.getNetworkType() != NetworkType.CALL_SERVICE_ONLY_ROAMING &&
										connectionInfo.getNetworkType() != NetworkType.NO_SERVICE)) {
							return;
						}

						// Duplicate broadcasts with an unchanged state reach here too;
						// notifyConnectionState filters them.
						notifyConnectionState(context, connectionInfo);
						break;

					case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
					 /*
					 * ipaddress, authenticating, connecting flags is required
					 * to calculate time to IP and time to connect for different
					 * WLAN operators Calculation of Time to IP and Time to
					 * connect happens in handleSupplicantState method.
					 */
						SupplicantState supplicantState = intent
								.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
						// Maps the supplicant state to a detailed state; both are passed because
						// the handler acts on specific pairs of them.
						NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supplicantState);
						handleSupplicantState(context, detailedState, supplicantState, supplicantStateChangeTimestamp);
						break;

					case WifiManager.NETWORK_STATE_CHANGED_ACTION:
						// This NetworkInfo describes the Wi-Fi network only; its state drives the
						// connecting and connected flags.
						NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
						if (networkInfo == null) {
							return;
						}
						handleNetworkState(context, networkInfo.getState(), supplicantStateChangeTimestamp);
						break;
					default:

						break;
				}
			} catch (Exception e) {
				// Any failure is logged and swallowed so one bad broadcast does not stop later
				// ones.
				LogManager.log(LogLevel.ERROR.code, TAG, "Error in conn receiver: " + e.getMessage(), e);
			}
		}
	};
	/**
	 * Serialises notifyConnectionState, the only method that reads and writes the reported state
	 * under this lock.
	 */
	private static final Object lock = new Object();


	/**
	 * Registers ConnectivityReceiver
	 *
	 * @param context
	 * @param consent user consent given
	 */
	protected static void register(final Context context, boolean consent) {
		// While registered, a repeat call does nothing, including the consent value;
		// setUserConsent changes consent directly.
		if (!registered) {
			setUserConsent(consent);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			// No broadcast permission is required, and onReceive runs on the handler from
			// HandlerProvider.
			context.registerReceiver(receiver, intentFilter,
					null, HandlerProvider.getHandler());
			registered = true;
		}
	}

	/**
	* Unregisters
	 * ConnectivityReceiver
	*/
	protected static void unregister(final Context context) {
		if (registered) {
			context.unregisterReceiver(receiver);
			// Clearing the reported type, BSSID, cell values and timestamp makes the first event
			// after the next register count as a new baseline.
			connectionState = NetworkType.UNKNOWN;
			bssid = QosDefaults.getHalfMinSentinelText();
			resetCellInfo();
			lastTimestamp = QosDefaults.getMinSentinel();
			registered = false;
		}
	}

	/**
	 * Stores whether the user has given consent
	 *
	 * @param givenConsent
	 */
	protected static void setUserConsent(boolean givenConsent) {
		// Read each time notifyConnectionState hands a change to buildWifiReporter.
		userConsent = givenConsent;
	}

	/**
	* Reset Mobile Network Info
	*/
	private static void resetCellInfo() {
		// Used on a switch to Wi-Fi, so stale cell values are not kept as the mobile baseline.
		connTechnology = QosDefaults.getMinSentinel();
		cid = QosDefaults.getMinSentinel();
		lac = QosDefaults.getMinSentinel();
		pci = QosDefaults.getMinSentinel();
		psc = QosDefaults.getMinSentinel();
		cpid = QosDefaults.getMinSentinel();
		bsic = QosDefaults.getMinSentinel();
		rfcn = QosDefaults.getMinSentinel();
		bandwidth = QosDefaults.getMinSentinel();
		meteredness = QosDefaults.getMinSentinel();
	}

	/**
	* Helper method for saving Mobile Connectivity Info
	*
	* @param newConnTechnology
	* @param newCid
	* @param newLac
	* @param newPci
	* @param newPsc
	* @param newCpid
	* @param newBsic
	* @param newRfcn
	* @param newBandwidth
	* @param newMeteredness
	*/

	private static void setCellInfo(int newConnTechnology, long newCid, int newLac, int newPci, int newPsc,
									int newCpid, int newBsic, int newRfcn, int newBandwidth, int newMeteredness) {
		// Stores the values later compared against, field by field, in the mobile branch of
		// notifyConnectionState.
		connTechnology = newConnTechnology;
		cid = newCid;
		lac = newLac;
		pci = newPci;
		psc = newPsc;
		cpid = newCpid;
		bsic = newBsic;
		rfcn = newRfcn;
		bandwidth = newBandwidth;
		meteredness = newMeteredness;
	}

	/**
	 * checks and passes Connectivity state with last update time to listener
	 *
	 * @param context
	 * @param results ConnectionInfo
	 */

	static void notifyConnectionState(final Context context, ConnectionInfo results) {
		// Reads and writes the last reported state as one step, so two callers cannot both
		// broadcast the same change.
		synchronized (lock) {
			try {
				NetworkType type = results.getNetworkType();
				NetworkType previousState = connectionState;

				// On the first call the new type becomes the baseline, but previousState stays
				// UNKNOWN, so a known type still differs below and is broadcast; an UNKNOWN type
				// returns without broadcasting.
				if (connectionState == NetworkType.UNKNOWN) {
					connectionState = type;
					if (type == NetworkType.UNKNOWN) {
						return;
					}
				}

				switch (type) {
					// Reached only after a known state, so a drop to UNKNOWN is always broadcast
					// and the snapshot's BSSID and cell values are stored.
					case UNKNOWN:
						connectionState = type;
						bssid = results.getBssid();
						setCellInfo(results.getConnTechnology(), results.getCid(), results.getLac(), results.getPci(),
								results.getPsc(), results.getCpid(), results.getBsic(), results.getRfcn(),
								results.getBandwidth(), results.getMeteredness());
						broadcastConnectionInfo(context, results);
						lastTimestamp = results.getTimestamp();
						break;
					case WIFI:
					case WIFI_ROAMING: {
						String newBssid = results.getBssid();
						// Wi-Fi is rebroadcast on a type change or a new BSSID, such as moving
						// between access points on one network; a null stored BSSID always counts
						// as new.
						if (previousState != type || ConnectivityReceiver.bssid == null
								|| !ConnectivityReceiver.bssid.equals(newBssid)) {
							connectionState = type;
							ConnectivityReceiver.bssid = newBssid;
							resetCellInfo();
							broadcastConnectionInfo(context, results);
							lastTimestamp = results.getTimestamp();
							// The true flag tells the reporter this snapshot is Wi-Fi.
							ConnectionInformation.buildWifiReporter(context, results, true, userConsent, lastTimestamp);
						}

						break;
					}
					case MOBILE:
					case MOBILE_ROAMING:
					case CALL_SERVICE_ONLY:
					case CALL_SERVICE_ONLY_ROAMING:
					case NO_SERVICE:
						int newConnTechnology = results.getConnTechnology();
						long newCid = results.getCid();
						int newLac = results.getLac();
						int newPci = results.getPci();
						int newPsc = results.getPsc();
						int newCpid = results.getCpid();
						int newBsic = results.getBsic();
						int newRfcn = results.getRfcn();
						int newBandwidth = results.getBandwidth();
						int newMeteredness = results.getMeteredness();
						// A mobile change is any difference in type or in one of these ten cell
						// values; other snapshot fields are not compared.
						if (previousState != type || cid != newCid || connTechnology != newConnTechnology ||
								lac != newLac || pci != newPci || rfcn != newRfcn || bandwidth != newBandwidth ||
								psc != newPsc || cpid != newCpid || bsic != newBsic || meteredness != newMeteredness) {
							connectionState = type;
							setCellInfo(newConnTechnology, newCid, newLac, newPci, newPsc, newCpid, newBsic, newRfcn,
									newBandwidth, newMeteredness);
							// An empty BSSID marks that no access point is current, so the next
							// Wi-Fi snapshot differs.
							ConnectivityReceiver.bssid = "";
							broadcastConnectionInfo(context, results);
							lastTimestamp = results.getTimestamp();
							// Only types that UtilityFunctions.isMobile accepts are passed to the
							// reporter; the other types here are broadcast only.
							if (UtilityFunctions.isMobile(type)) {
								ConnectionInformation.buildWifiReporter(context, results, false, userConsent,
										lastTimestamp);
							}
						}
						break;
					default:
						// Other types, such as ETHERNET or NONE, are broadcast only when the type
						// itself changes.
						if (previousState != type) {
							connectionState = type;
							bssid = "";

							broadcastConnectionInfo(context, results);
							lastTimestamp = results.getTimestamp();
						}
						break;

				}

			} catch (Exception e) {
				// Errors are logged and swallowed; the lock is still released when the block
				// exits.
				LogManager.log(LogLevel.ERROR.code, TAG, "Error in conn receiver: check conn state: "
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Records when each phase of a Wi-Fi join starts and, on supplicant COMPLETED, reports the
	 * join unless a CONNECTING network state has taken over the report.
	 */
	private static void handleSupplicantState(Context context, NetworkInfo.DetailedState detailedState,
											  SupplicantState supplicantState, long supplicantStateChangeTimestamp) {

		// When supplicant state changes

		if (detailedState == NetworkInfo.DetailedState.CONNECTING && supplicantState == SupplicantState.ASSOCIATING) {
			// A new association attempt or a full disconnect throws away partial timings from the
			// previous attempt.
			resetTimers();
		}

		if (detailedState == NetworkInfo.DetailedState.DISCONNECTED && supplicantState == SupplicantState.DISCONNECTED) {
			resetTimers();
		}

		// ASSOCIATED starts the measured join; authenticating is cleared so the first
		// authentication event after it stamps its own time.
		if (detailedState == NetworkInfo.DetailedState.CONNECTING && supplicantState == SupplicantState.ASSOCIATED) {
			resetTimers();
			connectingTimestamp = supplicantStateChangeTimestamp;
			authenticating = false;
			LogManager.log(LogLevel.DEBUG.code, TAG, "CONNECTING: " + supplicantStateChangeTimestamp,
					null);
		} else if (detailedState == NetworkInfo.DetailedState.AUTHENTICATING) {
			if (!authenticating) {
				authenticatingTimestamp = supplicantStateChangeTimestamp;
				authenticating = true;
				LogManager.log(LogLevel.DEBUG.code, TAG, "AUTHENTICATING: " + supplicantStateChangeTimestamp,
						null);
			}
		} else if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
			authenticating = false;
			if (!ipAddressObtained) {
				ipAddressObtained = true;
				ipObtainingTimestamp = supplicantStateChangeTimestamp;
				LogManager.log(LogLevel.DEBUG.code, TAG, "OBTAINING IP ADDRESS: " + supplicantStateChangeTimestamp, null);
				// Prefers the authentication start and falls back to association; with neither
				// seen, timeToIp stays unset.
				if (authenticatingTimestamp != QosDefaults.getMinSentinel()) {
					timeToIp = ipObtainingTimestamp - authenticatingTimestamp;
				} else if (connectingTimestamp != QosDefaults.getMinSentinel()) {
					timeToIp = ipObtainingTimestamp - connectingTimestamp;
				} else {
					timeToIp = QosDefaults.getMinSentinel();
				}
			}
		}

		if (supplicantState == SupplicantState.COMPLETED) {
			LogManager.log(LogLevel.DEBUG.code, TAG, "SupplicantState.COMPLETED: " + supplicantStateChangeTimestamp,
					null);
			supplicantCompleted = true;
			// When a CONNECTING network state was seen, the CONNECTED handler reports instead, so
			// the join is not reported twice.
			if (!connecting) {
				if (connectionState == NetworkType.UNKNOWN) {
					timeToConnect = QosDefaults.getHalfMinSentinel();
					timeToIp = QosDefaults.getHalfMinSentinel();
				} else if (ipObtainingTimestamp != QosDefaults.getMinSentinel()) {
					timeToConnect = supplicantStateChangeTimestamp - ipObtainingTimestamp;
				} else {
					timeToConnect = QosDefaults.getMinSentinel();
				}
				// Build Connection Information model
				if (UtilityFunctions.isWifi(ConnectionInformation.getConnectivityState(context))) {
					ConnectionInfo connectionInfo = createConnectionInfo(context, supplicantStateChangeTimestamp,
							ConnectionInformation.getConnectivityState(context));
					// Without Wi-Fi state permission both timings are replaced by the half-min
					// sentinel.
					connectionInfo.setTimeToIp(UtilityFunctions
							.getWifiStatePermission() ? timeToIp : QosDefaults.getHalfMinSentinel());
					connectionInfo.setTimeToConnect(UtilityFunctions
							.getWifiStatePermission() ? timeToConnect : QosDefaults.getHalfMinSentinel());
					// Clears timers and flags, including supplicantCompleted, once the values are
					// in the snapshot.
					resetTimers();

					notifyConnectionState(context, connectionInfo);
				}
			}
		}
	}

	/**
	 * Turns Wi-Fi network states into the connecting and connected flags and, on a confirmed
	 * CONNECTED, reports the join with its timings.
	 */
	private static void handleNetworkState(Context context, NetworkInfo.State networkInfoState,
										   long supplicantStateChangeTimestamp) {

		if (networkInfoState == NetworkInfo.State.DISCONNECTING ||
				networkInfoState == NetworkInfo.State.DISCONNECTED) {
			LogManager.log(LogLevel.DEBUG.code, TAG, "NetworkInfo.State.CONNECTING: ",
					null);
			// Disconnecting ends the attempt; timeToConnect gets the half-min sentinel until a
			// later state sets it again.
			connected = false;
			connecting = false;
			timeToConnect = QosDefaults.getHalfMinSentinel();
		}


		if (networkInfoState == NetworkInfo.State.CONNECTING) {
			LogManager.log(LogLevel.DEBUG.code, TAG, "NetworkInfo.State.CONNECTING: ",
					null);
			connecting = true;
		}

		if (networkInfoState == NetworkInfo.State.CONNECTED) {
			LogManager.log(LogLevel.DEBUG.code, TAG, "NetworkInfo.State.CONNECTED: ",
					null);
			// CONNECTED only counts if CONNECTING or supplicant COMPLETED came first in this
			// attempt; otherwise both flags are cleared and nothing is reported.
			if (connecting || supplicantCompleted) {
				connected = true;
				if (connectionState == NetworkType.UNKNOWN) {
					timeToConnect = QosDefaults.getHalfMinSentinel();
					timeToIp = QosDefaults.getHalfMinSentinel();
				} else if (ipObtainingTimestamp != QosDefaults.getMinSentinel()) {
					// Example: IP obtaining stamped at 5000 and CONNECTED at 5250 gives
					// timeToConnect 250.
					timeToConnect = supplicantStateChangeTimestamp - ipObtainingTimestamp;
				} else {
					timeToConnect = QosDefaults.getMinSentinel();
				}

				NetworkType currentState = ConnectionInformation.getConnectivityState(context);
				if (UtilityFunctions.isWifi(currentState)) {
					ConnectionInfo connectionInfo = createConnectionInfo(context, supplicantStateChangeTimestamp,
							currentState);
					connectionInfo.setTimeToIp(UtilityFunctions
							.getWifiStatePermission() ? timeToIp : QosDefaults.getHalfMinSentinel());
					connectionInfo.setTimeToConnect(UtilityFunctions
							.getWifiStatePermission() ? timeToConnect : QosDefaults.getHalfMinSentinel());
					// Resetting after copying means a later COMPLETED or connectivity broadcast in
					// the same attempt finds no timings and no connected flag.
					resetTimers();

					notifyConnectionState(context, connectionInfo);
				}
			} else {
				connected = false;
				connecting = false;
			}
		}
	}

	/**
	 * Clears every phase time, timing and flag; called when an attempt starts or ends, after each
	 * timed report, and by setConnectionInfo.
	 */
	private static void resetTimers() {
		connectingTimestamp = QosDefaults.getMinSentinel();
		authenticatingTimestamp = QosDefaults.getMinSentinel();
		timeToIp = QosDefaults.getMinSentinel();
		ipObtainingTimestamp = QosDefaults.getMinSentinel();
		timeToConnect = QosDefaults.getMinSentinel();
		authenticating = false;
		connected = false;
		connecting = false;
		supplicantCompleted = false;
		ipAddressObtained = false;
	}

	private static void broadcastConnectionInfo(Context context, ConnectionInfo connectionInfo) {
		// Sends through BroadcastDispatcher rather than the system, with one extra per snapshot
		// field.
		BroadcastDispatcher.getInstance(context).sendBroadcast(buildConnectionIntent(connectionInfo));
	}

	/**
	 * Helper method for building Intent
	 *
	 * @param connectionInfo
	 */

	static Intent buildConnectionIntent(ConnectionInfo connectionInfo) {
		// Flattens the snapshot into extras under the key names from BroadcastKeys; receivers must
		// read with the same keys, and the network type travels as its rep number.
		Intent i = new Intent();
		Intent intent = i;
		intent.setAction(BroadcastKeys.connectionAction());
		intent.putExtra(BroadcastKeys.connectionTypeKey(), connectionInfo.getNetworkType().getRepNumber());
		intent.putExtra(BroadcastKeys.ssidKey(), connectionInfo.getSsid());
		intent.putExtra(BroadcastKeys.bsicKey(), connectionInfo.getBsic());
		intent.putExtra(BroadcastKeys.bssidKey(), connectionInfo.getBssid());
		intent.putExtra(BroadcastKeys.cidKey(), connectionInfo.getCid());
		intent.putExtra(BroadcastKeys.wifiFrequencyKey(), connectionInfo.getWifiFrequency());
		intent.putExtra(BroadcastKeys.lacKey(), connectionInfo.getLac());
		intent.putExtra(BroadcastKeys.mccKey(), connectionInfo.getMcc());
		intent.putExtra(BroadcastKeys.mncKey(), connectionInfo.getMnc());
		intent.putExtra(BroadcastKeys.rfcnKey(), connectionInfo.getRfcn());
		intent.putExtra(BroadcastKeys.pciKey(), connectionInfo.getPci());
		intent.putExtra(BroadcastKeys.networkOperatorKey(), connectionInfo.getNetworkOperator());
		intent.putExtra(BroadcastKeys.wifiRssiKey(), connectionInfo.getWifiRssi());
		intent.putExtra(BroadcastKeys.connTechnologyKey(), connectionInfo.getConnTechnology());
		intent.putExtra(BroadcastKeys.wifiLinkSpeedKey(), connectionInfo.getWifiLinkSpeed());
		intent.putExtra(BroadcastKeys.simOperatorKey(), connectionInfo.getSimOperator());
		intent.putExtra(BroadcastKeys.timestampKey(), connectionInfo.getTimestamp());
		intent.putExtra(BroadcastKeys.pscKey(), connectionInfo.getPsc());
		intent.putExtra(BroadcastKeys.bandwidthKey(), connectionInfo.getBandwidth());
		intent.putExtra(BroadcastKeys.cpidKey(), connectionInfo.getCpid());
		intent.putExtra(BroadcastKeys.nrStateKey(), connectionInfo.getNrState());
		intent.putExtra(BroadcastKeys.nrBearerKey(), connectionInfo.getNrBearer());
		intent.putExtra(BroadcastKeys.nrFrequencyRangeKey(), connectionInfo.getNrFrequencyRange());
		intent.putExtra(BroadcastKeys.roamingStateKey(), connectionInfo.getRoamingState());
		intent.putExtra(BroadcastKeys.meterednessKey(), connectionInfo.getMeteredness());
		intent.putExtra(BroadcastKeys.dataSimSlotKey(), connectionInfo.getDataSimSlot());
		intent.putExtra(BroadcastKeys.voiceSimSlotKey(), connectionInfo.getVoiceSimSlot());
		intent.putExtra(BroadcastKeys.carrierAggregationKey(), connectionInfo.getCarrierAggregation());
		intent.putExtra(BroadcastKeys.duplexModeKey(), connectionInfo.getDuplexMode());
		intent.putExtra(BroadcastKeys.cellBandwidthsKey(), connectionInfo.getCellBandwidths());
		intent.putExtra(BroadcastKeys.cellBandsKey(), connectionInfo.getCellBands());
		intent.putExtra(BroadcastKeys.wifiChannelWidthKey(), connectionInfo.getWifiChannelWidth());
		intent.putExtra(BroadcastKeys.wifiStandardKey(), connectionInfo.getWifiStandard());
		intent.putExtra(BroadcastKeys.wifiSecurityKey(), connectionInfo.getWifiSecurity());
		intent.putExtra(BroadcastKeys.wifiCenterFrequencyKey(), connectionInfo.getWifiCenterFrequency());
		intent.putExtra(BroadcastKeys.wifiMaxLinkSpeedKey(), connectionInfo.getWifiMaxLinkSpeed());
		intent.putExtra(BroadcastKeys.dataConnectionStateKey(), connectionInfo.getDataConnectionState());
		intent.putExtra(BroadcastKeys.supplicantStateKey(), connectionInfo.getSupplicantState());
		intent.putExtra(BroadcastKeys.timeToIpKey(), connectionInfo.getTimeToIp());
		intent.putExtra(BroadcastKeys.timeToConnectKey(), connectionInfo.getTimeToConnect());

		return intent;
	}

	/**
	 * Method for setting connection information
	 *
	 * @param timestamp
	 * @param newCid
	 * @param newLac
	 * @param newConnTechnology
	 * @param newPci
	 * @param newPsc
	 * @param newCpid
	 * @param newBsic
	 * @param newRfcn
	 * @param newBandwidth
	 * @param newBssid
	 * @param newMeteredness
	 * @param newConnState
	 */

	protected static void setConnectionInfo(long timestamp, long newCid, int newLac, int
			newConnTechnology, int newPci, int newPsc, int newCpid, int newBsic, int newRfcn,
											int newBandwidth, String newBssid, int newMeteredness,
											NetworkType newConnState) {
		// Seeds the reported state from outside, so the next notifyConnectionState compares
		// against these values, and clears any timings in progress.
		lastTimestamp = timestamp;
		setCellInfo(newConnTechnology, newCid, newLac, newPci, newPsc, newCpid, newBsic, newRfcn,
				newBandwidth, newMeteredness);
		bssid = newBssid;
		connectionState = newConnState;
		resetTimers();
	}

	/**
	 * Method for getting last updated timestamp
	 */
	protected static long getLastTimestamp() {
		// Time of the last broadcast or seeded snapshot; the min sentinel before any and after
		// unregister.
		return lastTimestamp;
	}

	/**
	 * method to gather ConnectionInfo Intent content and create a single object that
	 * represents all the network info data
	 *
	 * @param context
	 * @param scts
	 * @param connState
	 */

	protected static ConnectionInfo createConnectionInfo(Context context, long scts, NetworkType connState) {
		TelephonyManager _telephonyHandler;
		try {
			// When the accessor throws, SimStore is updated with a null manager instead of
			// failing.
			_telephonyHandler = TelephonyAccessor.getInstance().getTelephonyManager();
		} catch (TelephonyException e) {
			_telephonyHandler = null;
		}

		SimStore.getInstance(context).updateFromTelephony(_telephonyHandler);

		// Wi-Fi types use the Wi-Fi builder, the four mobile and call-service types use the mobile
		// builder, and every other type, ETHERNET included, gets the default snapshot.
		if (UtilityFunctions.isWifi(connState)) {
			return ConnectionBase.createWifiConnectionInfo(context, scts, connState);
		} else if (connState == NetworkType.MOBILE || connState == NetworkType.CALL_SERVICE_ONLY ||
				connState == NetworkType.MOBILE_ROAMING || connState == NetworkType.CALL_SERVICE_ONLY_ROAMING) {
			return ConnectionBase.createMobileConnectionInfo(context, scts, connState);
		} else if (connState == NetworkType.ETHERNET) {
			return ConnectionBase.createDefaultConnectionInfo(scts, connState);
		}

		return ConnectionBase.createDefaultConnectionInfo(scts, connState);
	}
}
