/*
 * Gives any Context a new AppInfo each time the property is read.
 */
package app.iap

import android.content.Context

val Context.appInfo: AppInfo get() = AppInfo.create(this)
