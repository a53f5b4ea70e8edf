package info.android1.webview

import android.app.Activity
import android.app.AlertDialog
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start under Robolectric, run only by the README's start command: takes the launcher
 * activity from the manifest, as a launcher does, starts it and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val launch = launcher()
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Runs the work queued during setup, so the toast and dialogs it produces exist before
        // printing.
        ShadowLooper.idleMainLooper()
        println("Started: " + activityClass.simpleName)
        println("Loaded URL: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        println("Latest toast: " + toast)
        // Closed dialogs stay in the shown list, so only those still showing are printed.
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing })
            println("Open dialog: " + (if (dialog is AlertDialog) dialog.title else dialog))
    }
}
