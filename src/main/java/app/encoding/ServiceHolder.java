/*
 * Keeps one lazily created LocalStore. getService builds it on the first call from the application
 * context, or from the given context when that is null, under the instance lock, so concurrent
 * callers share one store.
 */
package app.encoding;

import app.storage.LocalStore;

import android.content.Context;

public final class ServiceHolder {

    public static final ServiceHolder instance = new ServiceHolder();
    public LocalStore service = null;

    public static LocalStore getService(Context ctx) {
        ServiceHolder holder = instance;
        synchronized (holder) {
            if (holder.service == null) {
                Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
                holder.service = new LocalStore(appCtx);
            }
            return holder.service;
        }
    }
}
