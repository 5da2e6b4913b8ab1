package com.zalnolia.iptv;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server over UDP for the current time in Unix milliseconds, returning null on any
 * failure. requestNetworkTimeMs sends a 48-byte client request with the local send time in the
 * transmit field, then reads the server's transmit timestamp from the same buffer once the reply
 * overwrites it. The helpers convert between Unix milliseconds and NTP's 64-bit big-endian form of
 * 32-bit seconds since 1900 plus a 32-bit fraction.
 */
public final class SntpClientLite {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    /**
     * 2,208,988,800 seconds separate the 1900 NTP epoch from the 1970 Unix epoch.
     */
    private static final long OFFSET_1900_TO_1970_MS = 2208988800000L;

    private SntpClientLite() {
    }

    public static Long requestNetworkTimeMs(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // A timeoutMs of 0 makes receive wait indefinitely, and a negative one throws and so
            // returns null.
            socket.setSoTimeout(timeoutMs);

            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // LI = 0, versão 3, modo cliente
            buffer[0] = 0x1B;

            long sentAtMs = System.currentTimeMillis();
            long sentAtElapsedMs = SystemClock.elapsedRealtime();
            // Offset 40 is the transmit timestamp field of the NTP packet.
            writeTimestamp(buffer, 40, sentAtMs);

            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);

            // Half the round trip is measured with elapsedRealtime, so a wall-clock change during
            // the wait does not skew it; with an 80 ms round trip and a server time of 1,000,000,
            // the result is 1,000,040.
            long receivedAtMs = sentAtMs + ((SystemClock.elapsedRealtime() - sentAtElapsedMs) / 2);
            long serverTransmitMs = readTimestamp(buffer, 40);
            // An all-zero server timestamp reads as 0 and is rejected, as is any time before 1970.
            if (serverTransmitMs <= 0L) return null;
            return serverTransmitMs + (receivedAtMs - sentAtMs);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (socket != null) socket.close();
        }
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        if (seconds == 0L && fraction == 0L) return 0L;
        // The fraction counts units of 1/2^32 second, so 0x80000000 adds 500 ms.
        return ((seconds * 1000L) + (fraction * 1000L / 0x100000000L)) - OFFSET_1900_TO_1970_MS;
    }

    private static void writeTimestamp(byte[] buffer, int offset, long timeMs) {
        long ntpMs = timeMs + OFFSET_1900_TO_1970_MS;
        long seconds = ntpMs / 1000L;
        // A 250 ms remainder becomes 250 × 2^32 / 1000 = 0x40000000.
        long fraction = ((ntpMs - seconds * 1000L) * 0x100000000L) / 1000L;
        write32(buffer, offset, seconds);
        write32(buffer, offset + 4, fraction);
    }

    private static long read32(byte[] buffer, int offset) {
        // Masking with 0xFFL keeps a negative byte from sign-extending into the higher bits.
        return ((buffer[offset] & 0xFFL) << 24)
                | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8)
                | (buffer[offset + 3] & 0xFFL);
    }

    private static void write32(byte[] buffer, int offset, long value) {
        // Each cast keeps only the low 8 bits of the shifted value, writing the number most
        // significant byte first.
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }
}
