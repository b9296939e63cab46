/*
 * Stores typed settings in the app's private "moonlight" preferences and works out a
 * public/private key pair. setPref writes an Int, String or Boolean and then posts the changed key
 * on prefChanged; getPref picks its typed getter from the runtime type of the default it is given.
 * getApiKeys tries stored keys first, then keys passed as intent extras, then getKeyForMoonlight.
 * getKeyForMoonlight reads the preferences of sibling packages and falls back to "anonymous" for
 * both keys.
 */
package com.lanvavel.moonlight.managers

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager

import androidx.lifecycle.MutableLiveData

import com.lanvavel.moonlight.Config

class AppManager(private val mContext: Context) {

    /**
     * Reopens the same preferences file on each call, so every helper below reads and writes one
     * shared store.
     */
    fun getPref(): SharedPreferences = mContext.getSharedPreferences("moonlight", Context.MODE_PRIVATE)

    val prefChanged = MutableLiveData<String>()

    fun <T : Any> setPref(key: String, value: T) {
        // The runtime type of value picks the setter. Any other type throws before anything is
        // written and before prefChanged fires.
        when (value) {
            is Int -> getPref().edit().putInt(key, value).apply()
            is String -> getPref().edit().putString(key, value).apply()
            is Boolean -> getPref().edit().putBoolean(key, value).apply()
            else -> throw Exception("Undefined type for key $key")
        }
        // Uses postValue, so observers get the key later on the main thread, and several quick
        // writes may deliver only the last key.
        prefChanged.postValue(key)
    }

    fun getPref(key: String, defaultValue: Any): Any {
        // The caller must cast the Any result, as getApiKeys does with "as String". An unsupported
        // default type throws instead of reading.
        return when (defaultValue) {
            is Int -> getPref().getInt(key, defaultValue)
            is String -> getPref().getString(key, defaultValue)!!
            is Boolean -> getPref().getBoolean(key, defaultValue)
            else -> throw Exception("No preference for key $key")
        }
    }

    fun removePref(vararg keys: String) {
        // One editor collects all removals into a single apply. Unlike setPref, nothing is posted
        // on prefChanged.
        with(getPref().edit()) {
            keys.forEach {
                remove(it)
            }
            apply()
        }
    }

    fun getApiKeys(intent: Intent): Pair<String, String> {
        var publicKey = getPref(Config.publicKey, "") as String
        var privateKey = getPref(Config.privateKey, "") as String

        // Stored keys win only when both are non-empty. Keys found in the intent or in other
        // packages are returned but not saved here.
        if (publicKey.isNotEmpty() && privateKey.isNotEmpty()) {
            return Pair(publicKey, privateKey)
        }

        if (intent.hasExtra("public_key") && intent.hasExtra("private_key")) {
            publicKey = intent.getStringExtra("public_key")!!
            privateKey = intent.getStringExtra("private_key")!!
        }
        else {
            val result = getKeyForMoonlight()
            publicKey = result.first
            privateKey = result.second
        }
        return Pair(publicKey, privateKey)
    }

    // On first launch, reuses the keys stored by another installed Moonlight app, if any.
    fun getKeyForMoonlight(): Pair<String, String> {
        // The lookup runs when "first_launch" is false or unset, since the default is false.
        if (!(getPref("first_launch", false) as Boolean)) {
            // Each value except "beliathProduction" names a package suffix and a key prefix. For
            // example, value "x" gives package "com.lanvavel.moonlight.x" and keys "x-public_key"
            // and "x-private_key".
            val packages: List<String> = Config.NPC.values.filter { it != "beliathProduction" }.toList()

            packages.forEach {
                try {
                    val packageName = "com.lanvavel.moonlight.$it"
                    // Throws NameNotFoundException for a package that is not installed. The catch
                    // below then moves on to the next value.
                    mContext.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                    val preference = mContext.createPackageContext(packageName, 0).getSharedPreferences(
                        "moonlight",
                        Context.MODE_PRIVATE
                    )
                    val publicKey = preference.getString("$it-public_key", "") ?: ""
                    val privateKey = preference.getString("$it-private_key", "") ?: ""
                    // The first package, in Config.NPC.values order, that has both keys non-empty
                    // supplies the pair.
                    if (publicKey.isNotEmpty() && privateKey.isNotEmpty()) {
                        return Pair(publicKey, privateKey)
                    }
                }
                catch (ignored: PackageManager.NameNotFoundException) {}
            }
        }
        // Reached when "first_launch" is true or no package had both keys.
        return Pair("anonymous", "anonymous")
    }
}
