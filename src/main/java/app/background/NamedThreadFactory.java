/*
 * Thread factory that gives every thread it creates the same fixed name, with no counter or
 * suffix, so threads from one factory share a name.
 */
package app.background;

import java.util.concurrent.ThreadFactory;

/** Creates threads that all carry the same fixed name. */
public final class NamedThreadFactory implements ThreadFactory {

    /** The name given to threads this factory creates. */
    public final String namePrefix;

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, namePrefix);
    }
}
