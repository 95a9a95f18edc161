/*
 * Stand-in for androidx.car.app's CarToast: a short message the host shows on the car screen (here through
 * AppManager.showToast, as a phone toast).
 */
package androidx.car.app;

public final class CarToast {
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    private final CarContext carContext;
    private CharSequence text;
    private int duration;

    private CarToast(CarContext carContext) {
        this.carContext = carContext;
    }

    public static CarToast makeText(CarContext carContext, int textResId, int duration) {
        return makeText(carContext, carContext.getString(textResId), duration);
    }

    public static CarToast makeText(CarContext carContext, CharSequence text, int duration) {
        CarToast toast = new CarToast(carContext);
        toast.text = text;
        toast.duration = duration;
        return toast;
    }

    public void show() {
        carContext.getCarService(AppManager.class).showToast(text, duration);
    }
}
