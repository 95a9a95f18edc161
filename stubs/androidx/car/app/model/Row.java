/*
 * Stand-in for androidx.car.app's Row: one line of a list, a title with further text lines, an optional image and an
 * OnClickListener (reached by the host via getOnClickDelegate).
 */
package androidx.car.app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Row implements Item {
    public static final int IMAGE_TYPE_SMALL = 1;
    public static final int IMAGE_TYPE_LARGE = 2;
    public static final int IMAGE_TYPE_ICON = 4;

    private final CarText title;
    private final List<CarText> texts;
    private final CarIcon image;
    private final int rowImageType;
    private final OnClickDelegate onClickDelegate;

    private Row(Builder builder) {
        this.title = builder.title;
        this.texts = Collections.unmodifiableList(new ArrayList<>(builder.texts));
        this.image = builder.image;
        this.rowImageType = builder.rowImageType;
        this.onClickDelegate = builder.onClickDelegate;
    }

    public CarText getTitle() {
        return title;
    }

    public List<CarText> getTexts() {
        return texts;
    }

    public CarIcon getImage() {
        return image;
    }

    public int getRowImageType() {
        return rowImageType;
    }

    public OnClickDelegate getOnClickDelegate() {
        return onClickDelegate;
    }

    @Override
    public String toString() {
        return "[title: " + title + ", texts: " + texts + "]";
    }

    public static final class Builder {
        private CarText title;
        private final List<CarText> texts = new ArrayList<>();
        private CarIcon image;
        private int rowImageType = IMAGE_TYPE_SMALL;
        private OnClickDelegate onClickDelegate;

        public Builder() {
        }

        /**
         * Takes an empty title here. The library throws IllegalArgumentException for an empty
         * title, so a row this stub builds can fail there.
         */
        public Builder setTitle(CharSequence title) {
            this.title = CarText.create(title);
            return this;
        }

        public Builder addText(CharSequence text) {
            texts.add(CarText.create(text));
            return this;
        }

        public Builder setImage(CarIcon image, int imageType) {
            this.image = image;
            this.rowImageType = imageType;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            this.onClickDelegate = OnClickDelegateImpl.create(listener);
            return this;
        }

        public Row build() {
            if (title == null) {
                throw new IllegalStateException("A title must be set on the row");
            }
            return new Row(this);
        }
    }
}
