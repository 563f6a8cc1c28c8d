/*
 * Stand-in NTP server for tests, on the test classpath only: answers SNTP requests on UDP
 * 127.0.0.1:123 with this machine's clock (version 4, server mode, stratum 1), or, when a test
 * asks for it, with a kiss-of-death or with a reply the client must reject. Nothing leaves the
 * machine.
 */
package com.norvovik.edym;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/** Stand-in: a local SNTP server, started and stopped by tests. */
final class NtpTestServer {
    /** How the server answers. */
    enum Reply { TIME, KISS_OF_DEATH, WRONG_ORIGINATE, FROM_OTHER_PORT }

    /** Seconds from 1900-01-01 (the NTP era origin) to 1970-01-01. */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private final Thread thread;
    private volatile Reply reply = Reply.TIME;

    private NtpTestServer() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "NtpTestServer");
        thread.setDaemon(true);
    }

    static NtpTestServer start() throws IOException {
        NtpTestServer server = new NtpTestServer();
        server.thread.start();
        return server;
    }

    void reply(Reply reply) {
        this.reply = reply;
    }

    void stop() throws InterruptedException {
        socket.close();
        thread.join();
    }

    private void serve() {
        byte[] data = new byte[48];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        while (!socket.isClosed()) {
            try {
                packet.setLength(data.length);
                socket.receive(packet);
                long receiveTime = now();
                ByteBuffer buffer = ByteBuffer.wrap(data);
                long requestTransmit = buffer.getLong(40);
                Reply reply = this.reply;
                buffer.put(0, (byte) (4 << 3 | 4));
                buffer.put(1, (byte) (reply == Reply.KISS_OF_DEATH ? 0 : 1));
                buffer.put(3, (byte) -20);
                buffer.putInt(4, 0);
                buffer.putInt(8, 0);
                buffer.put(12, (reply == Reply.KISS_OF_DEATH ? "DENY" : "LOCL").getBytes("US-ASCII"));
                buffer.putLong(16, receiveTime);
                // A server echoes the request's transmit time here; WRONG_ORIGINATE sends it plus
                // one.
                buffer.putLong(24, reply == Reply.WRONG_ORIGINATE ? requestTransmit + 1 : requestTransmit);
                buffer.putLong(32, receiveTime);
                buffer.putLong(40, now());
                packet.setLength(data.length);
                // An NTP server answers from port 123; FROM_OTHER_PORT answers from a free port
                // instead.
                if (reply == Reply.FROM_OTHER_PORT) {
                    DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
                    try {
                        other.send(packet);
                    } finally {
                        other.close();
                    }
                } else {
                    socket.send(packet);
                }
            } catch (IOException e) {
                // Closed by stop(), or a reply that could not be sent: the loop ends or goes on.
            }
        }
    }

    /** This machine's clock as a 32.32 NTP timestamp. */
    private static long now() {
        long millis = System.currentTimeMillis();
        return (millis / 1000 + SECONDS_1900_TO_1970) << 32 | (millis % 1000 << 32) / 1000;
    }
}
