/*
 * Tests SntpClientLite.requestNetworkTimeMs against a local UDP responder on loopback. ask() binds
 * the socket, starts responder(), makes the request and joins the thread. responder() builds a
 * 48-byte server reply carrying a chosen transmit time. One test expects that time back; the other
 * expects null both for no reply within the timeout and for a zero transmit timestamp.
 */
package com.zalnolia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SntpClientLiteTest {

    /**
     * Milliseconds between the NTP era start and the Unix epoch, added to turn Unix time into NTP
     * time.
     */
    private static final long NTP_OFFSET_MS = 2208988800000L;
    /** 2030-01-01T00:00:00.500Z, far from the host clock so the reply is plainly what was used. */
    private static final long SERVER_TIME_MS = 1893456000500L;

    /**
     * A one-shot SNTP responder on 127.0.0.1:123 (the client's fixed port): answers the first
     * request with the given transmit time (0 = a zero timestamp), or never when answer is false.
     * Gives up after 5 s.
     */
    private static Thread responder(DatagramSocket socket, boolean answer, long transmitMs, AtomicInteger got) {
        Thread t = new Thread(() -> {
            try {
                byte[] b = new byte[48];
                DatagramPacket req = new DatagramPacket(b, b.length);
                // Blocks for up to the 5 s socket timeout; a timeout ends the thread quietly
                // through the catch.
                socket.receive(req);
                // Counted before deciding whether to answer, so a test can confirm the client sent
                // a request even when no reply comes.
                got.incrementAndGet();
                if (!answer) return;
                byte[] r = new byte[48];
                r[0] = 0x1C; // LI 0, version 3, mode 4 (server)
                r[1] = 1;
                // Copies bytes 40 to 47 of the request into bytes 24 to 31 of the reply, following
                // the SNTP reply layout.
                System.arraycopy(b, 40, r, 24, 8); // originate = client's transmit time
                if (transmitMs != 0) {
                    // Splits NTP time into whole seconds and a 32-bit binary fraction; for the
                    // .500 s in SERVER_TIME_MS the fraction is 500 × 2^32 / 1000 = 0x80000000.
                    long ntp = transmitMs + NTP_OFFSET_MS, sec = ntp / 1000, frac = (ntp % 1000) * 0x100000000L / 1000;
                    // Writes both fields big-endian: byte i takes the bits shifted down by 24 -
                    // 8i.
                    for (int i = 0; i < 4; i++) {
                        r[40 + i] = (byte) (sec >> (24 - 8 * i));
                        r[44 + i] = (byte) (frac >> (24 - 8 * i));
                    }
                }
                socket.send(new DatagramPacket(r, r.length, req.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static Long ask(boolean answer, long transmitMs, int timeoutMs, AtomicInteger got) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123))) {
            socket.setSoTimeout(5000);
            Thread t = responder(socket, answer, transmitMs, got);
            Long time = SntpClientLite.requestNetworkTimeMs("127.0.0.1", timeoutMs);
            t.join(5000);
            return time;
        }
    }

    @Test
    public void returnsTheResponderTime() throws Exception {
        AtomicInteger got = new AtomicInteger();
        Long time = ask(true, SERVER_TIME_MS, 3000, got);
        assertNotNull(time);
        assertEquals(1, got.get());
        // Accepts the served time plus less than one second, leaving room for any delay the client
        // accounts for.
        assertTrue(time + "", time >= SERVER_TIME_MS && time < SERVER_TIME_MS + 1000);
    }

    @Test
    public void silenceOrAZeroTimestampGiveNull() throws Exception {
        AtomicInteger got = new AtomicInteger();
        long start = System.nanoTime();
        assertNull(ask(false, 0, 300, got));
        // With a 300 ms timeout the silent case must return well within 3 s, not wait for the
        // responder's 5 s.
        assertTrue((System.nanoTime() - start) / 1_000_000 < 3000);
        assertNull(ask(true, 0, 3000, got));
        // Both requests reached the responder, so the nulls came from the silence and from the
        // zero timestamp, not from nothing being sent.
        assertEquals(2, got.get());
    }
}
