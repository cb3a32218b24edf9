/*
 * Turns a JSON array of speed test server entries into SpeedTestServer objects, reading each
 * entry's server name, throughput strings and coordinates. A missing string field becomes null and
 * a missing coordinate takes the sentinel from QosDefaults, the same value the fields start with.
 * A parse error stops the loop, and the list built so far is returned.
 */
package com.calldorado.sdk.framework;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ServerListParser {

    /**
     * Tag used when logging parse failures.
     */
    private static String logTag = "TTQoSQT";

    /**
     * Parses JSON speedtesting server array into standard object array
     *
     * @param jsonArray the server entries
     * @return ArrayList <SpeedTestServer>
     **/
    protected static ArrayList<SpeedTestServer> parseServers(JSONArray jsonArray) {
        ArrayList<SpeedTestServer> servers = new ArrayList<>();

        // One try block wraps the whole loop, so a bad entry such as a non-object element ends
        // parsing and keeps only the earlier entries; a null array gives an empty list.
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject speedtestServer = jsonArray.getJSONObject(i);
                if (speedtestServer != null) {
                    SpeedTestServer s = new SpeedTestServer();

                    // Each field is set explicitly in both branches, so every object reflects only
                    // its own entry.
                    if (speedtestServer.has("server")) {
                        s.setServer(speedtestServer.getString("server"));
                    } else {
                        s.setServer(null);
                    }
                    if (speedtestServer.has("downloadThroughput")) {
                        s.setDownloadThroughput(speedtestServer.getString("downloadThroughput"));
                    } else {
                        s.setDownloadThroughput(null);
                    }
                    if (speedtestServer.has("uploadThroughput")) {
                        s.setUploadThroughput(speedtestServer.getString("uploadThroughput"));
                    } else {
                        s.setUploadThroughput(null);
                    }
                    // A latitude value that cannot be read as a number throws and ends the loop
                    // for all later entries.
                    if (speedtestServer.has("latitude")) {
                        s.setLatitude(speedtestServer.getDouble("latitude"));
                    } else {
                        s.setLatitude(QosDefaults.getMinSentinel());
                    }
                    if (speedtestServer.has("longitude")) {
                        s.setLongitude(speedtestServer.getDouble("longitude"));
                    } else {
                        s.setLongitude(QosDefaults.getMinSentinel());
                    }
                    servers.add(s);
                }
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, logTag, " JSONException getting QT server array: " + e.getLocalizedMessage(), e);
        }
        return servers;
    }

    /**
     * Holds one parsed entry; the setters are private, so only the enclosing parser fills it in.
     */
    protected static class SpeedTestServer {

        private String server = null;
        private String downloadThroughput = null;
        private String uploadThroughput = null;

        /**
         * Coordinates start at the sentinel so an absent value can be told apart from a real
         * position.
         */
        private double latitude = QosDefaults.getMinSentinel();
        private double longitude = QosDefaults.getMinSentinel();

        private void setServer(String s) {
            this.server = s;
        }

        private void setDownloadThroughput(String s) {
            this.downloadThroughput = s;
        }

        private void setUploadThroughput(String s) {
            this.uploadThroughput = s;
        }

        private void setLatitude(double s) {
            this.latitude = s;
        }

        private void setLongitude(double s) {
            this.longitude = s;
        }

        protected String getServer() {
            return server;
        }

        protected String getDownloadThroughput() {
            return downloadThroughput;
        }

        protected String getUploadThroughput() {
            return uploadThroughput;
        }

        protected double getLatitude() {
            return latitude;
        }

        protected double getLongitude() {
            return longitude;
        }

        @Override
        public String toString() {
            // Builds JSON-shaped text with numbers unquoted; a null string field prints as null
            // inside quotes.
            return "{\"server\": \"" + this.getServer() + "\",\"downloadThroughput\": \"" + this.getDownloadThroughput() + "\",\"uploadThroughput\": \"" + this.getUploadThroughput() + "\",\"longitude\": " + this.getLongitude() + ",\"latitude\": " + this.getLatitude() + "}";
        }
    }
}
