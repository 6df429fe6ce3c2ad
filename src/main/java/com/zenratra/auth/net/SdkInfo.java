package com.zenratra.auth.net;

import com.zenratra.auth.core.Endpoints;
import com.zenratra.auth.log.AnalyticsLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The agent's clock (corrected by an SNTP offset), time formatting and its one worker thread.
 */
public class SdkInfo {
    private static final SdkInfo instance = new SdkInfo();
    /** Seconds between 1900-01-01 (NTP era) and 1970-01-01. */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    public volatile boolean enabled = true;
    /** True once the offset has been calibrated against an SNTP server. */
    public volatile boolean calibrated;
    private volatile long timeOffset;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private SdkInfo() {
        postTask(new Runnable() {
            @Override
            public void run() {
                calibrate();
            }
        });
    }

    public static SdkInfo getInstance() {
        return instance;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis() + timeOffset;
    }

    /**
     * The corrected current time in the default time zone.
     */
    public String formatTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(currentTimeMillis()));
    }

    public void postTask(Runnable task) {
        worker.execute(task);
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Plain SNTP (RFC 4330) against Endpoints.ntpHosts in order; the first answer sets the offset.
     */
    private void calibrate() {
        for (String host : Endpoints.ntpHosts) {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(2000);
                byte[] buf = new byte[48];
                buf[0] = 0x1B; // LI 0, version 3, mode 3 (client)
                long sent = System.currentTimeMillis();
                socket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(host), 123));
                socket.receive(new DatagramPacket(buf, buf.length));
                long received = System.currentTimeMillis();
                timeOffset = ((readTime(buf, 32) - sent) + (readTime(buf, 40) - received)) / 2;
                calibrated = true;
                AnalyticsLogger.debug("ntp " + host + " offset:" + timeOffset);
                return;
            } catch (Exception e) {
                AnalyticsLogger.warn("ntp " + host + ": " + e.getMessage());
            }
        }
    }

    /**
     * The 64-bit NTP timestamp at offset, in Unix milliseconds.
     */
    private static long readTime(byte[] buf, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buf[offset + i] & 0xFF);
            fraction = (fraction << 8) | (buf[offset + 4 + i] & 0xFF);
        }
        return (seconds - NTP_EPOCH_OFFSET) * 1000 + fraction * 1000 / 0x100000000L;
    }
}
