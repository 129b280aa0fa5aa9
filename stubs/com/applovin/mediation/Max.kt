// Stand-in for the AppLovin MAX SDK (not working here without the ad network's servers): ad, reward and listener types.
package com.applovin.mediation

interface MaxAd {
    val adUnitId: String
}

interface MaxReward {
    val amount: Int
    val label: String
}

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}
