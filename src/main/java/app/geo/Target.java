/*
 * Immutable value holding what a parsed map link resolved to: a location, a display name, a search
 * query, or a mix of these, where any field may be null. Equality and hashing cover all three
 * fields and handle nulls, so equal targets hash alike.
 */
package app.geo;

import java.util.Objects;

/** Result of parsing a Google Maps URL. Can represent a place, a coordinate, or text to search. */
public final class Target {
	public final String name;
	public final LatLng location;
	public final String query;

	/**
	 * Arguments come in location, name, query order, which differs from the field order.
	 */
	public Target(LatLng location, String name, String query) {
		this.name = name;
		this.location = location;
		this.query = query;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Target)) {
			return false;
		}
		Target other = (Target) o;
		return Objects.equals(name, other.name)
				&& Objects.equals(location, other.location)
				&& Objects.equals(query, other.query);
	}

	@Override
	public final int hashCode() {
		int result = (name == null ? 0 : name.hashCode()) * 31;
		result = (result + (location == null ? 0 : location.hashCode())) * 31;
		return result + (query != null ? query.hashCode() : 0);
	}

	@Override
	public final String toString() {
		return "Target(name=" + name + ", location=" + location + ", query=" + query + ")";
	}
}
