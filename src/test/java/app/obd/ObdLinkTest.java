/*
 * Checks ObdLink against a scripted adapter. Script is the OutputStream the link writes to: each
 * carriage return ends a command line, which is recorded in sent and answered by feeding the next
 * scripted reply into the AdapterStream the link reads. A "-" entry, or a script that has run out,
 * leaves the adapter silent, so time budgets can run out. ticking runs such a call on another
 * thread and advances the Robolectric clock 50 ms for every 5 ms of real time, so the budget ends
 * without real waiting. The last test checks the ObdParams decoders' scaling with worked values.
 */
package app.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The ELM327 protocol (reply cleaning, tries, supported-PID discovery, PID reads) and the PID decoders. */
@RunWith(RobolectricTestRunner.class)
public class ObdLinkTest {
    /** An adapter that answers each command line with the next scripted reply (null = stays silent). */
    static final class Script extends OutputStream {
        /**
         * The stream the link reads its replies from; only write() feeds it.
         */
        final AdapterStream in = new AdapterStream();
        final ArrayDeque<String> replies = new ArrayDeque<>();
        /**
         * Each finished command line, without its '\r', in the order sent. The tests compare this
         * list to count tries.
         */
        final List<String> sent = new ArrayList<>();
        final StringBuilder line = new StringBuilder();

        Script(String... r) { replies.addAll(Arrays.asList(r)); }

        @Override public void write(int b) {
            // Characters collect until '\r'. The '\r' itself ends the line and is not stored.
            if (b != '\r') { line.append((char) b); return; }
            sent.add(line.toString());
            line.setLength(0);
            String r = replies.poll();
            // Nothing is fed for "-" or once the replies run out, so the link sees silence.
            if (r != null && !r.equals("-")) in.feed(r.getBytes());
        }

        ObdLink link() { return new ObdLink(in, this, s -> null); }
    }

    /** Runs [work] on its own thread while the fake clock follows real time, as the poller's thread sees it. */
    static <T> T ticking(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        while (!task.isDone()) {
            // Without this the fake clock would stand still, and a timeout measured on it would
            // never come.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwrapping the cause lets callers catch the link's IOException directly.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void repliesAreCleanedOfEchoSearchingNulsAndBridgeLines() throws Exception {
        // The echo, the SEARCHING line, the NUL, the bridge line, blank lines, the trailing space
        // and the '>' prompt must all be stripped, leaving only the data line.
        Script s = new Script("010C\r\nSEARCHING...\r\0#BRIDGE 1\r41 0C 1A F8 \r\n\r>");
        assertEquals("41 0C 1A F8", s.link().sendCommand("010C", 2000));
        assertEquals(Arrays.asList("010C"), s.sent);
    }

    @Test
    public void parseResponseTakesTheFirstWellFormedLine() {
        // A CAN header ("7E8 04") before 41 0C and lower-case hex are accepted; only the bytes
        // after the mode and PID are returned.
        assertEquals(Arrays.asList(0x1A, 0xF8), ObdLink.parseResponse(0x0C, "7E8 04 41 0c 1a f8"));
        // an odd-length line is passed over for the next one
        assertEquals(Arrays.asList(0x32), ObdLink.parseResponse(0x0D, "410D3\n41 0D 32"));
        assertNull(ObdLink.parseResponse(0x0D, "NO DATA"));
        // Non-hex data bytes give null, just as NO DATA does.
        assertNull(ObdLink.parseResponse(0x0D, "410DZZ"));
    }

    @Test
    public void aStoppedReplyIsAskedAgainAndSilenceEndsInAnError() throws Exception {
        // STOPPED makes the link send 010D once more, and the second reply is returned.
        Script s = new Script("STOPPED\r\r>", "41 0D 32\r\r>");
        assertEquals("41 0D 32", s.link().sendCommand("010D", 3000));
        assertEquals(2, s.sent.size());

        Script silent = new Script("-", "-", "-");
        try {
            // With a 600 ms budget and no reply at all, the link sends three times before failing
            // with this message.
            ticking(() -> silent.link().sendCommand("010D", 600));
            fail();
        } catch (IOException e) {
            assertEquals("no reply to 010D", e.getMessage());
        }
        assertEquals(3, silent.sent.size());   // three tries on a short budget

        Script closed = new Script("-");
        // With the input already closed, the call fails at once with its own message.
        closed.in.close();
        try {
            closed.link().sendCommand("ATZ", 4000);
            fail();
        } catch (IOException e) {
            assertEquals("adapter link closed", e.getMessage());
        }
    }

    @Test
    public void discoveryReadsTheBitmapsAndTheProtocol() throws Exception {
        // 0xBE = PIDs 01 03 04 05 06 07; the last bit (PID 20) asks for the next block, whose reply ends the sweep
        Script s = new Script("41 00 BE 1F A8 13\r\r>", "41 20 80 00 00 00\r\r>", "A6\r\r>");
        ObdLink link = s.link();
        assertTrue(link.discoverSupportedPids());
        assertEquals(Arrays.asList("0100", "0120", "ATDPN"), s.sent);
        // 0x13 ends in a set bit, so PID 0x20 is supported and block 0120 is asked. There 0x80
        // sets only 0x21, and its clear last bit stops the sweep before ATDPN.
        assertTrue(link.supportedPids.containsAll(Arrays.asList(1, 3, 4, 5, 6, 7, 0x0C, 0x0D, 0x20, 0x21)));
        assertTrue(!link.supportedPids.contains(2) && !link.supportedPids.contains(0x22));
        assertEquals("A6", link.protocol);
        assertTrue(link.initialized);

        // a car that does not answer 0100 leaves the link waiting
        Script off = new Script("SEARCHING...\rUNABLE TO CONNECT\r\r>");
        ObdLink waiting = off.link();
        // Without a reply to 0100, discovery returns false and the link stays uninitialized.
        assertTrue(!waiting.discoverSupportedPids() && !waiting.initialized);
    }

    @Test
    public void noDataIsNotAskedAgainButAGarbledReplyIs() throws Exception {
        // NO DATA gives null with one try. The truncated "1A F" is asked again, and the complete
        // second reply is used.
        Script s = new Script("NO DATA\r\r>", "41 0C 1A F\r\r>", "41 0C 1A F8\r\r>");
        ObdLink link = s.link();
        assertNull(link.queryPid(0x0D));
        assertEquals(Arrays.asList(0x1A, 0xF8), link.queryPid(0x0C));
        assertEquals(Arrays.asList("010D", "010C", "010C"), s.sent);
    }

    @Test
    public void decodersFollowTheObdScaling() {
        // Worked values: 0x1A = 26 and 0xF8 = 248 give (6656 + 248) / 4 = 1726. 0x01A7 = 423 gives
        // 4.23, and 0x3714 = 14100 gives 14.1. 158 × 100 / 255 ≈ 61.96, which is why 0.05 is
        // allowed.
        assertEquals(1726.0, decode("0C", 0x1A, 0xF8), 1e-9);       // (256A+B)/4 rpm
        assertEquals(50.0, decode("0D", 50), 1e-9);                 // km/h
        assertEquals(50.0, decode("05", 90), 1e-9);                 // A-40 °C
        assertEquals(4.23, decode("10", 0x01, 0xA7), 1e-9);         // (256A+B)/100 g/s
        assertEquals(62.0, decode("2F", 158), 0.05);                // A*100/255 %
        assertEquals(14.1, decode("42", 0x37, 0x14), 1e-9);         // (256A+B)/1000 V
        assertEquals(12.0, decode("0E", 152), 1e-9);               // A/2-64 °
        // Too few bytes for a PID's formula gives null instead of a number.
        assertNull(ObdParams.findById("0C").decode.invoke(Arrays.asList(0x1A)));
        assertNull(ObdParams.findById("KMPL").pid);                 // derived: computed from its needs
    }

    private static double decode(String id, Integer... bytes) {
        // Looks the parameter up by its id and applies its decoder to the given bytes.
        return ObdParams.findById(id).decode.invoke(Arrays.asList(bytes));
    }
}
