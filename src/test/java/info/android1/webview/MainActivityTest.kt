/*
 * Drives MainActivity under Robolectric through its start, shortcut launches, context menu, back
 * handling and WebView callbacks. Each check reads the shared preferences, shown dialogs, toasts
 * or started intents. Each test first starts the activity with startMain. Extra entries are
 * written with seed before a later start or menu action reads them. Entry settings live under keys
 * ending in the entry number, such as url1 or js2, and SelectedWebView holds the number of the
 * entry in use. Some tests swap in a shadow or hand-made handlers to see what the activity
 * decides.
 */
package info.android1.webview

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.http.SslCertificate
import android.net.http.SslError
import android.provider.Settings
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.util.Date
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Reads the fullscreen bit from the window flags, so it shows whether fullscreen is applied
     * now rather than what the preference says.
     */
    private fun MainActivity.fullscreen() = window.attributes.flags and FLAG_FULLSCREEN != 0

    @Test
    fun m1_firstStartStoresGoogleShowsBothDialogsAndLoadsIt() {
        // On a first start the activity creates entry 1 with Google's address and shows the
        // ChangeLog and then the Welcome dialog. It then loads that address, and the toast repeats
        // it.
        val main = startMain().get()
        assertEquals("https://www.google.com/", prefs.getString("url1", null))
        assertEquals(listOf("ChangeLog", "Welcome"), ShadowDialog.getShownDialogs().map { (it as android.app.AlertDialog).title })
        assertEquals("https://www.google.com/", main.loadedUrl)
        assertEquals("https://www.google.com/", toast)
        assertTrue(main.webView.settings.javaScriptEnabled)
        assertTrue(main.webView.settings.supportZoom())
    }

    @Test
    fun m1_laterStartAppliesEntrySettingsAndRecreatesFlaggedShortcuts() {
        // The first start creates entry 1, so the entry seed writes is the second one, and the
        // next start is no longer a first start.
        startMain()
        seed(2, "https://example.org/")
        // Every switch of entry 2 is moved off its default, so each assertion below passes only if
        // the start read entry 2's own keys.
        prefs.edit().putInt("SelectedWebView", 2).putBoolean("js2", false).putBoolean("zoom2", false)
                .putString("useragent2", "Agent/1").putBoolean("PrefCacheDisable2", true)
                .putBoolean("swiperefresh2", false).putBoolean("shortcut2", true).apply()
        // The dialog count is taken before the second start. An equal count afterwards shows that
        // a later start shows neither the ChangeLog nor the Welcome dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        val main = startMain().get()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals("https://example.org/", main.loadedUrl)
        val settings = main.webView.settings
        assertFalse(settings.javaScriptEnabled)
        assertFalse(settings.supportZoom())
        assertEquals("Agent/1", settings.userAgentString)
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.cacheMode)
        assertFalse(main.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isEnabled)
        // shortcut2 being true makes the start recreate the dynamic shortcut, whose id is the UUID
        // seed stored for entry 2.
        assertEquals(listOf("uuid-2"), shortcuts.dynamicShortcuts.map { it.id })
    }

    /** Tells whether the WebViews' timers are paused; they are shared by all WebViews. */
    @Implements(WebView::class)
    class Timers : ShadowWebView() {
        @Implementation protected fun pauseTimers() { paused = true }
        @Implementation protected fun resumeTimers() { paused = false }
        /**
         * Kept in the companion object so the test can read the flag set by the WebView's shadow.
         * pauseTimers and resumeTimers overwrite it in call order, so after a resume it tells
         * whether the timers were restarted.
         */
        companion object { var paused = false }
    }

    @Test
    @Config(shadows = [Timers::class])
    fun m2_shortcutUuidSelectsItsEntryAndAnUnknownOneToasts() {
        // A pause followed by a resume must leave the timers running; had resume not resumed them,
        // paused would still be true.
        startMain().pause().resume()
        assertFalse(Timers.paused)
        seed(2, "https://example.org/")
        // A launch intent carrying an entry's UUID makes the activity select and load that entry,
        // and the selection is stored as SelectedWebView.
        val main = startMain(launcher().putExtra("UUID", "uuid-2"))
        assertEquals("https://example.org/", main.get().loadedUrl)
        assertEquals(2, prefs.getInt("SelectedWebView", 0))

        // A UUID with no entry arrives through newIntent while the activity is paused. It must
        // only toast and leave SelectedWebView at 2, and the resume must still restart the timers.
        main.pause().newIntent(launcher().putExtra("UUID", "deleted-uuid")).resume()
        assertFalse(Timers.paused)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.Tshortcutwasdeleted)))
        assertEquals(2, prefs.getInt("SelectedWebView", 0))
    }

    @Test
    fun m3_longPressOpensTheMenuWhoseItemsAreRouted() {
        val main = startMain().get()
        // A long press on the WebView opens the menu dialog with 13 items. The last, at index 12,
        // is exit, and choosing it finishes the activity.
        assertTrue(main.webView.showContextMenu())
        val menu = dialog
        assertEquals("WebView", menu.title)
        assertEquals(13, menu.listView.adapter.count)
        assertEquals(app.getString(R.string.menu_exit), menu.listView.adapter.getItem(12).toString())
        shadowOf(menu).clickOnItem(12)
        assertTrue(main.isFinishing)
    }

    @Test
    fun m4_aboutAndHelpShowTheirHtmlInAWebView() {
        val main = startMain().get()
        // Each triple pairs a menu item with the expected dialog title and HTML string resource.
        // The dialog's view is a WebView, so its text is checked through the data last loaded into
        // it.
        for ((item, title, text) in listOf(Triple(R.id.menu_about, "ChangeLog", R.string.changelog_dialog_text),
                Triple(R.id.menu_help, "WebView", R.string.help_dialog_text))) {
            main.menu(item)
            assertEquals(title, dialog.title)
            val page = shadowOf(shadowOf(dialog).view as android.webkit.WebView).lastLoadData
            assertEquals(app.getString(text), page.data)
            assertTrue(page.data.startsWith("<"))
        }
    }

    @Test
    fun m5_refreshCurrentReloadsBySwipeOrMenuAndRefreshLoadsTheSavedEntry() {
        val main = startMain().get()
        main.menu(R.id.menu_refresh_current)
        // Refreshing the current page calls reload on the WebView without loading the stored
        // address again, so the reload counter reaches 1.
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
        assertEquals(app.getString(R.string.Trefresh), toast)
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read and called directly. The counter reaching 2 shows the swipe uses the same reload.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(2, shadowOf(main.webView).reloadInvocations)

        // url1 is changed after the start, so the address now loaded shows the refresh item reads
        // the entry from preferences again.
        prefs.edit().putString("url1", "https://example.org/").apply()
        main.menu(R.id.menu_refresh)
        assertEquals("https://example.org/", main.loadedUrl)
    }

    @Test
    fun m6_switchListsEveryEntryAndLoadsThePickedOne() {
        val main = startMain().get()
        seed(2, "https://example.org/", "Example")
        main.menu(R.id.menu_switch)
        // Entries are listed as number and name, with Example taken from seed's third argument.
        // Item index 1 is entry 2, so picking it stores 2 as the selection and loads its address.
        assertEquals(listOf("1 - Google", "2 - Example"), shadowOf(dialog).items.map { it.toString() })
        shadowOf(dialog).clickOnItem(1)
        assertEquals(2, prefs.getInt("SelectedWebView", 0))
        assertEquals("https://example.org/", main.loadedUrl)
    }

    @Test
    fun m7_shareSendsThePageUrlAndBrowserViewsIt() {
        val main = startMain().get()
        main.menu(R.id.menu_share)
        // The share item starts a chooser wrapping an ACTION_SEND intent. Only the start of its
        // text is checked against the page address.
        val chooser = main.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://www.google.com/"))
        main.menu(R.id.menu_browser)
        val view = main.started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://www.google.com/", view.dataString)
    }

    @Test
    fun m8_settingsOpenWithoutPasswordAndReloadAfterASave() {
        val main = startMain().get()
        main.menu(R.id.menu_settings)
        // Settings are started for a result, and the activity reloads only on RESULT_OK. So the
        // changed url1 is ignored after a cancel and loaded after an OK.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, started.intent.component!!.className)
        prefs.edit().putString("url1", "https://example.org/").apply()
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals("https://www.google.com/", main.loadedUrl)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        assertEquals("https://example.org/", main.loadedUrl)
    }

    @Test
    fun m8_settingsPasswordIsAskedForAgainUntilRight() {
        val main = startMain().get()
        // With a settings password stored, the menu item asks for it before starting anything.
        prefs.edit().putString("PrefSettingsPassword", "secret").apply()
        main.menu(R.id.menu_settings)
        assertNull(shadowOf(main).nextStartedActivity)
        val asked = dialog
        asked.fill("wrong")
        asked.press(BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.Tpasswordwrong), toast)
        // A wrong password toasts and brings up a new dialog, so the password is asked for again
        // instead of the request being dropped.
        assertNotEquals(asked, dialog)
        assertNull(shadowOf(main).nextStartedActivity)
        dialog.fill("secret")
        dialog.press(BUTTON_POSITIVE)
        assertEquals(SettingsActivity::class.java.name, main.started().component!!.className)
    }

    @Test
    fun m9_themeSwitchIsStoredAndAppliedAtTheNextStart() {
        val main = startMain().get()
        // A first start uses the light theme. The menu item flips themeLight to false, and the
        // dark theme is checked on a fresh start.
        assertEquals(R.style.AppThemeLight, main.themeResId)
        main.menu(R.id.menu_theme)
        assertFalse(prefs.getBoolean("themeLight", true))
        assertEquals(app.getString(R.string.TthemeSwitched), toast)
        assertEquals(R.style.AppThemeDark, startMain().get().themeResId)
    }

    @Test
    fun m10_copyPasteModeKeepsTheMenuShutUntilBack() {
        val main = startMain().get()
        main.menu(R.id.menu_copypastemode)
        // In copy-paste mode a long press only toasts, so the dialog count stays the same. Back
        // ends the mode, and the next long press shows the full 13-item menu again.
        val dialogs = ShadowDialog.getShownDialogs().size
        main.webView.showContextMenu()
        main.webView.showContextMenu()
        assertEquals(app.getString(R.string.TcopypasteActive), toast)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        main.onBackPressed()
        assertEquals(app.getString(R.string.TcopypasteDisabled), toast)
        main.webView.showContextMenu()
        assertEquals(13, dialog.listView.adapter.count)
    }

    @Test
    fun m11_kioskModeStartsWithMatchingPasswordsAndEndsWithTheRightOne() {
        val main = startMain().get()
        main.menu(R.id.menu_kioskmode)
        // fill enters the password and then its repeat. Differing values toast and keep the stored
        // kiosk password empty.
        dialog.fill("1234", "4321")
        dialog.press(BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.Tpassworddonotmatch), toast)
        assertEquals("", prefs.getString("PrefKioskModePassword", null))
        dialog.fill("1234", "1234")
        dialog.press(BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.TkioskmodeEnabled), toast)
        // Confirming with the dialog's switches as shown disables back and turns on fullscreen.
        assertTrue(prefs.getBoolean("PrefKioskModeBackDisabled", false))
        assertTrue(main.fullscreen())

        // While kiosk mode is on, a long press asks for the kiosk password instead of opening the
        // menu. The wrong one keeps 1234 stored; the right one clears it and leaves fullscreen in
        // both the preferences and the window.
        main.webView.showContextMenu()
        assertEquals(app.getString(R.string.title_kioskmode_access), dialog.title)
        dialog.fill("0000")
        dialog.press(BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.Tpasswordwrong), toast)
        assertEquals("1234", prefs.getString("PrefKioskModePassword", null))
        main.webView.showContextMenu()
        dialog.fill("1234")
        dialog.press(BUTTON_POSITIVE)
        assertEquals("", prefs.getString("PrefKioskModePassword", null))
        assertFalse(prefs.getBoolean("PrefFullscreen", true))
        assertFalse(main.fullscreen())
    }

    @Test
    fun m11_kioskSwitchesAreStoredAndAnEmptyPasswordEndsIt() {
        val main = startMain().get()
        main.menu(R.id.menu_kioskmode)
        dialog.fill("1234", "1234")
        // Every switch in the kiosk dialog is turned off before confirming. Back then stays
        // allowed and the window stays out of fullscreen, so these two follow the switches and not
        // kiosk mode itself.
        dialog.switches().forEach { it.isChecked = false }
        dialog.press(BUTTON_POSITIVE)
        assertFalse(prefs.getBoolean("PrefKioskModeBackDisabled", true))
        assertFalse(main.fullscreen())
        // Opening the item while kiosk mode is on shows the enabled message. Confirming with
        // nothing entered ends kiosk mode and clears the stored password.
        main.menu(R.id.menu_kioskmode)
        assertEquals(app.getString(R.string.message_kioskmode_enabled), shadowOf(dialog).message)
        dialog.press(BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.TkioskmodeDisabled), toast)
        assertEquals("", prefs.getString("PrefKioskModePassword", null))
    }

    @Test
    fun m12_fullscreenTogglesTheWindowAndIsAppliedAtStart() {
        val main = startMain().get()
        // The toggle writes PrefFullscreen and changes the window at once. A fresh start reads the
        // preference and comes up fullscreen, and a second toggle on the first activity undoes
        // both.
        main.menu(R.id.menu_fullscreen)
        assertTrue(main.fullscreen())
        assertTrue(prefs.getBoolean("PrefFullscreen", false))
        assertTrue(startMain().get().fullscreen())
        main.menu(R.id.menu_fullscreen)
        assertFalse(main.fullscreen())
        assertFalse(prefs.getBoolean("PrefFullscreen", true))
    }

    @Test
    fun m13_backGoesBackThenExitsOnASecondPressWithinTwoSeconds() {
        val main = startMain().get()
        // With history, back calls goBack on the WebView. Without history, the first press toasts
        // and arms exit. After 2100 ms, past the two-second window, the next press only arms it
        // again, and a press right after that finishes.
        shadowOf(main.webView).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(main.webView).goBackInvocations)
        shadowOf(main.webView).setCanGoBack(false)
        main.onBackPressed()
        assertEquals(app.getString(R.string.Tgoback), toast)
        ShadowLooper.idleMainLooper(2100, MILLISECONDS)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun m13_backInKioskModeOnlyToastsAndExitFinishes() {
        val main = startMain().get()
        // The key is set after the start, yet it takes effect. So two presses in a row, which
        // would otherwise exit, only toast.
        prefs.edit().putBoolean("PrefKioskModeBackDisabled", true).apply()
        main.onBackPressed()
        main.onBackPressed()
        assertEquals(app.getString(R.string.Tbackdisabled), toast)
        assertFalse(main.isFinishing)
        // The exit item still finishes the activity and destroys the WebView.
        main.menu(R.id.menu_exit)
        assertTrue(main.isFinishing)
        assertTrue(shadowOf(main.webView).wasDestroyCalled())
    }

    @Test
    fun m14_progressBarFollowsLoadingOnlyWhenEnabled() {
        val main = startMain().get()
        // Progress 40 shows the bar at 40. After progress 100 the bar is GONE once the looper has
        // run 600 ms ahead.
        val bar = main.findViewById<ProgressBar>(R.id.pb_loading0)
        val chrome = shadowOf(main.webView).webChromeClient
        chrome.onProgressChanged(main.webView, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        chrome.onProgressChanged(main.webView, 100)
        ShadowLooper.idleMainLooper(600, MILLISECONDS)
        assertEquals(View.GONE, bar.visibility)

        // After progressbar1 is turned off and the entry reloaded, the bar stays hidden even at
        // progress 40.
        prefs.edit().putBoolean("progressbar1", false).apply()
        main.menu(R.id.menu_refresh)
        shadowOf(main.webView).webChromeClient.onProgressChanged(main.webView, 40)
        assertEquals(View.GONE, bar.visibility)
    }

    /**
     * Records the WebView's decision instead of acting on it: proceed as user:password, cancel as
     * the word cancel.
     */
    private class Auth : HttpAuthHandler() {
        var answer: String? = null
        override fun proceed(username: String?, password: String?) { answer = "$username:$password" }
        override fun cancel() { answer = "cancel" }
    }

    /**
     * Records the decision on an SSL error as proceed or cancel, so the test can read which one
     * the client chose.
     */
    private class Ssl : SslErrorHandler() {
        var answer: String? = null
        override fun proceed() { answer = "proceed" }
        override fun cancel() { answer = "cancel" }
    }

    @Test
    fun m14_authAndSslErrorsFollowTheEntrySwitches() {
        val main = startMain().get()
        // Switches that were never stored are off, as the settings screen shows them.
        prefs.edit().remove("auth1").remove("ignssl1").apply()
        // The refresh makes the activity read the removed keys, so both switches count as off for
        // the calls below.
        main.menu(R.id.menu_refresh)
        // An untrusted-certificate error, built once and reused for both switch states.
        val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate("example.org", "CA", Date(), Date()), "https://example.org/")
        var auth = Auth()
        var ssl = Ssl()
        shadowOf(main.webView).webViewClient.onReceivedHttpAuthRequest(main.webView, auth, "example.org", "realm")
        assertEquals("cancel", auth.answer)
        assertEquals(app.getString(R.string.Tauthdisabled), toast)
        shadowOf(main.webView).webViewClient.onReceivedSslError(main.webView, ssl, error)
        assertEquals("cancel", ssl.answer)
        assertEquals(app.getString(R.string.Tssl), toast)

        // url1 is pointed at example.org so the entry's host matches the request's host. With
        // auth1 on, the stored user ann and password pw are handed over as ann:pw.
        prefs.edit().putString("url1", "https://example.org/").putBoolean("auth1", true).putString("user1", "ann")
                .putString("pw1", "pw").putBoolean("ignssl1", true).apply()
        main.menu(R.id.menu_refresh)
        auth = Auth()
        ssl = Ssl()
        shadowOf(main.webView).webViewClient.onReceivedHttpAuthRequest(main.webView, auth, "example.org", "realm")
        assertEquals("ann:pw", auth.answer)
        // The entry's credentials go to its own host only.
        auth = Auth()
        shadowOf(main.webView).webViewClient.onReceivedHttpAuthRequest(main.webView, auth, "elsewhere.example", "realm")
        assertEquals("cancel", auth.answer)
        // ssl is the fresh handler made above, so proceed here comes from ignssl1 being on.
        shadowOf(main.webView).webViewClient.onReceivedSslError(main.webView, ssl, error)
        assertEquals("proceed", ssl.answer)
    }

    @Test
    fun m15_offlineOffersExitStayOrWifiSettings() {
        val main = startMain()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // With no active network, a pause and resume followed by two seconds of looper time brings
        // up the offline dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        main.pause().resume()
        ShadowLooper.idleMainLooper(2, SECONDS)
        assertEquals(app.getString(R.string.MBonline_title), dialog.title)
        // The neutral button opens Wi-Fi settings, and then the positive button finishes the
        // activity.
        dialog.press(BUTTON_NEUTRAL)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, main.get().started().action)
        dialog.press(BUTTON_POSITIVE)
        assertTrue(main.get().isFinishing)
    }
}
