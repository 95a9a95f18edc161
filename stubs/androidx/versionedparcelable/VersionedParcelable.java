/*
 * Stand-in for androidx.versionedparcelable's VersionedParcelable: an object that can travel inside a ParcelImpl.
 */
package androidx.versionedparcelable;

public interface VersionedParcelable {
}
