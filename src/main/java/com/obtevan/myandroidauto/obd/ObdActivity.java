/*
 * Builds a full-screen OBD dashboard in code, then on each onConnected call reads the session's
 * OBD state as JSON. Each call updates the status pill, HUD mirroring and window brightness,
 * rebuilds the tile grid when its layout key changes, and writes each tile's formatted value,
 * colour and gauge reading. The parallel lists valueViews, nameViews, unitViews and gauges are
 * filled together in tile order during a rebuild, so index i in every list refers to the same
 * tile; fitTileText relies on that and on the tileWidth, tileHeight and stacked values set by the
 * same rebuild. onCreate must run first because onConnected dereferences grid, status, bar and the
 * buttons it creates.
 */
package com.obtevan.myandroidauto.obd;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import kotlin.text.StringsKt;

import app.carlink.media.CarSession;

import app.obd.ActionClickListener;
import app.obd.BeepSequence;
import app.obd.Beeper;
import app.obd.LayoutChangeListener;
import app.obd.ObdClickListener;
import app.obd.ObdMenuAction;
import app.obd.ObdParams;
import app.obd.ObdPoller;
import app.obd.ObdPrefs;

import app.ui.CarLinkBindingActivity;
import app.ui.ConnectionStatusBar;
import app.ui.GaugeView;
import com.obtevan.myandroidauto.AnalogDial;

import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.session.b_2;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen OBD-II dashboard showing the polled tiles in a grid, with an
 * optional mirrored HUD mode.
 */
public final class ObdActivity extends CarLinkBindingActivity {

    /** Set while the activity is in the foreground. */
    public static volatile boolean running = false;

    /**
     * Vertical container of row layouts; its measured size is part of the layout key, and a zero
     * width postpones building tiles.
     */
    public LinearLayout grid;
    public TextView message, status, hudButton, rotationButton;
    public LinearLayout bar;

    /** Connection-status banner shown over the dashboard. */
    public ConnectionStatusBar statusBar;
    /**
     * Starts empty and every real key contains "|", so the first call with a measured grid always
     * rebuilds.
     */
    public String lastLayoutKey = "";
    /**
     * Cleared and refilled together on each rebuild; gauges holds null for non-analog tiles so all
     * four lists keep the same indexes.
     */
    public final ArrayList<TextView> valueViews = new ArrayList<>();
    public final ArrayList<TextView> nameViews = new ArrayList<>();
    public final ArrayList<TextView> unitViews = new ArrayList<>();
    public final ArrayList<GaugeView> gauges = new ArrayList<>();

    /**
     * True when a tile is wider than tall; selects the side-by-side value and unit layout and the
     * matching sizing formula in fitTileText.
     */
    public boolean stacked;
    public int tileWidth, tileHeight;
    /**
     * elapsedRealtime of the last user activity, read by updateBarAlpha to decide whether the
     * chrome is faded.
     */
    public long lastTouchTime;
    /**
     * elapsedRealtime of the last breach beep; a new beep needs at least 3000 ms since this value.
     */
    public long lastBeepTime;

    /**
     * Font padding is disabled and text is limited to one line so the pixel sizes chosen by
     * fitTileText map closely onto the tile's height.
     */
    public static TextView createLabel(ObdActivity c, String text, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        t.setMaxLines(1);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Restarts the 6-second idle window, re-shows the banner and recomputes the alpha at once
     * instead of waiting for the next onConnected.
     */
    public void onUserActivity() {
        lastTouchTime = SystemClock.elapsedRealtime();
        if (statusBar != null) statusBar.show();
        updateBarAlpha();
    }

    /** Icon-only bar button, 44dp square. */
    public static ImageButton createIconButton(ObdActivity c, float dp,
                                               int iconRes, int contentDescRes,
                                               Function0 onClick) {
        // Sizes scale with dp, the display density: at density 2 the button is 88 px square with
        // 20 px padding.
        ImageButton b = new ImageButton(c);
        b.setImageResource(iconRes);
        b.setColorFilter(0xFFCCCCCC);
        b.setBackgroundResource(android.R.drawable.list_selector_background);
        b.setBackground(null);
        b.setContentDescription(c.getString(contentDescRes));
        int padding = (int) (10 * dp);
        b.setPadding(padding, padding, padding, padding);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setLayoutParams(new LinearLayout.LayoutParams((int) (44 * dp), (int) (44 * dp)));
        b.setOnClickListener(new ActionClickListener(c, onClick,0));
        return b;
    }

    public static TextView createTextButton(ObdActivity c, float dp,
                                            String text, Function0 onClick) {
        // Min height of 44dp matches the icon buttons so the bar stays level; only horizontal
        // padding is set, so the width follows the text.
        TextView b = new TextView(c);
        b.setText(text);
        b.setTextSize(14);
        b.setTextColor(0xFFCCCCCC);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight((int) (44 * dp));
        int padding = (int) (10 * dp);
        b.setPadding(padding, 0, padding, 0);
        b.setOnClickListener(new ActionClickListener(c, onClick,1));
        return b;
    }

    public void updateBarAlpha() {
        // Within 6000 ms of the last activity the chrome is fully opaque, or 0.6 in HUD mode, and
        // after that 0.25 in both modes; e.g. a touch at 10000 ms leaves it visible at 15999 and
        // faded at 16000. The value only changes when this method is called.
        boolean visible = SystemClock.elapsedRealtime() - lastTouchTime < 6000;
        float alpha = visible ? (isHudEnabled() ? 0.6f : 1f) : 0.25f;
        this.status.setAlpha(alpha);
        this.bar.setAlpha(alpha);
    }

    public boolean isHudEnabled() {
        // Read from preferences on every call rather than cached, so a change made elsewhere shows
        // up on the next update.
        return this.getSharedPreferences("obd", 0).getBoolean("screenHud", false);
    }

    /** Hides the system bars (immersive sticky). */
    public void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        // Immersive sticky lets a swipe reveal the bars briefly before they hide again; the flags
        // are reapplied from onResume and whenever the window regains focus.
        decorView.setSystemUiVisibility(
			0 |
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_FULLSCREEN |
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Cutout mode on window attributes exists only from API 28, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Window window = getWindow();
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(attributes);
		}
	}

    /** Applies the saved screen rotation and updates the rotation button label. */
    public void applyScreenRotation() {
        // Mode 1 locks to sensor landscape, 2 to sensor portrait, and any other value, including
        // the default 0, follows the full sensor.
        int mode = getSharedPreferences("obd", 0).getInt("screenRotation", 0);
        switch (mode) {
            case 1:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                break;
        }
        int label = getSharedPreferences("obd", 0).getInt("screenRotation", 0);
        // The label uses the same 1, 2, other mapping as the orientation switch above.
        this.rotationButton.setText(this.getString(label == 1 ? 2131362154 : label == 2 ? 2131362155 : 2131362153));
	}
    public void toggleConnection() {
		// With no saved target a device picker opens under request code 42, the same code handled
		// in onRequestPermissionsResult; otherwise the existing poller is flipped between running
		// and stopped. Nothing happens when there is no session or no poller.
		if (ObdPrefs.getTarget(this).length() == 0)
			new ObdAdapterPicker(this, 42, new ObdMenuAction(this, 0)).show();
		else {
            CarSession s = getLinkState();
            if (s != null) {
                ObdPoller h = s.obdPoller;
                if (h != null) {
					if (h.isActive())
						h.stop();
					else
						h.start();
					// Refreshes the dashboard at once so the new connection state shows without
					// waiting for the next poll.
					this.onConnected();
				}
			}
		}
	}

    /**
     * Runs the whole screen refresh: status text, HUD chrome and brightness, problem message, grid
     * rebuild, per-tile values and the breach beep. Any JSONException escapes unchecked through
     * rethrow.
     */
    @Override
    public void onConnected() {
        try {
        // Status text and colour; views are only touched when the value changed.
        CarSession session = getLinkState();
        // With no session st is null, which the checks below treat the same as a missing adapter.
        JSONObject st = session != null ? session.getObdState() : null;
        String raw = st != null ? st.optString("status") : null;
        if (raw == null) raw = "";
        String obdStatusName;
        int color;
        // The checks run in order and the first match wins: no adapter, the waiting case, exact
        // "connected", the "not connected" case, empty status, and finally any other text shown as
        // it stands.
        if (st == null || !st.optBoolean("adapter")) {
            obdStatusName = this.getString(2131362159);
            color = 0xFF888888;
        } else if (StringsKt.startsWith(raw, "connected, waiting", false)) {
            obdStatusName = this.getString(2131362161);
            color = -18611;
        } else if (raw.equals("connected")) {
            obdStatusName = "\u25cf " + st.optString("label");
            color = -16718432;
        } else if (StringsKt.startsWith(raw, "not connected", false)) {
            // The remainder of the status text is passed as the format argument of the resource
            // string.
            obdStatusName = this.getString(2131362158, StringsKt.trim(StringsKt.removePrefix(raw, "not connected"), ' ', '(', ')', ','));
            color = -44462;
        } else if (raw.length() == 0) {
            obdStatusName = this.getString(2131362160);
            color = 0xFF888888;
        } else {
            obdStatusName = raw;
            color = -18611;
        }

        // Text and colour are compared before being set so a poll that changes nothing does not
        // trigger a relayout.
        if (!this.status.getText().toString().equals(obdStatusName)) this.status.setText(obdStatusName);
		if (this.status.getCurrentTextColor() != color) this.status.setTextColor(color);

		// HUD mode hides the status bar's toggle; the banner then follows the
		// current session state.
		if (statusBar != null) {
			boolean hud = isHudEnabled();
			// Only a change of the HUD flag toggles visibility, and the collapsed view is left
			// alone while the banner itself is showing.
			if (statusBar.getHudMode() != hud) {
				statusBar.setHudMode(hud);
				statusBar.getButtonRow().setVisibility(hud ? View.GONE : View.VISIBLE);
				if (statusBar.getStatusBar().getVisibility() != View.VISIBLE)
					statusBar.getToggleButton().setVisibility(hud ? View.GONE : View.VISIBLE);
			}
			statusBar.updateStatus(getLinkState());
		}
		this.hudButton.setTextColor(isHudEnabled() ? -16718432 : -3355444);
		// A scaleX of -1 mirrors the whole grid horizontally in HUD mode; 1 restores it.
		this.grid.setScaleX(isHudEnabled() ? -1 : 1);

		// HUD mode forces full brightness; otherwise the system brightness applies.
		float targetBrightness = isHudEnabled() ? 1f : -1f;
		// Attributes are written only when the brightness actually differs, avoiding a window
		// update on every poll.
		if (getWindow().getAttributes().screenBrightness != targetBrightness) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = targetBrightness;
			getWindow().setAttributes(lp);
		}

        JSONArray tiles = st != null ? st.optJSONArray("tiles") : null;
        // Precedence: no state, then no adapter, then no tiles; null means there is no problem and
        // the grid is shown instead of the message.
        String problem = st == null ? this.getString(2131362166)
			: !st.optBoolean("adapter") ? this.getString(2131362163)
			: tiles == null || tiles.length() == 0 ? this.getString(2131362164)
				: null;
        this.message.setVisibility(problem != null ? View.VISIBLE : View.GONE);
        this.grid.setVisibility(problem == null ? View.VISIBLE : View.GONE);
        // Fade the status + bar chrome once the user has been idle; a tap
        // brings them back.
        this.updateBarAlpha();
        if (problem != null) {
            this.message.setText(problem);
            return;
        }
        // n is at least 1 here because a missing or empty tile array returned above.
        int n = tiles.length();

        // Rebuild the grid only when the tiles, HUD mode or grid size changed.
        String layoutKey = CollectionsKt.joinToString(b_2.toExclusiveRange(0, n), ",", "", "", -1, "...", new A1.a_2(7, tiles))
            + "|" + this.isHudEnabled() + "|" + this.grid.getWidth() + "x" + this.grid.getHeight();
        // The key includes the grid size, so a rotation or resize also forces a rebuild. When the
        // width is still 0 the key is not stored, so a later call retries, and the value loop
        // below finds no views to update.
        if (!layoutKey.equals(this.lastLayoutKey) && this.grid.getWidth() > 0) {
            this.lastLayoutKey = layoutKey;
            this.grid.removeAllViews();
            this.valueViews.clear();
            this.nameViews.clear();
            this.unitViews.clear();
            this.gauges.clear();
            int count = n;
            float dp = this.getResources().getDisplayMetrics().density;
            int gap = (int) (6 * dp);
            int w = this.grid.getWidth() - this.grid.getPaddingLeft() - this.grid.getPaddingRight();
            int h = this.grid.getHeight() - this.grid.getPaddingTop() - this.grid.getPaddingBottom();
            // The orientation is judged from the padded content area, not from the screen.
            boolean landscape = w > h;
            int cols = 1;
            // Column choice: 1 tile gives 1 column; 2 tiles give 2 in landscape and 1 in portrait;
            // 3 or 4 give 2; 5 or 6 give 3 in landscape and 2 in portrait; more than 6 give
            // ceil(sqrt(count)), plus one in landscape. For example, 7 tiles in landscape give 3 +
            // 1 = 4 columns.
            switch (count) {
                case 1:
                    cols = 1;
                    break;
                case 2:
                    cols = !landscape ? 1 : 2;
                    break;
                default:
                    if (count > 4)
                        cols = count > 6 ? (int) Math.ceil(Math.sqrt((double) count)) + (landscape ? 1 : 0) : !landscape ? 2 : 3;
                    else
                        cols = 2;
			}
            // Caps the columns at the tile count so no column is entirely spacers.
            cols = Math.min(cols, count);
            // Ceiling division: 7 tiles in 4 columns give 2 rows, the second holding 3 tiles and 1
            // spacer.
            int rows = (count + cols - 1) / cols;
            // Gaps are removed before dividing; e.g. a width of 1000 px with 12 px gaps and 4
            // columns gives (1000 - 36) / 4 = 241 px per tile.
            this.tileWidth = (w - gap * (cols - 1)) / cols;
            this.tileHeight = (h - gap * (rows - 1)) / rows;
            this.stacked = this.tileWidth > this.tileHeight;
            int idx = 0;

            for (int r = 0; r < rows; r++) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // Height 0 with weight 1 makes all rows share the grid height equally.
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, 0, 1.0F);
                if (r > 0) rowLp.topMargin = gap;
                this.grid.addView(row, rowLp);

                for (int c = 0; c < cols; c++) {
                    LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0, -1, 1f);
                    if (c > 0) cellLp.leftMargin = gap;
                    // Empty trailing cells get a spacer so tiles in the last row keep the same
                    // width as the rows above.
                    if (idx >= count) {
                        View spacer = new View(this);
                        row.addView(spacer, cellLp);
                    } else {
                        int ix = idx++;
                        JSONObject tile = tiles.getJSONObject(ix);
                        LinearLayout cell = new LinearLayout(this);
                        cell.setOrientation(LinearLayout.VERTICAL);
                        cell.setGravity(Gravity.CENTER);
                        int pad = (int) (8 * dp);
                        cell.setPadding(pad, pad, pad, pad);
                        GradientDrawable bg = new GradientDrawable();
                        bg.setCornerRadius(16 * dp);
                        bg.setColor(this.isHudEnabled() ? -16777216 : -15723496);
                        cell.setBackground(bg);
                        cell.setOnClickListener(new ObdClickListener(this, 3));
                        String name = tile.optString("name").toUpperCase(Locale.ROOT);
                        TextView nameTv = createLabel(this, name, this.isHudEnabled() ? -2039584 : -6642510, false);
                        TextView valueTv = createLabel(this, "--", -9735552, true);
                        String unit = tile.optString("unit");
                        TextView unitTv = createLabel(this, unit, -16718432, false);
                        // Analog tiles show a gauge instead of the text readout.
                        GaugeView gauge;
                        // An analog tile's gauge fills the cell. Its name, value and unit labels
                        // are still created and added to the lists without being attached, so the
                        // indexes stay aligned and the value loop can keep writing to them.
                        if (AnalogDial.Companion.isDial(tile.optString("id"))) {
							this.isHudEnabled();
							gauge = new GaugeView(this, tile.optString("id"), tile.optString("name"), tile.optString("unit"));
						} else {
							gauge = null;
						}
                        this.gauges.add(gauge);
                        if (gauge != null) {
							cell.addView(gauge, new LinearLayout.LayoutParams(-1, -1));
						} else if (this.stacked) {
							cell.addView(nameTv);
							LinearLayout caption = new LinearLayout(this);
							caption.setOrientation(LinearLayout.HORIZONTAL);
							caption.setGravity(Gravity.CENTER);
							caption.setBaselineAligned(true);
							caption.addView(valueTv);
							LinearLayout.LayoutParams unitLp = new LinearLayout.LayoutParams(-2, -2);
							unitLp.leftMargin = gap;
							caption.addView(unitTv, unitLp);
							cell.addView(caption);
						} else {
							cell.addView(nameTv);
							cell.addView(valueTv);
							cell.addView(unitTv);
						}
						this.nameViews.add(nameTv);
						this.valueViews.add(valueTv);
						this.unitViews.add(unitTv);
						row.addView(cell, cellLp);
					}
				}
			}

            // Fitting runs only after every tile exists, using the tileWidth, tileHeight and
            // stacked values computed for this rebuild.
            for (int i = 0; i < this.valueViews.size(); i++) this.fitTileText(i);
		}

        // Per-tile value and colour. The text is refitted only when the
        // displayed string actually changed.
        for (int i = 0; i < n; i++) {
            // Formatting: with decimals 0 the value is rounded, so 87.6 shows "88"; with decimals
            // 1 it uses "%.1f" under Locale.US, giving "87.6" with a dot whatever the device
            // locale. A non-numeric value makes getDouble throw.
            JSONObject tile = tiles.getJSONObject(i);
			boolean hasValue = tile.has("value");
            String display = !hasValue ? "--" : (
				tile.optInt("decimals", 0) == 0
				? String.valueOf(Math.round(tile.getDouble("value")))
				: String.format(
					Locale.US,
					"%." + tile.optInt("decimals", 0) + "f",
					Double.valueOf(tile.getDouble("value"))
				));
			// The views can be fewer than the tiles while the grid hasn't been
			// laid out yet; skip those.
			TextView vv = (TextView) CollectionsKt.getOrNull(this.valueViews, i);
			if (vv == null) continue;
            if (!vv.getText().toString().equals(display)) {
                vv.setText(display);
                this.fitTileText(i);
			}
			// A tile without a value uses the same grey as the "--" placeholder; a colour of 0 or
			// no colour falls back to -1, so 0 itself cannot be chosen as a colour.
			int textColor = !hasValue ? -9735552 : tile.optInt("colour", 0) != 0 ? tile.optInt("colour", 0) : -1;
            if (vv.getCurrentTextColor() != textColor) vv.setTextColor(textColor);
            GaugeView gv = (GaugeView) CollectionsKt.getOrNull(this.gauges, i);
            if (gv != null) {
				// The gauge gets a null reading when the value is absent, plus the same colour as
				// the text readout.
				Double reading = hasValue ? Double.valueOf(tile.getDouble("value")) : null;
				int limit = tile.optInt("limit", 0);
				gv.setReading(reading, textColor, limit, tile.optString("style"));
			}
		}

        // Single-tile mode: beep at most every 3 seconds while the tile is breached.
        if (n == 1 && st.optBoolean("beep", true)) {
            // The beep runs only when exactly one tile is shown, and it is on when the state has
            // no "beep" key.
            JSONObject tile0 = tiles.getJSONObject(0);
			long now = SystemClock.elapsedRealtime();
            // Rate limit: with a beep at 10000 ms, a breach at 12000 is silent and one at 13000
            // beeps again.
            if (tile0.optBoolean("breached") && now - lastBeepTime >= 3000L) {
                lastBeepTime = now;
                // Either speed parameter plays the chime tone; every other breached parameter
                // plays the alert tone.
                if (tile0.optString("id").equals(ObdParams.speedParam.id) || tile0.optString("id").equals(ObdParams.speedAnalogParam.id))
					Beeper.play((short[]) Beeper.chimeSound.getValue());
                else
					Beeper.play((short[]) Beeper.alertSound.getValue());
			}
		}
        } catch (JSONException e) {
            // rethrow is declared to return a RuntimeException only so this statement compiles; it
            // actually throws the original JSONException.
            throw rethrow(e);
        }
	}

    /** Permission result for the device picker: restart the poller and show the picker again. */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
		// The superclass handler runs first so its own handling of the result is kept.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Code 42 is the one passed to the device picker in toggleConnection; the poller is
		// stopped and started again before the picker is reopened.
		if (requestCode == 42) {
            CarSession s = getLinkState();
            if (s != null) {
                ObdPoller h = s.obdPoller;
                if (h != null) {
					h.stop();
					h.start();
				}
			}
			new ObdAdapterPicker(this, 42, new ObdMenuAction(this, 0)).show();
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate so the window is ready; every view below is built in code
        // rather than inflated.
        this.getWindow().addFlags(128);
        float dp = this.getResources().getDisplayMetrics().density;
        // Children are added in z-order: grid, problem message, status pill, button bar, then the
        // banner created by ConnectionStatusBar on top.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(-16777216);
        this.grid = new LinearLayout(this);
        this.grid.setOrientation(LinearLayout.VERTICAL);
        int gridPad = (int) (6 * dp);
        this.grid.setPadding(gridPad, gridPad, gridPad, gridPad);
        root.addView(this.grid, new FrameLayout.LayoutParams(-1, -1));
        this.message = new TextView(this);
        this.message.setGravity(Gravity.CENTER);
        this.message.setTextColor(-7829368);
        this.message.setTextSize(20);
        int msgPad = (int) (24 * dp);
        this.message.setPadding(msgPad, msgPad, msgPad, msgPad);
        this.message.setVisibility(View.GONE);
        root.addView(this.message, new FrameLayout.LayoutParams(-1, -1));
        this.status = new TextView(this);
        GradientDrawable statusBg = new GradientDrawable();
        statusBg.setCornerRadius(100 * dp);
        statusBg.setColor(-870703322);
        this.status.setBackground(statusBg);
        this.status.setTextSize(12);
        this.status.setMaxLines(1);
        this.status.setEllipsize(TextUtils.TruncateAt.END);
        this.status.setMaxWidth((int) (260 * dp));
        int markerPad = (int) (10 * dp);
		int markerPadV = (int) (4 * dp);
        this.status.setPadding(markerPad, markerPadV, markerPad, markerPadV);
        this.status.setOnClickListener(new ObdClickListener(this, 0));
        FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(-2, -2, 8388659);
		int statusMargin = (int) (8 * dp);
        // The 56dp top margin places the status pill below the button bar, which sits 8dp from the
        // top on the opposite side.
        statusLp.setMargins(statusMargin, (int) (56 * dp), 0, 0);
        root.addView(this.status, statusLp);
        this.bar = new LinearLayout(this);
        this.bar.setOrientation(LinearLayout.HORIZONTAL);
        this.bar.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable barBg = new GradientDrawable();
        barBg.setCornerRadius(100 * dp);
        barBg.setColor(-870703322);
        this.bar.setBackground(barBg);
        this.bar.setPadding(markerPadV, 0, markerPadV, 0);
        this.hudButton = createTextButton(this, dp, "HUD", new ObdMenuAction(this, 5));
        this.rotationButton = createTextButton(this, dp, "", new ObdMenuAction(this, 6));
        this.bar.addView(this.hudButton);
        this.bar.addView(this.rotationButton);
        this.bar.addView(createIconButton(this, dp, 2131099752, 2131362149, new ObdMenuAction(this, 8)));
        this.bar.addView(createIconButton(this, dp, 2131099742, 2131362165, new ObdMenuAction(this, 1)));
        this.bar.addView(createIconButton(this, dp, 2131099714, 2131362157, new ObdMenuAction(this, 2)));
        TextView closeBtn = createTextButton(this, dp, "✕", new ObdMenuAction(this, 3));
        closeBtn.setTextSize(20);
        closeBtn.setContentDescription(this.getString(2131362162));
        this.bar.addView(closeBtn);
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(-2, -2, 8388661);
        barLp.setMargins(0, statusMargin, statusMargin, 0);
        root.addView(this.bar, barLp);
        // Connection-status banner over the root layout, next to the bar.
        this.statusBar = new ConnectionStatusBar(root, bar, BeepSequence.NONE, new ObdMenuAction(this, 4));

        // The root and the grid get separate listener ids so taps on empty space and on the grid
        // can be told apart.
        root.setOnClickListener(new ObdClickListener(this, 1));
        this.grid.setOnClickListener(new ObdClickListener(this, 2));
        this.setContentView(root);
        // The layout-key rebuild in onConnected depends on the grid having a measured, non-zero
        // width.
        this.grid.addOnLayoutChangeListener(new LayoutChangeListener(this, 0));
        // Must follow the creation of rotationButton, whose label this call sets.
        this.applyScreenRotation();
        // Starts the idle window so the chrome is fully visible at launch.
        this.onUserActivity();
	}

    @Override
    public void onDestroy() {
        // Drop pending callbacks so they can't touch a destroyed view tree.
        if (statusBar != null) statusBar.getHandler().removeCallbacks(statusBar.getHideRunnable());
        super.onDestroy();
	}

    @Override
    public void onPause() {
        // Cleared before super.onPause so running is never true once the activity has left the
        // foreground.
        running = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume; the system bars are hidden again on every resume.
        running = true;
        this.hideSystemUi();
	}

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) this.hideSystemUi();
	}
    /**
     * Scales a tile's value, name and unit text to fit the current tile size.
     */
    public void fitTileText(int i) {
        // Measures each text at 100 px and scales linearly, so size = 100 × available width /
        // measured width. Example, not stacked: with 225 px available and a bold value 180 px wide
        // at size 100, the width limit is 125; with 300 px of height the height limit is 300 / 1.8
        // ≈ 167, so the value gets 125 px, inside the 20dp to 400dp clamp.
        TextView vv = (TextView) CollectionsKt.getOrNull(this.valueViews, i);
        if (vv == null) return;
        TextView vn = this.nameViews.get(i);
        TextView vu = this.unitViews.get(i);
        float dp = this.getResources().getDisplayMetrics().density;
        float availW = this.tileWidth - 16 * dp;
        float availH = this.tileHeight - 16 * dp;
        // The 16dp removed above is the cell's 8dp padding on each side; tiles no larger than that
        // keep their current sizes.
        if (availW <= 0 || availH <= 0) return;
        Paint p = new Paint();
        p.setTextSize(100);
        float nameW = p.measureText(vn.getText().toString());
        float unitW = p.measureText(vu.getText().toString());
        p.setTypeface(Typeface.DEFAULT_BOLD);
        float valW = p.measureText(vv.getText().toString());
        float valueSize;
        if (this.stacked) {
            // In a stacked tile the value shares its line with a unit drawn at a quarter of the
            // value size, plus a 6dp margin; measured widths under 1 are replaced by 1 so empty
            // text cannot divide by zero.
            float needW = valW + 0.25f * unitW + 6 * dp;
            float byH = availH / 1.5250001f;
            float byW = 100 * availW / (needW < 1 ? 1 : needW);
            valueSize = Math.min(byH, byW);
        } else {
            float byH = availH / 1.8000001f;
            float byW = 100 * availW / (valW < 1 ? 1 : valW);
            valueSize = Math.min(byH, byW);
        }
        float floor = 20 * dp, ceil = 400 * dp;
        if (valueSize < floor) valueSize = floor;
        if (valueSize > ceil) valueSize = ceil;

        float nameByW = 100 * availW / (nameW < 1 ? 1 : nameW);
        // The name gets 22% of the value size but never more than its own width allows, clamped to
        // 10dp to 36dp; a stacked unit gets a quarter of the value size, otherwise the name size.
        float nameSize = Math.min(0.22f * valueSize, nameByW);
        float nameFloor = 10 * dp, nameCeil = 36 * dp;
        if (nameSize < nameFloor) nameSize = nameFloor;
        if (nameSize > nameCeil) nameSize = nameCeil;
        vv.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueSize);
        vn.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
        vu.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.stacked ? 0.25f * valueSize : nameSize);
	}

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception passes through unwrapped.
        throw (T) thrown;
    }

}
