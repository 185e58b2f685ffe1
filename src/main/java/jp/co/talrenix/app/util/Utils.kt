/*
 * Checks whether a network is active and gives typed access to the default shared preferences,
 * using each enum constant's name as its key. Each call fetches the preferences anew, so no state
 * is kept here.
 */
package jp.co.talrenix.app.util

import android.content.Context
import android.net.ConnectivityManager
import androidx.preference.PreferenceManager

class Utils() {
    companion object {
        fun isNetworkConnected(context: Context): Boolean {
            val networkConnectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = networkConnectivityManager.activeNetwork
            val capabilities = networkConnectivityManager.getNetworkCapabilities(network)
            // True when the active network reports any capabilities at all; no specific
            // capability, such as internet access, is checked.
            return capabilities != null
        }
    }
    enum class DefaultPreferencesKey {
        Token;

        fun getString(context: Context): String? {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(name, null)
        }

        fun setString(context: Context, value: String) {
            // apply() updates memory at once and writes to disk in the background.
            return PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(name, value).apply()
        }

        fun getBoolean(context: Context): Boolean? {
            // Gives false, never null, when the key has not been set.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, false)
        }

        fun setBoolean(context: Context, value: Boolean) {
            return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(name, value).apply()
        }
    }
}
