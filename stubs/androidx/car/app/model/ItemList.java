/*
 * Stand-in for androidx.car.app's ItemList: the rows a list template shows, the message shown when there are none,
 * and, for a selectable list, the OnSelectedListener (reached by the host via getOnSelectedDelegate).
 */
package androidx.car.app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ItemList {
    /** Told the index of the item the user picked in a selectable list. */
    public interface OnSelectedListener {
        void onSelected(int selectedIndex);
    }

    private final List<Item> items;
    private final OnSelectedDelegate onSelectedDelegate;
    private final CarText noItemsMessage;

    private ItemList(Builder builder) {
        this.items = Collections.unmodifiableList(new ArrayList<>(builder.items));
        this.onSelectedDelegate = builder.onSelectedDelegate;
        this.noItemsMessage = builder.noItemsMessage;
    }

    public List<Item> getItems() {
        return items;
    }

    public OnSelectedDelegate getOnSelectedDelegate() {
        return onSelectedDelegate;
    }

    public CarText getNoItemsMessage() {
        return noItemsMessage;
    }

    public static final class Builder {
        private final List<Item> items = new ArrayList<>();
        private OnSelectedDelegate onSelectedDelegate;
        private CarText noItemsMessage;

        public Builder() {
        }

        public Builder addItem(Item item) {
            if (item == null) {
                throw new NullPointerException("item");
            }
            items.add(item);
            return this;
        }

        public Builder setOnSelectedListener(OnSelectedListener listener) {
            this.onSelectedDelegate = OnSelectedDelegateImpl.create(listener);
            return this;
        }

        public Builder setNoItemsMessage(CharSequence message) {
            this.noItemsMessage = CarText.create(message);
            return this;
        }

        public ItemList build() {
            return new ItemList(this);
        }
    }
}
