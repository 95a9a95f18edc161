/*
 * Keeps one lazily created PackageManagerWrapper. getService builds it on the first call from the
 * application context, or from the given context when that is null, under the instance lock, so
 * concurrent callers share one store.
 */
package app.encoding;

import com.google.android.gms.common.wrappers.PackageManagerWrapper;

import android.content.Context;

public final class ServiceHolder {

    public static final ServiceHolder instance = new ServiceHolder();
    public PackageManagerWrapper service = null;

    public static PackageManagerWrapper getService(Context ctx) {
        ServiceHolder holder = instance;
        synchronized (holder) {
            if (holder.service == null) {
                Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
                holder.service = new PackageManagerWrapper(appCtx);
            }
            return holder.service;
        }
    }
}
