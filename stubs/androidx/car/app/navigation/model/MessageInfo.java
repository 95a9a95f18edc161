/*
 * Stand-in for androidx.car.app's MessageInfo: a message in place of turn-by-turn info (a title and a text).
 */
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarText;

public final class MessageInfo implements NavigationInfo {
    private final CarText title;
    private final CarText text;

    private MessageInfo(CarText title, CarText text) {
        this.title = title;
        this.text = text;
    }

    public CarText getTitle() {
        return title;
    }

    public CarText getText() {
        return text;
    }

    @Override
    public String toString() {
        return "MessageInfo[title: " + title + ", text: " + text + "]";
    }

    public static final class Builder {
        private final CarText title;
        private CarText text;

        public Builder(CharSequence title) {
            this.title = CarText.create(title);
        }

        public Builder setText(CharSequence text) {
            this.text = CarText.create(text);
            return this;
        }

        public MessageInfo build() {
            return new MessageInfo(title, text);
        }
    }
}
