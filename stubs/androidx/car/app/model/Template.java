/*
 * Stand-in for androidx.car.app's Template: what a screen hands the host to show (a message, a search, a map with
 * navigation info, a route preview).
 */
package androidx.car.app.model;

public interface Template {
}
