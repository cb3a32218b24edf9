package com.jalralin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalralin.InsightCore;
import com.jalralin.standin.SntpResponder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimeServerTest {

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncsWithTheNtpServerAndSyncsAgainAfterEightHours() throws Exception {
        try (SntpResponder ntp = new SntpResponder(0)) {
            InsightCore.init(RuntimeEnvironment.getApplication(),
                    "{\"timeServerSync\":true,\"ntpServer\":\"127.0.0.1\",\"ntpPort\":" + ntp.getPort() + "}");
            waitFor(() -> TimeServer.getTimeInfo().IsSynced);
            TimeInfo info = TimeServer.getTimeInfo();
            assertTrue(info.IsSynced);
            assertEquals(TimeSource.NTP, info.TimeSource);
            assertTrue(Math.abs(TimeServer.getCurrentTime() - System.currentTimeMillis()) < 2000);
            assertEquals(0, info.DeviceDriftMillis, 2000);

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(7));
            TimeServer.getTimeInfo();
            Thread.sleep(300);
            assertEquals(1, ntp.getRequestCount());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1).plusSeconds(1));
            TimeServer.getTimeInfo();
            waitFor(() -> ntp.getRequestCount() == 2);
            assertEquals(2, ntp.getRequestCount());
        }
    }

    @Test
    public void withoutSyncTheDeviceClockIsTheSource() {
        InsightCore.init(RuntimeEnvironment.getApplication(), "{}");
        TimeInfo info = TimeServer.getTimeInfo();
        assertFalse(info.IsSynced);
        assertEquals(TimeSource.Device, info.TimeSource);
        assertEquals(System.currentTimeMillis(), info.TimestampMillis, 1000);
    }

    /** Seconds 0xE0000000 since 1900 with the fraction 0x80000000 (500 ms); bytes with the top bit set. */
    @Test
    public void readsTheReceiveTimestampOfTheReplyAsUnixMillis() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread responder = new Thread(() -> {
                try {
                    byte[] request = new byte[48];
                    DatagramPacket packet = new DatagramPacket(request, 48);
                    server.receive(packet);
                    assertEquals(27, request[0]);
                    byte[] reply = new byte[48];
                    reply[32] = (byte) 0xE0;
                    reply[36] = (byte) 0x80;
                    reply[39] = (byte) 0xFF;
                    server.send(new DatagramPacket(reply, 48, packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            responder.start();
            NtpClient client = new NtpClient(server.getLocalPort());
            assertTrue(client.queryServer("127.0.0.1", 2000));
            responder.join();
            assertEquals((0xE0000000L - 2208988800L) * 1000 + 500, client.getOffsetMillis());
        }
        assertFalse(new NtpClient(1).queryServer("127.0.0.1", 200));
    }
}
