// Stand-in for the AppLovin MAX SDK (it does nothing here without the ad network's servers): start-up, mediation debugger, consent flow.
package com.applovin.sdk

import android.app.Activity
import android.content.Context
import android.util.Log

class AppLovinSdkConfiguration(val sdkKey: String)

class AppLovinSdkInitializationConfiguration(val sdkKey: String) {
    class Builder(private val sdkKey: String) {
        fun build() = AppLovinSdkInitializationConfiguration(sdkKey)
    }

    companion object {
        fun builder(sdkKey: String, context: Context) = Builder(sdkKey)
    }
}

class AppLovinCmpService {
    fun interface OnCompletedListener {
        fun onCompleted(error: String?)
    }

    /** Logs only; completes with no error */
    fun showCmpForExistingUser(activity: Activity, listener: OnCompletedListener) {
        Log.d("AppLovinSdk", "Consent flow shown")
        listener.onCompleted(null)
    }
}

class AppLovinSdk private constructor() {
    fun interface SdkInitializationListener {
        fun onSdkInitialized(config: AppLovinSdkConfiguration)
    }

    val cmpService = AppLovinCmpService()

    /** Starts at once and calls back */
    fun initialize(config: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        Log.d("AppLovinSdk", "initialize ${config.sdkKey}")
        listener.onSdkInitialized(AppLovinSdkConfiguration(config.sdkKey))
    }

    fun showMediationDebugger() {
        Log.d("AppLovinSdk", "Mediation debugger shown")
    }

    companion object {
        private val sdk = AppLovinSdk()
        fun getInstance(context: Context) = sdk
    }
}
