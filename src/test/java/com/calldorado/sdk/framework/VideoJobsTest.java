package com.calldorado.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.android.exoplayer2.Format;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import stubs.MediaServer;

/**
 * The video test as the framework runs it (QosTestRunner.runVideoTest on the network queue) against
 * the HTTPS stand-in: link resolution, the two players and the stored row. The JDK's TLS talks to
 * the stand-in (Robolectric's Conscrypt provider breaks the JDK's TLS setup).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VideoJobsTest {
    private static MediaServer server;
    private static String u;

    @BeforeClass
    public static void startServer() throws Exception {
        File media = new File("target/media");
        media.mkdirs();
        MediaServer.makeMedia(media);
        server = new MediaServer(media);
        server.trustForRun();
        u = server.url();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The device: an AVC decoder listed (ExoPlayer then selects the video track), MediaPlayer's media, the SDK state after its start. */
    @Before
    public void device() throws Exception {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u + "v.mp4"), new ShadowMediaPlayer.MediaInfo(2000, 100));

        Context context = RuntimeEnvironment.getApplication();
        Field instance = RemoteConfiguration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FrameworkState.setAppContext(context);
        FrameworkState.setDeploymentToken("dk");
        FrameworkState.setConnectionType(ConnectionInformation.getConnectivityState(context).getRepNumber());
        assertTrue(DatabaseOpener.initDatabase(true));
        FrameworkState.getDatabase().delete(Constants.VIDEO_TABLE, null, null);
        FrameworkState.getDatabase().delete(Constants.VIDEO_ABR_TABLE, null, null);
    }

    private static JSONObject test(int type, String link, String identifier) throws Exception {
        return new JSONObject().put("videoTestType", type).put("videoTestLink", link).put("videoTestTimeout", 20)
                .put("videoTestIdentifier", identifier).put("videoPlaybackLength", 2);
    }

    /** Stores the "tut" configuration with these tests, the stand-in as resolver and a 1 MB Wi-Fi video quota, and loads it as the SDK does. */
    private static VideoTestConfig configure(JSONObject... tests) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new CacheCleaner(context).putValue("tut", new JSONObject().put("tutVideoLinkRetrievalUrl", u)
                .put("tutVideoTestMonthlyWifiQuota", 1000000).put("tutVideoTests", new JSONArray(tests).toString()).toString());
        Config.loadConfig(context);
        return QosDefaults.pendingSamples.get(0);
    }

    private static String page(String path, String body) {
        server.page(path, "<html><head><title>A page with a video, longer than one hundred characters</title></head><body>"
                + body + "</body></html>", u + "v.mp4");
        return u + path.substring(1);
    }

    /** Runs the configured test from QosTestRunner.runVideoTest, the clock following real time, and reads its row. */
    private static ContentValues runAndRead(String table, String otherTable) throws Exception {
        SQLiteDatabase db = FrameworkState.getDatabase();
        QosTestRunner.runVideoTest(System.currentTimeMillis(), 1);
        long start = System.nanoTime();
        long last = start;
        while (DatabaseUtils.queryNumEntries(db, table) == 0 && System.nanoTime() - start < 40_000_000_000L) {
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
            Thread.sleep(1);
        }
        assertEquals(0, DatabaseUtils.queryNumEntries(db, otherTable));
        ContentValues row = new ContentValues();
        try (Cursor c = db.rawQuery("SELECT * FROM " + table, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, row);
        }
        return row;
    }

    private static String mpdText() throws Exception {
        return new String(Files.readAllBytes(new File("target/media/dash/m.mpd").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void mp4LinkFromThePagePlaysOnMediaPlayerIntoTheVideoTable() throws Exception {
        configure(test(3, page("/mp4", "<video src=\"" + u + "v.mp4\"></video>"), ""));
        ContentValues row = runAndRead(Constants.VIDEO_TABLE, Constants.VIDEO_ABR_TABLE);
        assertEquals(TestStatus.COMPLETED.getCode(), (int) row.getAsInteger("TV16"));
        assertTrue(row.getAsString("TV14").contains("127.0.0.1"));
        // prepare time, playback duration (MediaPlayer's 2 s) and the test's own duration
        assertTrue(row.getAsInteger("TV3") >= 100);
        assertTrue(row.getAsInteger("TV5") >= 1900);
        assertTrue(row.getAsInteger("TV6") >= row.getAsInteger("TV5"));
        assertTrue(row.getAsString("TV15").contains(",2000," + u + "mp4,3,"));
        assertTrue(row.getAsLong("TV23") >= row.getAsLong("TV22"));
    }

    /** MediaPlayer's timeout stands in the playback errors as the SDK's timeout code (3). */
    @Test
    public void mediaPlayerTimeoutIsStoredAsATimeoutError() throws Exception {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 100);
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u + "v.mp4"), info);
        configure(test(3, page("/mp4", "<video src=\"" + u + "v.mp4\"></video>"), ""));
        ContentValues row = runAndRead(Constants.VIDEO_TABLE, Constants.VIDEO_ABR_TABLE);
        assertTrue(row.getAsString("TV13"), row.getAsString("TV13").endsWith(",1,3]]"));
    }

    @Test
    public void dashManifestFromThePagePlaysOnExoPlayerWithTheConfiguredSettingsIntoTheAbrTable() throws Exception {
        String link = page("/dash", "\"dashManifestUrl\":\"" + u + "dash/m.mpd\",\"hlsManifestUrl\":\"" + u + "hls/i.m3u8\"");
        configure(test(5, link, "").put("exoplayerAdaptiveDefaults",
                new JSONObject().put("bandwidthOverride", "3").put("initialBitrateEstimate", "300000")));
        ContentValues row = runAndRead(Constants.VIDEO_ABR_TABLE, Constants.VIDEO_TABLE);
        assertEquals(TestStatus.COMPLETED.getCode(), (int) row.getAsInteger("TVA21"));
        assertEquals("[2000," + link + ",5,-16384]", row.getAsString("TVA4"));
        // two media segments from one host; one representation of the manifest's format
        assertEquals(2, (int) row.getAsInteger("TVA16"));
        assertTrue(row.getAsString("TVA15").endsWith(",127.0.0.1,127.0.0.1]]"));
        // the representation's downloaded bytes are the stand-in's two segment files
        long bytes = new File("target/media/dash/chunk-0-1.m4s").length() + new File("target/media/dash/chunk-0-2.m4s").length();
        assertTrue(row.getAsString("TVA14").contains("," + bytes + ",avc1.64000a,2000,9.744,10,160,120]"));
        assertTrue(row.getAsInteger("TVA5") > 0);
        assertTrue(row.getAsInteger("TVA8") > 1000);
        assertTrue(row.getAsString("TVA27").startsWith("[-16384,-16384,-16384,-16384.000000,300000,-16384,3,"));
    }

    @Test
    public void hlsPlaylistFromThePagePlaysOnExoPlayer() throws Exception {
        configure(test(8, page("/hls", "\"hlsManifestUrl\":\"" + u + "hls/i.m3u8\""), ""));
        ContentValues row = runAndRead(Constants.VIDEO_ABR_TABLE, Constants.VIDEO_TABLE);
        assertEquals(TestStatus.COMPLETED.getCode(), (int) row.getAsInteger("TVA21"));
        assertEquals(2, (int) row.getAsInteger("TVA16"));
        long bytes = new File("target/media/hls/v0_0.ts").length() + new File("target/media/hls/v0_1.ts").length();
        assertTrue(row.getAsString("TVA14").contains("," + bytes + ",avc1.640009,2000,55.0,-1,160,120]"));
    }

    @Test
    public void linkNeitherOnThePageNorFromTheResolverIsStoredAsUnableToExtract() throws Exception {
        configure(test(2, u + "missing-page", "1"));
        ContentValues row = runAndRead(Constants.VIDEO_TABLE, Constants.VIDEO_ABR_TABLE);
        assertEquals(TestStatus.UNABLE_TO_EXTRACT_URL.getCode(), (int) row.getAsInteger("TV16"));
    }

    /** The first test whose filters admit the connection and whose size the month's video quota still holds runs, and is charged. */
    @Test
    public void filtersAndQuotaPickTheTestThatRuns() throws Exception {
        FrameworkState.setConnectionType(NetworkType.WIFI.getRepNumber());
        configure(test(2, u + "lte-only", "1").put("videoNetworkTypeFilter", new JSONArray().put(5)),
                test(2, u + "too-big", "1").put("videoTestSize", 2000000),
                test(2, u + "picked", "1").put("videoTestSize", 300000));
        ContentValues row = runAndRead(Constants.VIDEO_TABLE, Constants.VIDEO_ABR_TABLE);
        assertTrue(row.getAsString("TV15").contains("," + u + "picked,2,"));
        assertEquals(1000000, (long) row.getAsLong("TV20"));
        assertEquals(700000, (long) row.getAsLong("TV21"));
        assertEquals(60000000, (long) row.getAsLong("TV17"));
        assertEquals(60000000, (long) row.getAsLong("TV18"));
        assertTrue(row.getAsLong("TV19") > 0);
    }

    @Test
    public void pageWithoutTheLinkIsResolvedByTheResolverService() throws Exception {
        String link = page("/remote", "<p>no link here</p>");
        VideoTestConfig config = configure(test(1, link, "18").put("videoTestUserAgent", "agent/1"));
        assertEquals(u + "v.mp4", new YoutubeUrlResolver(config).resolveVideoUrl(RuntimeEnvironment.getApplication(), u, "dk"));
        Map<String, String> form = server.lastForm();
        assertEquals(link, form.get("videoTestLink"));
        assertEquals("dk", form.get("deployment"));
        assertEquals("agent/1", form.get("videoTestUserAgent"));
        assertEquals(64, form.get("hash").length());
    }

    /** Each resolver's built-in pattern (or the configured one) and its decoding. */
    @Test
    public void eachResolverFindsTheLinkInItsFormOfPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String itag = page("/itag", "{\"itag\":22,\"url\":\"" + u + "x.mp4\"},{\"itag\":18,\"url\":\"" + u + "v.mp4?a=1\\u0026b=2\"}");
        assertEquals(u + "v.mp4?a=1&b=2", new YoutubeUrlResolver(configure(test(1, itag, "18"))).resolveVideoUrl(context, u, "dk"));
        String fb = page("/fb", "sd_src:\"" + u + "sd.mp4\",hd_src:\"" + u + "hd.mp4\",");
        assertEquals(u + "sd.mp4", new QualityUrlResolver(configure(test(2, fb, "0"))).resolveVideoUrl(context, u, "dk"));
        assertEquals(u + "hd.mp4", new QualityUrlResolver(configure(test(2, fb, "1"))).resolveVideoUrl(context, u, "dk"));
        String og = page("/og", "<meta property=\"og:video\" content=\"" + u + "og.mp4\" />");
        assertEquals(u + "og.mp4", new QualityUrlResolver(configure(test(2, og, "2"))).resolveVideoUrl(context, u, "dk"));
        String cfg = page("/cfg", "<source data-src=\"" + u + "c%2Ed.mp4\">");
        assertEquals(u + "c.d.mp4", new ConfigUrlResolver(configure(test(10, cfg, "")
                .put("videoTestPattern", "data-src=\"([^\"]+)\""))).resolveVideoUrl(context, u, "dk"));
        // An inline manifest as an escaped script string: \x3C for '<', \" and \n
        String mpd = mpdText().replace("<Period", "<BaseURL>" + u + "dash/</BaseURL><Period");
        String inline = page("/inline", "{\"dash_manifest\":\"" + mpd.replace("<", "\\x3C").replace("\"", "\\\"").replace("\n", "\\n") + "\"}");
        assertEquals(mpd.replace("\n", ""), new DashVideoResolver(configure(test(6, inline, ""))).resolveVideoUrl(context, u, "dk"));
    }

    @Test
    public void segmentOfAFormatWithoutCodecsIsCounted() {
        Format format = new Format.Builder().setSampleMimeType("video/avc").setWidth(160).setHeight(120).build();
        TrackLoadStats stats = new TrackLoadStats(0L, format, 0L, 0L);
        stats.incrementSegmentCount(format);
        assertEquals(1, stats.getSegmentCount());
    }

    /** Types 4-9, 11 and 12 (and a .m3u8 link of type 4) play on ExoPlayer into the ABR table; the others on MediaPlayer. */
    @Test
    public void playerAndTableFollowTheConfiguredType() throws Exception {
        StringBuilder abr = new StringBuilder();
        for (int type = 0; type <= 13; type++) {
            abr.append(new VideoTestResult(configure(test(type, u + "m.mpd", ""))).isEnabled() ? 'A' : '-');
        }
        assertEquals("----AAAAAA-AA-", abr.toString());
        assertTrue(configure(test(4, u + "hls/i.m3u8", "")).isHls());
        assertTrue(configure(test(8, u + "page", "")).isHls());
        assertTrue(!configure(test(4, u + "m.mpd", "")).isHls());
    }

    /** Bandwidth override 3: the estimate configured for the network the SDK recorded. */
    @Test
    public void overrideThreeStartsFromTheEstimateOfTheRecordedNetwork() {
        Map<String, String> defaults = new HashMap<>();
        defaults.put("bandwidthOverride", "3");
        defaults.put("initialBitrateEstimate", "300000");
        defaults.put("initialBitrateEstimateLte", "700000");
        VideoTestConfig config = new VideoTestConfig(5, "https://127.0.0.1/", 30, 0, 1, "", new ArrayList<String>(),
                new ArrayList<String>(), new ArrayList<String>(), new ArrayList<Integer>(), new ArrayList<Double[]>(),
                "", "", 10, new ArrayList<String[]>(), 3, null, defaults);
        TrackSelectionConfig settings = config.getExoplayerDefaults();
        assertEquals(3, settings.getBandwidthOverride());

        ExoBandwidthMeters.BandwidthMeters.BandwidthMeterBuilder builder =
                new ExoBandwidthMeters.BandwidthMeters.BandwidthMeterBuilder(RuntimeEnvironment.getApplication())
                        .setInitialBitrateEstimate(settings.getInitialBitrateEstimate())
                        .setNetworkBitrateEstimate(NetworkTypes.NetworkType.TYPE_4G.getCode(), settings.getInitialBitrateEstimateLte());
        ExoBandwidthMeters.recordConnection(RadioNetworkType.LTE, false, false);
        assertEquals(700000, builder.build().getBitrateEstimate());
        // With NR attached the LTE estimate no longer applies: the general one does.
        ExoBandwidthMeters.recordNrState(RadioNetworkType.LTE, 0, true);
        assertEquals(300000, builder.build().getBitrateEstimate());
    }
}
