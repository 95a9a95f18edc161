/*
 * Test helpers for the account jobs: the web stand-in (its log is where the e-mailed codes appear), waiting for the
 * screens' worker threads, and catching LoginActivity.restartApp's process exit (Runtime.exit), which a test must
 * survive.
 */
package com.obtevan.myandroidauto.account;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

public final class AccountTesting {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static boolean started;

    private AccountTesting() {
    }

    /** Starts the web stand-in once and copies everything printed to System.out, so the codes can be read. */
    public static synchronized void startWeb() throws Exception {
        if (started) return;
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                out.write(b);
                synchronized (LOG) { LOG.write(b); }
            }

            @Override public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                synchronized (LOG) { LOG.write(b, off, len); }
            }
        }, true));
        standin.web.WebStandIn.startAndInstall();
        started = true;
    }

    /** The last code the stand-in "e-mailed" to the address. */
    public static String codeFor(String email) throws Exception {
        String log;
        synchronized (LOG) { log = LOG.toString("UTF-8"); }
        Matcher m = Pattern.compile("account code for " + Pattern.quote(email.toLowerCase()) + ": (\\d{6})").matcher(log);
        String code = null;
        while (m.find()) code = m.group(1);
        if (code == null) throw new AssertionError("no code was sent to " + email);
        return code;
    }

    /** A signed-up account made through Account's calls: {token, user}. */
    public static JSONObject signUp(String email, String name, String mobile) throws Exception {
        Account.INSTANCE.sendCode(email);
        String token = Account.INSTANCE.call("verify", new JSONObject().put("email", email).put("code", codeFor(email))).getString("token");
        JSONObject user = Account.INSTANCE.call("profile", new JSONObject().put("token", token).put("name", name).put("mobile", mobile)).getJSONObject("user");
        return new JSONObject().put("token", token).put("user", user);
    }

    /** Runs the main looper (and the clock) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Thrown instead of ending the test's process when the app restarts itself. */
    public static final class Exit extends SecurityException {
        public Exit(int status) {
            super("exit " + status);
        }
    }

    /** Runs the main looper until the app ends its process (restartApp); false if it never does. */
    public static boolean runUntilExit() throws Exception {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {
            }

            @Override public void checkPermission(Permission perm, Object context) {
            }

            @Override public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            waitFor(() -> false);
            return false;
        } catch (Exit e) {
            return true;
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) if (t instanceof Exit) return true;
            throw e;
        } catch (AssertionError timedOut) {
            return false;
        } finally {
            System.setSecurityManager(old);
        }
    }
}
