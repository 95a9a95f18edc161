/*
 * One-argument lambdas of several screens merged into one class, chosen by kind, each with the one
 * object it captured. Kind 7 (the OBD screen's layout key) names tile i of a JSON array of tiles
 * by its "id"; kind 12 (the trip sync) answers whether the server's map of removed trips holds the
 * given trip's id. Other kinds have no branch here and answer null.
 */
package A1;

import app.trips.Trip;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONObject;

public final class a_2 extends Lambda implements Function1 {
    public final int kind;
    public final Object captured;

    public a_2(int kind, Object captured) {
        super(1);
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 7:
                return ((JSONArray) this.captured).optJSONObject(((Number) arg).intValue()).optString("id");
            case 12:
                return Boolean.valueOf(((JSONObject) this.captured).has(String.valueOf(((Trip) arg).id)));
            default:
                return null;
        }
    }
}
