/*
 * Stand-in for androidx.car.app's Item: one entry of an ItemList (here a Row).
 */
package androidx.car.app.model;

public interface Item {
}
