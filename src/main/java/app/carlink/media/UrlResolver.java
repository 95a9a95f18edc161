/*
 * A two-mode function on a base URL. Mode 0 resolves a possibly relative string against the base
 * and returns the absolute form, or null when it cannot be resolved. Every other mode returns
 * whether the string lies under the base without being the base itself.
 */
package app.carlink.media;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.net.URL;

public final class UrlResolver extends Lambda implements Function1 {
    public final int mode;

    public final URL baseUrl;

    public UrlResolver(URL resolvedBase, int mode) {
        super(1);
        this.mode = mode;
        this.baseUrl = resolvedBase;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 0:
                String n = (String) obj;
                Intrinsics.checkNotNullParameter(n, "n");
                String r = null;
                try {
                    // Any failure, such as a malformed string, is swallowed and leaves the result
                    // null.
                    r = new URL(this.baseUrl, n).toString();
                } catch (Exception ex) {
                }
                return r;

            default:
                String it = (String) obj;
                Intrinsics.checkNotNullParameter(it, "it");
                String base = this.baseUrl.toString();
                Intrinsics.checkNotNullExpressionValue(base, "toString(...)");
                boolean inBase = StringsKt.startsWith(it, base, false);
                // A string equal to the base returns false; a longer one starting with the base
                // returns true.
                return Boolean.valueOf(inBase && !it.equals(this.baseUrl.toString()));
        }
    }
}
