package com.norvovik.edym;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** NtpClient against the stand-in NtpTestServer, which the hosts file puts at 0.pool.ntp.org. */
@RunWith(RobolectricTestRunner.class)
public class NtpClientTest {
    private static final List<String> SERVERS = Collections.singletonList("0.pool.ntp.org");

    private NtpTestServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test, so a reply mode set in one test does not carry into the next.
        server = NtpTestServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void returnsTheServerClockLessElapsedRealtime() throws Exception {
        // The client's own timestamps are SystemClock.elapsedRealtime, so it returns the wall time
        // at which that clock read 0; EdymActivity adds elapsedRealtime back.
        long time = new NtpClient(SERVERS).queryTime();
        // Allows 100 ms for the round trip and the gap between the two clock reads.
        assertEquals(System.currentTimeMillis(), time + SystemClock.elapsedRealtime(), 100d);
    }

    @Test(expected = NtpClient.AllServersFailedException.class)
    public void rejectsAWrongOriginateTimestamp() throws Exception {
        // Set before the query, so every try fails and the only server is given up on.
        server.reply(NtpTestServer.Reply.WRONG_ORIGINATE);
        new NtpClient(SERVERS).queryTime();
    }

    /** The reply is dropped, so each of the three tries waits for its 5 s receive timeout. */
    @Test(expected = NtpClient.AllServersFailedException.class)
    public void rejectsAReplyFromAnotherPort() throws Exception {
        server.reply(NtpTestServer.Reply.FROM_OTHER_PORT);
        // With three 5 s timeouts, this test takes about 15 s.
        new NtpClient(SERVERS).queryTime();
    }
}
