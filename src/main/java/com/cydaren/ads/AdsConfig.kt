/*
 * Parses the ads JSON into an app id, an optional bidding app id and ad units keyed by name. A
 * non-blank Remote Config value wins; otherwise the bundled raw file is read.
 */
package com.cydaren.ads

import android.content.Context
import android.util.Log
import app.config.RemoteConfig
import org.json.JSONObject

class AdUnitConfig(val id: String, val name: String, val apsSlot: String)

/** Ad config: {"appId", "apsAppId", "units": [{"name", "id", "apsSlot"}]} */
class AdsConfig(val appId: String, val apsAppId: String, private val units: Map<String, AdUnitConfig>) {

    fun getAdUnit(name: String): AdUnitConfig? = units[name]

    companion object {
        /** From Remote Config "ads_config" when set, else res/raw/ads_config.json; null when unreadable */
        fun fromRemoteConfigOrResource(context: Context): AdsConfig? = try {
            val json = RemoteConfig.get(context).getString("ads_config").ifBlank {
                context.resources.openRawResource(R.raw.ads_config).bufferedReader().use { it.readText() }
            }
            val o = JSONObject(json)
            val arr = o.getJSONArray("units")
            // apsSlot and apsAppId are optional and become "" when absent, but a missing id, name,
            // appId or units throws and the whole config becomes null.
            val units = (0 until arr.length()).map { arr.getJSONObject(it) }
                .map { AdUnitConfig(it.getString("id"), it.getString("name"), it.optString("apsSlot")) }
            // When two units share a name, associateBy keeps the last one.
            AdsConfig(o.getString("appId"), o.optString("apsAppId"), units.associateBy { it.name })
        } catch (e: Exception) {
            Log.e("AdNetwork", "No ads config", e)
            null
        }
    }
}
