package info.android1.webview

import android.app.Activity
import android.app.AlertDialog
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The app's start under Robolectric, run only by the README's start command: takes the launcher
 * activity from the manifest, as a launcher does, starts it and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        ShadowLooper.idleMainLooper()
        println("Started: " + activityClass.simpleName)
        println("Loaded URL: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        println("Latest toast: " + ShadowToast.getTextOfLatestToast())
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing })
            println("Open dialog: " + (if (dialog is AlertDialog) shadowOf(dialog).title else dialog))
    }
}
