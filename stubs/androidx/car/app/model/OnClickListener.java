/*
 * Stand-in for androidx.car.app's OnClickListener: runs when the user presses an action or a row on the car screen.
 */
package androidx.car.app.model;

public interface OnClickListener {
    void onClick();
}
