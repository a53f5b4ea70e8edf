/*
 * Edits a numbered list of site entries stored in the "preferences" SharedPreferences file, with
 * each entry's values kept under a key prefix followed by its 1-based number. Picking an entry in
 * the first spinner stores its number as the selected one, and setupGUI then fills the form from
 * that entry's keys. Editing any field or switch calls setspdis, which locks the spinner until the
 * user saves or cancels. onClick_Bsave writes the form back under the selected number,
 * deletion_confirmed removes an entry and shifts later ones down, and the add item creates a new
 * entry at counter + 1. Shortcut buttons add or remove launcher shortcuts keyed by the entry's
 * UUID, and finishSettings returns RESULT_OK once anything was saved.
 */
package info.android1.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import java.util.ArrayList
import java.util.Arrays
import java.util.UUID

/**
 * Also acts as the selection listener for both spinners; onItemSelected tells them apart by view
 * id.
 */
class SettingsActivity : Activity(), AdapterView.OnItemSelectedListener {

    // Shared Preferences
    internal var PrefUUID: String = "UUID"
    /**
     * Per-entry keys are built by appending the entry number to these prefixes, e.g. PrefUrl with
     * entry 3 gives "url3". Every value key written has a companion "...Set" key that is always
     * written as true next to it, and deletion removes both.
     */
    internal var PrefUUIDSet: String = "UUIDSet"
    internal var PrefNum: String = "num"
    internal var PrefNumSet: String = "numSet"
    internal var PrefUrl: String = "url"
    internal var PrefUrlSet: String = "urlSet"
    internal var PrefName: String = "name"
    internal var PrefNameSet: String = "nameSet"
    internal var PrefJs: String = "js"
    internal var PrefJsSet: String = "jsSet"
    internal var PrefIgnSSL: String = "ignssl"
    internal var PrefIgnSSLSet: String = "ignsslSet"
    internal var PrefSyncname: String = "syncname"
    internal var PrefSyncnameSet: String = "syncnameSet"
    internal var PrefUserAgent: String = "useragent"
    internal var PrefUserAgentSet: String = "useragentSet"
    internal var PrefZoom: String = "zoom"
    internal var PrefZoomSet: String = "zoomSet"
    internal var PrefSwipeRefresh: String = "swiperefresh"
    internal var PrefSwipeRefreshSet: String = "swiperefreshSet"
    internal var PrefProgressbar: String = "progressbar"
    internal var PrefProgressbarSet: String = "progressbarSet"
    internal var PrefAuth: String = "auth"
    internal var PrefAuthSet: String = "authSet"
    internal var PrefUser: String = "user"
    internal var PrefUserSet: String = "userSet"
    internal var PrefPw: String = "pw"
    internal var PrefPwSet: String = "pwSet"
    internal var PrefShortcut: String = "shortcut"
    internal var PrefShortcutSet: String = "shortcutSet"
    /**
     * Global key, not suffixed: the count of stored entries, which are numbered 1 through this
     * count with no gaps, as deletion_confirmed keeps that way.
     */
    internal var PrefWebViewCounter: String = "WebViewCounter"
    internal var PrefWebViewCounterSet: String = "WebViewCounterSet"
    /**
     * Global key holding the 1-based number of the entry the form is showing; every load, save,
     * delete and shortcut action reads it rather than the spinner position.
     */
    internal var PrefSelectedWebView: String = "SelectedWebView"
    internal var PrefSelectedWebViewSet: String = "SelectedWebViewSet"
    /**
     * Global key for the theme; SetTheme treats a missing value as light.
     */
    internal var PrefThemeLight: String = "themeLight"
    /**
     * Global key for the settings password; an empty string means protection is off.
     */
    internal var PrefSettingsPassword: String = "PrefSettingsPassword"
    internal var PrefSettingsPasswordSet: String = "PrefSettingsPasswordSet"
    internal var PrefCacheDisable: String = "PrefCacheDisable"
    internal var PrefCacheDisableSet: String = "PrefCacheDisableSet"


    /**
     * Credentials confirmed in the authentication dialog but not yet saved; null means nothing was
     * entered since setupGUI last cleared them, and onClick_Bsave then keeps the stored pair.
     */
    internal var nuser: String? = null
    internal var npw: String? = null
    /**
     * Set true when the authentication dialog's OK is pressed and reset each time the auth switch
     * is toggled.
     */
    internal var ok_clicked = false
    /**
     * Placeholder shown in the user agent field when the stored agent is empty. onClick_Bsave
     * turns this exact text back into an empty string, so it has to match the literal that
     * onItemSelected writes for the default item.
     */
    internal var DeviceUserAgentString = "Device default"

    /**
     * Preset agent strings. UserAgentGUI compares the stored agent against them by exact equality
     * to choose spinner positions 1 to 3; anything else is shown as custom.
     */
    internal val def_ua_desktop = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.108 Safari/537.36"
    internal val def_ua_phone = "Mozilla/5.0 (Linux; Android 8.1.0; Pixel 2 Build/OPM1.171019.011; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/63.0.3239.111 Mobile Safari/537.36"
    internal val def_ua_tablet = "Mozilla/5.0 (Linux; Android 7.1.2; Pixel C Build/N2G47O) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.83 Safari/537.36"
    /**
     * The custom item starts from the phone string. If it is saved unedited, the stored value
     * equals def_ua_phone, so the next load shows the phone item instead of custom.
     */
    internal val def_ua_custom = def_ua_phone

    /**
     * Spinner position last set for the user agent spinner; -1 matches no position, so no
     * selection is ignored before UserAgentGUI records one.
     */
    internal var UserAgentShown = -1
    /**
     * True between creating a new entry through the add item and saving or deleting it; while set,
     * setupGUI keeps the entry spinner and cancel button disabled.
     */
    internal var NewWebViewUnsaved = false
    /**
     * Becomes true after the first save and decides the result code that finishSettings reports.
     */
    internal var SettingsSaved = false

    /**
     * Builds the form, then attaches text watchers that keep the save button and edit lock in step
     * with typing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        /* Get stored theme */
        SetTheme(null)
        // The theme is applied before super.onCreate and setContentView, so the inflated views
        // pick it up.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // The in-app shortcut button is only shown on API 25 and later, where ShortcutManager
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            findViewById<Button>(R.id.b_shortcut).visibility = View.VISIBLE
        // Fills both spinners and the form from stored values before the watchers below exist, so
        // this first fill does not put the screen into edit mode.
        addItemsOnSP_WV()

        // Disable save button if URL is not valid
        val url = findViewById<EditText>(R.id.editUrl)
        val name = findViewById<EditText>(R.id.editName)
        if (url.text.toString().isEmpty())
            findViewById<Button>(R.id.b_save).isEnabled = false
        if (url.text.toString().contains(".") && url.text.toString().contains("://") && url.text.toString().startsWith("ht"))
            findViewById<Button>(R.id.b_save).isEnabled = true

        // The watcher is added after the initial fill. Later calls to setupGUI that set the URL
        // text fire it, which is why setupGUI ends by calling setspen again.
        url.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val url = findViewById<EditText>(R.id.editUrl)
                val name = findViewById<EditText>(R.id.editName)
                val sw = findViewById<Switch>(R.id.sw_namesync)
                // With name sync on, the name field mirrors the URL on every keystroke.
                if (sw.isChecked)
                    name.setText(url.text.toString(), TextView.BufferType.EDITABLE)

                // Disable save button if URL is not valid
                if (url.text.toString().isEmpty())
                    findViewById<Button>(R.id.b_save).isEnabled = false
                if (url.text.toString().contains(".") && url.text.toString().contains("://") && url.text.toString().startsWith("ht"))
                    findViewById<Button>(R.id.b_save).isEnabled = true
                else
                    findViewById<Button>(R.id.b_save).isEnabled = false

            }

            // Any edit switches to edit mode: spinner and shortcut buttons off, cancel on.
            override fun afterTextChanged(s: Editable) {
                setspdis()
            }
        })

        // Disable save button if name is not filled in
        if (name.text.toString().isEmpty())
            findViewById<Button>(R.id.b_save).isEnabled = false
        if (name.text.toString().isNotEmpty())
            findViewById<Button>(R.id.b_save).isEnabled = true

        name.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Each watcher sets the save button from its own field only, so the button follows
            // whichever field changed last.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // Disable save button if name is not filled in
                if (name.text.toString().isEmpty())
                    findViewById<Button>(R.id.b_save).isEnabled = false
                if (name.text.toString().isNotEmpty())
                    findViewById<Button>(R.id.b_save).isEnabled = true
            }

            override fun afterTextChanged(s: Editable) {
                setspdis()
            }
        })

    }

    /**
     * Switch handlers that only enter edit mode; their values are read from the switches when
     * saving.
     */
    fun onClick_SWjs(view: View) {
        setspdis()
    }


    /**
     * Shows a two-field dialog. Matching non-empty input stores it as the settings password, and
     * two empty fields store an empty string, which turns protection off.
     */
    fun onClick_Bpasswordprotect(view: View?) {
        val sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val prefEditor = sharedPreferences.edit()
        val passwordString = sharedPreferences.getString(PrefSettingsPassword, "")

        val builder = AlertDialog.Builder(this)
        builder.setTitle(this.getString(R.string.title_passwordprotection))
        // The message depends only on whether a password is stored now.
        if (passwordString == "") {
            builder.setMessage(this.getString(R.string.message_passwordprotection_disabled))
        } else {
            builder.setMessage(this.getString(R.string.message_passwordprotection_enabled))
        }

        val passwordEditText = EditText(this)
        passwordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordEditText.setHint(R.string.password)

        val passwordConfirmEditText = EditText(this)
        passwordConfirmEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordConfirmEditText.setHint(R.string.password_confirm)

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(passwordEditText)
        layout.addView(passwordConfirmEditText)

        builder.setView(layout)
        builder.setPositiveButton(R.string.ok) { di, _ ->
            run {
                val passwordFromEditText = passwordEditText.text.toString()
                val passwordConfirmFromEditText = passwordConfirmEditText.text.toString()
                // On a mismatch nothing is written; the dialog is cancelled and this method
                // reopens a fresh one, repeating until the fields match or the user cancels.
                if (passwordFromEditText != passwordConfirmFromEditText) {
                    Toast.makeText(this@SettingsActivity, this@SettingsActivity.getString(R.string.Tpassworddonotmatch), Toast.LENGTH_SHORT).show()
                    di.cancel()
                    onClick_Bpasswordprotect(null)
                } else {
                    if (passwordFromEditText.isEmpty()) {
                        prefEditor.putString(PrefSettingsPassword, "")
                        Toast.makeText(this@SettingsActivity, this@SettingsActivity.getString(R.string.Tpasswordprotection_disabled), Toast.LENGTH_SHORT).show()
                    } else {
                        prefEditor.putString(PrefSettingsPassword, passwordFromEditText)
                        Toast.makeText(this@SettingsActivity, this@SettingsActivity.getString(R.string.Tpasswordprotection_enabled), Toast.LENGTH_SHORT).show()
                    }
                    // The Set flag is written in both the enable and disable cases.
                    prefEditor.putBoolean(PrefSettingsPasswordSet, true)
                    prefEditor.apply()
                }
            }
        }
        builder.setNegativeButton(R.string.cancel, PasswordProtectCancelListener)
        builder.show()
    }

    /**
     * Turning the switch on opens a credentials dialog whose OK fills nuser and npw. The dialog
     * does not block, so setspdis below runs right away, whether or not the user confirms.
     */
    fun onClick_SWauth(view: View) {
        ok_clicked = false
        val sw_auth = findViewById<Switch>(R.id.sw_auth)
        if (sw_auth.isChecked) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(R.string.authentication)

            val username = EditText(this)
            username.inputType = InputType.TYPE_CLASS_TEXT
            username.setHint(R.string.username)

            val password = EditText(this)
            password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            password.setHint(R.string.password)

            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            layout.addView(username)
            layout.addView(password)

            dialogBuilder.setView(layout)
            // Values are only kept in fields here; nothing reaches preferences until
            // onClick_Bsave.
            dialogBuilder.setPositiveButton(R.string.ok) { di, which ->
                nuser = username.text.toString()
                npw = password.text.toString()
                ok_clicked = true
            }
            dialogBuilder.setNegativeButton(R.string.cancel, SwauthCancelListener(sw_auth))

            dialogBuilder.show()

        }
        setspdis()
    }

    /**
     * Turning on the SSL switch shows a long warning toast, then enters edit mode like the other
     * switches.
     */
    fun onClick_SWignssl(view: View) {
        val s = findViewById<Switch>(R.id.sw_ignssl)
        if (s.isChecked)
            Toast.makeText(this, R.string.Tnotrecom, Toast.LENGTH_LONG).show()
        setspdis()
    }

    fun onClick_SWzoom(view: View) {
        setspdis()
    }

    fun onClick_SWcachedisable(view: View) {
        setspdis()
    }

    fun onClick_SWswiperefresh(view: View) {
        setspdis()
    }

    fun onClick_SWprogressbar(view: View) {
        setspdis()
    }

    /**
     * With sync on, the name field is disabled and takes the current URL at once; the URL watcher
     * keeps it in step afterwards.
     */
    fun onClick_SWnamesync(view: View) {
        val s = findViewById<Switch>(R.id.sw_namesync)
        val url = findViewById<EditText>(R.id.editUrl)
        val name = findViewById<EditText>(R.id.editName)
        if (s.isChecked) {
            name.isEnabled = false
            name.setText(url.text.toString(), TextView.BufferType.EDITABLE)
        } else {
            name.isEnabled = true
        }
        setspdis()
    }

    /**
     * With the spinner enabled there are no pending edits, so cancel leaves the screen. Otherwise
     * it drops the edits by reloading the stored entry and going back to browse mode.
     */
    fun onClick_Bcancel(view: View) {
        val mSpinner = findViewById<Spinner>(R.id.sp_wv)
        if (mSpinner.isEnabled)
            finish()
        else {
            setspen()
            setupGUI()
        }
    }

    /**
     * Writes every form value under the selected entry number in one editor batch, then rebuilds
     * the spinner so a changed name shows in the list.
     */
    fun onClick_Bsave(view: View) {
        val sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // The target entry comes from the stored selection, not from the spinner, so new entries
        // created by the add item are saved under their new number.
        val selected_webview = sharedPreferences.getInt(PrefSelectedWebView, 0)
        val nuser_old = sharedPreferences.getString(PrefUser + selected_webview.toString(), "")
        val npw_old = sharedPreferences.getString(PrefPw + selected_webview.toString(), "")
        val sw_js = findViewById<Switch>(R.id.sw_js)
        val sw_ignssl = findViewById<Switch>(R.id.sw_ignssl)
        val sw_zoom = findViewById<Switch>(R.id.sw_zoom)
        val sw_cachedisable = findViewById<Switch>(R.id.sw_cachedisable)
        val sw_swiperefresh = findViewById<Switch>(R.id.sw_swiperefresh)
        val sw_progressbar = findViewById<Switch>(R.id.sw_progressbar)
        val sw_auth = findViewById<Switch>(R.id.sw_auth)
        val sw_namesync = findViewById<Switch>(R.id.sw_namesync)
        val url = findViewById<EditText>(R.id.editUrl)
        val name = findViewById<EditText>(R.id.editName)
        val useragent = findViewById<EditText>(R.id.editUA)
        val js: Boolean
        val ignssl: Boolean
        val zoom: Boolean
        val cachedisable: Boolean
        val swiperefresh: Boolean
        val progressbar: Boolean
        val auth: Boolean
        val namesync: Boolean
        if (sw_js.isChecked) {
            js = true
            sw_js.isChecked = true
        } else {
            js = false
            sw_js.isChecked = false
        }
        if (sw_ignssl.isChecked) {
            ignssl = true
            sw_ignssl.isChecked = true
        } else {
            ignssl = false
            sw_ignssl.isChecked = false
        }
        if (sw_zoom.isChecked) {
            zoom = true
            sw_zoom.isChecked = true
        } else {
            zoom = false
            sw_zoom.isChecked = false
        }
        if (sw_cachedisable.isChecked) {
            cachedisable = true
            sw_cachedisable.isChecked = true
        } else {
            cachedisable = false
            sw_cachedisable.isChecked = false
        }
        if (sw_swiperefresh.isChecked) {
            swiperefresh = true
            sw_swiperefresh.isChecked = true
        } else {
            swiperefresh = false
            sw_swiperefresh.isChecked = false
        }
        if (sw_progressbar.isChecked) {
            progressbar = true
            sw_progressbar.isChecked = true
        } else {
            progressbar = false
            sw_progressbar.isChecked = false
        }
        // Auth on with no dialog input since the last load keeps the stored credentials. Auth off
        // stores null for both.
        if (sw_auth.isChecked) {
            auth = true
            sw_auth.isChecked = true
            if (nuser == null && npw == null) {
                nuser = nuser_old
                npw = npw_old
            }
        } else {
            auth = false
            sw_auth.isChecked = false
            nuser = null
            npw = null
        }
        if (sw_namesync.isChecked) {
            namesync = true
            sw_namesync.isChecked = true
        } else {
            namesync = false
            sw_namesync.isChecked = false
        }
        val editor = sharedPreferences.edit()
        // The device-default placeholder is stored as an empty string, which UserAgentGUI maps
        // back to spinner position 0.
        val ua_send = if (useragent.text.toString() == DeviceUserAgentString)
            "" else
            useragent.text.toString()
        // Every value is written together with its Set flag as true, and all of them go out in a
        // single apply.
        editor.putInt(PrefNum + selected_webview, selected_webview)
        editor.putBoolean(PrefNumSet + selected_webview, true)
        editor.putString(PrefUrl + selected_webview, url.text.toString())
        editor.putBoolean(PrefUrlSet + selected_webview, true)
        editor.putString(PrefUserAgent + selected_webview, ua_send)
        editor.putBoolean(PrefUserAgentSet + selected_webview, true)
        editor.putString(PrefName + selected_webview, name.text.toString())
        editor.putBoolean(PrefNameSet + selected_webview, true)
        editor.putBoolean(PrefJs + selected_webview, js)
        editor.putBoolean(PrefJsSet + selected_webview, true)
        editor.putBoolean(PrefIgnSSL + selected_webview, ignssl)
        editor.putBoolean(PrefIgnSSLSet + selected_webview, true)
        editor.putBoolean(PrefSyncname + selected_webview, namesync)
        editor.putBoolean(PrefSyncnameSet + selected_webview, true)
        editor.putBoolean(PrefZoom + selected_webview, zoom)
        editor.putBoolean(PrefZoomSet + selected_webview, true)
        editor.putBoolean(PrefCacheDisable + selected_webview, cachedisable)
        editor.putBoolean(PrefCacheDisableSet + selected_webview, true)
        editor.putBoolean(PrefSwipeRefresh + selected_webview, swiperefresh)
        editor.putBoolean(PrefSwipeRefreshSet + selected_webview, true)
        editor.putBoolean(PrefProgressbar + selected_webview, progressbar)
        editor.putBoolean(PrefProgressbarSet + selected_webview, true)
        editor.putBoolean(PrefAuth + selected_webview, auth)
        editor.putBoolean(PrefAuthSet + selected_webview, true)
        editor.putString(PrefUser + selected_webview, nuser)
        editor.putBoolean(PrefUserSet + selected_webview, true)
        editor.putString(PrefPw + selected_webview, npw)
        editor.putBoolean(PrefPwSet + selected_webview, true)
        editor.apply()
        // The toast shows the entry number and name, e.g. "2. WebView (Docs) " followed by the
        // saved text.
        Toast.makeText(this, selected_webview.toString() + ". WebView (" + name.text.toString() + ") " + getString(R.string.Tsaved), Toast.LENGTH_SHORT).show()
        NewWebViewUnsaved = false
        // Rebuilding resets the form from storage and returns to browse mode, since
        // NewWebViewUnsaved was cleared first.
        addItemsOnSP_WV()
        SettingsSaved = true
    }

    /**
     * Sets RESULT_OK if any save happened during this visit, otherwise RESULT_CANCELED, then
     * closes the activity.
     */
    fun finishSettings() {
        val returnIntent = Intent()
        if (SettingsSaved)
            setResult(Activity.RESULT_OK, returnIntent)
        else
            setResult(Activity.RESULT_CANCELED, returnIntent)
        finish()
    }

    override fun onBackPressed() {
        finishSettings()
    }

    /**
     * Closing on every stop means that any move of this activity into the stopped state also ends
     * it with a result.
     */
    override fun onStop() {
        super.onStop()
        finishSettings()
    }

    /**
     * Lists entries 1..counter as "number. WebView - name" followed by the add item. Entry n
     * therefore sits at position n - 1 and the add item at position counter, e.g. counter 3 and
     * selected 2 gives setSelection(1).
     */
    fun addItemsOnSP_WV() {

        val SP_WV = findViewById<Spinner>(R.id.sp_wv)
        SP_WV.onItemSelectedListener = this
        val sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val webview_counter = sharedPreferences.getInt(PrefWebViewCounter, 0)
        val selected_webview = sharedPreferences.getInt(PrefSelectedWebView, 0)
        var num: Int
        var name: String?
        val spinnerArray = ArrayList<CharSequence>()
        for (i in 1..webview_counter) {
            num = sharedPreferences.getInt(PrefNum + i.toString(), 0)
            // A missing name is shown as the text "null".
            name = sharedPreferences.getString(PrefName + i.toString(), "null")
            spinnerArray.add("$num. WebView - $name")
        }
        spinnerArray.add(getString(R.string.SPadd))
        val items = spinnerArray.toTypedArray<CharSequence>()
        val sp_wv_adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        sp_wv_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        SP_WV.adapter = sp_wv_adapter
        // Setting the adapter and the selection lets the spinner report a selection later.
        // onItemSelected then stores the same entry number and reloads the form.
        SP_WV.setSelection(selected_webview - 1)
        // The user agent spinner is filled here, before setupGUI, because UserAgentGUI selects
        // positions in it.
        addItemsOnSP_UA()
        setspen()
        setupGUI()
    }

    fun addItemsOnSP_UA() {
        val SP_UserAgent = findViewById<Spinner>(R.id.sp_useragent)
        SP_UserAgent.onItemSelectedListener = this
        val spinnerArray = ArrayList<CharSequence>()
        // The order of these items fixes the positions 0 to 4 that UserAgentGUI selects: default,
        // desktop, phone, tablet, custom.
        spinnerArray.add(getString(R.string.SPUAdefault))
        spinnerArray.add(getString(R.string.SPUAdesktop))
        spinnerArray.add(getString(R.string.SPUAmobile_phone))
        spinnerArray.add(getString(R.string.SPUAmobile_tablet))
        spinnerArray.add(getString(R.string.SPUAcustom))

        val items = spinnerArray.toTypedArray<CharSequence>()
        val sp_ua_adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        sp_ua_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        SP_UserAgent.adapter = sp_ua_adapter

        // Runs setupGUI once here, and addItemsOnSP_WV runs it again right after this returns.
        setupGUI()
    }

    /* Get stored theme */
    fun SetTheme(view: View?) {
        val sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val ThemeLight = sharedPreferences.getBoolean(PrefThemeLight, true)
        // Exactly one of the two themes is applied; a missing preference gives light.
        if (ThemeLight)
            setTheme(R.style.AppThemeLight)
        if (!ThemeLight)
            setTheme(R.style.AppThemeDark)
    }

    /**
     * Loads the selected entry into the form. When a key is missing it uses defaults: name sync,
     * JavaScript, zoom, swipe refresh and progress bar on; ignore-SSL, cache-disable and auth off.
     */
    fun setupGUI() {
        // Credentials confirmed in the authentication dialog belong to the entry in the form.
        nuser = null
        npw = null
        val sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val webview_counter = sharedPreferences.getInt(PrefWebViewCounter, 0)
        val selected_webview = sharedPreferences.getInt(PrefSelectedWebView, 0)
        val mDelete = findViewById<Button>(R.id.b_delete)
        // The delete button is disabled when only one entry exists, so the list cannot be emptied
        // from here.
        if (webview_counter == 1)
            mDelete.isEnabled = false
        else
            mDelete.isEnabled = true
        val url = sharedPreferences.getString(PrefUrl + selected_webview.toString(), "")
        val name = sharedPreferences.getString(PrefName + selected_webview.toString(), "")
        val arr_namesync = sharedPreferences.getBoolean(PrefSyncname + selected_webview.toString(), true)
        val arr_js = sharedPreferences.getBoolean(PrefJs + selected_webview.toString(), true)
        val arr_ignssl = sharedPreferences.getBoolean(PrefIgnSSL + selected_webview.toString(), false)
        val arr_zoom = sharedPreferences.getBoolean(PrefZoom + selected_webview.toString(), true)
        val arr_cachedisable = sharedPreferences.getBoolean(PrefCacheDisable + selected_webview.toString(), false)
        val arr_swiperefresh = sharedPreferences.getBoolean(PrefSwipeRefresh + selected_webview.toString(), true)
        val arr_progressbar = sharedPreferences.getBoolean(PrefProgressbar + selected_webview.toString(), true)
        val arr_auth = sharedPreferences.getBoolean(PrefAuth + selected_webview.toString(), false)

        if (arr_js)
            findViewById<Switch>(R.id.sw_js).isChecked = true
        if (!arr_js)
            findViewById<Switch>(R.id.sw_js).isChecked = false
        if (arr_ignssl)
            findViewById<Switch>(R.id.sw_ignssl).isChecked = true
        if (!arr_ignssl)
            findViewById<Switch>(R.id.sw_ignssl).isChecked = false
        if (arr_zoom)
            findViewById<Switch>(R.id.sw_zoom).isChecked = true
        if (!arr_zoom)
            findViewById<Switch>(R.id.sw_zoom).isChecked = false
        if (arr_cachedisable)
            findViewById<Switch>(R.id.sw_cachedisable).isChecked = true
        if (!arr_cachedisable)
            findViewById<Switch>(R.id.sw_cachedisable).isChecked = false
        if (arr_swiperefresh)
            findViewById<Switch>(R.id.sw_swiperefresh).isChecked = true
        if (!arr_swiperefresh)
            findViewById<Switch>(R.id.sw_swiperefresh).isChecked = false
        if (arr_progressbar)
            findViewById<Switch>(R.id.sw_progressbar).isChecked = true
        if (!arr_progressbar)
            findViewById<Switch>(R.id.sw_progressbar).isChecked = false
        if (arr_auth)
            findViewById<Switch>(R.id.sw_auth).isChecked = true
        if (!arr_auth)
            findViewById<Switch>(R.id.sw_auth).isChecked = false
        if (arr_namesync) {
            findViewById<Switch>(R.id.sw_namesync).isChecked = true
            val mName = findViewById<EditText>(R.id.editName)
            mName.isEnabled = false
        }
        if (!arr_namesync) {
            findViewById<Switch>(R.id.sw_namesync).isChecked = false
            val mName = findViewById<EditText>(R.id.editName)
            mName.isEnabled = true
        }

        // The URL is set before the name. If the sync switch is on, the URL watcher copies the URL
        // into the name, and the stored name then overwrites it.
        val mURL = findViewById<EditText>(R.id.editUrl)
        mURL.setText(url!!)
        val mName = findViewById<EditText>(R.id.editName)
        mName.setText(name!!)

        UserAgentGUI()
        ShortcutGUI()

        // Focus goes to the save button, away from the text fields.
        findViewById<Button>(R.id.b_save).requestFocus()
        // setText above may have fired the watchers and called setspdis, so browse mode is
        // restored here unless a new entry is still unsaved.
        if (!NewWebViewUnsaved)
            setspen()
        // An unsaved new entry keeps the spinner and cancel disabled, leaving save or delete as
        // ways forward.
        if (NewWebViewUnsaved) {
            val mSpinner = findViewById<Spinner>(R.id.sp_wv)
            findViewById<Button>(R.id.b_cancel).isEnabled = false
            mSpinner.isEnabled = false
        }
    }

    fun UserAgentGUI() {
        // setSelection below fires onItemSelected only when the selection changes, so the handler
        // tells this selection from the user's by the position recorded at the end.
        val sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val selected_webview = sharedPreferences.getInt(PrefSelectedWebView, 0)
        val useragent = sharedPreferences.getString(PrefUserAgent + selected_webview.toString(), "")
        val SP_UserAgent = findViewById<Spinner>(R.id.sp_useragent)
        val mUserAgent = findViewById<EditText>(R.id.editUA)
        mUserAgent.isEnabled = false
        // The empty string stands for the device default and shows the placeholder text. Only the
        // custom case leaves the field editable.
        if (useragent == "") {
            SP_UserAgent.setSelection(0)
            mUserAgent.setText(DeviceUserAgentString)
        } else if (useragent == def_ua_desktop) {
            SP_UserAgent.setSelection(1)
            mUserAgent.setText(useragent)
        } else if (useragent == def_ua_phone) {
            SP_UserAgent.setSelection(2)
            mUserAgent.setText(useragent)
        } else if (useragent == def_ua_tablet) {
            SP_UserAgent.setSelection(3)
            mUserAgent.setText(useragent)
        } else {
            SP_UserAgent.setSelection(4)
            mUserAgent.setText(useragent!!)
            mUserAgent.isEnabled = true
        }
        UserAgentShown = SP_UserAgent.selectedItemPosition
    }

    /**
     * The button label follows whether a dynamic shortcut with this entry's UUID exists now.
     */
    fun ShortcutGUI() {
        val shortcut = findViewById<Button>(R.id.b_shortcut)
        if (check_shortcut())
            shortcut.text = getString(R.string.Bshortcut_delete)
        else
            shortcut.text = getString(R.string.Bshortcut_create)
    }

    /**
     * Targets opened by the rate and more-apps buttons, and the feedback recipient and subject.
     */
    internal val PlayStoreLink = "https://play.google.com/store/apps/developer?id=Example+Developer"
    internal val PlayStoreLinkApp = "https://play.google.com/store/apps/details?id=info.android1.webview"
    internal val MstrTo = "feedback@mail.example"
    internal val MstrSubject = "WebView: Feedback"
    internal val MstrText = ""

    /**
     * Sends a plain-text mail intent through a chooser, with only the recipient and subject filled
     * in.
     */
    fun onClick_BsendEmail(view: View) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(MstrTo))
        intent.putExtra(Intent.EXTRA_SUBJECT, MstrSubject)
        startActivity(Intent.createChooser(intent, "Choose an e-mail application:"))
    }

    fun onClick_Brate(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PlayStoreLinkApp)))
    }

    fun onClick_Bmoreapps(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PlayStoreLink)))
    }

    /**
     * Browse mode: entry spinner and shortcut buttons on, cancel off. It is the counterpart of
     * setspdis, and the two always set these four controls to opposite states.
     */
    fun setspen() {
        val mSpinner = findViewById<Spinner>(R.id.sp_wv)
        val cb_cancel = findViewById<Button>(R.id.b_cancel)
        val cb_shortcut = findViewById<Button>(R.id.b_shortcut)
        val cb_homeshortcut = findViewById<Button>(R.id.b_homeshortcut)
        cb_shortcut.isEnabled = true
        cb_homeshortcut.isEnabled = true
        cb_cancel.isEnabled = false
        mSpinner.isEnabled = true
    }

    /**
     * Edit mode, entered on any change to the form. Locking the spinner stops a switch to another
     * entry from dropping unsaved edits, and shortcut actions wait until the edit is saved or
     * cancelled.
     */
    fun setspdis() {
        val mSpinner = findViewById<Spinner>(R.id.sp_wv)
        val cb_cancel = findViewById<Button>(R.id.b_cancel)
        val cb_shortcut = findViewById<Button>(R.id.b_shortcut)
        val cb_homeshortcut = findViewById<Button>(R.id.b_homeshortcut)
        cb_shortcut.isEnabled = false
        cb_homeshortcut.isEnabled = false
        cb_cancel.isEnabled = true
        mSpinner.isEnabled = false
    }

    /**
     * Asks for confirmation before deleting; the explanation message is only added on API 25 and
     * later.
     */
    fun onClick_Bdelete(view: View) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(R.string.title_delete)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            dialogBuilder.setMessage(R.string.message_delete)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        dialogBuilder.setView(layout)
        dialogBuilder.setPositiveButton(R.string.message_delete_ok) { di, which -> deletion_confirmed() }
        dialogBuilder.setNegativeButton(R.string.cancel, DeleteCancelListener)
        dialogBuilder.show()

    }

    /**
     * Deletes the selected entry and moves every later entry down one number. For example, with
     * counter 4, deleting 2 moves entry 3 to 2 and entry 4 to 3, leaving counter 3 and entry 1
     * selected.
     */
    fun deletion_confirmed() {
        // The shortcut is removed first, while the stored selection still points at the entry
        // being deleted, because onClick_Bshortcut looks up the UUID through that selection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && check_shortcut())
            onClick_Bshortcut(null)
        val sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val webview_counter = sharedPreferences.getInt(PrefWebViewCounter, 0)
        val selected_webview = sharedPreferences.getInt(PrefSelectedWebView, 0)
        // The name is read before its key is removed so the toast can still show it.
        val name = sharedPreferences.getString(PrefName + selected_webview.toString(), "")
        val webview_counter_new = webview_counter - 1
        editor.remove(PrefUUID + selected_webview.toString())
        editor.remove(PrefUUIDSet + selected_webview.toString())
        editor.remove(PrefNum + selected_webview.toString())
        editor.remove(PrefNumSet + selected_webview.toString())
        editor.remove(PrefUrl + selected_webview.toString())
        editor.remove(PrefUrlSet + selected_webview.toString())
        editor.remove(PrefUserAgent + selected_webview.toString())
        editor.remove(PrefUserAgentSet + selected_webview.toString())
        editor.remove(PrefName + selected_webview.toString())
        editor.remove(PrefNameSet + selected_webview.toString())
        editor.remove(PrefJs + selected_webview.toString())
        editor.remove(PrefJsSet + selected_webview.toString())
        editor.remove(PrefIgnSSL + selected_webview.toString())
        editor.remove(PrefIgnSSLSet + selected_webview.toString())
        editor.remove(PrefSyncname + selected_webview.toString())
        editor.remove(PrefSyncnameSet + selected_webview.toString())
        editor.remove(PrefProgressbar + selected_webview.toString())
        editor.remove(PrefProgressbarSet + selected_webview.toString())
        editor.remove(PrefZoom + selected_webview.toString())
        editor.remove(PrefZoomSet + selected_webview.toString())
        editor.remove(PrefCacheDisable + selected_webview.toString())
        editor.remove(PrefCacheDisableSet + selected_webview.toString())
        editor.remove(PrefSwipeRefresh + selected_webview.toString())
        editor.remove(PrefSwipeRefreshSet + selected_webview.toString())
        editor.remove(PrefAuth + selected_webview.toString())
        editor.remove(PrefAuthSet + selected_webview.toString())
        editor.remove(PrefUser + selected_webview.toString())
        editor.remove(PrefUserSet + selected_webview.toString())
        editor.remove(PrefPw + selected_webview.toString())
        editor.remove(PrefPwSet + selected_webview.toString())
        editor.remove(PrefShortcut + selected_webview.toString())
        editor.remove(PrefShortcutSet + selected_webview.toString())
        editor.putInt(PrefWebViewCounter, webview_counter_new)
        editor.putBoolean(PrefWebViewCounterSet, true)
        // Selection always falls back to entry 1 after a delete, whichever entry was removed.
        editor.putInt(PrefSelectedWebView, 1)
        editor.putBoolean(PrefSelectedWebViewSet, true)
        editor.apply()

        // Nothing moves when the last entry was deleted.
        if (selected_webview != webview_counter) {
            for (i in selected_webview + 1..webview_counter) {
                val num_new = i - 1
                // Reads come from sharedPreferences, which after each apply reflects earlier
                // removals. Number i - 1 is always empty at this point, having been the deleted
                // entry or the source moved in the previous pass.
                val thisuuid = sharedPreferences.getString(PrefUUID + i.toString(), "null")
                val thisurl = sharedPreferences.getString(PrefUrl + i.toString(), "null")
                val thisname = sharedPreferences.getString(PrefName + i.toString(), "null")
                val thisjs = sharedPreferences.getBoolean(PrefJs + i.toString(), true)
                val thisignssl = sharedPreferences.getBoolean(PrefIgnSSL + i.toString(), false)
                val thissyncname = sharedPreferences.getBoolean(PrefSyncname + i.toString(), false)
                val thiszoom = sharedPreferences.getBoolean(PrefZoom + i.toString(), true)
                val thiscachedisable = sharedPreferences.getBoolean(PrefCacheDisable + i.toString(), false)
                val thisswiperefresh = sharedPreferences.getBoolean(PrefSwipeRefresh + i.toString(), true)
                val thisprogressbar = sharedPreferences.getBoolean(PrefProgressbar + i.toString(), true)
                val thisauth = sharedPreferences.getBoolean(PrefAuth + i.toString(), false)
                val thisuser = sharedPreferences.getString(PrefUser + i.toString(), "null")
                val thispw = sharedPreferences.getString(PrefPw + i.toString(), "null")
                val thisUserAgent = sharedPreferences.getString(PrefUserAgent + i.toString(), "")
                val thisShortcut = sharedPreferences.getBoolean(PrefShortcut + i.toString(), false)
                editor.remove(PrefUUID + i.toString())
                editor.remove(PrefUUIDSet + i.toString())
                editor.remove(PrefNum + i.toString())
                editor.remove(PrefNumSet + i.toString())
                editor.remove(PrefUrl + i.toString())
                editor.remove(PrefUrlSet + i.toString())
                editor.remove(PrefUserAgent + i.toString())
                editor.remove(PrefUserAgentSet + i.toString())
                editor.remove(PrefName + i.toString())
                editor.remove(PrefNameSet + i.toString())
                editor.remove(PrefJs + i.toString())
                editor.remove(PrefJsSet + i.toString())
                editor.remove(PrefIgnSSL + i.toString())
                editor.remove(PrefIgnSSLSet + i.toString())
                editor.remove(PrefSyncname + i.toString())
                editor.remove(PrefSyncnameSet + i.toString())
                editor.remove(PrefZoom + i.toString())
                editor.remove(PrefZoomSet + i.toString())
                editor.remove(PrefCacheDisable + i.toString())
                editor.remove(PrefCacheDisableSet + i.toString())
                editor.remove(PrefSwipeRefresh + i.toString())
                editor.remove(PrefSwipeRefreshSet + i.toString())
                editor.remove(PrefProgressbar + i.toString())
                editor.remove(PrefProgressbarSet + i.toString())
                editor.remove(PrefAuth + i.toString())
                editor.remove(PrefAuthSet + i.toString())
                editor.remove(PrefUser + i.toString())
                editor.remove(PrefUserSet + i.toString())
                editor.remove(PrefPw + i.toString())
                editor.remove(PrefPwSet + i.toString())
                editor.remove(PrefShortcut + i.toString())
                editor.remove(PrefShortcutSet + i.toString())
                // The old keys of number i are removed and applied before being rewritten under i
                // - 1. The next pass then reads i + 1 and fills the slot freed here.
                editor.apply()
                editor.putString(PrefUUID + num_new.toString(), thisuuid)
                editor.putBoolean(PrefUUIDSet + num_new.toString(), true)
                editor.putInt(PrefNum + num_new.toString(), num_new)
                editor.putBoolean(PrefNumSet + num_new.toString(), true)
                editor.putString(PrefUrl + num_new.toString(), thisurl)
                editor.putBoolean(PrefUrlSet + num_new.toString(), true)
                editor.putString(PrefUserAgent + num_new.toString(), thisUserAgent)
                editor.putBoolean(PrefUserAgentSet + num_new.toString(), true)
                editor.putString(PrefName + num_new.toString(), thisname)
                editor.putBoolean(PrefNameSet + num_new.toString(), true)
                editor.putBoolean(PrefJs + num_new.toString(), thisjs)
                editor.putBoolean(PrefJsSet + num_new.toString(), true)
                editor.putBoolean(PrefIgnSSL + num_new.toString(), thisignssl)
                editor.putBoolean(PrefIgnSSLSet + num_new.toString(), true)
                editor.putBoolean(PrefSyncname + num_new.toString(), thissyncname)
                editor.putBoolean(PrefSyncnameSet + num_new.toString(), true)
                editor.putBoolean(PrefZoom + num_new.toString(), thiszoom)
                editor.putBoolean(PrefZoomSet + num_new.toString(), true)
                editor.putBoolean(PrefCacheDisable + num_new.toString(), thiscachedisable)
                editor.putBoolean(PrefCacheDisableSet + num_new.toString(), true)
                editor.putBoolean(PrefSwipeRefresh + num_new.toString(), thisswiperefresh)
                editor.putBoolean(PrefSwipeRefreshSet + num_new.toString(), true)
                editor.putBoolean(PrefProgressbar + num_new.toString(), thisprogressbar)
                editor.putBoolean(PrefProgressbarSet + num_new.toString(), true)
                editor.putBoolean(PrefAuth + num_new.toString(), thisauth)
                editor.putBoolean(PrefAuthSet + num_new.toString(), true)
                editor.putString(PrefUser + num_new.toString(), thisuser)
                editor.putBoolean(PrefUserSet + num_new.toString(), true)
                editor.putString(PrefPw + num_new.toString(), thispw)
                editor.putBoolean(PrefPwSet + num_new.toString(), true)
                editor.putBoolean(PrefShortcut + num_new.toString(), thisShortcut)
                editor.putBoolean(PrefShortcutSet + num_new.toString(), true)
                editor.apply()
            }
        }

        Toast.makeText(this, selected_webview.toString() + ". WebView (" + name + ") " + this.getString(R.string.Tdeleted), Toast.LENGTH_SHORT).show()

        NewWebViewUnsaved = false
        // Rebuilding the spinner reloads the form for entry 1 and restores browse mode.
        addItemsOnSP_WV()
    }

    /**
     * Pins a launcher shortcut for the selected entry that opens MainActivity with the entry's
     * UUID as an extra. API 26 and later use ShortcutManager.requestPinShortcut with the UUID as
     * its id; older versions send the legacy install-shortcut broadcast.
     */
    fun onClick_Bhomeshortcut(view: View?) {
        val sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val selected_webview = sharedPreferences.getInt(PrefSelectedWebView, 0)
        val uuid = sharedPreferences.getString(PrefUUID + selected_webview.toString(), "null")
        val name = sharedPreferences.getString(PrefName + selected_webview.toString(), "null")
        val shortcutIntent = Intent(applicationContext, MainActivity::class.java)
        shortcutIntent.putExtra(PrefUUID, uuid)
        shortcutIntent.action = Intent.ACTION_MAIN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val shortcutManager = getSystemService(android.content.pm.ShortcutManager::class.java)
            val shortcut = android.content.pm.ShortcutInfo.Builder(this, uuid)
                    .setShortLabel(name)
                    .setLongLabel(name)
                    .setDisabledMessage(this.getString(R.string.Thomeshortcutwasdeleted))
                    .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                    .setIntent(shortcutIntent)
                    .build()
            shortcutManager.requestPinShortcut(shortcut, null)
        } else {
            val addShortcutIntent = Intent()
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
            addShortcutIntent.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(
                            applicationContext,
                            R.mipmap.ic_launcher))
            addShortcutIntent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
            applicationContext.sendBroadcast(addShortcutIntent)
        }
        // The toast is only shown on the broadcast path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            Toast.makeText(this, R.string.Thomeshortcutcreated, Toast.LENGTH_SHORT).show()
    }


    /**
     * Toggles the dynamic app shortcut for the selected entry. An existing one is removed and
     * disabled; otherwise one is added, subject to the count of entries whose shortcut flag is
     * true.
     */
    fun onClick_Bshortcut(view: View?) {
        val sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val selected_webview = sharedPreferences.getInt(PrefSelectedWebView, 0)
        val uuid = sharedPreferences.getString(PrefUUID + selected_webview.toString(), "null")
        val name = sharedPreferences.getString(PrefName + selected_webview.toString(), "null")
        val shortcutIntent = Intent(applicationContext, MainActivity::class.java)
        shortcutIntent.putExtra(PrefUUID, uuid)
        shortcutIntent.action = Intent.ACTION_MAIN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = getSystemService(android.content.pm.ShortcutManager::class.java)
            // Removing it both drops the dynamic shortcut and disables that id, then clears the
            // entry's shortcut flag and returns early.
            if (check_shortcut()) {
                shortcutManager!!.removeDynamicShortcuts(Arrays.asList(uuid))
                shortcutManager.disableShortcuts(listOf(uuid))
                Toast.makeText(this, R.string.Tshortcutdeleted, Toast.LENGTH_SHORT).show()
                editor.putBoolean(PrefShortcut + selected_webview.toString(), false)
                editor.putBoolean(PrefShortcutSet + selected_webview.toString(), true)
                editor.apply()
                ShortcutGUI()
                return
            } else {
                // The count comes from the stored per-entry flags, not from ShortcutManager.
                val webview_counter = sharedPreferences.getInt(PrefWebViewCounter, 0)
                var shortcutscount = 0
                for (i in 1..webview_counter) {
                    val myshortcut = sharedPreferences.getBoolean(PrefShortcut + i.toString(), false)
                    if (myshortcut)
                        shortcutscount++
                }

                // With exactly four flagged entries a warning dialog is shown, but there is no
                // return, so a fifth shortcut is still added below.
                if (shortcutscount == 4) {
                    val builder2 = AlertDialog.Builder(this)
                    builder2.setTitle(this.getString(R.string.title_max_appshortcut4))
                    builder2.setMessage(this.getString(R.string.message_max_appshortcut4))
                    val layout = LinearLayout(this)
                    layout.orientation = LinearLayout.VERTICAL
                    builder2.setView(layout)
                    builder2.setPositiveButton(R.string.ok, ShortcutWarningCancelListener)
                    builder2.show()
                }

                // With five or more flagged entries the limit dialog is shown and nothing is
                // added; e.g. counts 3 and 4 both add, count 5 refuses.
                if (shortcutscount >= 5) {
                    val builder2 = AlertDialog.Builder(this)
                    builder2.setTitle(this.getString(R.string.title_max_appshortcut5))
                    builder2.setMessage(this.getString(R.string.message_max_appshortcut5))
                    val layout = LinearLayout(this)
                    layout.orientation = LinearLayout.VERTICAL
                    builder2.setView(layout)
                    builder2.setPositiveButton(R.string.ok, ShortcutLimitCancelListener)
                    builder2.show()
                    return
                }


                val shortcut = android.content.pm.ShortcutInfo.Builder(this, uuid)
                        .setShortLabel(name)
                        .setLongLabel(name)
                        .setDisabledMessage(this.getString(R.string.Tshortcutwasdeleted))
                        .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                        .setIntent(shortcutIntent)
                        .build()
                shortcutManager!!.addDynamicShortcuts(listOf(shortcut))

            }
        }
        // Below API 25 the block above is skipped, yet the toast and flag still record a shortcut;
        // onCreate only shows this button from API 25.
        Toast.makeText(this, R.string.Tshortcutcreated, Toast.LENGTH_SHORT).show()
        editor.putBoolean(PrefShortcut + selected_webview.toString(), true)
        editor.putBoolean(PrefShortcutSet + selected_webview.toString(), true)
        editor.apply()
        ShortcutGUI()
    }

    /**
     * Reports whether ShortcutManager currently lists a dynamic shortcut whose id equals the
     * selected entry's UUID; below API 25 it always returns false. A missing UUID is compared as
     * the text "null".
     */
    fun check_shortcut(): Boolean {
        var check_shortcut_bool = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
            val selected_webview = sharedPreferences.getInt(PrefSelectedWebView, 0)
            val uuid = sharedPreferences.getString(PrefUUID + selected_webview.toString(), "null")
            val shortcutManager = getSystemService(android.content.pm.ShortcutManager::class.java)
            for (shortcut in shortcutManager!!.dynamicShortcuts) {
                if (shortcut.id == uuid)
                    check_shortcut_bool = true
            }
        }
        return check_shortcut_bool
    }

    override fun onNothingSelected(arg0: AdapterView<*>) {}

    /**
     * Handles both spinners. An entry choice stores the chosen number or creates a new entry, then
     * reloads the form; a user agent choice fills the agent field.
     */
    override fun onItemSelected(invoked_by: AdapterView<*>, view: View?, position: Int, id: Long) {
        val item = invoked_by.getItemAtPosition(position).toString()
        val sharedPreferences: SharedPreferences
        val editor: SharedPreferences.Editor
        if (invoked_by.id == R.id.sp_wv) {
            // The add item creates entry counter + 1 with a random UUID, a fixed default URL and
            // name, and JavaScript on; keys it leaves unwritten take setupGUI's defaults. Counter
            // and selection are moved to the new entry in the same apply.
            if (item == getString(R.string.SPadd)) {
                NewWebViewUnsaved = true
                sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
                editor = sharedPreferences.edit()
                val webview_counter = sharedPreferences.getInt(PrefWebViewCounter, 0)
                val newwebview = webview_counter + 1
                val newuuid = UUID.randomUUID().toString()
                val newurl = "https://www.google.com/"
                val newname = "Google"
                editor.putString(PrefUUID + newwebview.toString(), newuuid)
                editor.putBoolean(PrefUUIDSet + newwebview.toString(), true)
                editor.putInt(PrefNum + newwebview.toString(), newwebview)
                editor.putBoolean(PrefNumSet + newwebview.toString(), true)
                editor.putString(PrefUrl + newwebview.toString(), newurl)
                editor.putBoolean(PrefUrlSet + newwebview.toString(), true)
                editor.putString(PrefName + newwebview.toString(), newname)
                editor.putBoolean(PrefNameSet + newwebview.toString(), true)
                editor.putBoolean(PrefJs + newwebview.toString(), true)
                editor.putBoolean(PrefJsSet + newwebview.toString(), true)
                editor.putBoolean(PrefIgnSSL + newwebview.toString(), false)
                editor.putBoolean(PrefIgnSSLSet + newwebview.toString(), true)
                editor.putBoolean(PrefSyncname + newwebview.toString(), false)
                editor.putBoolean(PrefSyncnameSet + newwebview.toString(), true)
                editor.putBoolean(PrefAuth + newwebview.toString(), false)
                editor.putBoolean(PrefAuthSet + newwebview.toString(), true)
                editor.putString(PrefUser + newwebview.toString(), null)
                editor.putBoolean(PrefUserSet + newwebview.toString(), true)
                editor.putString(PrefPw + newwebview.toString(), null)
                editor.putBoolean(PrefPwSet + newwebview.toString(), true)
                editor.putBoolean(PrefShortcut + newwebview.toString(), false)
                editor.putBoolean(PrefShortcutSet + newwebview.toString(), true)
                editor.putInt(PrefWebViewCounter, newwebview)
                editor.putBoolean(PrefWebViewCounterSet, true)
                editor.putInt(PrefSelectedWebView, newwebview)
                editor.putBoolean(PrefSelectedWebViewSet, true)
                editor.apply()
            } else {
                editor = getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                // The entry number is the text before the first dot of the label, e.g. "3. WebView
                // - Docs" becomes "3"; a label without a leading number would make toInt throw.
                val newnumber = item.replace("\\..*".toRegex(), "").toInt()
                editor.putInt(PrefSelectedWebView, newnumber)
                editor.apply()
            }
            // Reloading also runs when the stored entry is re-selected after the adapter is set,
            // which leaves the form as it was.
            setupGUI()
        } else if (invoked_by.id == R.id.sp_useragent) {
            // A selection made by UserAgentGUI is the position it recorded. A user selection fills
            // the field and marks the form as edited.
            if (position != UserAgentShown) {
                UserAgentShown = position
                val u = findViewById<EditText>(R.id.editUA)
                u.isEnabled = false
                // The default item writes the same text as DeviceUserAgentString so that saving
                // maps it back to an empty agent. Only the custom item leaves the field editable.
                if (item == getString(R.string.SPUAdefault)) {
                    u.setText("Device default")
                } else if (item == getString(R.string.SPUAdesktop)) {
                    u.setText(def_ua_desktop)
                } else if (item == getString(R.string.SPUAmobile_phone)) {
                    u.setText(def_ua_phone)
                } else if (item == getString(R.string.SPUAmobile_tablet)) {
                    u.setText(def_ua_tablet)
                } else if (item == getString(R.string.SPUAcustom)) {
                    u.setText(def_ua_custom)
                    u.isEnabled = true
                }
                setspdis()
            }
        }
    }
}
