package info.android1.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ShortcutManager
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.Switch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

val app: Context get() = RuntimeEnvironment.getApplication()
val prefs: SharedPreferences get() = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
val shortcuts: ShortcutManager get() = app.getSystemService(ShortcutManager::class.java)
val toast: String? get() = ShadowToast.getTextOfLatestToast()?.toString()
/**
 * Throws when no dialog has been shown, as the declared type is non-null.
 */
val dialog: AlertDialog get() = ShadowAlertDialog.getLatestAlertDialog()
val AlertDialog.title: String get() = shadowOf(this).title.toString()

/** The intent the launcher sends, taken from the manifest. */
fun launcher(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

fun startMain(intent: Intent = launcher()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.webView: WebView get() = findViewById(R.id.webview)
val MainActivity.loadedUrl: String get() = shadowOf(webView).lastLoadedUrl
fun MainActivity.menu(id: Int) = onContextItemSelected(RoboMenuItem(id))

/** Opens Settings the way the main screen does and starts the activity it asked for. */
fun openSettings(main: MainActivity): ActivityController<SettingsActivity> {
    main.menu(R.id.menu_settings)
    // Robolectric removes the intent it returns, so a second call gives the next one.
    val started = shadowOf(main).nextStartedActivityForResult
    return Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup()
}

/** Stores entry n as Settings saves one, and counts it. */
fun seed(n: Int, url: String, name: String = "Site$n") = prefs.edit()
        .putString("UUID$n", "uuid-$n").putInt("num$n", n).putString("url$n", url).putString("name$n", name)
        .putInt("WebViewCounter", maxOf(n, prefs.getInt("WebViewCounter", 0))).apply()

/** The text fields and switches that a dialog built from a LinearLayout holds, in order. */
fun AlertDialog.edits(): List<EditText> = children().filterIsInstance<EditText>()
fun AlertDialog.switches(): List<Switch> = children().filterIsInstance<Switch>()
/**
 * Fails unless the dialog's custom view is a ViewGroup.
 */
private fun AlertDialog.children() = (shadowOf(this).view as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

/**
 * zip stops at the shorter list, so extra texts are ignored and extra fields keep their current
 * text.
 */
fun AlertDialog.fill(vararg texts: String) = edits().zip(texts).forEach { (e, t) -> e.setText(t) }
fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    // Runs work posted by the click, such as dismissal, so checks made right after a press see its
    // effect.
    ShadowLooper.idleMainLooper()
}

/** Presses a button and tells whether that cancelled the dialog, as its cancel listener sees it. */
fun AlertDialog.cancelledBy(which: Int): Boolean {
    var cancelled = false
    // This replaces any cancel listener the dialog already had.
    setOnCancelListener { cancelled = true }
    press(which)
    return cancelled && !isShowing
}

/**
 * Consumes the next started intent; throws if nothing was started, since the result is declared
 * non-null.
 */
fun Activity.started(): Intent = shadowOf(this).nextStartedActivity
