/*
 * Holds one mutable traffic sample made of five values: a timestamp, a download throughput, a sum
 * of transceived bytes, a count of active days and a download-to-upload comparison status. The
 * constructor sets every field, and each one can be read or replaced through package-private
 * accessors. toString renders the five values as a compact bracketed list.
 */
package com.calldorado.sdk.framework;

import java.util.Locale;

class TrafficSample {

   private long timestamp;
   private double downloadThroughput;
   private long transceivedBytesSum;
   private int numberOfActiveDays;
   private int dlToUlCompareStatus;

   TrafficSample(long timestamp, double downloadThroughput, long transceivedBytesSum, int numberOfActiveDays, int dlToUlCompareStatus) {
      this.timestamp = timestamp;
      this.downloadThroughput = downloadThroughput;
      this.transceivedBytesSum = transceivedBytesSum;
      this.numberOfActiveDays = numberOfActiveDays;
      this.dlToUlCompareStatus = dlToUlCompareStatus;
   }

   long getTimestamp() {
      return timestamp;
   }

   void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   double getDownloadThroughput() {
      return downloadThroughput;
   }

   long getTransceivedBytesSum() {
      return transceivedBytesSum;
   }

   int getNumberOfActiveDays() {
      return numberOfActiveDays;
   }

   int getDlToUlCompareStatus() {
      return dlToUlCompareStatus;
   }

   void setDownloadThroughput(double downloadThroughput) {
      this.downloadThroughput = downloadThroughput;
   }

   void setTransceivedBytesSum(long transceivedBytesSum) {
      this.transceivedBytesSum = transceivedBytesSum;
   }

   void setNumberOfActiveDays(int numberOfActiveDays) {
      this.numberOfActiveDays = numberOfActiveDays;
   }

   void setDlToUlCompareStatus(int dlToUlCompareStatus) {
      this.dlToUlCompareStatus = dlToUlCompareStatus;
   }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the digits fixed whatever the device locale, and %.0f rounds
        // throughput to a whole number. For example, timestamp 1000, throughput 12.6, bytes 500, 3
        // days and status 1 give [1000,13,500,3,1].
        return String.format(
                Locale.ENGLISH,
                "[%d,%.0f,%d,%d,%d]",
                timestamp,
                downloadThroughput,
                transceivedBytesSum,
                numberOfActiveDays,
                dlToUlCompareStatus);
    }
}
