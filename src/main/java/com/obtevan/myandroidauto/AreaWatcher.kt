/*
 * Persists an edited field's trimmed text under the "area" preference key after every change.
 */
package com.obtevan.myandroidauto

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher

private class AreaWatcher(private val prefs: SharedPreferences) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // A null Editable is stored as an empty string; apply() writes asynchronously.
        prefs.edit().putString("area", s?.toString()?.trim() ?: "").apply()
    }
}
