/*
 * Launches the activity the package registers for the launcher, brings it to the resumed state and
 * prints the toolbar titles, both spinner selections, the status text, the visible menu items and
 * any showing dialog's title and list items. It checks nothing beyond the launch itself.
 */
package com.cydaren.scrabbleexpert.free

import android.app.Activity
import android.content.Intent
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.cydaren.scrabbleexpert.dutch.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app in its host, Robolectric, as the launcher does, and prints what the screen shows.
 * Not one of the tests (Surefire's default names leave it out): `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails unless exactly one launcher activity exists in the package.
        val info = context.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as AppCompatActivity
        // setup() runs the activity through create, start and resume; idling then runs the work it
        // posted before anything is read.
        ShadowLooper.idleMainLooper()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        println("Started ${info.name}")
        println("Title: ${toolbar.title}")
        println("Subtitle: ${toolbar.subtitle}")
        println("Search type: ${activity.findViewById<Spinner>(R.id.spn_search_type).selectedItem}")
        println("Size: ${activity.findViewById<Spinner>(R.id.spn_search_size).selectedItem}")
        println("Status: ${activity.findViewById<TextView>(R.id.status_text).text}")
        println("Menu: " + toolbar.menu.children.filter { it.isVisible }.joinToString { it.title.toString() })
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { dialog ->
            val items = dialog.listView?.adapter?.let { a -> (0 until a.count).map { a.getItem(it) } }
            // items is null for a dialog without a list.
            println("Dialog: ${dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text} $items")
        }
    }
}
