/*
 * Gets the current time from a list of SNTP servers, retrying each host with growing delays until
 * one answers. queryTime seeds a priority queue with one ServerAttempt per host, ordered by the
 * moment each may next run. It sleeps until the head is due and asks that host's NtpServer for the
 * time. A failed request schedules that host's next try, up to three tries per host; the first
 * valid answer is returned, and an emptied queue ends in AllServersFailedException. NtpServer
 * sends one 48-byte UDP request to port 123, checks the reply and converts the measured offset
 * into Unix milliseconds.
 */
package com.norvovik.edym;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.TimeZone;

/**
 * Simple SNTP client that queries a list of servers with retries.
 */
class NtpClient {
    /**
     * Encodes SystemClock.elapsedRealtime, which is time since boot rather than wall-clock time,
     * in the NTP 32.32 fixed-point layout. Whole seconds go in the upper 32 bits and the fraction
     * of a second, scaled by 2^32, in the lower 32. For 1500 ms, upper is 1 and lower is 500 *
     * 2^32 / 1000 = 0x80000000.
     */
    private static long currentNtpTimestamp() {
        long elapsedClockTime = SystemClock.elapsedRealtime();
        long upperBits = elapsedClockTime / 1000;
        long lowerBits = (elapsedClockTime % 1000) * 0x100000000L / 1000;
        return (upperBits << 32) | lowerBits;
    }

    /**
     * Unix milliseconds of 1900-01-01T00:00 UTC, the start of the NTP era. The value is negative,
     * so adding NTP-based milliseconds to it gives Unix time.
     */
    private static final long EPOCH_OFFSET;
    static {
        Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        epoch.set(1900, 0, 1, 0, 0, 0);
        epoch.set(Calendar.MILLISECOND, 0);
        EPOCH_OFFSET = epoch.getTimeInMillis();
    }

    private final List<String> servers = new ArrayList<>();

    NtpClient(Collection<String> servers) {
        this.servers.addAll(servers);
    }

    long queryTime() throws AllServersFailedException {
        // An initial wake time of 0 lies in the past, so every host's first try runs at once. An
        // empty server list makes the PriorityQueue constructor throw IllegalArgumentException,
        // because its initial capacity must be at least 1.
        Queue<ServerAttempt> autoQueue = new PriorityQueue<>(servers.size());
        for (String server : servers) {
            autoQueue.add(new ServerAttempt(new NtpServer(server), 0));
        }

        while (! autoQueue.isEmpty()) {
            // remove takes the attempt with the earliest wakeTime. The sleep below blocks the
            // calling thread, so one call can last through 45 seconds of back-off per host plus
            // the 5-second receive timeouts.
            ServerAttempt attempt = autoQueue.remove();
            long delay = attempt.wakeTime - SystemClock.elapsedRealtime();
            if (delay > 0) {
                SystemClock.sleep(delay);
            }
            ServerAttempt nextAttempt = null;
            try {
                long timestamp = attempt.server.requestTime();
                return timestamp;
            } catch (IOException e) {
                nextAttempt = attempt.nextAttempt();
            } catch (KissOfDeathException e) {
                if (autoQueue.isEmpty()) {
                    nextAttempt = attempt.nextAttempt();
                }
            }
            if (nextAttempt != null) {
                autoQueue.add(nextAttempt);
            }
        }

        throw new AllServersFailedException();
    }

    private static class ServerAttempt implements Comparable<ServerAttempt> {
        final NtpServer server;

        final long wakeTime;

        final int attempt;

        ServerAttempt(NtpServer server, long wakeTime) {
            this(server, wakeTime, 0);
        }

        private ServerAttempt(NtpServer server, long wakeTime, int attempt) {
            this.server = server;
            this.wakeTime = wakeTime;
            this.attempt = attempt;
        }

        /**
         * Attempt numbers run 0, 1, 2, and the wait is 2^attempt * 15 s. After attempt 0 the next
         * try waits 15 000 ms, after attempt 1 it waits 30 000 ms, and a failed attempt 2 returns
         * null so the host is not queued again.
         */
        ServerAttempt nextAttempt() {
            int nextAttemptNumber = attempt + 1;
            if (nextAttemptNumber >= 3) {
                return null;
            } else {
                long delay = Math.round(Math.pow(2, attempt) * 15 * 1000);
                long wakeTime = SystemClock.elapsedRealtime() + delay;
                return new ServerAttempt(server, wakeTime, nextAttemptNumber);
            }
        }

        /**
         * Equality and hash use only the host and attempt number, while ordering uses only
         * wakeTime.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (! (o instanceof ServerAttempt)) {
                return false;
            } else {
                ServerAttempt other = (ServerAttempt) o;
                return this.attempt == other.attempt && this.server.equals(other.server);
            }
        }

        @Override
        public int hashCode() {
            return 31 * server.hashCode() + attempt;
        }

        @Override
        public int compareTo(ServerAttempt value) {
            return compareByTime(value);
        }

        public int compareByTime(ServerAttempt value) {
            if (wakeTime < value.wakeTime) {
                return -1;
            } else if (wakeTime > value.wakeTime) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private static class NtpServer {
        private final String host;

        NtpServer(String host) {
            this.host = host;
        }

        long requestTime() throws KissOfDeathException, IOException {
            // Creating the address attempts to resolve the host name; the reply's sender is later
            // compared with this same address.
            InetSocketAddress address = new InetSocketAddress(host, 123);
            DatagramSocket socket = new DatagramSocket();
            try {
                // With this timeout, a silent server raises SocketTimeoutException, an
                // IOException, after 5 seconds instead of leaving receive waiting.
                socket.setSoTimeout(5000);
                socket.connect(address);

                long originateTimestamp = currentNtpTimestamp();
                ByteBuffer buffer = ByteBuffer.allocate(48);
                buffer.order(ByteOrder.BIG_ENDIAN);
                // Leap indicator, version number, and client mode.
                final byte VERSION = 0x04;
                final byte MODE = 0x03;
                // Mode 3 in bits 0-2 and version 4 in bits 3-5 give 0x23, and the leap bits stay
                // 0. Every other request byte is zero except the timestamp at offset 40, which the
                // server echoes back in the reply's originate field.
                buffer.put(0, (byte) ((MODE & 7) | ((VERSION & 7) << 3)));
                // Originate timestamp.
                buffer.putLong(40, originateTimestamp);

                socket.send(new DatagramPacket(buffer.array(), buffer.capacity()));

                buffer = ByteBuffer.allocate(48);
                buffer.order(ByteOrder.BIG_ENDIAN);
                DatagramPacket responsePacket = new DatagramPacket(buffer.array(), buffer.capacity());
                // The reply is read into a fresh zeroed 48-byte buffer, so a shorter datagram
                // leaves the remaining bytes zero.
                socket.receive(responsePacket);

                long destinationTimestamp = currentNtpTimestamp();
                // Reject responses that come from another host.
                InetSocketAddress responseAddr = new InetSocketAddress(responsePacket.getAddress(), responsePacket.getPort());
                if (! responseAddr.equals(address)) {
                    throw new InvalidResponseException("Originating host was " + responseAddr
                            + " instead of " + address);
                }

                // Heh, Java doesn't have unsigned types
                int version = buffer.get(0) >>> 3 & 0x07;
                int mode = buffer.get(0) & 0x07;
                int stratum = buffer.get(1) & 0x0FF;
                // Bytes 24, 32 and 40 of the reply hold the originate, receive and transmit
                // timestamps, read in that order as big-endian 64-bit values.
                buffer.position(24);
                long originatePacketTimestamp = buffer.getLong();
                long receiveTimestamp = buffer.getLong();
                long transmitTimestamp = buffer.getLong();

                if (version != 4) {
                    throw new InvalidResponseException("Invalid version " + version);
                }

                // Stratum 0 marks a kiss-of-death reply. It is reported with its own exception so
                // queryTime can drop the host instead of retrying it.
                if (stratum == 0) {
                    throw new KissOfDeathException();
                }

                if (mode != 4 && mode != 5) {
                    throw new InvalidResponseException("Unknown server mode " + mode);
                }

                // The echoed originate timestamp must equal the exact value this request sent,
                // which ties the reply to this request.
                if (originateTimestamp != originatePacketTimestamp) {
                    throw new InvalidResponseException("Client transmit and originate timestamps don't match");
                }

                if (transmitTimestamp == 0) {
                    throw new InvalidResponseException("Transmit timestamp is 0");
                }

                // This is the SNTP offset ((T2 - T1) + (T3 - T4)) / 2. Because T1 and T4 are
                // elapsedRealtime-based stamps, the offset is the server's time minus time since
                // boot. Converted to milliseconds and added to EPOCH_OFFSET, it gives the Unix
                // millisecond time at which elapsedRealtime was zero. Adding elapsedRealtime to
                // the result yields the current time.
                long offset = ((receiveTimestamp - originatePacketTimestamp)
                        + (transmitTimestamp - destinationTimestamp)) / 2;
                long upperBits = offset >>> 32;
                long lowerBits = offset & 0xFFFFFFFFL;
                // For example, an offset with upper half 2 and lower half 0x40000000 converts to 2
                // * 1000 + 250 = 2250 ms.
                return EPOCH_OFFSET + upperBits * 1000 + lowerBits * 1000 / 0x100000000L;
            } finally {
                socket.close();
            }
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof NtpServer && host.equals(((NtpServer) o).host);
        }

        @Override
        public int hashCode() {
            return host.hashCode();
        }
    }

    /**
     * Thrown only for stratum 0. It is not an IOException, so queryTime handles it apart from
     * ordinary failures.
     */
    private static class KissOfDeathException extends Exception {}

    /**
     * Extends IOException so that malformed or mismatched replies are retried like network errors.
     */
    private static class InvalidResponseException extends IOException {
        public InvalidResponseException(String detailMessage) {
            super(detailMessage);
        }
    }

    static class AllServersFailedException extends Exception {}
}
