/*
 * Stand-in for androidx.core's Person: someone taking part in a conversation, with a name, a uri, a key that
 * identifies them, and whether they are a bot and important; made with Person.Builder.
 */
package androidx.core.app;

public class Person {
    private final CharSequence name;
    private final String uri;
    private final String key;
    private final boolean bot;
    private final boolean important;

    Person(Builder builder) {
        this.name = builder.name;
        this.uri = builder.uri;
        this.key = builder.key;
        this.bot = builder.bot;
        this.important = builder.important;
    }

    public CharSequence getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getKey() {
        return key;
    }

    public boolean isBot() {
        return bot;
    }

    public boolean isImportant() {
        return important;
    }

    public static class Builder {
        CharSequence name;
        String uri;
        String key;
        boolean bot;
        boolean important;

        public Builder() {
        }

        public Builder setName(CharSequence name) {
            this.name = name;
            return this;
        }

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setBot(boolean bot) {
            this.bot = bot;
            return this;
        }

        public Builder setImportant(boolean important) {
            this.important = important;
            return this;
        }

        public Person build() {
            return new Person(this);
        }
    }
}
