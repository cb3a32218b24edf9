package com.calldorado.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Receiver for the intent that's broadcast when scan results are available/have been updated
 */
class WifiScanReceiver extends BroadcastReceiver {

   static String LOG_TAG = "TNAT_LISTENER_Wifi";

   /**
    * The start time seeds the throttle. A value within 10 s of the first broadcast causes that
    * broadcast to be ignored.
    */
   protected WifiScanReceiver(long lastScanTime) {
      super();
      this.lastScanTime = lastScanTime;
   }

   private long lastScanTime;
   /**
    * A value of -1 means no result has been accepted yet, and the age check below stays off until
    * one is.
    */
   private long lastResultTime = -1;

   // Ensure incoming broadcasts are not processed more often than needed
   private static final int MIN_SCAN_INTERVAL_MS = 10_000; // 10 s
   private static final long SCAN_RESULT_MAX_AGE_MS = 10 * 60 * 1000;  // unchanged scan results are recorded again once the last result is older than this

   double lastLatitude = QosDefaults.getMinSentinel();
   double lastLongitude = QosDefaults.getMinSentinel();
   double latitude = QosDefaults.getMinSentinel();
   double longitude = QosDefaults.getMinSentinel();
   List<ScanResult> scanResults;
   List<ScanResult> sortedScanResults;

   /**
    * Bubble sort into descending signal level, done in place: the given list is reordered and
    * returned. Equal levels are never swapped, and an empty or one-item list is returned
    * unchanged.
    */
   private List<ScanResult> sortByLevel(List<ScanResult> results) {

      boolean sort = true;
      while (sort) {

         sort = false;

         // traverse the list and swap any out-of-order elements
         for (int i = 0; i < results.size() - 1; i++) {

            ScanResult current = results.get(i);
            ScanResult next = results.get(i + 1);

            if (current.level < next.level) {
               sort = true;
               results.set(i, results.get(i + 1));
               results.set(i + 1, current);
            }
         }
      }

      return results;
   }

   private void sendScanResults(List<ScanResult> results) {
      long scanTime = UtilityFunctions.toEpochSeconds(System.currentTimeMillis());
      Bundle b = new Bundle();
      // The cast needs an ArrayList; any other List type throws ClassCastException, which the
      // generic catch in onReceive logs.
      b.putParcelableArrayList(BroadcastKeys.scanResultsKey(), (ArrayList<? extends Parcelable>) results);
      b.putLong(BroadcastKeys.scanTimeKey(), scanTime);
      b.putString(BroadcastKeys.ssidKey(), DeviceInfo.getLocationArray());
      b.putInt(BroadcastKeys.primaryWifiInfoKey(), DeviceInfo.getLocationAge());
      b.putInt(BroadcastKeys.secondaryWifiInfoKey(), DeviceInfo.getLocationUpToDate());
      InsertDataHelper.executeInsert(new WifiInsertTask(b));
   }

   @Override
   public void onReceive(Context c, Intent intent) {

      // Ignore caches results if SDK version > 22
      if (intent != null && Build.VERSION.SDK_INT > 22 &&
              !intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
         return;
      }

      // protect the method from triggering to often
      long now = System.currentTimeMillis();
      // lastScanTime is advanced before the permission and location checks, so a broadcast
      // rejected later still restarts the 10 s window.
      if (now - lastScanTime < MIN_SCAN_INTERVAL_MS) {
         return;
      }
      lastScanTime = now;

      // Check required permissions and location access
      boolean hasSdkRightPermission;
      if (UtilityFunctions.getWifiStatePermission()) {
         hasSdkRightPermission = true;
         // On API 28 and below, access is checked with false; on API 29 and above, with true.
         // Without the WiFi state permission, nothing is processed.
         if (Build.VERSION.SDK_INT <= 28 || UtilityFunctions.hasLocationAccess(c, true)) {
            if (Build.VERSION.SDK_INT < 29 && !UtilityFunctions.hasLocationAccess(c, false)) {
               hasSdkRightPermission = false;
            }
         } else {
            hasSdkRightPermission = false;
         }
      } else {
         hasSdkRightPermission = false;
      }

      if (!hasSdkRightPermission) {
         return;
      }

      // Check whether the location is valid
      if (!NatManager.isLocationValid()) {
         return;
      }

      latitude = DeviceInfo.getLatitude();
      longitude = DeviceInfo.getLongitude();

      // Continue processing if the location has changed since the last batch,
      // or if the last result is stale, i.e. it was more than 10 min ago we received any wifi result
      if (latitude != lastLatitude || longitude != lastLongitude
              || (lastResultTime != -1 && now - lastResultTime >= SCAN_RESULT_MAX_AGE_MS)) {

         lastLatitude = latitude;
         lastLongitude = longitude;
         // The state is stored before the fetch, so a failed or empty fetch does not retrigger for
         // the same values until the 10-minute age passes. lastScanTime equals now at this point.
         lastResultTime = lastScanTime;

         Logger.debug(LOG_TAG, "New Scan Results in");

         // fetch scan results
         WifiManagerHelper wifiHelper = WifiManagerHelper.getInstance(c.getApplicationContext());
         if (null == wifiHelper || !wifiHelper.hasWifiManager()) {
            return;
         }

         try {
            scanResults = wifiHelper.getScanResults();
            if (null == scanResults) {
               return;
            }

            if (0 == scanResults.size()) {
               return;
            }

            // The sort is done in place, so scanResults and sortedScanResults refer to the same
            // reordered list.
            sortedScanResults = sortByLevel(scanResults);
            sendScanResults(sortedScanResults);

         } catch (ScanException helperExc) {
            Logger.error(LOG_TAG, "Ex while getting scan results: " + helperExc.getMessage());
         } catch (SecurityException secExc) {
            Logger.log(LogLevel.WARNING.code, LOG_TAG, "Permission exception", secExc);
         } catch (Exception ex) {
            Logger.error(LOG_TAG, "Error Retrieving Scan Results", ex);
         }
      }
   }
}
