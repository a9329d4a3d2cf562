/*
 * Stores the theme mode chosen in JavaScript in private SharedPreferences. A static companion
 * reader returns it from any Context, without needing a React context. Both writing and reading go
 * through normalizeThemeMode.
 */
package com.dorlavan.app

import android.content.Context
import android.content.SharedPreferences
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LaunchThemeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "LaunchTheme"

    @ReactMethod
    fun setThemeMode(mode: String) {
        prefs(reactApplicationContext)
            .edit()
            .putString(KEY_THEME_MODE, normalizeThemeMode(mode))
            .commit()
    }

    companion object {
        const val PREFERENCES_NAME = "dorlavan_launch_theme"
        const val KEY_THEME_MODE = "app_theme"
        const val MODE_LIGHT = "light"
        const val MODE_DARK = "dark"
        const val MODE_SYSTEM = "system"

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        /**
         * Any value other than "dark" or "system" becomes "light". This includes null from an
         * unset key, so "Dark" with a capital D is stored as "light".
         */
        fun normalizeThemeMode(mode: String?): String = when (mode) {
            MODE_DARK, MODE_SYSTEM -> mode
            else -> MODE_LIGHT
        }

        fun storedThemeMode(context: Context): String =
            normalizeThemeMode(prefs(context).getString(KEY_THEME_MODE, null))
    }
}
