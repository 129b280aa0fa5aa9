/*
 * Hosts the preference screen in a fragment and keeps colour choices as int colours, while the
 * list shows and compares them as "#RRGGBB" strings.
 */
package com.cydaren.scrabbleexpert

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.cydaren.scrabbleexpert.dutch.R

/**
 * Settings screen with the preferences that SearchActivity reads. Always returns RESULT_OK so the
 * caller reloads them.
 */
class SettingsActivity : AppCompatActivity() {

    class Fragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) =
            setPreferencesFromResource(R.xml.preferences, rootKey)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme applies to the window and action bar that call
        // builds.
        setTheme(R.style.Theme_AppCompat_DayNight_DarkActionBar)
        super.onCreate(savedInstanceState)
        setTitle(R.string.menu_settings)
        setResult(RESULT_OK)
        // On recreation the fragment manager restores the fragment with its state, so a new one is
        // added only on first creation.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, Fragment()).commit()
    }
}

/**
 * List of "#RRGGBB" colours, persisted as an int colour.
 */
class ColorListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {

    override fun persistString(value: String?) = persistInt(Color.parseColor(value))

    /**
     * Color.parseColor in persistString stores full alpha; reading masks it off and formats
     * uppercase, so 0xFF1976D2 reads back as "#1976D2" and matches its entry, and with no stored
     * key the default is returned.
     */
    override fun getPersistedString(defaultReturnValue: String?): String? =
        if (sharedPreferences?.contains(key) == true) "#%06X".format(getPersistedInt(0) and 0xFFFFFF)
        else defaultReturnValue
}
