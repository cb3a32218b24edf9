/*
 * Tracks whether the host app is in the foreground or background from activity lifecycle events,
 * and reacts to each transition. It updates static state that all instances share, records the
 * change time and calls into NatManager. register adds the callbacks to the Application once,
 * guarded by FrameworkState.isRegistered, and also adds a receiver that calls NatManager.stopNat
 * on power-off; unregister reverses both and clears session info. onActivityStarted and
 * onActivityStopped post work to HandlerProvider that marks each activity as started or stopped in
 * activityStates and, unless a configuration change is in progress, runs checkBackgroundChange.
 * That check treats the app as background when no tracked activity is started, and falls back to
 * process importance from ActivityManager before any activity has been seen.
 */
package com.calldorado.sdk.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A component class to detect changes in the main lifecycle of the application and notify the SDK if something happens **/
class AppBackgroundCheck implements Application.ActivityLifecycleCallbacks {
	private static String TAG = "TNAT_SDK_BackgroundCheck";
	// In the beggining of the application, appState is UNKNOWN.
	private static int appState = NetworkTypes.ProcessState.UNKNOWN.getCode();
	/**
	 * Set when a stopping activity reports a configuration change and cleared by the next start,
	 * so the stop and restart of a recreated activity both skip the background check.
	 */
	private static boolean changingConfigurations = false;
	/**
	 * Set on entering background only if the SDK was running then, or by checkAppState when the
	 * process is not foreground; the next foreground check consumes it and calls
	 * NatManager.resumeSdk.
	 */
	private static boolean pendingBackground = false;
	private static BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		private String actionShutdown = Intent.ACTION_SHUTDOWN;
		private String actionQuickboot = "android.intent.action.QUICKBOOT_POWEROFF";

		@Override
		public void onReceive(Context context, Intent intent) {
			// The standard shutdown action and the quickboot power-off action are handled the same
			// way.
			if (intent.getAction().equals(actionShutdown) || intent.getAction().equals(actionQuickboot)) {
				Logger.debug(TAG, "Phone is shutting down");
				NatManager.stopNat(true, false, true, false);
			}
		}
	};
	/**
	 * Keyed by activity.toString(), with value 1 after start and 0 after stop; entries are
	 * overwritten rather than removed, and constructing an AppBackgroundCheck replaces the whole
	 * map.
	 */
	static HashMap<String, Integer> activityStates = new HashMap<>();
	private static boolean isChangingConfigurations() {
		return changingConfigurations;
	}

	private static void setChangingConfigurations(Boolean changingConfigurations) {
		AppBackgroundCheck.changingConfigurations = changingConfigurations;
	}

	/** Registers the ActivityLifecycleCallback to allow getting notified of lifecycle events on application level **/
	static void register(Context context, AppBackgroundCheck callbacks) throws TUException {
		// Only an Application can register lifecycle callbacks, so any other context, including
		// null, throws TUException.
		if (context instanceof Application) {
			// The registered flag makes repeat calls no-ops, so callbacks and the shutdown
			// receiver are added at most once until unregister clears the flag.
			if (!FrameworkState.isRegistered()) {
				((Application) context).registerActivityLifecycleCallbacks(callbacks);
				FrameworkState.setRegistered(true);
				registerShutdownReceiver(context);
			}
		} else {
			throw new TUException("Context passed into SDK is missing or not an application context.");
		}
	}

	/** Registers the session's callbacks (FrameworkState.getSessionInfo) where no TUException may pass: a context that is not the application is logged **/
	static void registerActivityCallbacks(Context context) {
		try {
			// The session info object serves as the callbacks instance, so unregister needs that
			// same object to remove them.
			register(context, FrameworkState.getSessionInfo());
		} catch (TUException e) {
			Logger.error(TAG, e.getMessage(), e);
		}
	}

	private static void registerShutdownReceiver(Context context) {
		try {
			String actionShutdown = Intent.ACTION_SHUTDOWN;
			String actionQuickboot = "android.intent.action.QUICKBOOT_POWEROFF";
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(actionShutdown);
			intentFilter.addAction(actionQuickboot);
			// The receiver runs on HandlerProvider's handler; a failure here is only logged and
			// leaves the lifecycle callbacks registered.
			context.registerReceiver(shutdownReceiver, intentFilter, null, HandlerProvider.getHandler());
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage(), e);
		}
	}

	private static void unregisterShutdownReceiver(Context context) {
		try {
			// Android throws IllegalArgumentException for a receiver that was never registered,
			// and that is logged and ignored here.
			context.unregisterReceiver(shutdownReceiver);
		} catch (Exception e) {
			Logger.error(TAG, "Unregister shutdown: " + e.getMessage(), e);
		}
	}

	/** Unregisters the ActivityLifecycleCallback **/
	static void unregister(Context context, AppBackgroundCheck callbacks) throws TUException {
		if (context instanceof Application) {
			if (FrameworkState.isRegistered()) {
				((Application) context).unregisterActivityLifecycleCallbacks(callbacks);
				FrameworkState.setRegistered(false);
				FrameworkState.clearSessionInfo();
				unregisterShutdownReceiver(context);
			}
		} else {
			throw new TUException("Context passed into SDK is missing or not an application context.");
		}
	}

	/** Detects current application state Background/Foreground
	 * @return state **/
	static int detectAppState(Context context) {
		// Stays UNKNOWN when there is no ActivityManager, when the process list is null or empty,
		// or when no entry qualifies.
		int state = NetworkTypes.ProcessState.UNKNOWN.getCode();

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processList = null;

		if (activityManager != null) {
			processList = activityManager.getRunningAppProcesses();
		}

		if (processList != null && processList.size() > 0) {
			for (ActivityManager.RunningAppProcessInfo process : processList) {
				// Up to API 22 only this application's own process is considered
				if ((Build.VERSION.SDK_INT > 22) || (process.processName.equalsIgnoreCase(context.getPackageName()))) {
					// Foreground means IMPORTANCE_FOREGROUND or, from API 23, also
					// IMPORTANCE_FOREGROUND_SERVICE; any other importance returns BACKGROUND.
					if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
							(Build.VERSION.SDK_INT < 23 || process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE)) {
						return NetworkTypes.ProcessState.BACKGROUND.getCode();
					} else {
						return NetworkTypes.ProcessState.FOREGROUND.getCode();
					}
				}
			}
		}

		return state;
	}

	static void checkAppState(Context context) {
		int newProcessState = detectAppState(context);
		// UNKNOWN counts as background here; fromInit=true means only pendingBackground can
		// change, so no NatManager or preference calls happen.
		boolean isBackground = newProcessState != NetworkTypes.ProcessState.FOREGROUND.getCode();
		AppBackgroundCheck.appState = newProcessState;
		updateBackgroundState(isBackground, true);
	}

	static int getAppState() {
		return appState;
	}

	/** Checks whether the app state is anything other than foreground
	 * @return running in the background or not **/
	static boolean isInBackground() {
		return getAppState() != NetworkTypes.ProcessState.FOREGROUND.getCode();
	}


	/** Updates the NatManager stop/start sequence when the app changes state from foreground/background
	 * @param fromInit modifies only the pending background if true **/
	static void updateBackgroundState(boolean isAppInBackground, boolean fromInit) {

		// With fromInit the call can only set pendingBackground, never clear it, and returns
		// before touching appState.
		if (isAppInBackground && fromInit) {
			pendingBackground = true;
		}
		if (fromInit) {
			return;
		}

		AppBackgroundCheck.appState = isAppInBackground ? NetworkTypes.ProcessState.BACKGROUND.getCode() : NetworkTypes.ProcessState.FOREGROUND.getCode();

		// Stored in whole seconds, e.g. 12345 ms becomes 12.
		PreferenceStore.putLong(FrameworkState.getAppContext(), "StateChangeTime", System.currentTimeMillis() / 1000);
		// The passive OnEnteringForeground test and the connection save happen only on foreground
		// transitions, while refreshLocation runs in both directions; nothing runs unless the SDK
		// is running.
		if (SdkStatus.isRunning()) {
			TelephonyAccessor.getInstance().refresh();

			if (appState == NetworkTypes.ProcessState.FOREGROUND.getCode()) {
				NatManager.insertPassiveTest(System.currentTimeMillis(), true, EventType.OnEnteringForeground, FrameworkState.getLastKnownConnectionId(), null);

				if (!NatManager.isSameConnection()) {
					NatManager.saveCurrentConnection();
				}
			}
			NatManager.refreshLocation();
		}
	}

	/** Initialize activityState HashMap **/
	protected AppBackgroundCheck() {
		// Replaces the static map, so states recorded before this instance was created are
		// discarded.
		initActivityStates();
	}

	private void initActivityStates() {
		activityStates = new HashMap<>();
	}


	/** Checks activity states and determines whether application is on background **/
	static boolean isAppInBackground(Context context) {
		// Any started activity means foreground, e.g. {A=0, B=1} returns false while {A=0} returns
		// true; an empty map defers to detectAppState, where UNKNOWN also counts as background.
		if (!activityStates.isEmpty()) {
			for (Map.Entry<String, Integer> entry : activityStates.entrySet()) {
				if (entry.getValue() == 1) {
					return false;
				}
			}

			return true;
		}

		return detectAppState(context) != NetworkTypes.ProcessState.FOREGROUND.getCode();
	}

	/** Executes new state action **/
	private static void checkBackgroundChange() {
		try {
			// pendingBackground is captured from SdkStatus before updateBackgroundState runs; a
			// foreground result with nothing pending does nothing, so appState keeps its last
			// value.
			if (isAppInBackground(FrameworkState.getAppContext())) {
				Logger.log(LogLevel.INFO.code, TAG, "Application has entered background", null);
				pendingBackground = SdkStatus.isRunning();
				updateBackgroundState(true, false);
			}
			else if (pendingBackground) {
				pendingBackground = false;
				// An empty in-memory token is refilled from PreferenceStore before resuming.
				if (FrameworkState.getDeploymentToken().equals("")){
					FrameworkState.setDeploymentToken(PreferenceStore.getDeploymentKey(FrameworkState.getAppContext()));
				}
				NatManager.resumeSdk(FrameworkState.getAppContext(), FrameworkState.getDeploymentToken());
			}
		}
		catch (Exception e){
			// Exceptions are printed and swallowed so the posted lifecycle work never propagates
			// them.
			e.printStackTrace();
		}
	}

	/**
	 * Only BACKGROUND can be limited, and it is limited unless background location mode is ON, the
	 * config does not ignore the checks and the permission is granted; e.g. BACKGROUND with mode
	 * ON, ignore false and permission granted returns false, and FOREGROUND or UNKNOWN always
	 * return false.
	 */
	static boolean isBackgroundLimited(int processState) {
		if (processState == NetworkTypes.ProcessState.BACKGROUND.getCode()) {
			boolean background = SdkStatus.getBackgroundLocationMode() == SdkStatus.MODE_ON &&
					!FrameworkState.getConfig().ignoreBackgroundLocationChecks;

			if (background) {
				background = UtilityFunctions.checkBackgroundLocationPermission(FrameworkState.getAppContext());
			}

			return !background;
		}
		return false;
	}

	static long timeSinceStart(Context context, long callStarted) {
		// A stored 0 for "dev_config_3" yields the min sentinel; otherwise the result is
		// callStarted minus that value, e.g. 5000 - 2000 = 3000.
		long firstTimerStart = PreferenceStore.getLong(context, "dev_config_3");

		if (firstTimerStart == 0) {
			return QosDefaults.getMinSentinel();
		} else {
			long diff = callStarted - firstTimerStart;
			return diff;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(final Activity activity) {
		HandlerProvider.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Marking the activity started before the check lets isAppInBackground see it;
					// the flag is cleared afterwards, so only the first start after a
					// configuration change skips the check.
					activityStates.put(activity.toString(), 1);
					if (!isChangingConfigurations()) {
						checkBackgroundChange();
					}
					setChangingConfigurations(false);
				} catch (Exception e) {
					Logger.error("onActivityStarted", "Error in onActivityStarted: " + e.getMessage(), e);
				}
			}
		});
	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(final Activity activity) {
		HandlerProvider.post(new Runnable() {
			@Override
			public void run() {
				try {
					activityStates.put(activity.toString(), 0);
					// A stop caused by a configuration change sets the flag first, so neither this
					// stop nor the recreated activity's start is reported as a background change.
					if (activity.isChangingConfigurations()){
						setChangingConfigurations(true);
					}
					if (!isChangingConfigurations()) {
						checkBackgroundChange();
					}
				} catch (Exception e) {
					Logger.error("onActivityStopped", "Error in onActivityStopped: " + e.getMessage(), e);
				}
			}
		});
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}
}
