/*
 * Immutable value for a place result. Two places are equal when name, address and location all
 * match.
 */
package app.geo;

import java.util.Objects;

/** A single search/route-result place: display name, address line, and where it is. */
public final class Place {
	public final String name;
	public final String address;
	public final LatLng location;

	/**
	 * Arguments come in location, name, address order, which differs from the field order.
	 */
	public Place(LatLng location, String name, String address) {
		this.name = name;
		this.address = address;
		this.location = location;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Place)) {
			return false;
		}
		Place other = (Place) o;
		return Objects.equals(name, other.name)
				&& Objects.equals(address, other.address)
				&& Objects.equals(location, other.location);
	}

	@Override
	public final int hashCode() {
		// Combines the same three fields that equals compares, so equal places give equal hashes.
		int result = (name.hashCode() * 31 + address.hashCode()) * 31;
		return location.hashCode() + result;
	}

	@Override
	public final String toString() {
		return "Place(name=" + name + ", address=" + address + ", location=" + location + ")";
	}
}
