/*
 * Shares one LocalStore, built with the argument 19, as the interface constant DEFAULT.
 */
package app.timeline;

import app.store.LocalStore;

public interface Defaults {
    LocalStore DEFAULT = new LocalStore(19);
}
