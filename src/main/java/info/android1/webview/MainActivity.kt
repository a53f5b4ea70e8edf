/*
 * Hosts a single WebView that shows one of several saved website entries, each stored in shared
 * preferences under keys ending in its entry number, and offers the app's actions through a
 * long-press context menu. onCreate writes first-run and migration defaults and registers launcher
 * shortcuts, then calls onClick_LoadWebView. Every later reload, switch, return from settings or
 * shortcut launch goes through onClick_LoadWebView as well. The shown entry is the global
 * SelectedWebView number. Shortcuts carry an entry's UUID in their intent, and onResume and
 * onClick_LoadWebView map that UUID back to the entry's number. Kiosk, fullscreen, copy-paste and
 * theme state live partly in fields and partly in preferences, and the context menu and back
 * button check them before acting.
 */
package info.android1.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.widget.SwipeRefreshLayout
import android.text.InputType
import android.util.Log
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.Toast
import java.util.Arrays
import java.util.UUID

/**
 * JavaScript is switched on per entry in onClick_LoadWebView, so the lint warning for it is
 * suppressed for the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
class MainActivity : Activity() {

    /**
     * Set by the first back press when the WebView has no history left, and cleared by a delayed
     * task 2000 ms later; a back press while it is true exits the app.
     */
    internal var doubleBackToExitOk = false
    /**
     * True while copy-paste mode is on. onCreateContextMenu then shows no menu, and onBackPressed
     * or onResume turn the mode off.
     */
    internal var copypastemode = false
    /**
     * Becomes true after the first long press in copy-paste mode, so the second and later presses
     * show a reminder toast; it is reset together with copypastemode.
     */
    internal var copypastemodeMultipleUsage = false
    /**
     * Cleared at the start of each load and set by onReceivedSslError, whether or not the error is
     * then ignored.
     */
    internal var SSLErrorReceived = false
    /**
     * UUID taken from a launching intent's extra. onClick_LoadWebView selects the entry holding
     * this UUID and sets the field back to null once it finds a match.
     */
    internal var ParamUUID: String? = null
    private var swipeContainer: SwipeRefreshLayout? = null


    /**
     * Per-entry keys are used with the entry number appended, so PrefUrl for entry 2 reads the key
     * url2. Each ...Set companion records that the value has been written, and onCreate checks
     * those flags to decide whether to fill in defaults.
     */
    internal var PrefUUID = "UUID"
    internal var PrefUUIDSet = "UUIDSet"
    internal var PrefNum = "num"
    internal var PrefNumSet = "numSet"
    internal var PrefUrl = "url"
    internal var PrefUrlSet = "urlSet"
    internal var PrefName = "name"
    internal var PrefNameSet = "nameSet"
    internal var PrefJs = "js"
    internal var PrefJsSet = "jsSet"
    internal var PrefIgnSSL = "ignssl"
    internal var PrefIgnSSLSet = "ignsslSet"
    internal var PrefSyncname = "syncname"
    internal var PrefSyncnameSet = "syncnameSet"
    internal var PrefUserAgent = "useragent"
    internal var PrefUserAgentSet = "useragentSet"
    internal var PrefZoom = "zoom"
    internal var PrefZoomSet = "zoomSet"
    internal var PrefSwipeRefresh = "swiperefresh"
    internal var PrefSwipeRefreshSet = "swiperefreshSet"
    internal var PrefProgressbar = "progressbar"
    internal var PrefProgressbarSet = "progressbarSet"
    internal var PrefAuth = "auth"
    internal var PrefAuthSet = "authSet"
    internal var PrefUser = "user"
    internal var PrefUserSet = "userSet"
    internal var PrefPw = "pw"
    internal var PrefPwSet = "pwSet"
    internal var PrefShortcut = "shortcut"
    internal var PrefShortcutSet = "shortcutSet"
    /**
     * From here on the keys are used without a number suffix and hold app-wide state: how many
     * entries exist, which one is shown, the theme, passwords and fullscreen flags.
     */
    internal var PrefWebViewCounter = "WebViewCounter"
    internal var PrefWebViewCounterSet = "WebViewCounterSet"
    internal var PrefSelectedWebView = "SelectedWebView"
    internal var PrefSelectedWebViewSet = "SelectedWebViewSet"
    internal var PrefThemeLight = "themeLight"
    internal var PrefThemeLightSet = "themeLightSet"
    internal var PrefSettingsPassword = "PrefSettingsPassword"
    internal var PrefSettingsPasswordSet = "PrefSettingsPasswordSet"
    internal var PrefKioskModePassword = "PrefKioskModePassword"
    internal var PrefKioskModePasswordSet = "PrefKioskModePasswordSet"
    internal var PrefKioskModeBackDisabled = "PrefKioskModeBackDisabled"
    internal var PrefKioskModeBackDisabledSet = "PrefKioskModeBackDisabledSet"
    /**
     * Records whether kiosk mode switched fullscreen on, so unlocking kiosk mode in
     * onCreateContextMenu turns fullscreen off only in that case; this key has no Set companion.
     */
    internal var PrefKioskFullscreen = "PrefKioskFullscreen"
    internal var PrefFullscreen = "PrefFullscreen"
    internal var PrefFullscreenSet = "PrefFullscreenSet"
    internal var PrefCacheDisable = "PrefCacheDisable"
    internal var PrefCacheDisableSet = "PrefCacheDisableSet"
    /**
     * Read with a default of true in onCreate, so a missing key counts as a first run; the
     * changelog check also sets it to true after an app update.
     */
    internal var PrefFirstRun = "firstrun"


    /**
     * Titles for the HTML dialogs built by onClick_About and onClick_Help.
     */
    internal val InfoTitle = "ChangeLog"
    internal val HelpTitle = "WebView"


    /**
     * Order matters here. The changelog and first-run dialogs are decided before the entry table
     * is seeded, the defaults below are written before onClick_LoadWebView reads them, and the
     * stored fullscreen flag is applied just before the first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All persistent state in this class lives in the one private preferences file named
        // preferences.
        val prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE)

        var intent: Intent = getIntent()
        val extra = intent.getExtras()
        // A launch from a site shortcut carries the entry UUID under the PrefUUID key. A plain
        // launch has no extras or no such key, which leaves ParamUUID null.
        if (extra != null) {
            ParamUUID =extra.getString(PrefUUID)
        }

        setContentView(R.layout.activity_main)

        SetTheme(null) // Select theme to all actions in onCreate
        swipeContainer = findViewById(R.id.swipeContainer)
        // Pull-to-refresh reloads the current page; whether the gesture is enabled is set per
        // entry in onClick_LoadWebView.
        swipeContainer!!.setOnRefreshListener { onClick_RefreshCurrent(null) }
        swipeContainer!!.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light)

        // A long press on the WebView opens the menu built in onCreateContextMenu, which is the
        // entry point to most of the actions below.
        registerForContextMenu(findViewById<View>(R.id.webview))


        // Show changelog dialog
        try {
            // versionCode is the integer build number from the manifest. The stored value defaults
            // to 0, so on a fresh install any installed version counts as newer.
            val versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
            val lastVersionCode = prefs.getInt("KEY_CHANGELOG_VERSION_VIEWED", 0)

            // On a version increase the new code is stored, the first-run flag is forced to true
            // and the changelog opens. As a result the first-run dialog below also appears after
            // every update.
            if (lastVersionCode < versionCode) {
                val editor = prefs.edit()
                editor.putInt("KEY_CHANGELOG_VERSION_VIEWED", versionCode)
                editor.putBoolean(PrefFirstRun, true)
                editor.apply()
                onClick_About(null)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w("Can not get version", e)
        }

        // First run - show a dialog that will lead to WebViev configuration
        val firstRunCheck = prefs.getBoolean(PrefFirstRun, true)
        // The flag is cleared before the dialog is shown, so the dialog appears once per first run
        // or update, however it is dismissed.
        if (firstRunCheck) {
            val editor = prefs.edit()
            editor.putBoolean(PrefFirstRun, false)
            editor.apply()
            onClick_FirstRun(null)
        }

        // Number of saved entries, which are numbered 1 to WebViewCounter; 0 means none have been
        // recorded yet.
        var WebViewCounter = prefs.getInt(PrefWebViewCounter,0)

        // Create first website
        var sharesUUID: String // UUID string -> save it to shared prefs
        // With no recorded entries, entry 1 is seeded with a default site and all its per-entry
        // flags, plus counter 1, selection 1 and the light theme. If url1 already exists
        // (getString returns the default "null" text only when the key is absent), nothing is
        // written and WebViewCounter stays 0. In that case the later loops over 1..WebViewCounter
        // do nothing.
        if (WebViewCounter == 0) {
            // A random UUID identifies the entry independently of its number, so a shortcut can
            // still find it by scanning the PrefUUID keys.
            val uuid = UUID.randomUUID() // UUID alghoritm that will be used with shortcuts
            sharesUUID = uuid.toString()
            val editor = prefs.edit()
            if(prefs.getString(PrefUrl+"1", "null") == "null") { // Check if there is no any presaved websites
                editor.putString(PrefUUID+"1", sharesUUID)
                editor.putBoolean(PrefUUIDSet+"1", true)
                editor.putInt(PrefNum+"1", 1)
                editor.putBoolean(PrefNumSet+"1", true)
                editor.putString(PrefUrl+"1", "https://www.google.com/")
                editor.putBoolean(PrefUrlSet+"1", true)
                editor.putString(PrefUserAgent+"1", "")
                editor.putBoolean(PrefUserAgentSet+"1", true)
                editor.putString(PrefName+"1", "Google")
                editor.putBoolean(PrefNameSet+"1", true)
                editor.putBoolean(PrefJs+"1", true)
                editor.putBoolean(PrefJsSet+"1", true)
                editor.putBoolean(PrefIgnSSL+"1", false)
                editor.putBoolean(PrefIgnSSLSet+"1", true)
                editor.putBoolean(PrefSyncname+"1", false)
                editor.putBoolean(PrefSyncnameSet+"1", true)
                editor.putBoolean(PrefAuth+"1", false)
                editor.putBoolean(PrefAuthSet+"1", true)
                // Passing null to putString removes the key, so onClick_LoadWebView reads its own
                // default for user and password until they are set.
                editor.putString(PrefUser+"1", null)
                editor.putBoolean(PrefUserSet+"1", true)
                editor.putString(PrefPw+"1", null)
                editor.putBoolean(PrefPwSet+"1", true)
                editor.putBoolean(PrefZoom+"1", true)
                editor.putBoolean(PrefZoomSet+"1", true)
                editor.putBoolean(PrefSwipeRefresh+"1", true)
                editor.putBoolean(PrefSwipeRefreshSet+"1", true)
                editor.putBoolean(PrefProgressbar+"1", true)
                editor.putBoolean(PrefProgressbarSet+"1", true)
                // The counter and selection are global keys, written in the same batch as entry 1
                // so that all of them are stored by a single apply.
                editor.putInt(PrefWebViewCounter, 1)
                editor.putBoolean(PrefWebViewCounterSet, true)
                editor.putInt(PrefSelectedWebView, 1)
                editor.putBoolean(PrefSelectedWebViewSet, true)
                editor.putBoolean(PrefThemeLight, true)
                editor.putBoolean(PrefThemeLightSet, true)
                editor.apply() // The first website is created - there is an update in shared preferences file
                WebViewCounter = 1 // Set helper for next actions
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) { // Support for site shortcuts on Android 7.1.1+ in case it's legacy class for before site shortcuts
            // Runs only when the per-entry shortcut flags have been initialised (see the block
            // guarded by PrefShortcutSet plus 1 below) and at least one entry exists. Dynamic
            // shortcuts are registered again on every start, using the current entry names and
            // UUIDs.
            if(prefs.getBoolean(PrefShortcutSet+"1",false) && 1 <= WebViewCounter) { // Only if PrefShortcutSet is saved to "1" key
                var i = 1 // For start
                var counter = 0 // Number of shortcuts created so far
                while (true){ // At most 5 shortcuts are created
                    // counter++ is evaluated only for entries marked for a shortcut, because &&
                    // stops at a false first operand. With 7 marked entries, the sixth marked one
                    // tests 5 < 5 and fails, so entries after the fifth marked one get no
                    // shortcut.
                    if(prefs.getBoolean(PrefShortcut+i, false) && counter++ < 5) { // If there is a site selected to shortcut - create the shortcut
                        var sharesUUID = prefs.getString(PrefUUID+i, "null")
                        var sitename = prefs.getString(PrefName+i, "null")
                        // The shortcut relaunches this activity with the entry UUID as the extra
                        // that onCreate and onResume read into ParamUUID.
                        val shortcutIntent = Intent(applicationContext, MainActivity::class.java)
                        shortcutIntent.putExtra(PrefUUID, sharesUUID)
                        shortcutIntent.setAction("android.intent.action.MAIN")
                        val shortcutManager = getSystemService(ShortcutManager::class.java)
                        // The entry UUID doubles as the shortcut id, so adding a shortcut for the
                        // same entry again updates the existing one rather than adding a second.
                        val pinShortcutInfo = ShortcutInfo.Builder(this, sharesUUID)
                                .setShortLabel(sitename!!)
                                .setLongLabel(sitename)
                                .setDisabledMessage(getString(R.string.Tshortcutwasdeleted))
                                .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                                .setIntent(shortcutIntent)
                                .build()
                        shortcutManager!!.addDynamicShortcuts(Arrays.asList(pinShortcutInfo))
                        if (shortcutManager.getPinnedShortcuts().size > 0) {
                            shortcutManager.updateShortcuts(shortcutManager.getPinnedShortcuts())
                        }
                    }
                    // The exit test comes after the body, so entries 1 through WebViewCounter are
                    // each visited once; the guard above ensures WebViewCounter is at least 1
                    // here.
                    if(i == WebViewCounter) break
                    i++
                }
            }
        }

        // Set PrefZoom if it's even not set for the first website
        if (!prefs.getBoolean(PrefZoomSet + "1", false)) {
            // Zoom defaults to enabled for every existing entry when entry 1 has no zoom flag. The
            // blocks below follow the same pattern, each keyed on entry 1's Set flag or on a
            // global Set flag.
            val editor = prefs.edit()
            for (i in 1..WebViewCounter) {
                editor.putBoolean(PrefZoom + i, true)
                editor.putBoolean(PrefZoomSet + i, true)
            }
            editor.apply()
        }

        // Set PrefSwipeRefresh if it's even not set for the first website
        if (!prefs.getBoolean(PrefSwipeRefreshSet + "1", false)) {
            val editor = prefs.edit()
            for (i in 1..WebViewCounter) {
                editor.putBoolean(PrefSwipeRefresh + i, true)
                editor.putBoolean(PrefSwipeRefreshSet + i, true)
            }
            editor.apply()
        }

        // Initialize theme for the app
        if (!prefs.getBoolean(PrefThemeLightSet, false)) {
            // The theme flag also guards the progress-bar defaults for all entries.
            val editor = prefs.edit()
            editor.putBoolean(PrefThemeLight, true) // Default Light theme
            editor.putBoolean(PrefThemeLightSet, true)
            for (i in 1..WebViewCounter) editor.putBoolean(PrefProgressbar + i, true) // Show Progress bar
            for (i in 1..WebViewCounter) editor.putBoolean(PrefProgressbarSet + i, true)
            editor.apply()
        }

        // This block is keyed on entry 1's shortcut flag, and it also sets the settings password
        // and cache defaults, none of which has a guard of its own.
        if (!prefs.getBoolean(PrefShortcutSet + "1", false)) {
            val editor = prefs.edit()
            editor.putString(PrefSettingsPassword, "") // Set empty settings password
            editor.putBoolean(PrefSettingsPasswordSet, true)
            for (i in 1..WebViewCounter) editor.putBoolean(PrefShortcut + i, false) // Unselect all shortcuts
            for (i in 1..WebViewCounter) editor.putBoolean(PrefShortcutSet + i, true)
            for (i in 1..WebViewCounter) editor.putBoolean(PrefCacheDisable + i, false) // Enable cache for all sites
            for (i in 1..WebViewCounter) editor.putBoolean(PrefCacheDisableSet + i, true)
            editor.apply()
        }


        // Initialize KioskMode and fullscreen settings for the app
        if (!prefs.getBoolean(PrefKioskModePasswordSet, false)) {
            // The kiosk and fullscreen flags are global; each one gets its default only if its own
            // Set flag is missing.
            val editor = prefs.edit()
            editor.putString(PrefKioskModePassword, "") // Set empty KioskMode password
            editor.putBoolean(PrefKioskModePasswordSet, true)
            editor.apply()
        }
        if (!prefs.getBoolean(PrefKioskModeBackDisabledSet, false)) {
            val editor = prefs.edit()
            editor.putBoolean(PrefKioskModeBackDisabled, false) // Set not disabled back button in KioskMode
            editor.putBoolean(PrefKioskModeBackDisabledSet, true)
            editor.apply()
        }
        if (!prefs.getBoolean(PrefFullscreenSet, false)) {
            val editor = prefs.edit()
            editor.putBoolean(PrefFullscreen, false) // Set not fullscreen by default
            editor.putBoolean(PrefFullscreenSet, true)
            editor.apply()
        }


        // The stored theme is applied again after the defaults above may have written
        // PrefThemeLight.
        SetTheme(null)
        val fullscreen = prefs.getBoolean(PrefFullscreen, false)
        // Fullscreen is restored from preferences on every start, including when kiosk mode turned
        // it on.
        if (fullscreen) setFullscreenModeOn(null)

        // Loads the selected entry, or the one named by a shortcut UUID in ParamUUID.
        onClick_LoadWebView(null)


    }

        // About dialog
    fun onClick_About(botton: View?) {

        // The changelog is HTML from a string resource, shown in a separate WebView that serves as
        // the dialog body.
        val alertDialog = android.app.AlertDialog.Builder(this).create()
        alertDialog.setTitle(InfoTitle)
        alertDialog.setIcon(android.R.drawable.ic_menu_info_details)
        alertDialog.setCancelable(true)
        alertDialog.setButton(getString(R.string.ok), DialogInterface.OnClickListener { _, _ -> alertDialog.cancel() })
        val wv = WebView(getApplicationContext())
        wv.loadData(getString(R.string.changelog_dialog_text), "text/html", "utf-8")
        alertDialog.setView(wv)

        alertDialog.show()
    }

    // HELP dialog
    fun onClick_Help(botton: View?) {

        // Same layout as the changelog dialog, filled with the help text resource instead.
        val alertDialog = android.app.AlertDialog.Builder(this).create()
        alertDialog.setTitle(HelpTitle)
        alertDialog.setIcon(android.R.drawable.ic_menu_help)
        alertDialog.setCancelable(true)
        alertDialog.setButton(getString(R.string.ok), DialogInterface.OnClickListener { _, _ -> alertDialog.cancel() })
        val wv = WebView(getApplicationContext())
        wv.loadData(getString(R.string.help_dialog_text), "text/html", "utf-8")
        alertDialog.setView(wv)

        alertDialog.show()
    }

    // FirstRun dialog
    fun onClick_FirstRun(botton: View?) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.MBfirstrun_title)
        // The dialog is not cancelable, so it closes only through the OK button.
        alertDialog.setCancelable(false)
        alertDialog.setMessage(R.string.MBfirstrun_message)
        alertDialog.setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.cancel()
            }
        })
        alertDialog.show()
    }

    // Catch Back button
    override fun onBackPressed() {
        // Back first leaves copy-paste mode, then completes a pending exit, then steps back
        // through page history. Only at the start of history does it apply the kiosk and
        // double-press rules.
        if(copypastemode){
            copypastemode = false
            copypastemodeMultipleUsage = false
            Toast.makeText(this, R.string.TcopypasteDisabled, Toast.LENGTH_SHORT).show()
            return
        }
        if (doubleBackToExitOk) {
            onClick_Exit(null)
            return
        }
        var wv: WebView = findViewById(R.id.webview)
        if(wv.canGoBack()==true){
            wv.goBack()
        }else{
            val prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE)
            // The default of true means a missing flag blocks exit. onCreate writes false at first
            // start, and kiosk mode sets the flag from its switch.
            val KioskModeBackDisabled = prefs.getBoolean(PrefKioskModeBackDisabled, true)
            if(KioskModeBackDisabled){
                Toast.makeText(this, R.string.Tbackdisabled, Toast.LENGTH_SHORT).show()
                return
            }
            // Exit needs two back presses within 2000 ms at the start of history; the delayed task
            // clears the flag after that window.
            this.doubleBackToExitOk = true;
            Toast.makeText(this, R.string.Tgoback, Toast.LENGTH_SHORT).show();
            Handler().postDelayed({ doubleBackToExitOk = false }, 2000)
        }
    }

    // Exit app function
    fun onClick_Exit(botton: View?) {
        val wv: WebView = findViewById(R.id.webview)
        wv.stopLoading()
        // destroy is called only on Lollipop and later. finishAffinity then finishes this activity
        // together with any activities below it in the task that share its affinity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) wv.destroy()
        finishAffinity()
    }

    // Check if application is in background to kill state
    override fun onPause() {
        super.onPause()
        // Removing the UUID extra stops onResume from selecting the shortcut's entry again each
        // time the activity returns to the foreground.
        intent.removeExtra(PrefUUID) // Clear so it doesn't reopen old ones

        val wv: WebView = findViewById(R.id.webview)
        // pauseTimers pauses timers for all WebViews in the process, so onResume must resume them.
        wv.pauseTimers()

        // When finishing, the page is blanked and the layout is replaced by an empty frame, which
        // detaches the WebView from the window.
        if (isFinishing) {
            wv.loadUrl("about:blank")
            setContentView(FrameLayout(this))
        }
    }

    override fun onResume() {
        super.onResume()

        // Leaving the app and returning to it always ends copy-paste mode.
        if(copypastemode){
            copypastemode = false
            copypastemodeMultipleUsage = false
            Toast.makeText(this, R.string.TcopypasteDisabled, Toast.LENGTH_SHORT).show()
        }

        val wv: WebView = findViewById(R.id.webview)
        wv.resumeTimers() // Paused in onPause

        val intent = getIntent()
        var extras = intent.getExtras()
        // onNewIntent stores a shortcut's intent before onResume runs. A shortcut tapped while the
        // activity is alive therefore reaches this check and reloads with the new UUID.
        if (extras != null) {
            ParamUUID = extras.getString(PrefUUID)
            if (ParamUUID != null) onClick_LoadWebView(null)
        }

        // Check if user is online or not
        Handler().postDelayed({ this.isOnline() }, 2000)
    }

    override fun onNewIntent(intent: Intent) {
        // Only the stored intent is replaced here; the load happens in onResume, which Android
        // calls after onNewIntent.
        setIntent(intent)
    }

    // Button Share
    fun onClick_Share(botton: View?) {
        var wv: WebView = findViewById(R.id.webview)
        var siteurl = wv.getUrl() as String

        // The current page URL becomes the first line of the shared text, followed by a fixed line
        // and a store link taken from resources.
        val share = siteurl+"\n\nShared with WebView\n"+getString(R.string.PlayURL)
        val intent = Intent(Intent.ACTION_SEND)
        intent.setType("text/plain")
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Shared with WebView")
        intent.putExtra(android.content.Intent.EXTRA_TEXT, share)
        startActivity(Intent.createChooser(intent, "Share:"))
    }

    // Open current site in default web browser
    fun onClick_Browser(botton: View?) {
        var wv: WebView = findViewById(R.id.webview)
        var siteurl = wv.getUrl() as String
        // Hands the current page URL to whichever app handles ACTION_VIEW for it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(siteurl))
        startActivity(intent)
    }

    /**
     * Called when a shortcut's UUID matches no saved entry. It only shows a toast, and the
     * previously selected entry is loaded instead.
     */
    private fun deleteShortcut() {
        Toast.makeText(this,R.string.Tshortcutwasdeleted,Toast.LENGTH_LONG).show()
    }

    // Load up WebView
    fun onClick_LoadWebView(botton: View?) {

        // Reset for each load, so the flag reflects only SSL errors from the page about to load.
        SSLErrorReceived = false

        // Loading saved data, preferences file
        val prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE)

        // Scans entries 1..WebViewCounter for the UUID and stores that entry's PrefNum as the
        // selection. For example, if the UUID equals uuid3 and num3 is 3, SelectedWebView becomes
        // 3. ParamUUID is set to null on a match, so a value still present after the loop means no
        // entry held it.
        if (ParamUUID != null) {
            val HowManyWebViews = prefs.getInt(PrefWebViewCounter, 0) // Get the value of saved WebViews
            for (i in 1..HowManyWebViews) {
                if (prefs.getString(PrefUUID + i, "null") == ParamUUID) {
                    val WebViewNumberFromUUID = prefs.getInt(PrefNum + i, 0)
                    val editor = prefs.edit()
                    editor.putInt(PrefSelectedWebView, WebViewNumberFromUUID)
                    editor.apply()
                    ParamUUID = null
                }
            }
            if (ParamUUID != null) {
                deleteShortcut()
            }
        }

        // Every setting below is read for the selected entry. The defaults apply when a key is
        // missing: JavaScript on, SSL errors not ignored and no authentication.
        val WebViewNumber = prefs.getInt(PrefSelectedWebView, 0)
        val weburl = prefs.getString(PrefUrl+WebViewNumber, "null")
        val enjs = prefs.getBoolean(PrefJs+WebViewNumber, true)
        val ignssl = prefs.getBoolean(PrefIgnSSL+WebViewNumber, false)
        val auth = prefs.getBoolean(PrefAuth+WebViewNumber, false)
        val user = prefs.getString(PrefUser+WebViewNumber, "null")
        val pw = prefs.getString(PrefPw+WebViewNumber, "null")
        val UserAgent = prefs.getString(PrefUserAgent+WebViewNumber, "")
        val zoom = prefs.getBoolean(PrefZoom+WebViewNumber, true)
        val swiperefresh = prefs.getBoolean(PrefSwipeRefresh+WebViewNumber, true)
        val progressbar = prefs.getBoolean(PrefProgressbar+WebViewNumber, true)
        val CacheDisable = prefs.getBoolean(PrefCacheDisable+WebViewNumber, false)

        if(swiperefresh) swipeContainer!!.setEnabled(true) else swipeContainer!!.setEnabled(false)

        // The URL about to load is briefly shown as a toast.
        Toast.makeText(this,weburl,Toast.LENGTH_SHORT).show()

        val wv: WebView = findViewById(R.id.webview)
        // The same WebView is reused for every entry, so the previous entry's loading, SSL
        // decisions and history are cleared before the new settings apply.
        wv.stopLoading()
        wv.destroyDrawingCache()
        wv.clearSslPreferences()
        wv.clearHistory()
        // The JavaScript flag also governs whether windows can open without a user gesture and
        // whether DOM storage is on.
        wv.getSettings().setJavaScriptEnabled(enjs)
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(enjs)
        wv.getSettings().setDomStorageEnabled(enjs)
        // Pinch zoom stays built in with the on-screen buttons hidden; setSupportZoom(false) then
        // turns zoom off for entries that disable it.
        wv.getSettings().setBuiltInZoomControls(true)
        wv.getSettings().setDisplayZoomControls(false) // Hide default Zoom buttons by default
        wv.getSettings().setSupportZoom(zoom)
        wv.getSettings().setUserAgentString(UserAgent)
        wv.getSettings().setUseWideViewPort(true) // Fix WebView for too large sites
        wv.getSettings().setLoadWithOverviewMode(true)
        // When caching is disabled, the existing cache is also cleared; the true argument includes
        // the files on disk.
        if(CacheDisable){
            wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE) // No caching
            wv.clearCache(true) // Clear caches
        }
        wv.setWebChromeClient(WebChromeClient())
        wv.loadUrl(weburl)

        val pb = findViewById<ProgressBar>(R.id.pb_loading0)
        // Drives the progress bar. It is shown while progress is below 100 and hidden 500 ms after
        // progress reaches 100, when the swipe spinner is also stopped. If the entry has the
        // progress bar off, each callback just hides both.
        wv.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if(progressbar) {
                    // For example, progress 30 makes a hidden bar visible and sets it to 30, while
                    // 100 leaves it visible for the 500 ms delay and then hides it.
                    if(newProgress < 100 && pb.visibility == ProgressBar.GONE){
                        pb.visibility = ProgressBar.VISIBLE
                    }
                    pb.progress = newProgress
                    if (newProgress == 100) {
                        Handler().postDelayed({
                            pb.visibility = ProgressBar.GONE
                            swipeContainer!!.setRefreshing(false)
                        }, 500)
                    }
                }
                else{
                    pb.visibility = ProgressBar.GONE
                    swipeContainer!!.setRefreshing(false)
                }
            }
        })

        // Check if auth or ssl required
        wv.setWebViewClient(object : WebViewClient() {

            // Credentials are sent only to the host of the entry's own URL, compared without
            // regard to case, and challenges from any other host are refused. With authentication
            // off, every challenge is refused and a toast is shown.
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                val ownHost = host.equals(Uri.parse(weburl).host, ignoreCase = true) // The credentials belong to the entry's host
                if(auth && ownHost) handler.proceed(user, pw) // Do the authentication
                if(auth && !ownHost) handler.cancel()
                if(!auth){
                    Toast.makeText(this@MainActivity, R.string.Tauthdisabled, Toast.LENGTH_LONG).show()
                    handler.cancel()
                }
            }

            // With the entry's ignore-SSL flag set, loading continues despite the certificate
            // error; otherwise the load is cancelled and a toast is shown.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                SSLErrorReceived = true
                if (ignssl) handler.proceed()
                if(!ignssl) {
                    handler.cancel()
                    Toast.makeText(this@MainActivity, R.string.Tssl, Toast.LENGTH_LONG).show()
                }
            }
        })

    }

    // Refresh button - Current site
    fun onClick_RefreshCurrent(botton: View?) {
        // isOnline only shows a dialog when the device is offline; the reload happens either way.
        isOnline()
        val wv: WebView = findViewById(R.id.webview)
        wv.reload()
        Toast.makeText(this, R.string.Trefresh, Toast.LENGTH_LONG).show()
    }

    // Switch site
    fun onClick_Switch(botton: View?){
        val saved = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // Builds one label per entry, in entry order, in the form number - name, for example 2 -
        // News.
        val HowManyWebViews = saved.getInt(PrefWebViewCounter, 0)
        val fwvlist: MutableList<String> = java.util.ArrayList()
        for (i in 1..HowManyWebViews) {
            val item = saved.getInt(PrefNum+i, 0)
            val item_name = saved.getString(PrefName+i, "null")
            fwvlist.add(""+item+" - "+item_name)
        }
        val fwvarray = fwvlist.toTypedArray<CharSequence>()
        val ad = AlertDialog.Builder(this)
        ad.setTitle(R.string.title_wv_switch)
        // The tapped index starts at 0 while entries start at 1, so index 0 selects entry 1. The
        // loop matches exactly one index, saves that entry as the selection and reloads.
        ad.setItems(fwvarray) { dialog, which ->
            val editor = saved.edit()
            for (i in 0..(HowManyWebViews-1)){
                if(which == i) {
                    editor.putInt(PrefSelectedWebView, i+1)
                    editor.apply()
                    onClick_LoadWebView(null)
                }
            }
        }
        val alert = ad.create()
        alert.show()
    }

    // Settings
    fun onClick_Settings(botton: View?){
        val prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE) // Check for pass
        // When the stored password is the empty string, settings open without a prompt; kiosk mode
        // uses the same convention.
        val settingsPassword = prefs.getString(PrefSettingsPassword,"")
        if(settingsPassword == ""){ // Password is empty
            Settings_Granted(null)
        } else {
            val context = this
            val builder = AlertDialog.Builder(context)
            builder.setTitle(getString(R.string.title_passwordprotection_access))
            builder.setMessage(getString(R.string.message_passwordprotection_access))
            // Set up the input
            val input = EditText(context)
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            input.hint = getString(R.string.password)

            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.VERTICAL
            layout.addView(input)
            builder.setView(layout)

            // A wrong password shows a toast and opens this prompt again through a recursive call,
            // so Cancel is the only way out without the password.
            builder.setPositiveButton(R.string.ok) { dialog, which ->
                if(input.text.toString() == settingsPassword){
                    Toast.makeText(this,getString(R.string.Tpasswordok),Toast.LENGTH_SHORT).show()
                    Settings_Granted(null)
                } else {
                    Toast.makeText(this,getString(R.string.Tpasswordwrong),Toast.LENGTH_SHORT).show()
                    onClick_Settings(null)
                }
            }
            builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.cancel() }
            builder.show()
        }
    }

    // Granted Settings
    fun Settings_Granted(botton: View?){
        // Opened for a result, so that onActivityResult can reload the WebView with the changed
        // settings.
        val intetnt = Intent()
        intetnt.setClass(this, SettingsActivity::class.java)
        startActivityForResult(intetnt, SETTINGS_REQUEST)
    }

    // Reload the WebView when done with the settings
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK from the settings screen triggers a reload; any other result leaves the
        // current page as it is.
        if (requestCode == SETTINGS_REQUEST && resultCode == Activity.RESULT_OK) {
            onClick_LoadWebView(null)
        }
    }

    // CopyPaste Mode
    fun onClick_CopyPasteMode(botton: View?){
        // Long presses stop opening the menu until back is pressed or the activity resumes.
        copypastemode = true
        Toast.makeText(this, R.string.TcopypasteEnabled, Toast.LENGTH_LONG).show()
    }


    // Fullscreen Mode
    fun setFullscreenModeOn(botton: View?){
        // FLAG_FORCE_NOT_FULLSCREEN is cleared first because it takes precedence over
        // FLAG_FULLSCREEN; setFullscreenModeOff does the reverse.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun setFullscreenModeOff(botton: View?){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    // Kiosk Mode
    fun onClick_KioskMode(botton: View?){
        // Edits are collected in prefsEditor and applied only when the two password fields match.
        val prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        var prefsEditor = prefs.edit()
        val kioskmodePassword = prefs.getString(PrefKioskModePassword, "")

        val context = this
        val builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.title_kioskmode))
        // An empty stored password means kiosk mode is off, and that decides which message the
        // dialog shows.
        if(kioskmodePassword == "") {
            builder.setMessage(getString(R.string.message_kioskmode_disabled))
        } else {
            builder.setMessage(getString(R.string.message_kioskmode_enabled))
        }
        // Set up the input
        val inputPassword = EditText(context)
        inputPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        inputPassword.hint = getString(R.string.password)

        val inputPasswordConfirm = EditText(context)
        inputPasswordConfirm.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        inputPasswordConfirm.hint = getString(R.string.password_confirm)

        val switchFullscreen = Switch(context)
        // Both switches start checked, so by default enabling kiosk mode also turns on fullscreen
        // and blocks the back button.
        switchFullscreen.setChecked(true)
        switchFullscreen.setText(R.string.kioskfullscreen)

        val switchDisableBack = Switch(context)
        switchDisableBack.setChecked(true)
        switchDisableBack.setText(R.string.disable_back)

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(inputPassword)
        layout.addView(inputPasswordConfirm)
        layout.addView(switchFullscreen)
        layout.addView(switchDisableBack)
        builder.setView(layout)

        // Matching empty fields turn kiosk mode off and enable back again, leaving fullscreen as
        // it is. A non-empty password turns kiosk mode on, with the two switches deciding
        // back-button blocking and fullscreen. PrefKioskFullscreen records the fullscreen choice
        // so unlocking can undo it. Mismatched fields reopen this dialog.
        builder.setPositiveButton(R.string.ok) { dialog, which ->
            if(inputPassword.text.toString() == inputPasswordConfirm.text.toString()){
                val password = inputPassword.text.toString()
                if(password.length == 0){
                    prefsEditor.putString(PrefKioskModePassword,"") // Clear KioskMode password
                    prefsEditor.putBoolean(PrefKioskModeBackDisabled, false) // Enable back button
                    Toast.makeText(this,getString(R.string.TkioskmodeDisabled), Toast.LENGTH_LONG).show()
                } else {
                    prefsEditor.putString(PrefKioskModePassword, password) // Set KioskMode password
                    if(switchDisableBack.isChecked()) {
                        prefsEditor.putBoolean(PrefKioskModeBackDisabled, true) // Disable back = true
                    } else {
                        prefsEditor.putBoolean(PrefKioskModeBackDisabled, false) // Disable back = false
                    }
                    if(switchFullscreen.isChecked()) {
                        prefsEditor.putBoolean(PrefFullscreen, true) // Set fullscreen = true
                        prefsEditor.putBoolean(PrefKioskFullscreen, true) // Fullscreen to rollback after close KioskMode
                        setFullscreenModeOn(null) // Turn ON Fullscreen
                    } else {
                        prefsEditor.putBoolean(PrefFullscreen, false) // Set fullscreen = false
                        prefsEditor.putBoolean(PrefKioskFullscreen, false) // Fullscreen to rollback after close KioskMode
                        setFullscreenModeOff(null) // Turn OFF Fullscreen
                    }
                    Toast.makeText(this,getString(R.string.TkioskmodeEnabled), Toast.LENGTH_LONG).show()
                }
                prefsEditor.putBoolean(PrefKioskModePasswordSet, true) // enable set
                prefsEditor.putBoolean(PrefKioskModeBackDisabledSet, true) // enable set
                prefsEditor.apply()
            } else {
                Toast.makeText(this,getString(R.string.Tpassworddonotmatch), Toast.LENGTH_SHORT).show()
                dialog.cancel()
                onClick_KioskMode(null)
            }
        }
        builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.cancel() }
        builder.show()
    }


    /**
     * Toggles the stored fullscreen flag and the window flags together, so onCreate can restore
     * the state after a restart.
     */
    fun onClick_FullscreenMode(botton: View?){
        val prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        var prefsEditor = prefs.edit()
        val fullscreen = prefs.getBoolean(PrefFullscreen, false)
        if(fullscreen){
            prefsEditor.putBoolean(PrefFullscreen, false)
            prefsEditor.apply()
            setFullscreenModeOff(null)
        } else {
            prefsEditor.putBoolean(PrefFullscreen, true)
            prefsEditor.apply()
            setFullscreenModeOn(null)
        }
    }

    /**
     * themeLight is read only once. After the first branch writes false, the second test still
     * sees the old value, so exactly one branch runs. SetTheme in onCreate also applies the stored
     * choice.
     */
    fun SwitchTheme(botton: View?){
        val prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val themeLight = prefs.getBoolean(PrefThemeLight, false)
        if (themeLight) {
            setTheme(R.style.AppThemeDark)
            val editor = prefs.edit()
            editor.putBoolean(PrefThemeLight, false)
            editor.apply()
        }
        if (!themeLight) {
            setTheme(R.style.AppThemeLight)
            val editor = prefs.edit()
            editor.putBoolean(PrefThemeLight, true)
            editor.apply()
        }
    }

    fun SetTheme(botton: View?){
        val prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // The default of true means the light theme is used when no choice has been stored.
        val themeLight = prefs.getBoolean(PrefThemeLight, true)
        if (themeLight) setTheme(R.style.AppThemeLight)
        if (!themeLight) setTheme(R.style.AppThemeDark)
    }

    // Button Theme
    fun onClick_Theme(botton: View?) {
        SwitchTheme(null)
        Toast.makeText(this, R.string.TthemeSwitched, Toast.LENGTH_LONG).show()

    }


    // Method check if there is connection to the Internet
    fun isOnline() {
        // activeNetworkInfo is null when no network is active; either that or a network that is
        // not connected opens the offline dialog.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        if (netInfo == null || !netInfo.isConnected()) {

            val alert = AlertDialog.Builder(this)
            alert.setCancelable(false)
            alert.setTitle(R.string.MBonline_title)
            alert.setMessage(R.string.MBonline_message)
            alert.setIcon(android.R.drawable.ic_dialog_alert)
            alert.setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                override fun onClick(arg0: DialogInterface, arg1: Int) {
                    // Yes closes this activity, No just dismisses the dialog, and the neutral
                    // button opens the Wi-Fi settings.
                    finish()
                }
            })
                    .setNegativeButton(R.string.no, null)
                    .setNeutralButton(R.string.MBonline_wsett, object : DialogInterface.OnClickListener {
                        override fun onClick(arg0: DialogInterface, arg1: Int) {
                            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        }
                    })

            alert.show()
        }
    }


    /**
     * A long press does one of three things. In copy-paste mode it shows no menu; with no kiosk
     * password it shows the app menu; with a kiosk password set it asks for that password instead.
     */
    override fun onCreateContextMenu(cmenu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        if(!copypastemode){
            val prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE)
            val kioskmodePassword = prefs.getString(PrefKioskModePassword, "")
            if(kioskmodePassword == "") {
                super.onCreateContextMenu(cmenu, v, menuInfo)
                menuInflater.inflate(R.menu.menu_main, cmenu)
                if (cmenu != null) {
                    cmenu.setHeaderTitle(R.string.title_cmenu)
                }
            } else {
                // Defaults to true when missing; only a true value turns fullscreen off when kiosk
                // mode is unlocked.
                val kioskFullscreen = prefs.getBoolean(PrefKioskFullscreen, true)
                val context = this
                val builder = AlertDialog.Builder(context)
                builder.setTitle(getString(R.string.title_kioskmode_access))
                builder.setMessage(getString(R.string.message_kioskmode_access))
                // Set up the input
                val input = EditText(context)
                input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                input.hint = getString(R.string.password)

                val layout = LinearLayout(context)
                layout.orientation = LinearLayout.VERTICAL
                layout.addView(input)
                builder.setView(layout)

                builder.setPositiveButton(R.string.ok) { dialog, which ->
                    if(input.text.toString() == kioskmodePassword){
                        val editor = prefs.edit()
                        if (kioskFullscreen){
                            editor.putBoolean(PrefFullscreen, false)
                            editor.putBoolean(PrefKioskFullscreen, false)
                            setFullscreenModeOff(null)
                        }
                        Toast.makeText(this,getString(R.string.TkioskmodeDisabled),Toast.LENGTH_LONG).show()
                        editor.putString(PrefKioskModePassword,"")
                        editor.putBoolean(PrefKioskModeBackDisabled,false)
                        editor.putBoolean(PrefKioskModePasswordSet, true)
                        editor.putBoolean(PrefKioskModeBackDisabledSet, true)
                        editor.apply()
                        dialog.cancel()
                    } else {
                        Toast.makeText(this,getString(R.string.Tpasswordwrong),Toast.LENGTH_SHORT).show()
                        dialog.cancel()
                    }
                }
                builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.cancel() }
                builder.show()
            }
        } else { // In CopyPasteMode

            // The first long press after copy-paste mode is enabled is silent; later ones show a
            // reminder toast.
            if(copypastemodeMultipleUsage) {
                Toast.makeText(this, R.string.TcopypasteActive, Toast.LENGTH_SHORT).show()
            }
            copypastemodeMultipleUsage = true
        }
    }


    override fun onContextItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Each menu item maps to one action method. Unknown ids are passed to the superclass, and
        // its result is returned.
        when(id){
            R.id.menu_about -> onClick_About(null)
            R.id.menu_exit -> onClick_Exit(null)
            R.id.menu_refresh_current -> onClick_RefreshCurrent(null)
            R.id.menu_browser -> onClick_Browser(null)
            R.id.menu_share -> onClick_Share(null)
            R.id.menu_help -> onClick_Help(null)
            R.id.menu_switch -> onClick_Switch(null)
            R.id.menu_settings -> onClick_Settings(null)
            R.id.menu_refresh -> onClick_LoadWebView(null)
            R.id.menu_theme -> onClick_Theme(null)
            R.id.menu_copypastemode -> onClick_CopyPasteMode(null)
            R.id.menu_kioskmode -> onClick_KioskMode(null)
            R.id.menu_fullscreen -> onClick_FullscreenMode(null)
            else -> return super.onContextItemSelected(item)
        }
        return true
    }

    companion object {
        /**
         * Request code passed to startActivityForResult and checked again in onActivityResult.
         */
        internal val SETTINGS_REQUEST = 1 // MainActivity requests settings
    }

}
