/*
 * Ends the app by killing its own process when run.
 */
package app.ui;

import android.os.Process;

public final class ProcessKiller implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        Process.killProcess(Process.myPid());
    }
}
