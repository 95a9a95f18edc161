/*
 * Stand-in for androidx.car.app's Action: a button on a template, either a standard one the host draws (BACK, PAN)
 * or the app's own with a title and/or icon and an OnClickListener (reached by the host via getOnClickDelegate).
 */
package androidx.car.app.model;

public final class Action {
    public static final int TYPE_CUSTOM = 1;
    public static final int TYPE_BACK = 0x10003;
    public static final int TYPE_PAN = 0x10004;

    /** The host's back button: it pops the top screen. */
    public static final Action BACK = new Action(TYPE_BACK, null, null, null);
    /** The host's pan button: it turns the map's pan mode on. */
    public static final Action PAN = new Action(TYPE_PAN, null, null, null);

    private final int type;
    private final CarText title;
    private final CarIcon icon;
    private final OnClickDelegate onClickDelegate;

    private Action(int type, CarText title, CarIcon icon, OnClickDelegate onClickDelegate) {
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.onClickDelegate = onClickDelegate;
    }

    public int getType() {
        return type;
    }

    public CarText getTitle() {
        return title;
    }

    public CarIcon getIcon() {
        return icon;
    }

    public OnClickDelegate getOnClickDelegate() {
        return onClickDelegate;
    }

    public boolean isStandard() {
        return type != TYPE_CUSTOM;
    }

    @Override
    public String toString() {
        return "[type: " + type + ", title: " + title + ", icon: " + icon + "]";
    }

    public static final class Builder {
        private CarText title;
        private CarIcon icon;
        private OnClickDelegate onClickDelegate;

        public Builder() {
        }

        public Builder setTitle(CharSequence title) {
            this.title = CarText.create(title);
            return this;
        }

        public Builder setIcon(CarIcon icon) {
            this.icon = icon;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            this.onClickDelegate = OnClickDelegateImpl.create(listener);
            return this;
        }

        public Action build() {
            if (icon == null && CarText.isNullOrEmpty(title)) {
                throw new IllegalStateException("An action must have either an icon or a title");
            }
            return new Action(TYPE_CUSTOM, title, icon, onClickDelegate);
        }
    }
}
