/*
 * Stand-in for androidx.car.app's MessageTemplate: a screen showing one message, with a title and a header action.
 */
package androidx.car.app.model;

public final class MessageTemplate implements Template {
    private final CarText message;
    private final CarText title;
    private final Action headerAction;

    private MessageTemplate(Builder builder) {
        this.message = builder.message;
        this.title = builder.title;
        this.headerAction = builder.headerAction;
    }

    public CarText getMessage() {
        return message;
    }

    public CarText getTitle() {
        return title;
    }

    public Action getHeaderAction() {
        return headerAction;
    }

    @Override
    public String toString() {
        return "MessageTemplate[title: " + title + ", message: " + message + "]";
    }

    public static final class Builder {
        private final CarText message;
        private CarText title;
        private Action headerAction;

        public Builder(CharSequence message) {
            this.message = CarText.create(message);
        }

        public Builder setTitle(CharSequence title) {
            this.title = CarText.create(title);
            return this;
        }

        /**
         * This stub keeps any action, and null, as the header action; the library's builder
         * rejects null and throws IllegalArgumentException for an action that is not a header type
         * (app icon or back).
         */
        public Builder setHeaderAction(Action headerAction) {
            this.headerAction = headerAction;
            return this;
        }

        public MessageTemplate build() {
            if (message.isEmpty()) {
                throw new IllegalStateException("Message cannot be empty");
            }
            return new MessageTemplate(this);
        }
    }
}
