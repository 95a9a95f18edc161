/*
 * Stand-in for androidx.car.app's NavigationInfo: what the navigation template shows over the map (RoutingInfo or
 * MessageInfo).
 */
package androidx.car.app.navigation.model;

public interface NavigationInfo {
}
