/*
 * Takes one light-sensor reading on demand and caches it briefly. startListening registers a
 * listener on the HandlerProvider handler. The first event unregisters it, range-checks the lux
 * value, maps the accuracy to a SensorStatus code, stamps the time and notifies each queued
 * LuxListener once. getLux and getAccuracy return the cached values only within five seconds of
 * that reading and return markers otherwise. All state is static and shared across callers.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class LightSensorReader {
    private static SensorManager sensorManager;
    private static Sensor lightSensor;
    /**
     * Until a reading arrives this holds the half-min sentinel, the same value getLux returns for
     * a stale reading.
     */
    private static float lastLux = ((float) QosDefaults.getHalfMinSentinel());
    private static long lastLuxTimestamp = 0;
    private static final int LUX_VALIDITY_MS = 5000;
    /**
     * Guards against registering twice while a reading is pending, and is cleared by
     * stopListening.
     */
    private static boolean listening = false;
    private static int lastAccuracy = NetworkTypes.SensorStatus.NOT_PERFORMED.getCode();
    /**
     * A copy-on-write list, so onSensorChanged can remove entries while iterating over a snapshot.
     */
    private static final List<LuxListener> pendingListeners = new CopyOnWriteArrayList<>();

    interface LuxListener {
        void onLuxAvailable(float lux, int accuracy);
    }

    /**
     * Maps SensorManager accuracy constants (-1 no contact, 0 unreliable, 1–3 low to high) to
     * SensorStatus codes. Any other value maps to UNKNOWN.
     */
    private static int toSensorStatus(int rawAccuracy) {
        switch (rawAccuracy) {
            case -1:
                return NetworkTypes.SensorStatus.SENSOR_STATUS_NO_CONTACT.getCode();
            case 0:
                return NetworkTypes.SensorStatus.SENSOR_STATUS_UNRELIABLE.getCode();
            case 1:
                return NetworkTypes.SensorStatus.SENSOR_STATUS_LOW.getCode();
            case 2:
                return NetworkTypes.SensorStatus.SENSOR_STATUS_MEDIUM.getCode();
            case 3:
                return NetworkTypes.SensorStatus.SENSOR_STATUS_HIGH.getCode();
            default:
                return NetworkTypes.SensorStatus.UNKNOWN.getCode();
        }
    }

    private static SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                // Unregistering first makes this a one-shot reading, so later events cannot
                // overwrite the value being delivered.
                LightSensorReader.stopListening();
                LightSensorReader.lastLux = event.values[0];
                LightSensorReader.lastAccuracy = LightSensorReader.toSensorStatus(event.accuracy);
                // Readings outside 0–150,000 lux are replaced by the min sentinel and are still
                // timestamped and delivered.
                if (LightSensorReader.lastLux < 0.0f || LightSensorReader.lastLux > 150000.0f) {
                    LightSensorReader.lastLux = (float) QosDefaults.getMinSentinel();
                }
                LightSensorReader.lastLuxTimestamp = SystemClock.elapsedRealtime();
                for (LuxListener pendingListener : LightSensorReader.pendingListeners) {
                    pendingListener.onLuxAvailable(LightSensorReader.lastLux, LightSensorReader.lastAccuracy);
                    // Each listener fires once and is dropped. One set after a reading arrives
                    // waits for the next startListening.
                    LightSensorReader.pendingListeners.remove(pendingListener);
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, "LReading", "Exception during l reading", e);
            }
        }
    };

    static void startListening(Context ctx) {
        try {
            if (!listening) {
                listening = true;
                if (sensorManager == null) {
                    sensorManager = (SensorManager) ctx.getSystemService("sensor");
                }
                if (sensorManager != null) {
                    if (lightSensor == null) {
                        // Sensor type 5 is Sensor.TYPE_LIGHT. The lookup result is cached for
                        // later starts.
                        lightSensor = sensorManager.getDefaultSensor(5);
                    }
                    // Rate 3 is SensorManager.SENSOR_DELAY_NORMAL. Events arrive on the
                    // HandlerProvider handler's thread.
                    sensorManager.registerListener(sensorListener, lightSensor, 3, HandlerProvider.getHandler());
                }
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, "LReading", "Exception during l reading start", e);
        }
    }

    private static void stopListening() {
        if (listening) {
            if (sensorManager != null) {
                if (lightSensor != null) {
                    sensorManager.unregisterListener(sensorListener, lightSensor);
                } else {
                    sensorManager.unregisterListener(sensorListener);
                }
            }
            listening = false;
        }
    }

    /**
     * Returns the cached lux if it is under five seconds old, otherwise the half-min sentinel.
     */
    static float getLux() {
        if (isLuxFresh()) {
            return lastLux;
        }
        return (float) QosDefaults.getHalfMinSentinel();
    }

    private static boolean isLuxFresh() {
        if (SystemClock.elapsedRealtime() < lastLuxTimestamp + LUX_VALIDITY_MS) {
            return true;
        }
        return false;
    }

    /**
     * Queues a listener that fires on the next reading. It does not start the sensor, so
     * startListening must also be called.
     */
    static void setLuxListener(LuxListener listener) {
        pendingListeners.add(listener);
    }

    static int getAccuracy() {
        if (isLuxFresh()) {
            return lastAccuracy;
        }
        return NetworkTypes.SensorStatus.NOT_PERFORMED.getCode();
    }
}
