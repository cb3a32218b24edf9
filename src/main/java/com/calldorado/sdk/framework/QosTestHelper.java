/*
 * Runs network quality tests and turns their raw output into result objects: a UDP server-response
 * test, download and upload throughput through Measurement, an ICMP ping that also fills
 * traceroute settings, video playback, and a hop-by-hop traceroute. For the UDP test, runTest
 * opens one socket that is shared by a receiver thread (ReceiveTask calling receivePackets) and a
 * UdpPacketSender, which reports its send timestamps through LatencyResultListener. runTest polls
 * the shared fields receiveDone and sendResults, then passes the data through dedupeResponses and
 * computeStats. Ping output text is read by the regex parse helpers. runVideoTest starts a player
 * on a HandlerThread and polls the shared testFinished flag until the player reports or a stop is
 * forced.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class QosTestHelper {
    private static final String TAG = "TTQoSHelperFunctions";
    private static final String SR_KEY_1 = "srtest_1";
    /**
     * Keys for the Bundles built by receivePackets and dedupeResponses; runTest, ReceiveTask and
     * computeStats read the values back by the same keys.
     */
    private static final String RECV_TIMES_KEY = "srtest_2";
    private static final String PACKET_NUMBERS_KEY = "srtest_3";
    private static final String DUPLICATES_KEY = "srtest_4";
    private static final String RECV_STATUS_KEY = "srtest_5";
    /**
     * Each blocking receive gives up after 2 s with SocketTimeoutException, which receivePackets
     * records as READ_PACKET_TIMEOUT.
     */
    private static final int SOCKET_TIMEOUT_MS = 2000;

    static final int INVALID_VALUE = -1;

    /**
     * Shared by all instances; nextRandomIndex draws from it to pick a ping server.
     */
    private static Random random = new Random();

    /**
     * Converts the recorded packet-number bytes to unsigned values 0..255. An empty list yields
     * {0} instead of an empty array, so callers treat a zero first element as "nothing received".
     */
    private static int[] bytesToInts(ArrayList<Byte> byteArray) {
        int[] integers = new int[byteArray.size()];
        if (byteArray.size() <= 0)
            return new int[]{0};

        int i = 0;
        Iterator<Byte> it = byteArray.iterator();
        while (i < integers.length) {
            int temp = it.next().byteValue();
            // Masking drops the sign extension from the byte cast, e.g. byte -128 becomes 128 and
            // -1 becomes 255.
            temp &= 0xff;
            integers[i] = temp;
            i++;
        }

        return integers;
    }

    /**
     * An empty list yields {0}. Real receive times come from elapsedRealtimeNanos and are nonzero,
     * so a first element of 0 serves as the "no data" marker checked in ReceiveTask.run and
     * runTest.
     */
    private static long[] convertLongs(ArrayList<Long> longArray) {
        long[] longs = new long[longArray.size()];
        if (longArray.size() <= 0)
            return new long[]{0};
        int i = 0;
        Iterator<Long> it = longArray.iterator();
        while (i < longs.length) {
            longs[i] = it.next();
            i++;
        }

        return longs;
    }

    /**
     * Same contract as the other converters: an empty list gives {0}.
     */
    private static int[] toIntArray(ArrayList<Integer> arrayList) {
        int[] integers = new int[arrayList.size()];
        if (arrayList.size() <= 0)
            return new int[]{0};
        int i = 0;
        Iterator<Integer> it = arrayList.iterator();
        while (i < integers.length) {
            integers[i] = it.next();
            i++;
        }

        return integers;
    }

    /**
     * Blocks on the shared socket and records, for each datagram, its arrival time in nanoseconds
     * and its first payload byte, which UdpPacketSender sets to the packet index. Reading stops at
     * the time limit, on any receive failure, or once at least packetsSent packets have been read
     * and the newest one is the last index. What was read before a failure is still returned,
     * along with a status code.
     */
    private Bundle receivePackets(DatagramSocket sock, int packetsSent, long timeoutMS, int maxPacketSize) {
        ArrayList<Long> recvTimes;
        ArrayList<Byte> packetNum;
        Bundle bundle = new Bundle();
        int recvStatus = TestStatus.COMPLETED.getCode();

        // One buffer is reused for every datagram; only byte 0 is read after each receive, so
        // overwriting the rest does not matter.
        byte[] recvBuf = new byte[maxPacketSize];
        DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
        recvTimes = new ArrayList<>();
        packetNum = new ArrayList<>();
        // Allows up to twice as many reads as packets sent, so duplicated replies can be read
        // without cutting off the later packets.
        int packetCount = packetsSent * 2;
        // timeoutMS is multiplied by 1000 and added to a millisecond clock, so it is taken as
        // seconds: 5 gives a 5000 ms window. The limit is checked only between receives, and each
        // receive can block for up to SOCKET_TIMEOUT_MS more.
        long watchdog = SystemClock.elapsedRealtime() + (timeoutMS * 1000);
        for (int i = 0; i < packetCount && SystemClock.elapsedRealtime() < watchdog; i++) {
            try {
                sock.receive(recvPacket);
                // Index i always equals the current list size here, because exactly one entry is
                // added on each pass that does not break.
                recvTimes.add(i, SystemClock.elapsedRealtimeNanos());
                packetNum.add(i, recvBuf[0]);
                // Example with packetsSent 10: nothing can end the loop early until 10 entries
                // exist. After that, it stops as soon as a packet numbered 9 arrives. If 9 arrived
                // earlier, reading goes on until another 9 arrives, 20 reads are done, or time
                // runs out.
                if (packetNum.size() < packetsSent)
                    continue;
                if ((recvBuf[0] & 0xff) == packetsSent - 1)
                    break;
            } catch (SocketTimeoutException e) {
                // A timeout ends reading but keeps the partial arrays; runTest uses them if any
                // packet arrived.
                recvStatus = TestStatus.READ_PACKET_TIMEOUT.getCode();
                break;
            } catch (IOException e) {
                recvStatus = TestStatus.READ_PACKET_ERROR.getCode();
                break;
            } catch (Exception e) {
                recvStatus = TestStatus.ERROR.getCode();
                break;
            }
        }
        long[] recvTimesArray = convertLongs(recvTimes);
        int[] packetNumArray = bytesToInts(packetNum);
        bundle.putLongArray(RECV_TIMES_KEY, recvTimesArray);
        bundle.putIntArray(PACKET_NUMBERS_KEY, packetNumArray);
        bundle.putInt(RECV_STATUS_KEY, recvStatus);

        return bundle;
    }

    /**
     * Halves each round trip, measured as receive time minus the send time of the same packet
     * number, to get a one-way latency in nanoseconds. It then reports min, max and average
     * latency and jitter in milliseconds, plus loss counts. Example: a send at 1,000,000 ns and
     * its reply at 5,000,000 ns give 2,000,000 ns, reported as 2.0 ms.
     */
    private void computeStats(TestParams params, long[] recvTimes, long[] sendTimes, int[] packetNum, TestResult result) {
        int badResponses = 0;
        long jitterTotal = 0;
        long sum = 0;
        long max = 0;
        long min = 0;
        long last = 0;
        long diff = 0;
        int validCount = 0;
        int diffCount = 0;
        long minDiff = 0;
        long maxDiff = 0;
        boolean invalid = false;

        // Only the first arrival of each packet number is kept, so repeated replies do not lower
        // the loss or skew latency.
        Bundle deduped = dedupeResponses(recvTimes, packetNum);

        recvTimes = deduped.getLongArray(RECV_TIMES_KEY);
        packetNum = deduped.getIntArray(PACKET_NUMBERS_KEY);

        // Just in case the data was somehow not received...
        if (recvTimes == null || packetNum == null)
            return;

        for (int i = 0; i < recvTimes.length; i++) {
            // packetNum values are used directly as indices into sendTimes; they are unsigned byte
            // values from the payload, so the range is 0..255.
            long latency = (recvTimes[i] - sendTimes[packetNum[i]]) / 2;
            // A negative value means a reply timed out before its send time. The whole test is
            // then marked unsuccessful, and every statistic keeps its sentinel default.
            if (latency < 0) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Negative latency found - Aborting SR Test", null);
                invalid = true;
                break;
            }
            sum += latency;
            validCount++;
            // min starts at 0, so the first sample must seed it, or every later latency would
            // compare above it. minDiff is seeded the same way below.
            if (validCount == 1 || latency < min) {
                min = latency;
            }
            if (latency > max) {
                max = latency;
            }
            if (i > 0) {
                // Jitter is taken only between replies with consecutive numbers. For the order
                // 0,1,3, the pair 0→1 adds a jitter sample, while 1→3 counts as one bad response.
                // last is updated either way.
                if (packetNum[i - 1] == packetNum[i] - 1) {
                    diff = Math.abs(latency - last);
                    jitterTotal += diff;
                    diffCount++;
                    if (diffCount == 1 || diff < minDiff) {
                        minDiff = diff;
                    }
                    if (diff > maxDiff) {
                        maxDiff = diff;
                    }
                } else {
                    badResponses++;
                }
            }
            last = latency;

        }
        // These sentinel defaults are reported unchanged when the test is invalid or when no
        // samples exist for a statistic.
        double latencyMin = QosDefaults.getMinSentinel();
        double latencyMax = QosDefaults.getMinSentinel();
        double avg = QosDefaults.getMinSentinel();
        double minJitter = QosDefaults.getMinSentinel();
        double maxJitter = QosDefaults.getMinSentinel();
        double avgJitter = QosDefaults.getMinSentinel();
        int pktsLost = QosDefaults.getMinSentinel();
        double lossPercent = QosDefaults.getMinSentinel();
        int pktsLostWithBad = QosDefaults.getMinSentinel();
        double lossPercentWithBad = QosDefaults.getMinSentinel();
        int pktsSent = params.getServerResponsePackets();

        if (invalid) {
            result.setSuccess(false);
        } else {
            if (diffCount != 0) {
                // jitterTotal / diffCount is long division before the conversion: a total of
                // 5,000,001 over 2 samples gives 2,500,000 ns, reported as 2.5 ms. The average
                // latency below is computed the same way.
                avgJitter = jitterTotal / diffCount / 1000000.0;
                maxJitter = maxDiff / 1000000.0;
                minJitter = minDiff / 1000000.0;
            }
            if (validCount != 0) {
                avg = sum / validCount / 1000000.0;
                latencyMin = min / 1000000.0;
                latencyMax = max / 1000000.0;
            }
            // Losses count unique replies only. Example: 10 sent, 8 unique received, one gap → 2
            // lost (20%), and with the bad response 3 (30%).
            pktsLost = pktsSent - validCount;
            lossPercent = pktsLost * 100 / (double) pktsSent;
            pktsLostWithBad = pktsLost + badResponses;
            lossPercentWithBad = pktsLostWithBad * 100 / (double) pktsSent;
            result.setSuccess(true);
        }
        result.setAverageJitter(avgJitter);
        result.setMaxJitter(maxJitter);
        result.setMinJitter(minJitter);
        result.setAverageLatency(avg);
        result.setMaxLatency(latencyMax);
        result.setMinLatency(latencyMin);
        result.setPacketsLost(pktsLost);
        result.setPacketLossPercent(lossPercent);
        result.setPacketsLostWithBad(pktsLostWithBad);
        result.setPacketLossPercentWithBad(lossPercentWithBad);
        result.setPacketsSent(pktsSent);

    }

    /**
     * Walks the two parallel arrays and keeps the first receive time for each packet number,
     * counting every later repeat as a duplicate. seen is an ArrayList, so each lookup is linear,
     * which stays small at these packet counts. recvTimes must be at least as long as packetNum.
     */
    private Bundle dedupeResponses(long[] recvTimes, int[] packetNum) {
        Bundle b = new Bundle();
        ArrayList<Integer> seen = new ArrayList<>();
        ArrayList<Integer> cleanNums = new ArrayList<Integer>();
        ArrayList<Long> cleanTimes = new ArrayList<Long>();
        int dupeCount = 0;
        int i = 0;
        for (int num : packetNum) {
            if (seen.contains(num)) {
                dupeCount++;
            } else {
                seen.add(num);
                cleanNums.add(num);
                cleanTimes.add(recvTimes[i]);
            }
            i++;
        }

        long[] longs = convertLongs(cleanTimes);
        int[] ints = toIntArray(cleanNums);
        b.putLongArray(RECV_TIMES_KEY, longs);
        b.putIntArray(PACKET_NUMBERS_KEY, ints);
        b.putInt(DUPLICATES_KEY, dupeCount);

        return b;
    }

    /**
     * Starts a receiver only when none is registered, so a thread left over from an earlier call
     * blocks a new one until stopReceiveThread clears the field. If thread creation fails, the
     * error is only logged; receiveDone then stays false, and runTest ends at its deadline.
     */
    private void startReceiveThread(int packetsSent, int timeout, int maxByteSize) {
        try {
            if (receiveThread == null) {
                receiveThread = new Thread(new ReceiveTask(packetsSent, timeout, maxByteSize));
                receiveThread.setName("TURec-t-0");
                receiveThread.setUncaughtExceptionHandler(ExceptionHandler.getInstance());
                receiveThread.start();
            }
        } catch (InternalError e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "InternalError while creating SR test thread.", null);
        } catch (OutOfMemoryError t) {
            LogManager.log(LogLevel.WARNING.code, TAG, "OOM while creating SR test thread.", null);
        }
    }

    /**
     * Clears the field so the next runTest can start a fresh receiver. runTest closes the socket
     * right after this call, which makes any receive still blocked on it throw and end the loop.
     */
    private void stopReceiveThread() {
        try {
            if (receiveThread != null) {
                receiveThread.interrupt();
                receiveThread = null;
            }
        } catch (Exception e) {
        }
    }

    // Used as a direct runnable
    private class ReceiveTask implements Runnable {

        /**
         * Arguments for receivePackets; the timeout is passed on as seconds, as receivePackets
         * uses it.
         */
        private int packetCount;
        private int timeoutMs;
        private int payloadSize;

        private ReceiveTask(int numberOfPacketsSent, int serverResponseTimeout, int packetPayloadSize) {
            this.packetCount = numberOfPacketsSent;
            this.timeoutMs = serverResponseTimeout;
            this.payloadSize = packetPayloadSize;
        }

        @Override
        public void run() {
            // receiveBundle is written before the volatile receiveDone. A thread that reads
            // receiveDone as true therefore also sees this bundle.
            receiveBundle =
                    receivePackets(QosTestHelper.this.socket, packetCount, timeoutMs, payloadSize);
            long[] receivedArray = receiveBundle.getLongArray(RECV_TIMES_KEY);
            // Set to true only if at least one datagram arrived. If none arrived, runTest never
            // leaves its wait loop through this flag and reports from its deadline branch instead.
            receiveDone = receivedArray != null && receivedArray[0] != 0;
        }
    }

    /**
     * Created per runTest call and shared by the receiver thread and UdpPacketSender; closed in
     * runTest's finally block.
     */
    private DatagramSocket socket = null;
    /**
     * Volatile because ReceiveTask writes it on its own thread while runTest polls it.
     */
    private volatile boolean receiveDone = false;
    private Bundle receiveBundle;
    /**
     * Set by the video player listener on the first reported event, or by the stop runnable when
     * stopping throws; runVideoTest loops until it becomes true.
     */
    private AtomicBoolean testFinished = new AtomicBoolean(false);
    private Thread receiveThread;
    // Send timestamps; a negative first entry marks a send failure
    volatile long[] sendResults;

    /**
     * Replaces the whole array reference; the next poll in runTest sees the sender's timestamps
     * through the volatile field.
     */
    class LatencyResultListener implements UdpPacketSender.SendResultListener {
        @Override
        public void onResults(long[] sendResults) {
            QosTestHelper.this.sendResults = sendResults;
        }
    }

    /**
     * Synchronized both because wait(20) needs the monitor and because the socket, flags and
     * bundle are instance state that one run at a time may use. Order: reset the flags, open the
     * socket, resolve the host, start the receiver, start sending, poll, then compute. Every exit
     * path goes through the finally cleanup.
     */
    synchronized TestResult runTest(TestParams params, String targetAddress) {
        TestResult result = new TestResult(params.getServerResponsePackets(),
                params.getServerResponsePacketSize(),
                params.getServerResponsePacketDelay(),
                targetAddress, TestStatus.ERROR.getCode());

        // Must be reset before the receiver starts, or a true value left from a previous run would
        // skip the wait loop.
        receiveDone = false;
        UdpPacketSender srSender = null;
        ScheduledFuture<?> udpFuture = null;
        UdpPacketSender.SendResultListener listener = new LatencyResultListener();

        sendResults = new long[1];

        long testTimeout = params.getServerResponseTestTimeout();

        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            long start = SystemClock.elapsedRealtime();
            InetAddress targetInet = InetAddress.getByName(targetAddress);
            // DNS lookup time in milliseconds, measured around getByName only.
            result.setDnsLookupTime((int) (SystemClock.elapsedRealtime() - start));
            result.setServerIp(targetInet.getHostAddress());
            // The receive thread starts before any packet is sent.
            startReceiveThread(params.getServerResponsePackets(), params.getServerResponseTestTimeout(), params.getServerResponsePacketSize());
            // The test timeout is in seconds: 10 gives a deadline 10,000 ms from now.
            long stopRead = SystemClock.elapsedRealtime() + (testTimeout * 1000);
            srSender = new UdpPacketSender(socket,
                    targetInet,
                    params.getServerResponsePackets(),
                    params.getServerResponsePacketSize(),
                    params.getServerResponsePacketDelay(),
                    listener);
            // With a zero delay this call sends every packet on this thread and returns null;
            // otherwise it returns the scheduled task, which the finally block cancels.
            udpFuture = srSender.startSending(testTimeout);
            while (!receiveDone) {
                // The sender writes -1 to index 0 after a non-I/O failure and a sentinel after an
                // IOException; positive values are real send times. The status mapping below tells
                // these two cases apart.
                boolean sendDone = sendResults[0] != 0;
                boolean sendException = sendResults[0] < 0;
                if (SystemClock.elapsedRealtime() < stopRead && !sendException && !ConnectionState.hasConnectionChanged()) {
                    // Nothing calls notify on this object, so this is a 20 ms poll that releases
                    // the monitor while waiting.
                    wait(20);
                } else {
                    // Checked in this order: a connection change first, then a send failure, then
                    // sending never finished, else a plain timeout.
                    if (ConnectionState.hasConnectionChanged()) {
                        result.setStatus(TestStatus.CONNECTION_CHANGED.getCode());
                        result.setConnectionChanged(true);
                    } else if (sendException) {
                        result.setStatus(sendResults[0] == -1 ? TestStatus.ERROR.getCode() : TestStatus.SEND_PACKET_ERROR.getCode());
                    } else if (!sendDone)
                        result.setStatus(TestStatus.ERROR.getCode());
                    else
                        result.setStatus(TestStatus.TIMEOUT.getCode());
                    // Returning here still runs the finally block, so the receiver, socket and
                    // scheduler are cleaned up.
                    return result;
                }
            }
            // ERROR is the fallback if the bundle has no status entry.
            int rxStatus = receiveBundle.getInt(RECV_STATUS_KEY, TestStatus.ERROR.getCode());
            long[] recvTimes = receiveBundle.getLongArray(RECV_TIMES_KEY);
            boolean recvTimesAvailable = recvTimes != null && recvTimes[0] != 0;
            if (recvTimesAvailable) {
                int[] packetNum = receiveBundle.getIntArray(PACKET_NUMBERS_KEY);
                result.setPacketTimes(params.getServerResponsePackets(), sendResults, recvTimes, packetNum);
                computeStats(params, recvTimes, sendResults, packetNum, result);
                // computeStats sets success to false only for a negative latency, which maps to
                // ERROR here.
                if (result.getSuccess())
                    result.setStatus(TestStatus.COMPLETED.getCode());
                else
                    result.setStatus(TestStatus.ERROR.getCode());
            } else {
                // No usable receive times, so the receiver's own status, such as
                // READ_PACKET_TIMEOUT, becomes the result.
                result.setStatus(rxStatus);
            }
        } catch (UnknownHostException e) {
            result.setStatus(TestStatus.DNS_ERROR.getCode());
        } catch (SocketException e) {
            result.setStatus(TestStatus.SOCKET_OPEN_FAILURE.getCode());
        } catch (Exception e) {
        } finally {
            // Stops the receiver, then closes the socket to unblock it, then cancels further sends
            // and shuts down the sender's scheduler.
            stopReceiveThread();
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
            if (udpFuture != null) {
                // cancel(false) lets a send already in progress finish rather than interrupting
                // it.
                udpFuture.cancel(false);
            }
            if (srSender != null) {
                srSender.shutdown();
            }
        }
        return result;
    }

    /**
     * Runs a download throughput test and then, unless the connection changed, an upload test,
     * both through Measurement, writing into one SpeedTestResult. Success means at least one
     * direction completed. moduleServers needs at least two entries: the download base and the
     * upload host.
     */
    SpeedTestResult runQosTest(Context app, TestParams params, String[] moduleServers, DeviceStateSample startStats) {

        TestConfig config = new TestConfig(params.getThroughputTestSize());
        SpeedTestResult result = new SpeedTestResult(TestStatus.ERROR.getCode(),
                config.getSampleCount(), config.getSampleSize());
        String dlTargetHost = moduleServers[0] + config.getLabel();
        String ulTargetHost = moduleServers[1];
        if (params.getUploadUrlSuffixRange() > 0)
            ulTargetHost += new Random().nextInt(params.getUploadUrlSuffixRange());

        int uid = UtilityFunctions.getAppUid(app);
        int tag = Measurement.getTrafficTag(uid);
        // A uid of 0 overrides whatever tag getTrafficTag returned.
        if (uid == 0) {
            tag = 2;
        }
        // Tag 3 ends the test before any traffic, with both directions marked
        // ERROR_RETRIEVING_BYTECOUNT.
        if (tag == 3) {
            result.setDownloadTPStatus(TestStatus.ERROR_RETRIEVING_BYTECOUNT.getCode());
            result.setUploadTPStatus(TestStatus.ERROR_RETRIEVING_BYTECOUNT.getCode());
            return result;
        } else {
            result.setCollectionRates(new int[]{params.getDownloadMonitorRate(), params.getUploadMonitorRate()});
            // The download timeout is in seconds and is converted to milliseconds here.
            Measurement.runDownloadTest(uid, tag, config.getSampleCount(),
                    dlTargetHost, params.getDownloadTimeout() * 1000L, params.isContinuousTest(), result);
        }
        Measurement.populateDownloadStatus(startStats, app, result.getDownloadTPStatus());

        // A connection change during download skips upload entirely and clears any upload
        // statistics.
        if (result.getDownloadTPStatus() == TestStatus.CONNECTION_CHANGED.getCode()) {
            result.setUploadTPStatus(TestStatus.NOT_PERFORMED.getCode());
            result.resetUploadStats();
            return result;
        }

        // Delay a little while, and measure ulTp
        Measurement.pause(params.getDlTpPostDelay());
        Measurement.runUploadTest(config.getSampleSize(), ulTargetHost, uid, tag, params, result);

        boolean completed = result.getDownloadTPStatus() == TestStatus.COMPLETED.getCode();
        // One completed direction is enough for success.
        completed = completed || result.getUploadTPStatus() == TestStatus.COMPLETED.getCode();

        result.setSuccess(completed);

        // The extra pause runs only after a failed test when a ping or traceroute is configured.
        if (!result.getSuccess() && (params.getIcmpConfig().isPingEnabled() || params.getIcmpConfig().isTracerouteEnabled())) {
            Measurement.pause(params.getUlTpPostDelay());
        }
        return result;

    }

    /**
     * Picks a random configured server, or the default when the list is empty, and pings it
     * through Measurement. It then parses RTT, TTL, bytes and packet counts from the ping output
     * text. On API level 28 the hostname goes to ping unresolved, and the server IP is read from
     * the ping output instead of a local lookup. When the RTT line parses, traceroute settings are
     * also copied into the result.
     */
    NetworkTestResult runPingTest(ConnectionParams params) {

        boolean isIPV6 = false;
        NetworkTestResult result = new NetworkTestResult(params.getPingCount(),
                params.getPingSize(), (int) (params.getPingInterval() * 1000), params.getPingExtraArgs());

        String testAddress = params.getDefaultServer();
        if (params.getServers().size() > 0) {
            int idx = nextRandomIndex(params.getServers().size());
            testAddress = params.getServers().get(idx);
        }

        result.setIcmpServerUrl(testAddress);

        String ip = null;
        if (Build.VERSION.SDK_INT != 28) {
            try {
                InetAddress address = InetAddress.getByName(testAddress);
                ip = address.getHostAddress();
                isIPV6 = address instanceof Inet6Address;
            } catch (Exception e) {
                result.setIcmpTestStatus(TestStatus.DNS_ERROR.getCode());
                return result;
            }
        }

        String target = Build.VERSION.SDK_INT == 28 ? testAddress : ip;
        String log = Measurement.runPing(target, isIPV6, params);
        if (Measurement.isConnectionChanged()) {
            // Dropping the output makes every parser below return its default and sends the status
            // to the CONNECTION_CHANGED branch.
            log = null;
        }

        Double[] stats = parseRttStats(log);
        int[] results = parsePacketCounts(log);

        // parseRttStats returns either null or three values in min, avg, max order, which is why
        // index 2 is the max.
        if (stats != null && stats.length == 3) {
            result.setIcmpTestStatus(TestStatus.COMPLETED.getCode());
            result.setIcmpLatencyMax(stats[2]);
            result.setIcmpLatencyMin(stats[0]);
            result.setIcmpLatencyAvg(stats[1]);
            if (params.isTracerouteEnabled()) {
                // Traceroute status starts as ERROR; this result only records the traceroute
                // settings, the start hop being chosen by the current network type.
                result.setTracerouteStatus(TestStatus.ERROR.getCode());
                result.setTraceroutePacketCount(params.getTracerouteProbeCount());
                result.setTracerouteInterval(params.getTracerouteInterval());
                result.setTracerouteMaxTTL(params.getTracerouteMaxHops());
                result.setTracerouteNodeTimeout(params.getTracerouteHopTimeout());
                if (ConnectionInformation.isOnMobileNetwork(FrameworkState.getAppContext())) {
                    result.setTracerouteFirstHop(params.getTracerouteStartHopMobile());
                } else {
                    result.setTracerouteFirstHop(params.getTracerouteStartHopWifi());
                }

                int subnetSize = params.getMaskedHopLimit();

                if (subnetSize > 0) {

                    String subnet = QosDefaults.getHalfMinSentinelText();
                    if (isIPV6) {
                        if (!"/128".equals(params.getIpv6Mask()))
                            subnet = params.getIpv6Mask();
                    } else {
                        if (!"255.255.255.255".equals(params.getIpv4Mask()))
                            subnet = params.getIpv4Mask();
                    }

                    result.setTracerouteIPMask(subnet);
                }

                // A non-positive hop limit is reported as the half sentinel instead of its raw
                // value.
                if (subnetSize <= 0) {
                    subnetSize = QosDefaults.getHalfMinSentinel();
                }

                result.setTracerouteIPMaskHopCount(subnetSize);
            }

        } else {
            // A connection change takes precedence over a timeout, and both over a generic error.
            if (Measurement.isConnectionChanged())
                result.setIcmpTestStatus(TestStatus.CONNECTION_CHANGED.getCode());
            else if (Measurement.isTimedOut())
                result.setIcmpTestStatus(TestStatus.TIMEOUT.getCode());
            else
                result.setIcmpTestStatus(TestStatus.ERROR.getCode());
        }
        if (Build.VERSION.SDK_INT == 28) {
            result.setIcmpServerIP(parseHostAddress(log));
        } else {
            result.setIcmpServerIP(ip);
        }
        result.setIcmpTtl(parseTtl(log));
        result.setIcmpBytesSent(parseBytesSent(log, isIPV6));
        // parsePacketCounts returns {transmitted, lost, loss percent}, each a sentinel when not
        // found.
        result.setIcmpPacketSent(results[0]);
        result.setIcmpPacketLost(results[1]);
        result.setIcmpPacketLostPercentage(results[2]);

        return result;

    }

    /**
     * Returns a value in [0, max); max must be positive, which runPingTest ensures by checking the
     * list size first.
     */
    protected int nextRandomIndex(int max) {
        return random.nextInt(max);
    }

    /**
     * Resolves a media URL according to the config type, checks that the network type still
     * matches, then plays the media on a dedicated HandlerThread. A 200 ms loop watches for the
     * player's first event, a connectivity change, the timeout or an SDK stop. After a stop
     * request it waits up to a 10 s grace period for a result, then copies player metrics into the
     * result. It returns null when the SDK was stopped and no real status was recorded.
     */
    VideoTestResult runVideoTest(final Context app, VideoTestConfig config, String videoResolver, String dk, final boolean isWifiConnection) {
        VideoTestResult result = new VideoTestResult(config);
        String media;
        MediaUrlResolver resolver = null;
        // Types 0, 4 and 7 use the configured link as is; an unlisted type returns the result
        // untouched.
        switch (config.getType()) {
            case 0:
            case 4:
            case 7:
                media = config.getLink();
                break;
            case 1:
            case 5:
            case 8:
                media = (resolver = new YoutubeUrlResolver(config)).resolveVideoUrl(app, videoResolver, dk);
                break;
            case 2:
            case 9:
                media = (resolver = new QualityUrlResolver(config)).resolveVideoUrl(app, videoResolver, dk);
                break;
            case 3:
                media = (resolver = new MP4UrlResolver(config)).resolveVideoUrl(app, videoResolver, dk);
                break;
            case 6:
                media = (resolver = new DashVideoResolver(config)).resolveVideoUrl(app, videoResolver, dk);
                break;
            case 10:
                media = (resolver = new ConfigUrlResolver(config)).resolveVideoUrl(app, videoResolver, dk);
                break;
            case 11:
                media = (resolver = new ConfigUrlResolver(config)).resolveVideoUrl(app, videoResolver, dk);
                break;
            case 12:
                media = (resolver = new ConfigUrlResolver(config)).resolveVideoUrl(app, videoResolver, dk);
                break;
            default:
                return result;
        }

        if (media == null) {
            // Direct links have no resolver, so a null URL for them leaves the status the result
            // was created with.
            if (resolver != null)
                result.setTestStatus(resolver.getResultState().getCode());
            return result;
        }

        // && binds tighter than ||, so this is true when a Wi-Fi test is now on mobile, or a
        // mobile test is now on Wi-Fi.
        if (isWifiConnection && ConnectionInformation.isOnMobileNetwork(app)
                || !isWifiConnection && ConnectionInformation.isOnWifi(app, FrameworkState.getConfig().wifiCheckOption)) {
            result.setTestStatus(TestStatus.VIDEO_CONNECTIVITY_CHANGE.getCode());
            return result;
        }

        final QoSVideoPlayer.PlayerListener internalListener = new QoSVideoPlayer.PlayerListener() {
            @Override
            public void onEvent(int state) {
                LogManager.log(LogLevel.DEBUG.code, TAG, "VIDEO RESULT: " + state + " TESTVIDEOFINISHED: " + testFinished.get(), null);
                // Only the first event is recorded; later events from the same player are ignored.
                if (!testFinished.get()) {
                    result.setTestStatus(state);
                    testFinished.set(true);
                }
            }
        };

        final QoSVideoPlayer player;
        // Configs that need the streaming check get QoSVideoPlayer2; all others get
        // VideoTestPlayer. Which one is built decides the metrics collected at the end.
        if (config.needsStreamingCheck())
            player = new QoSVideoPlayer2(app, media, config, internalListener);
        else
            player = new VideoTestPlayer(app, media, config, internalListener);

        final int timeout = config.getTimeout();

        // The timeout is in seconds: 30 gives a stop request 30,000 ms after this point.
        long stopTime = SystemClock.elapsedRealtime() + (timeout * 1000);
        HandlerThread handlerThread =
                new HandlerThread("TUVid_" + DatabaseConfig.nextThreadSuffix(), 1);
        handlerThread.setUncaughtExceptionHandler(ExceptionHandler.getInstance());
        handlerThread.start();
        // getLooper waits until the new thread has prepared its looper, so the Handler below is
        // bound to a live thread.
        Looper looper = handlerThread.getLooper();
        final Handler playerThreadHandler = new Handler(looper);

        playerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                player.startPlayback();
            }
        });

        final AtomicBoolean changedConnectivity = new AtomicBoolean(false);
        // The callback only raises a flag, and the polling loop below performs the stop. It
        // unregisters itself after the first mismatch, so later network changes are ignored.
        Measurement.setNetworkChangeListener(new Measurement.NetworkChangeListener() {
            @Override
            public void onNetworkChanged() {
                if (testFinished.get())
                    return;
                if (isWifiConnection && ConnectionInformation.isOnMobileNetwork(app)
                        || !isWifiConnection && ConnectionInformation.isOnWifi(app, FrameworkState.getConfig().wifiCheckOption)) {
                    Measurement.setNetworkChangeListener(null);
                    changedConnectivity.set(true);
                }
            }
        });

        boolean stopProcessed = false;
        long startStopTime = 0;
        long gracePeriod = 10000;

        while (!testFinished.get()) {
            // Ensure stop requests are processed
            if (!stopProcessed && (changedConnectivity.get() || SystemClock.elapsedRealtime() >= stopTime || Measurement.isStopped())) {
                stopProcessed = true;
                startStopTime = SystemClock.elapsedRealtime();
                if (changedConnectivity.get())
                    player.state = TestStatus.VIDEO_CONNECTIVITY_CHANGE.getCode();
                else if (Measurement.isStopped())
                    player.state = TestStatus.UNKNOWN_STATUS.getCode();
                else
                    player.state = TestStatus.TIMEOUT.getCode();

                Runnable stopper = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            player.stopPlayback();
                        } catch (Exception e) {
                            LogManager.log(LogLevel.DEBUG.code, TAG, "Exception while stopping video: ", e);
                            // When stopping throws, the player may never report, so the loop is
                            // ended directly.
                            testFinished.set(true);
                        }
                    }
                };

                // The streaming player is stopped on its own handler thread ahead of queued work;
                // the other player is stopped on a new thread.
                if (config.needsStreamingCheck())
                    playerThreadHandler.postAtFrontOfQueue(stopper);
                else {
                    new Thread(stopper).start();
                }

            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // After a stop request, an SDK stop exits at once. Otherwise the loop waits up to
            // gracePeriod for the player's event: with a 30 s timeout, it gives up with
            // UNKNOWN_STATUS about 40 s after starting.
            if (stopProcessed && Measurement.isStopped()) {
                LogManager.log(LogLevel.DEBUG.code, TAG, "Exiting loop on SDK Stop.", null);
                break;
            } else if (stopProcessed && SystemClock.elapsedRealtime() > startStopTime + gracePeriod) {
                result.setTestStatus(TestStatus.UNKNOWN_STATUS.getCode());
                LogManager.log(LogLevel.ERROR.code, TAG, "Exiting loop without any result.", null);
                break;
            }
        }

        // Clears the global listeners so later callbacks do not reach this finished test.
        Measurement.setNetworkChangeListener(null);
        ExoBandwidthMeters.setListener(null);

        Looper looper1 = playerThreadHandler.getLooper();
        if (looper1 != null) {
            // Quitting the looper ends the player's HandlerThread and drops any messages still
            // queued on it.
            looper1.quit();
        }

        if (Measurement.isStopped() && result.getTestStatus() == TestStatus.UNKNOWN_STATUS.getCode()) {
            return null;
        }

        result.setTestConfig(player.getPlayerName());
        result.setInitialBufferInterval(player.getInitialBufferInterval());
        result.setPlaybackStartTimestamp(player.getPlaybackStartTimestamp());
        result.setPlaybackDuration(player.getPlaybackDuration());
        result.setTestDuration(player.getTestDuration());
        result.setBufferUnderrunCount(player.getEventCount());
        result.setBytesTransferred(player.getBytesTransferred());

        result.setBufferUnderrunEvents(player.getEventSummary());
        result.setStallCount(player.getMaxEventCount());

        // The else branch can cast directly because only these two player types are constructed
        // above.
        if (player instanceof VideoTestPlayer) {
            VideoTestPlayer tmpPlayer = (VideoTestPlayer) player;
            result.setFirstFrameInterval(tmpPlayer.getFirstFrameDelay());
            result.setObservedBitrate(tmpPlayer.getBitrate());
            result.setInitializationInterval(tmpPlayer.getPrepareTime());
            result.setTestServer(tmpPlayer.getHostInfo());
            result.setBufferingCount(tmpPlayer.getBufferCount());
            result.setPlaybackErrors(tmpPlayer.getErrorSummary());
            result.setBufferingInterval(tmpPlayer.getRenderDelay());
        } else {
            QoSVideoPlayer2 tmpPlayer = (QoSVideoPlayer2) player;
            result.setInitialEstimatedLinkSpeed(tmpPlayer.getBitrateEstimate());
            result.setVideoCodeSegment(tmpPlayer.getSegmentsSummary());
            result.setVideoServers(tmpPlayer.getHostsSummary());
            result.setCodeSegmentCount(tmpPlayer.getSegmentCount());
            result.setMediaSegmentCount(tmpPlayer.getLoadCount());
            result.setQualityDowngradeCount(tmpPlayer.getQualityDropCount());
            result.setStreamErrors(tmpPlayer.getErrorsSummary());
            result.setStreamErrorCount(tmpPlayer.getErrorEventCount());
            result.setExoplayerDefaultsSet(player.getExoplayerDefaultsString());
        }
        return result;
    }

    /**
     * Sends packetCount UDP datagrams of dataMax bytes to port 10050 on the server, writing the
     * packet index into byte 0 and recording each send time in nanoseconds. With a zero delay, all
     * packets go out at once on the caller's thread. Otherwise a single-thread scheduler calls run
     * once per packet. The listener receives the timestamp array once, after the last packet or
     * after the first failure.
     */
    static class UdpPacketSender implements Runnable {
        public interface SendResultListener {
            void onResults(long[] sendTimes);
        }

        private int packetCount;
        /**
         * Milliseconds converted to nanoseconds in int arithmetic: 20 ms gives 20,000,000. Delays
         * of 2148 ms or more overflow to a negative value, which startSending rejects.
         */
        private int packetDelayNanos;
        private DatagramSocket socket;
        private InetAddress serverAddress;
        private byte[] payload;
        private long[] sendTimestamps;
        private SendResultListener listener;
        private static final int PORT = 10050;
        private final long startNanos = 0;
        /**
         * Once true, every later scheduled run returns at once, so the listener is not called
         * again.
         */
        private boolean finished = false;
        private static final int SLEEP_NANOS = 100000; // 100 micros

        /**
         * One thread, so sends never overlap; shutdown() releases it.
         */
        private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new FrameworkState.NamedThreadFactory("TUSr"));

        /**
         * Both the count of completed sends and the index of the next packet, its timestamp slot
         * and its payload number.
         */
        private int sentCount = 0;

        public UdpPacketSender(DatagramSocket socket, InetAddress serverAddr, int packetCount,
                               int dataMax, int packetDelayMilis, SendResultListener listener) {
            // A packet count of zero or less is rejected before any state is built.
            if (packetCount < 1) {
                throw new IllegalArgumentException("Must send more than 0 packets");
            }
            this.socket = socket;
            this.serverAddress = serverAddr;
            this.packetCount = packetCount;
            this.packetDelayNanos = packetDelayMilis * 1000000;
            this.payload = new byte[dataMax];
            this.sendTimestamps = new long[packetCount];
            this.listener = listener;
        }

        private void sendAllPackets() {
            try {
                while (sentCount < packetCount) {
                    sendPacket();
                }
            } catch (IOException ioe) {
                // Index 0 is overwritten with a failure marker, an IOException giving the sentinel
                // and any other error -1, so runTest can tell the two apart.
                sendTimestamps[0] = QosDefaults.getMinSentinel();
            } catch (Exception e) {
                sendTimestamps[0] = -1;
            }
            listener.onResults(sendTimestamps);
        }

        private void sendPacket() throws IOException {
            // The cast keeps the low 8 bits, so indices wrap: packet 300 is sent as number 44.
            payload[0] = (byte) sentCount;
            DatagramPacket packet = new DatagramPacket(payload, payload.length,
                    serverAddress, PORT);

            // Taken just before send; a send that throws leaves its slot and sentCount unchanged.
            long sendTimeNanos = SystemClock.elapsedRealtimeNanos();
            socket.send(packet);
            sendTimestamps[sentCount] = sendTimeNanos;
            sentCount++;
        }

        @Override
        public void run() {
            if (finished)
                return;

            try {
                int count = sentCount;
                if (count > 0) {
                    long lastSent = sendTimestamps[count - 1];
                    long shouldSend = lastSent + packetDelayNanos;
                    while (SystemClock.elapsedRealtimeNanos() < shouldSend) {
                        Thread.sleep(0, SLEEP_NANOS);
                    }
                }
                sendPacket();
                // Completion is signaled by finished plus the listener call below; the scheduled
                // task itself keeps firing until runTest cancels it.
                if (sentCount == packetCount)
                    finished = true;
            } catch (IOException ioe) {
                sendTimestamps[0] = QosDefaults.getMinSentinel();
                finished = true;
            } catch (Exception e) {
                sendTimestamps[0] = -1;
                finished = true;
            }
            if (finished)
                listener.onResults(sendTimestamps);
        }

        public ScheduledFuture<?> startSending(long timeout) {
            // timeout unused right now
            if (packetDelayNanos < 0)
                throw new IllegalArgumentException("Attempted to start sending UDP with negative packet delay");
            else if (packetDelayNanos == 0) {
                sendAllPackets();
                return null;
            } else {
                // Starts immediately and repeats every delay; a fixed-rate task never runs
                // concurrently with itself.
                return scheduler.scheduleAtFixedRate(this,
                        0, packetDelayNanos, TimeUnit.NANOSECONDS);
            }
        }

        public void shutdown() {
            scheduler.shutdown();
        }

    }

    /**
     * Reads the "min/avg/max/mdev = a/b/c/" summary and halves each value, matching the one-way
     * latency in computeStats. Example: 10.0/20.0/30.0 gives {5.0, 10.0, 15.0}. A zero or
     * unparsable value becomes the sentinel. It returns null when the input is null or the summary
     * is missing.
     */
    private Double[] parseRttStats(String ping) {
        Double[] rtt = null;
        if (ping != null) {
            Pattern pattern;
            Matcher matcher;
            try {
                pattern = Pattern.compile("min/avg/max/mdev\\s=\\s([^/]*)/([^/]*)/([^/]*)/");
                matcher = pattern.matcher(ping);
                if (matcher.find()) {
                    rtt = new Double[3];
                    // groupCount is 3 for this pattern, so all three slots of rtt are filled.
                    for (int i = 0; i < matcher.groupCount(); i++) {
                        try {
                            double fixed = Double.parseDouble(matcher.group(i + 1)) / 2.0;
                            if (fixed == 0.0) {
                                fixed = QosDefaults.getMinSentinel();
                            }
                            rtt[i] = fixed;
                        } catch (Exception e) {
                            rtt[i] = (double) QosDefaults.getMinSentinel();
                        }
                    }
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Exception during regex1", e);
                return rtt;
            }
        }
        return rtt;
    }

    /**
     * Returns the text inside the first pair of parentheses in the ping output, or the sentinel
     * text when there is none.
     */
    private String parseHostAddress(String ping) {
        String ip = QosDefaults.getMinSentinelText();
        if (ping != null) {
            try {
                Pattern pattern = Pattern.compile("[^(]*\\(([^)]*)\\)");
                Matcher matcher = pattern.matcher(ping);
                if (matcher.find()) {
                    ip = matcher.group(1);
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Exception during regex3", e);
            }
        }
        return ip;
    }

    /**
     * Returns {transmitted, lost, loss percent}. Example: "10 packets transmitted, 7 received, 30%
     * packet loss" gives {10, 3, 30}. lost is computed only when a positive transmitted count was
     * found. received defaults to 0, so output without a received count reports every transmitted
     * packet as lost.
     */
    private int[] parsePacketCounts(String ping) {
        int transmitted = QosDefaults.getMinSentinel();
        int received = 0;
        int lost = QosDefaults.getMinSentinel();
        int loss = QosDefaults.getMinSentinel();

        if (ping != null) {
            Pattern pattern;
            Matcher matcher;
            try {
                pattern = Pattern.compile("(\\d+)\\spackets\\stransmitted");
                matcher = pattern.matcher(ping);
                if (matcher.find()) {
                    transmitted = Integer.parseInt(matcher.group(1));
                }

                pattern = Pattern.compile("(\\d+)\\sreceived");
                matcher = pattern.matcher(ping);
                if (matcher.find()) {
                    received = Integer.parseInt(matcher.group(1));
                }

                pattern = Pattern.compile("([0-9]+)%\\spacket\\sloss");
                matcher = pattern.matcher(ping);
                if (matcher.find()) {
                    loss = Integer.parseInt(matcher.group(1));
                }

            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Exception during regex4", e);
                // A parse failure returns the values found so far, with lost still the sentinel.
                return new int[]{transmitted, lost, loss};
            }

            if (transmitted > 0 && received >= 0) {
                lost = transmitted - received;
            }
        }

        return new int[]{transmitted, lost, loss};
    }

    private int parseTtl(String ping) {
        int ttl = QosDefaults.getMinSentinel();

        if (ping != null) {
            Pattern pattern;
            Matcher matcher;
            try {
                // Takes the first "ttl=N" followed by whitespace; an occurrence at the very end of
                // the text does not match.
                pattern = Pattern.compile("ttl=(\\d+)\\s");
                matcher = pattern.matcher(ping);
                if (matcher.find()) {
                    ttl = Integer.parseInt(matcher.group(1));
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Exception during icmp ttl regex", e);
            }
        }
        return ttl;
    }

    /**
     * For IPv4, takes the bracketed total from "N(M) bytes of", so "56(84) bytes of" gives 84. For
     * IPv6, takes the count before "data bytes" and adds 48, so " 56 data bytes" gives 104. It
     * returns the sentinel when nothing matches.
     */
    private int parseBytesSent(String ping, boolean isIPV6) {
        int bytesSent = QosDefaults.getMinSentinel();
        if (ping != null) {
            try {
                Pattern pattern;
                if (isIPV6)
                    pattern = Pattern.compile(".(\\d+)\\sdata\\sbytes");
                else
                    pattern = Pattern.compile("\\d+\\((\\d+)\\)\\sbytes\\sof");
                Matcher matcher = pattern.matcher(ping);
                if (matcher.find()) {
                    bytesSent = Integer.parseInt(matcher.group(1));
                    if (isIPV6) // 40 byte IPV6 header + 8 byte ICMP header
                        bytesSent += 48;
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Exception during icmp byte sent regex", e);
            }
        }
        return bytesSent;
    }

    /**
     * Probes hops one by one through Measurement from the network-specific start hop, stopping
     * when the destination or a last-hop marker is reached, when a hop repeats the previous IP,
     * past the maximum hop count, or when a stop flag is raised. Measurement.timeoutRunnable is
     * posted to fire after the traceroute timeout, and the loop checks the flags it raises. The
     * status goes under "ttqos_9"; on completion the hop list text goes under "ttqos_8" and the
     * final hop number under key 7.
     */
    Bundle runTraceroute(ConnectionParams params, String finalNodeIP, String hostName) {
        Bundle bundle = new Bundle();

        boolean isIPv6 = false;

        // On API level 28 no lookup is done, so the trace runs as IPv4.
        if (Build.VERSION.SDK_INT != 28) {
            try {
                InetAddress inetAddress = InetAddress.getByName(finalNodeIP);
                isIPv6 = inetAddress instanceof Inet6Address;
            } catch (Exception e) {
                bundle.putInt("ttqos_9", TestStatus.DNS_ERROR.getCode());
                return bundle;
            }
        }

        boolean finalHopReached = false;
        String lastHop = QosDefaults.getMinSentinelText();
        int hopNumber = 1;
        int tracerouteStartHop;
        List<TraceHop> traceHops = new ArrayList<>();
        try {
            Boolean d;
            if (ConnectionInformation.isOnMobileNetwork(FrameworkState.getAppContext())) {
                d = FrameworkState.getConfig().tracerouteFlagMobile;
                tracerouteStartHop = params.getTracerouteStartHopMobile();
            } else {
                d = FrameworkState.getConfig().tracerouteFlagWifi;
                tracerouteStartHop = params.getTracerouteStartHopWifi();
            }
            hopNumber = tracerouteStartHop;
            Handler del = new Handler(HandlerProvider.getLooper());
            del.postDelayed(Measurement.timeoutRunnable, params.getTracerouteTimeout());
            while (hopNumber <= params.getTracerouteMaxHops()) {
                TraceHop hop = Measurement.runTracerouteHop(hostName, isIPv6, params, hopNumber, d);

                // A null hop is skipped without ending the trace; the loop still moves to the next
                // hop number.
                if (hop != null) {
                    if (!lastHop.equals(QosDefaults.getMinSentinelText()) && lastHop.equals(hop.getIpAddress())) {
                        // Two hops with the same IP end the trace at the earlier one: if hops 5
                        // and 6 both answer from one address, 5 is reported.
                        hopNumber--;
                        finalHopReached = true;
                        break;
                    }
                    traceHops.add(hop);
                    lastHop = hop.getIpAddress();
                    if (hop.isLastHop() || finalNodeIP.equals(hop.getIpAddress())) {
                        finalHopReached = true;
                        break;
                    }
                }

                // Checked after every probe, so a stop, timeout or connection change ends the loop
                // within one hop.
                if (Measurement.isConnectionChanged() || Measurement.isTimedOut() || Measurement.isStopped())
                    break;

                hopNumber++;
            }

            // Removes the pending timeout so it cannot fire during a later test.
            del.removeCallbacks(Measurement.timeoutRunnable);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Exception submitting timeout runnable.", e);
        }

        if (Measurement.isConnectionChanged()) {
            bundle.putInt("ttqos_9", TestStatus.CONNECTION_CHANGED.getCode());
        } else if (Measurement.isTimedOut()) {
            bundle.putInt("ttqos_9", TestStatus.TIMEOUT.getCode());
        } else if (!finalHopReached && hopNumber > params.getTracerouteMaxHops()) {
            bundle.putInt("ttqos_9", TestStatus.TRACEROUTE_TTL_EXCEEDED.getCode());
        } else {
            if (finalHopReached) {
                bundle.putInt("ttqos_9", TestStatus.COMPLETED.getCode());
                bundle.putString("ttqos_8", traceHops.toString());
                // On completion, hopNumber is the last hop kept, or the one before a repeated
                // address.
                bundle.putInt(QosDefaults.getTtqosKey7(), hopNumber);

            } else {
                bundle.putInt("ttqos_9", TestStatus.ERROR.getCode());
            }
        }
        return bundle;
    }
}
