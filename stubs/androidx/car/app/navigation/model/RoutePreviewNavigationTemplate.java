/*
 * Stand-in for androidx.car.app's RoutePreviewNavigationTemplate: the route preview before guidance starts, a title,
 * a header action, the list of routes (each row must carry a DistanceSpan or DurationSpan, and a non-empty list an
 * OnSelectedListener), the action that starts navigation, or a loading state.
 */
package androidx.car.app.navigation.model;

import android.text.Spanned;

import androidx.car.app.model.Action;
import androidx.car.app.model.CarText;
import androidx.car.app.model.DistanceSpan;
import androidx.car.app.model.DurationSpan;
import androidx.car.app.model.Item;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

public final class RoutePreviewNavigationTemplate implements Template {
    private final CarText title;
    private final Action headerAction;
    private final boolean loading;
    private final ItemList itemList;
    private final Action navigateAction;

    private RoutePreviewNavigationTemplate(Builder builder) {
        this.title = builder.title;
        this.headerAction = builder.headerAction;
        this.loading = builder.loading;
        this.itemList = builder.itemList;
        this.navigateAction = builder.navigateAction;
    }

    public CarText getTitle() {
        return title;
    }

    public Action getHeaderAction() {
        return headerAction;
    }

    public boolean isLoading() {
        return loading;
    }

    public ItemList getItemList() {
        return itemList;
    }

    public Action getNavigateAction() {
        return navigateAction;
    }

    @Override
    public String toString() {
        return "RoutePreviewNavigationTemplate[title: " + title + ", loading: " + loading + "]";
    }

    public static final class Builder {
        private CarText title;
        private Action headerAction;
        private boolean loading;
        private ItemList itemList;
        private Action navigateAction;

        public Builder() {
        }

        public Builder setTitle(CharSequence title) {
            this.title = CarText.create(title);
            return this;
        }

        public Builder setHeaderAction(Action headerAction) {
            this.headerAction = headerAction;
            return this;
        }

        public Builder setLoading(boolean loading) {
            this.loading = loading;
            return this;
        }

        public Builder setItemList(ItemList itemList) {
            for (Item item : itemList.getItems()) {
                if (!(item instanceof Row)) {
                    throw new IllegalArgumentException("Item in the list is not a Row");
                }
                Row row = (Row) item;
                if (!hasTimeOrDistance(row)) {
                    throw new IllegalArgumentException("All rows must have either a distance or duration span"
                            + " attached to either its title or texts");
                }
                if (row.getImage() != null && row.getRowImageType() == Row.IMAGE_TYPE_LARGE) {
                    throw new IllegalArgumentException("Rows must only use small-sized images");
                }
            }
            if (!itemList.getItems().isEmpty() && itemList.getOnSelectedDelegate() == null) {
                throw new IllegalArgumentException("The OnSelectedListener must be set for the route list");
            }
            this.itemList = itemList;
            return this;
        }

        public Builder setNavigateAction(Action navigateAction) {
            if (CarText.isNullOrEmpty(navigateAction.getTitle())) {
                throw new IllegalArgumentException("The Action's title cannot be null or empty");
            }
            this.navigateAction = navigateAction;
            return this;
        }

        public RoutePreviewNavigationTemplate build() {
            // This stub throws only when a list is set while loading. The library also throws when
            // the builder is neither loading nor given a list.
            if (loading && itemList != null) {
                throw new IllegalStateException("Template is in a loading state but lists are added");
            }
            return new RoutePreviewNavigationTemplate(this);
        }

        private static boolean hasTimeOrDistance(Row row) {
            if (hasSpan(row.getTitle())) {
                return true;
            }
            for (CarText text : row.getTexts()) {
                if (hasSpan(text)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean hasSpan(CarText text) {
            if (text == null || text.isEmpty()) {
                return false;
            }
            Spanned spanned = (Spanned) text.toCharSequence();
            return spanned.getSpans(0, spanned.length(), DistanceSpan.class).length > 0
                    || spanned.getSpans(0, spanned.length(), DurationSpan.class).length > 0;
        }
    }
}
