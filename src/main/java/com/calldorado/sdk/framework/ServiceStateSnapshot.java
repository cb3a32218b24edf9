package com.calldorado.sdk.framework;

import android.telephony.ServiceState;

/**
 * Immutable bundle that keeps a ServiceState together with its NR connection state, displayed
 * network type and actual RadioNetworkType; each is final and set once in the constructor.
 */
class ServiceStateSnapshot {
	private final ServiceState serviceState;
	private final NetworkTypes.ConnectionState nrState;
	private final NetworkTypes.DisplayNetworkType displayedNetworkType;
	private final RadioNetworkType actualNetworkType;

	ServiceStateSnapshot(
			ServiceState serviceState,
			NetworkTypes.ConnectionState nrState,
			NetworkTypes.DisplayNetworkType displayedNetworkType,
			RadioNetworkType actualNetworkType) {
		// Arguments are stored without checks, so any getter may return null.
		this.serviceState = serviceState;
		this.nrState = nrState;
		this.displayedNetworkType = displayedNetworkType;
		this.actualNetworkType = actualNetworkType;
	}

	ServiceState getServiceState() {
		return serviceState;
	}

	NetworkTypes.ConnectionState getNrState() {
		return nrState;
	}

	NetworkTypes.DisplayNetworkType getDisplayedNetworkType() {
		return displayedNetworkType;
	}

	RadioNetworkType getActualNetworkType() {
		return actualNetworkType;
	}
}
