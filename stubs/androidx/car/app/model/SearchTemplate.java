/*
 * Stand-in for androidx.car.app's SearchTemplate: a search box (hint, initial text, keyboard shown or not) over a
 * list of results or a loading state. The host types and submits through getSearchCallbackDelegate, which hands
 * each to the app's SearchCallback.
 */
package androidx.car.app.model;

import androidx.car.app.OnDoneCallback;

public final class SearchTemplate implements Template {
    /** The app's side of the search box. */
    public interface SearchCallback {
        default void onSearchTextChanged(String searchText) {
        }

        default void onSearchSubmitted(String searchText) {
        }
    }

    private final Action headerAction;
    private final String searchHint;
    private final String initialSearchText;
    private final boolean showKeyboardByDefault;
    private final boolean loading;
    private final ItemList itemList;
    private final SearchCallbackDelegate searchCallbackDelegate;

    private SearchTemplate(Builder builder) {
        this.headerAction = builder.headerAction;
        this.searchHint = builder.searchHint;
        this.initialSearchText = builder.initialSearchText;
        this.showKeyboardByDefault = builder.showKeyboardByDefault;
        this.loading = builder.loading;
        this.itemList = builder.itemList;
        this.searchCallbackDelegate = new Delegate(builder.callback);
    }

    public Action getHeaderAction() {
        return headerAction;
    }

    public String getSearchHint() {
        return searchHint;
    }

    public String getInitialSearchText() {
        return initialSearchText;
    }

    public boolean isShowKeyboardByDefault() {
        return showKeyboardByDefault;
    }

    public boolean isLoading() {
        return loading;
    }

    public ItemList getItemList() {
        return itemList;
    }

    public SearchCallbackDelegate getSearchCallbackDelegate() {
        return searchCallbackDelegate;
    }

    /** Hands the host's typing and submitting to the app's SearchCallback. */
    private static final class Delegate implements SearchCallbackDelegate {
        private final SearchCallback callback;

        Delegate(SearchCallback callback) {
            this.callback = callback;
        }

        @Override
        public void sendSearchTextChanged(String searchText, OnDoneCallback done) {
            run(() -> callback.onSearchTextChanged(searchText), done);
        }

        @Override
        public void sendSearchSubmitted(String searchText, OnDoneCallback done) {
            run(() -> callback.onSearchSubmitted(searchText), done);
        }

        /**
         * Runs the app's callback at once on the calling thread. The library's delegate instead
         * hands each host call to the main thread before it reaches the SearchCallback, so timing
         * and threading seen in this stub differ.
         */
        private static void run(Runnable call, OnDoneCallback done) {
            try {
                call.run();
            } catch (RuntimeException e) {
                if (done != null) {
                    done.onFailure(e.toString());
                }
                throw e;
            }
            if (done != null) {
                done.onSuccess(null);
            }
        }
    }

    public static final class Builder {
        private final SearchCallback callback;
        private Action headerAction;
        private String searchHint;
        private String initialSearchText;
        private boolean showKeyboardByDefault = true;
        private boolean loading;
        private ItemList itemList;

        public Builder(SearchCallback callback) {
            if (callback == null) {
                throw new NullPointerException("callback");
            }
            this.callback = callback;
        }

        public Builder setHeaderAction(Action headerAction) {
            this.headerAction = headerAction;
            return this;
        }

        public Builder setSearchHint(String searchHint) {
            this.searchHint = searchHint;
            return this;
        }

        public Builder setInitialSearchText(String initialSearchText) {
            this.initialSearchText = initialSearchText;
            return this;
        }

        public Builder setShowKeyboardByDefault(boolean showKeyboardByDefault) {
            this.showKeyboardByDefault = showKeyboardByDefault;
            return this;
        }

        public Builder setLoading(boolean loading) {
            this.loading = loading;
            return this;
        }

        public Builder setItemList(ItemList itemList) {
            this.itemList = itemList;
            return this;
        }

        public SearchTemplate build() {
            if (loading && itemList != null) {
                throw new IllegalStateException("Template is in a loading state but a list is set");
            }
            return new SearchTemplate(this);
        }
    }
}
