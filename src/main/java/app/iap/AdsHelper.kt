package app.iap

import android.content.Context
import com.cydaren.scrabbleexpert.dutch.R

/**
 * Loads the house ads: the maker's other apps from R.array.house_ads, one after another.
 */
object AdsHelper {
    const val PREFS = "house_ads"
    const val KEY_AD = "loaded_ad"

    fun loadAds(context: Context) {
        val ads = context.resources.getStringArray(R.array.house_ads)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val index = prefs.getInt("next", 0) % ads.size
        prefs.edit().putString(KEY_AD, ads[index]).putInt("next", index + 1).apply()
    }
}
