/*
 * Maps one Wi-Fi scan result to a ContentValues row keyed by the wifi table's column names.
 * toContentValues puts each argument under its own column, and WifiVisibilityItem normalises an
 * id, an ext value and encoded bytes and formats them as a bracketed triple.
 */
package com.calldorado.sdk.framework;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import java.util.Locale;

class WifiVisibilityTable {

    static final String TABLE_NAME = Constants.WIFI_TABLE;
    static final String LOG_TAG = "TNAT_DBTABLE_WifiVisibility";

    static final String TIMESTAMP_COLUMN = "TIMESTAMP";
    static final String BSSID_COLUMN = "BSSID";
    static final String SSID_COLUMN = "SSID";
    static final String RSSI_COLUMN = "RSSI";
    static final String FREQUENCY_COLUMN = "FREQUENCY";
    static final String LOCATION_COLUMN = "LOCATION";
    static final String CAPABILITIES_COLUMN = "CAPABILITIES";
    static final String TWV1_COLUMN = "TWV1";
    static final String TWV2_COLUMN = "TWV2";
    static final String TWV3_COLUMN = "TWV3";
    static final String TWV4_COLUMN = "TWV4";
    static final String TWV5_COLUMN = "TWV5";

    static ContentValues toContentValues(long T_Stamp, String Wifi_BSSID, String Wifi_SSID, int Wifi_RSSI,
                                         int Wifi_Freq, String Location, String capabilities,
                                         int locationAge, int locationUpToDate,
                                         int Wifi_ChannelWidth, int Wifi_Standard, String informationElements) {
        final ContentValues content = new ContentValues();
        content.put(TIMESTAMP_COLUMN, T_Stamp);
        content.put(BSSID_COLUMN, Wifi_BSSID);
        content.put(SSID_COLUMN, Wifi_SSID);
        content.put(RSSI_COLUMN, Wifi_RSSI);
        content.put(FREQUENCY_COLUMN, Wifi_Freq);
        content.put(LOCATION_COLUMN, Location);
        content.put(CAPABILITIES_COLUMN, capabilities);

        // The five generic TWV columns hold, in order, location age, the location up-to-date flag,
        // channel width, Wi-Fi standard and the information elements string.
        content.put(TWV1_COLUMN, locationAge);
        content.put(TWV2_COLUMN, locationUpToDate);
        content.put(TWV3_COLUMN, Wifi_ChannelWidth);
        content.put(TWV4_COLUMN, Wifi_Standard);
        content.put(TWV5_COLUMN, informationElements);

        return content;
    }

    static class WifiVisibilityItem {
        int id;
        int ext;
        String encodedBytes;

        WifiVisibilityItem(int id, int ext, String encodedBytes) {
            this.id = id;
            this.ext = ext;
            // matches() tests the whole string against QosDefaults.BRACKET_PATTERN, so a null
            // value or one matching the pattern is stored as the min sentinel text instead.
            if (encodedBytes != null && !encodedBytes.matches(QosDefaults.BRACKET_PATTERN)) {
                this.encodedBytes = encodedBytes;
            } else {
                this.encodedBytes = QosDefaults.getMinSentinelText();
            }

        }

        @NonNull
        @Override
        public String toString() {
            // Locale.ENGLISH keeps the numbers in ASCII digits; id 3, ext 1 and bytes "ab" give
            // [3,1,ab], with the text left unquoted.
            return String.format(Locale.ENGLISH,"[%d,%d,%s]", id, ext, encodedBytes);
        }
    }
}
