/*
 * Requeues a TokenChecker Dk check with a delay picked by an attempt counter kept as a string
 * under "DKRetryAttempts" in PreferenceStore. retryDkCheck reads the counter, and the posted task
 * increments it before queueing the check. resetDkRetryAttempts sets it back to 0 and clears
 * TokenChecker's error code.
 */
package com.calldorado.sdk.framework;

import android.content.Context;

class TokenCheckRetry {
	static final String TOKEN_CHECK_TAG = "TNAT_SDK_Token_Check";
	private static final int[] RETRY_DELAYS_MS = {2000, 4000}; //retry delay by attempt count; later attempts run without delay

	static int[] getRetryDelays() {
		return RETRY_DELAYS_MS;
	}

	/**
	 * A missing counter is stored as "0" and 0 is returned; a non-numeric value makes
	 * Integer.parseInt throw.
	 */
	static int getDkRetryAttempts(Context cont) {
		int retryAttempts = 0;
		String attemptCount = PreferenceStore.getString(cont, "DKRetryAttempts");

		if (attemptCount == null) {
			PreferenceStore.putString(cont, "DKRetryAttempts", "0");
		} else {
			retryAttempts = Integer.parseInt(attemptCount);
		}

		return (retryAttempts);
	}

	static void resetDkRetryAttempts(Context cont) {
		PreferenceStore.putString(cont, "DKRetryAttempts", "0");
		TokenChecker.clearErrorCode();
	}

	private static void incrementDkRetryAttempts(Context cont) {
		int attemptCount = 0;
		String attempts = PreferenceStore.getString(cont, "DKRetryAttempts");
		if (attempts != null) {
			attemptCount = Integer.parseInt(attempts);
		}
		PreferenceStore.putString(cont, "DKRetryAttempts", String.valueOf((attemptCount + 1)));
	}

	static void retryDkCheck(InitRequest initRequest) {
		try {
			int attempts = getDkRetryAttempts(initRequest.getContext());

			// Attempt 0 waits 2000 ms, attempt 1 waits 4000 ms, and attempt 2 or later runs at
			// once.
			long delay = 0L;
			if (attempts < RETRY_DELAYS_MS.length) {
				delay = RETRY_DELAYS_MS[attempts];
			}

			HandlerProvider.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// The counter rises only when the task runs, so retries scheduled before
						// that all read the same count and get the same delay.
						incrementDkRetryAttempts(initRequest.getContext());
						TokenChecker.queueDkCheck(initRequest.getContext(), initRequest.getDeploymentKey(), initRequest.shouldBroadcast(), initRequest.isFromInit());
					} catch (Exception e) {
						Logger.error(TOKEN_CHECK_TAG, e.getMessage(), e);
					}
				}
			}, delay);
		} catch (Exception e) {
			Logger.error(TOKEN_CHECK_TAG, "Error in DK check retry.", e);
		}

	}
}
