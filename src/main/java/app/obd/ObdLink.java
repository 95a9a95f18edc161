/*
 * Speaks a line-based OBD adapter protocol over an input and an output stream. sendCommand writes
 * one command ending in a carriage return and reads until the '>' prompt, with retries and an
 * adaptive timeout. parseResponse pulls data bytes out of mode 01 answers. discoverSupportedPids
 * uses both to fill supportedPids and protocol and then sets initialized. queryPid reads one PID
 * with at most one repeat. Calls must not overlap on one instance, because they share the streams,
 * buffer and readBuffer.
 */
package app.obd;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ObdLink {
    /**
     * Set only when discoverSupportedPids succeeds.
     */
    public boolean initialized;
    public final InputStream input;
    public final OutputStream output;
    public final Function1 log;
    /**
     * While true, every prompt-terminated reply is logged with its round-trip time.
     */
    public boolean verbose;
    /**
     * The trimmed ATDPN reply from discovery; it is empty before that.
     */
    public String protocol;

    /** The PIDs the car answered for in discovery's bitmap commands. */
    public Set<Integer> supportedPids;
    /**
     * Cleared at the start of every try, so any text after a prompt is dropped before the next
     * write.
     */
    public final StringBuilder buffer;
    /**
     * A moving average, in ms, of first-try round trips on short budgets; it sets the try lengths
     * for short budgets.
     */
    public double averageLatency;
    /**
     * Reused for every read, taking up to 1024 bytes at a time.
     */
    public final byte[] readBuffer;

    public ObdLink(final InputStream input, final OutputStream output, Function1 log) {
        this.input = input;
        this.output = output;
        this.log = log;

        this.verbose = true;
        this.protocol = "";
        this.supportedPids = SetsKt.emptySet();
        this.buffer = new StringBuilder();
        this.averageLatency = 300.0; // initial estimate in ms
        this.readBuffer = new byte[1024];
    }

    /**
     * Finds the first line holding "41" + pid and returns its hex data bytes, or null when no
     * line carries a well-formed answer.
     */
    public static ArrayList parseResponse(int pid, String response) {
        // For example, pid 12 gives the prefix "410C". The line "41 0C 1A F8" compacts to
        // "410C1AF8" and yields [26, 248] from the pairs 1A and F8.
        String prefix = String.format("41%02X", pid);
        lines:
        for (String line : (List<String>) SequencesKt.toList(StringsKt.lineSequence(response))) {
            String compact = StringsKt.replace(line, " ", "", false).toUpperCase(Locale.ROOT);
            int at = StringsKt.indexOf(compact, prefix, 0, false);
            if (at >= 0) {
                String hex = compact.substring(prefix.length() + at);
                // Text after the prefix must be a non-empty, even-length run of hex digits;
                // otherwise the next line is tried. "410C1AF" is skipped for its odd length.
                if (hex.length() == 0 || hex.length() % 2 != 0) {
                    continue;
                }
                for (int k = 0; k < hex.length(); k++) {
                    if (!StringsKt.contains("0123456789ABCDEF", hex.charAt(k), false)) {
                        continue lines;
                    }
                }
                int length = hex.length();
                // The length is even here, so every slice below is a full two-digit pair.
                ArrayList pairs = new ArrayList(length / 2 + (length % 2 == 0 ? 0 : 1));
                int next;
                for (int start = 0; start >= 0 && start < length; start = next) {
                    next = start + 2;
                    CharSequence pair = hex.subSequence(start, next >= 0 && next <= length ? next : length);
                    pairs.add(pair.toString());
                }
                ArrayList bytes = new ArrayList(CollectionsKt.collectionSizeOrDefault(pairs, 10));
                for (String pair : (ArrayList<String>) pairs) {
                    CharsKt.checkRadix(16);
                    bytes.add(Integer.valueOf(Integer.parseInt(pair, 16)));
                }
                return bytes;
            }
        }
        return null;
    }

    /**
     * Discovery: sweep the supported-PID bitmaps (0100, 0120, …) while the last bit of
     * each bitmap announces the next range, up to PID 0xA0, then read the protocol.
     */
    public final boolean discoverSupportedPids() throws IOException, InterruptedException {
        // The first bitmap gets a 15000 ms budget and therefore the long-budget tries. If its
        // reply doesn't parse, discovery returns false and no state changes.
        List parsedResponse = parseResponse(0, sendCommand("0100", 15000L));
        if (parsedResponse == null) {
            return false;
        }

        LinkedHashSet pids = new LinkedHashSet();
        int sweepBase = 0;

        for (; parsedResponse != null && parsedResponse.size() >= 4;
                parsedResponse = parseResponse(sweepBase, sendCommand(String.format("01%02X", sweepBase), 3000L))) {
            // Bit i, counted from the top bit of byte 0, marks PID base+i+1. A first byte of 0xBE
            // at base 0 marks PIDs 1, 3, 4, 5, 6 and 7.
            for (int i = 0; i < 32; i++) {
                int bitIndex = 7 - (i % 8);
                if ((((Number) parsedResponse.get(i / 8)).intValue() >> bitIndex & 1) == 1) {
                    pids.add(sweepBase + i + 1);
                }
            }

            sweepBase = sweepBase + 32;
            // The next range is queried only if PID base+32, the last bit of this bitmap, was
            // marked. At base 32 this means 0120 is sent only if PID 32 is supported; 01A0 is the
            // last query possible.
            if (sweepBase > 160 || !pids.contains(sweepBase)) {
                break;
            }
        }

        // A later bitmap that fails to parse or has fewer than 4 bytes ends the sweep, but the
        // PIDs collected so far are kept.
        this.supportedPids = pids;
        String raw = this.sendCommand("ATDPN", 2000L);
        this.protocol = StringsKt.trim(raw).toString();
        this.initialized = true;
        return true;
    }

    /**
     * @return the data bytes for `pid`, or null. NO DATA / UNABLE / "?" answers are not
     *   asked again; any other unparsable answer is asked once more.
     */
    public final ArrayList<Integer> queryPid(int pid) throws IOException, InterruptedException {
        String command = String.format("01%02X", pid);
        // A short budget gives three tries inside sendCommand before it throws.
        String responseCommand = sendCommand(command, 3000L);

        ArrayList parsedResponse = parseResponse(pid, responseCommand);
        if (parsedResponse != null) {
            return parsedResponse;
        }

        if (!StringsKt.contains(responseCommand, "NO DATA", false) && !StringsKt.contains(responseCommand, "UNABLE", false) && !StringsKt.contains(responseCommand, "?", false)) {

            log.invoke(command + " answered: " + StringsKt.take(StringsKt.replace(responseCommand, "\n", " ", false), 60) + ", asking again");

            // The repeat's result is returned as it is. A second unparsable answer gives null and
            // one log line, with no third query.
            String responseQuery2 = sendCommand(command, 3000L);
            ArrayList parsedResponse2 = parseResponse(pid, responseQuery2);

            if (parsedResponse2 == null) {
                log.invoke(command + " answered: " + StringsKt.take(StringsKt.replace(responseQuery2, "\n", " ", false), 60));
            }
            return parsedResponse2;
        }

        log.invoke(command + " answered: " + StringsKt.take(StringsKt.replace(responseCommand, "\n", " ", false), 60));
        return null;
    }

    /**
     * Send one command and read until the '>' prompt arrives or the try's deadline passes.
     *
     *  • budgets up to 3000 ms get three tries: the average round trip ×4 (clamped to
     *    500–1500 ms and to the budget), twice that, and the full budget;
     *  • longer budgets get one try with the full budget and one of 3000 ms;
     *  • an answer containing "STOPPED" is read again unless it came on the last try;
     *  • only first-try answers on a budget up to 3000 ms update the average round trip.
     */
    public final String sendCommand(String command, long timeoutMs) throws IOException, InterruptedException {
        // An average of 300 gives 1200 ms. A 3000 ms budget then tries 1200, 2400 and 3000 ms; a
        // 1000 ms budget caps the first try and tries 1000, 2000 and 1000 ms.
        long derived = android.support.v4.media.session.b_2.coerceInLong((long) (averageLatency * 4), 500L, 1500L);
        if (derived > timeoutMs) {
            derived = timeoutMs;
        }
        boolean shortBudget = timeoutMs <= 3000L;
        long[] tries;
        if (shortBudget) {
            tries = new long[]{derived, derived * 2, timeoutMs};
        } else {
            // A 15000 ms budget, for example, tries 15000 ms and then 3000 ms.
            tries = new long[]{timeoutMs, 3000L};
        }

        for (int attempt = 0; attempt < tries.length; attempt++) {
            long tryTimeout = tries[attempt];
            long started = SystemClock.elapsedRealtime();
            // Text left from an earlier try or command is discarded before the command is sent
            // again.
            buffer.setLength(0);

            long requestTime = SystemClock.elapsedRealtime();
            output.write(command.concat("\r").getBytes(Charsets.UTF_8));
            output.flush();

            long deadline = requestTime + tryTimeout;
            String response;
            while (true) {
                int promptAt = buffer.indexOf(">");
                if (promptAt >= 0) {
                    // The text before the prompt, with NUL characters removed, is this try's
                    // reply. The prompt and everything before it are removed from buffer.
                    String raw = StringsKt.replace(buffer.substring(0, promptAt), "\0", "", false);
                    buffer.delete(0, promptAt + 1);
                    if (verbose) {
                        log.invoke(command + " -> "
                                + StringsKt.take(StringsKt.replace(StringsKt.replace(StringsKt.trim(raw).toString(), "\r", " ", false), "\n", " ", false), 80)
                                + " (" + (SystemClock.elapsedRealtime() - requestTime) + " ms)");
                    }
                    // keep trimmed lines, dropping blanks, the echoed command, SEARCHING... and '#' lines
                    Iterable lines = SequencesKt.toList(StringsKt.lineSequence(raw));
                    ArrayList trimmed = new ArrayList(CollectionsKt.collectionSizeOrDefault(lines, 10));
                    for (String line : (Iterable<String>) lines) {
                        trimmed.add(StringsKt.trim(line).toString());
                    }
                    ArrayList kept = new ArrayList();
                    for (Object item : trimmed) {
                        String line = (String) item;
                        if (line.length() > 0 && !line.equals(command) && !line.equals("SEARCHING...") && !StringsKt.startsWith(line, "#", false)) {
                            kept.add(item);
                        }
                    }
                    response = CollectionsKt.joinToString(kept, "\n", "", "", -1, "...", null);
                    break;
                }
                // The deadline is checked only after looking for a prompt, so a prompt already in
                // buffer wins over an expired deadline.
                if (SystemClock.elapsedRealtime() > deadline) {
                    response = null;
                    break;
                }
                // Polls available() every 10 ms instead of blocking in read, so the deadline can
                // end the wait.
                if (input.available() <= 0) {
                    Thread.sleep(10L);
                    continue;
                }
                int read = input.read(readBuffer);
                if (read < 0) {
                    // End of stream aborts this command and skips any remaining tries.
                    throw new IOException("adapter link closed");
                }
                buffer.append(new String(readBuffer, 0, read, Charsets.UTF_8));
            }

            // The round trip includes the write and the polling sleeps.
            long roundTrip = SystemClock.elapsedRealtime() - started;
            if (response == null) {
                log.invoke("no reply to " + command + " in " + tryTimeout + " ms (try " + (attempt + 1) + "); had: "
                        + StringsKt.replace(StringsKt.take(buffer.toString(), 60), "\r", " ", false));
                // A try with no prompt moves on to the next one. After the last try the loop ends
                // and the IOException below is thrown.
                continue;
            }

            // On the last try, a STOPPED answer is returned as it is.
            boolean lateAnswerComing = StringsKt.contains(response, "STOPPED", false) && attempt < tries.length - 1;
            if (lateAnswerComing) {
                log.invoke(command + " was cut off by a late answer (try " + (attempt + 1) + ")");
                continue;
            }

            // Answers from later tries return without updating averageLatency.
            if (attempt > 0) {
                log.invoke(command + " answered on try " + (attempt + 1) + " after " + roundTrip + " ms");
                return response;
            }
            if (shortBudget) {
                // For example, an average of 300 and a 200 ms first try give 0.1×200 + 0.9×300 =
                // 290 ms.
                averageLatency = roundTrip * 0.1 + averageLatency * 0.9;
            }
            return response;
        }
        throw new IOException("no reply to ".concat(command));
    }
}
