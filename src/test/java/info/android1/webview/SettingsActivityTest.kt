/*
 * Drives SettingsActivity under Robolectric, opened from a started MainActivity, through its entry
 * form, entry list, shortcuts, password dialog and outside intents. open starts the main activity,
 * which creates entry 1, writes any further addresses as entries, and only then opens settings, so
 * the entry spinner lists them all. The click and pick helpers run the main looper after acting,
 * so the assertions see what the listeners did. Results are read from the form, the stored
 * preferences, toasts, dialogs and the shortcut manager.
 */
package info.android1.webview

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun open(vararg urls: String): SettingsActivity {
        val main = startMain().get()
        // Address i of urls becomes entry i + 2, so two addresses become entries 2 and 3 after
        // entry 1.
        urls.forEachIndexed { i, url -> seed(i + 2, url) }
        return openSettings(main).get()
    }

    private fun SettingsActivity.edit(id: Int): EditText = findViewById(id)
    private fun SettingsActivity.switch(id: Int): Switch = findViewById(id)
    private fun SettingsActivity.button(id: Int): Button = findViewById(id)
    private fun SettingsActivity.spinner(id: Int): Spinner = findViewById(id)
    /**
     * Clicks the view, then runs the main looper so any dialog, toast or form change it causes is
     * in place before the next assertion.
     */
    private fun SettingsActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }
    /**
     * Runs the looper after the selection so the assertions see what the selection listener did.
     */
    private fun SettingsActivity.pick(id: Int, position: Int) {
        spinner(id).setSelection(position)
        ShadowLooper.idleMainLooper()
    }
    /**
     * Lists the entry spinner's items as text. The last item is the add row, so n entries give n +
     * 1 items.
     */
    private fun SettingsActivity.entries() = spinner(R.id.sp_wv).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    /**
     * Finds a button by its text among the children of the entry spinner's parent and clicks the
     * first match.
     */
    private fun SettingsActivity.clickText(text: Int) {
        val root = findViewById<android.view.ViewGroup>(R.id.sp_wv).parent as android.view.ViewGroup
        (0 until root.childCount).map { root.getChildAt(it) }
                .first { it is Button && it.text == getString(text) }.performClick()
    }

    @Test
    fun s1_opensWithEveryEntryAndTheSelectedOneInTheForm() {
        val settings = open("https://example.org/")
        // Items show number and stored name: Google for entry 1 and Site2 for the entry seed
        // wrote.
        assertEquals(listOf("1. WebView - Google", "2. WebView - Site2", "+ Add a WebView"), settings.entries())
        assertEquals("https://www.google.com/", settings.edit(R.id.editUrl).text.toString())
        assertEquals("Google", settings.edit(R.id.editName).text.toString())
        assertTrue(settings.switch(R.id.sw_js).isChecked)
        // Entry 1 has no app shortcut yet, so the shortcut button offers to create one.
        assertEquals(View.VISIBLE, settings.button(R.id.b_shortcut).visibility)
        assertEquals(settings.getString(R.string.Bshortcut_create), settings.button(R.id.b_shortcut).text)
        assertTrue(settings.spinner(R.id.sp_wv).isEnabled)
    }

    @Test
    fun s2_saveStoresEveryFieldAndBackReturnsOk() {
        val settings = open()
        // With name sync on, typing an address copies it into the name field. The save then stores
        // it as name1 and sets syncname1 to true.
        settings.click(R.id.sw_namesync)
        settings.edit(R.id.editUrl).setText("https://example.org/")
        assertEquals("https://example.org/", settings.edit(R.id.editName).text.toString())
        // The JavaScript, zoom, swipe and progress switches start on, so one click stores them as
        // false. The cache switch starts off and is stored as true.
        for (id in listOf(R.id.sw_js, R.id.sw_zoom, R.id.sw_cachedisable, R.id.sw_swiperefresh, R.id.sw_progressbar))
            settings.click(id)
        // Turning on the SSL-ignore switch shows the not-recommended toast.
        settings.click(R.id.sw_ignssl)
        assertEquals(settings.getString(R.string.Tnotrecom), toast)
        // User agent position 1 fills the field with def_ua_desktop and disables it.
        settings.pick(R.id.sp_useragent, 1)
        assertEquals(settings.def_ua_desktop, settings.edit(R.id.editUA).text.toString())
        assertFalse(settings.edit(R.id.editUA).isEnabled)
        settings.click(R.id.b_save)
        // The save toast names the entry by its number and address.
        assertEquals("1. WebView (https://example.org/) saved", toast)
        assertEquals("https://example.org/", prefs.getString("url1", null))
        assertEquals("https://example.org/", prefs.getString("name1", null))
        assertEquals(settings.def_ua_desktop, prefs.getString("useragent1", null))
        for (key in listOf("js1", "zoom1", "swiperefresh1", "progressbar1")) assertFalse(key, prefs.getBoolean(key, true))
        for (key in listOf("PrefCacheDisable1", "ignssl1", "syncname1")) assertTrue(key, prefs.getBoolean(key, false))
        // Back after a save finishes with RESULT_OK, which makes the main activity reload.
        settings.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
    }

    @Test
    fun s2_saveIsDisabledForAnInvalidUrlOrAnEmptyName() {
        val settings = open()
        val save = settings.button(R.id.b_save)
        // Each pair gives an address and whether save must be enabled. An empty text, a bare host,
        // an ftp scheme and a host without a dot disable it; http with example.org enables it.
        for ((url, valid) in listOf("" to false, "example.org" to false, "ftp://example.org" to false,
                "https://example" to false, "http://example.org" to true)) {
            settings.edit(R.id.editUrl).setText(url)
            assertEquals(url, valid, save.isEnabled)
        }
        // An empty name disables save even with a valid address.
        settings.edit(R.id.editName).setText("")
        assertFalse(save.isEnabled)
        settings.edit(R.id.editName).setText("Example")
        assertTrue(save.isEnabled)
    }

    @Test
    fun s2_cancelDiscardsEditsAndBackWithoutSaveIsCanceled() {
        val settings = open()
        // An unsaved edit disables the entry spinner. Cancel restores the stored values and
        // enables it again without finishing the activity.
        settings.edit(R.id.editUrl).setText("https://example.org/")
        settings.click(R.id.sw_js)
        assertFalse(settings.spinner(R.id.sp_wv).isEnabled)
        settings.click(R.id.b_cancel)
        assertEquals("https://www.google.com/", settings.edit(R.id.editUrl).text.toString())
        assertTrue(settings.switch(R.id.sw_js).isChecked)
        assertTrue(settings.spinner(R.id.sp_wv).isEnabled)
        assertFalse(settings.isFinishing)
        // Back without a save gives RESULT_CANCELED, so the main activity does not reload.
        settings.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).resultCode)
    }

    @Test
    fun s2_customUserAgentIsTheOnlyEditableOne() {
        val settings = open()
        // Position 4 is the only one that leaves the field editable, and the typed text is stored.
        // Position 0 stores an empty agent.
        settings.pick(R.id.sp_useragent, 4)
        assertTrue(settings.edit(R.id.editUA).isEnabled)
        settings.edit(R.id.editUA).setText("Agent/1")
        settings.click(R.id.b_save)
        assertEquals("Agent/1", prefs.getString("useragent1", null))
        settings.pick(R.id.sp_useragent, 0)
        settings.click(R.id.b_save)
        assertEquals("", prefs.getString("useragent1", null))
    }

    @Test
    fun s2_authenticationAsksForCredentialsAndCancelTurnsItOff() {
        val settings = open()
        // Turning authentication on asks for credentials, and canceling that dialog turns the
        // switch back off.
        settings.click(R.id.sw_auth)
        assertEquals(settings.getString(R.string.authentication), dialog.title)
        assertTrue(dialog.cancelledBy(BUTTON_NEGATIVE))
        assertFalse(settings.switch(R.id.sw_auth).isChecked)

        settings.click(R.id.sw_auth)
        // fill takes the user and then the password; the save stores them as user1 and pw1 with
        // auth1 true.
        dialog.fill("ann", "pw")
        dialog.press(BUTTON_POSITIVE)
        settings.click(R.id.b_save)
        assertTrue(prefs.getBoolean("auth1", false))
        assertEquals("ann", prefs.getString("user1", null))
        assertEquals("pw", prefs.getString("pw1", null))
    }

    @Test
    fun s2_confirmedCredentialsStayWithTheirEntry() {
        val settings = open("https://example.org/")
        // Entry 2 already has its own credentials. Credentials typed and saved for entry 1 must
        // not overwrite user2 and pw2 after the switch to entry 2 and another save.
        prefs.edit().putBoolean("auth2", true).putString("user2", "bob").putString("pw2", "bobs").apply()
        settings.click(R.id.sw_auth)
        dialog.fill("ann", "pw")
        dialog.press(BUTTON_POSITIVE)
        settings.click(R.id.b_save)
        settings.pick(R.id.sp_wv, 1)
        settings.click(R.id.b_save)
        assertEquals("bob", prefs.getString("user2", null))
        assertEquals("bobs", prefs.getString("pw2", null))
    }

    @Test
    fun s3_addStoresTheNextEntryAndLocksTheSpinnerUntilSave() {
        val settings = open()
        // With only entry 1, position 1 is the add row. Picking it raises WebViewCounter to 2,
        // selects entry 2 and stores Google's address as url2. It also disables the spinner and
        // cancel until the new entry is saved.
        settings.pick(R.id.sp_wv, 1)
        assertEquals(2, prefs.getInt("WebViewCounter", 0))
        assertEquals(2, prefs.getInt("SelectedWebView", 0))
        assertEquals("https://www.google.com/", prefs.getString("url2", null))
        assertFalse(settings.spinner(R.id.sp_wv).isEnabled)
        assertFalse(settings.button(R.id.b_cancel).isEnabled)
        settings.edit(R.id.editUrl).setText("https://example.org/")
        settings.click(R.id.b_save)
        assertTrue(settings.spinner(R.id.sp_wv).isEnabled)
        // Entry 2 keeps the name Google, as name sync is off and only the address was changed.
        assertEquals(listOf("1. WebView - Google", "2. WebView - Google", "+ Add a WebView"), settings.entries())
        assertEquals("https://example.org/", prefs.getString("url2", null))
    }

    @Test
    fun s4_pickingAnEntryLoadsItIntoTheForm() {
        val settings = open("https://example.org/")
        prefs.edit().putBoolean("js2", false).apply()
        // Picking entry 2 stores it as selected and fills the form from its keys, including js2
        // set to false beforehand.
        settings.pick(R.id.sp_wv, 1)
        assertEquals(2, prefs.getInt("SelectedWebView", 0))
        assertEquals("https://example.org/", settings.edit(R.id.editUrl).text.toString())
        assertFalse(settings.switch(R.id.sw_js).isChecked)
        settings.pick(R.id.sp_useragent, 1)
        assertEquals(settings.def_ua_desktop, settings.edit(R.id.editUA).text.toString())
        // The framework may hand the listener no view.
        (settings as AdapterView.OnItemSelectedListener).onItemSelected(settings.spinner(R.id.sp_wv), null, 0, 0)
        // Position 0 with a null view still loads entry 1 into the form.
        assertEquals("https://www.google.com/", settings.edit(R.id.editUrl).text.toString())
    }

    @Test
    fun s5_deleteShiftsLaterEntriesDownWithAllTheirSettings() {
        val settings = open("https://two.example/", "https://three.example/")
        // Entry 3 gets settings off their defaults so the shift can be checked key by key. After
        // entry 2 is deleted, every key of entry 3 moves to number 2, num2 included, and no key
        // ending in 3 remains.
        prefs.edit().putBoolean("progressbar3", false).putBoolean("js3", false).putString("useragent3", "Agent/3").apply()
        settings.pick(R.id.sp_wv, 1)
        settings.click(R.id.b_delete)
        assertEquals(settings.getString(R.string.title_delete), dialog.title)
        // Canceling the confirmation deletes nothing, so WebViewCounter stays at 3.
        assertTrue(dialog.cancelledBy(BUTTON_NEGATIVE))
        assertEquals(3, prefs.getInt("WebViewCounter", 0))
        settings.click(R.id.b_delete)
        dialog.press(BUTTON_POSITIVE)
        assertEquals("2. WebView (Site2) deleted", toast)
        assertEquals(2, prefs.getInt("WebViewCounter", 0))
        assertEquals("https://three.example/", prefs.getString("url2", null))
        assertEquals("uuid-3", prefs.getString("UUID2", null))
        assertEquals(2, prefs.getInt("num2", 0))
        assertFalse(prefs.getBoolean("progressbar2", true))
        assertFalse(prefs.getBoolean("js2", true))
        assertEquals("Agent/3", prefs.getString("useragent2", null))
        assertFalse(prefs.getBoolean("PrefCacheDisable2", true))
        assertTrue(prefs.all.keys.none { it.endsWith("3") })
        assertEquals(listOf("1. WebView - Google", "2. WebView - Site3", "+ Add a WebView"), settings.entries())
    }

    @Test
    fun s5_theFreedNumberKeepsNoSettingAndTheLastEntryCannotBeDeleted() {
        val settings = open("https://two.example/")
        prefs.edit().putBoolean("progressbar2", false).apply()
        settings.pick(R.id.sp_wv, 1)
        // The shortcut created for entry 2 is removed along with the entry, and the freed number
        // keeps no key. With one entry left, delete is disabled.
        settings.click(R.id.b_shortcut)
        settings.click(R.id.b_delete)
        dialog.press(BUTTON_POSITIVE)
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
        assertTrue(prefs.all.keys.none { it.endsWith("2") })
        assertFalse(settings.button(R.id.b_delete).isEnabled)
    }

    @Test
    fun s6_appShortcutTogglesAndItsLabelFollows() {
        val settings = open()
        // The dynamic shortcut's id is the entry's UUID1, and shortcut1 records that it exists. A
        // second click removes both and relabels the button.
        settings.click(R.id.b_shortcut)
        assertEquals(listOf(prefs.getString("UUID1", null)), shortcuts.dynamicShortcuts.map { it.id })
        assertTrue(prefs.getBoolean("shortcut1", false))
        assertEquals(settings.getString(R.string.Bshortcut_delete), settings.button(R.id.b_shortcut).text)
        settings.click(R.id.b_shortcut)
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
        assertFalse(prefs.getBoolean("shortcut1", true))
        assertEquals(settings.getString(R.string.Bshortcut_create), settings.button(R.id.b_shortcut).text)
    }

    @Test
    fun s6_theFifthShortcutIsWarnedOfAndASixthRefused() {
        val settings = open("https://2.example/", "https://3.example/", "https://4.example/", "https://5.example/", "https://6.example/")
        // The shortcut flags of entries 2 to 5 are only stored, so the manager holds no shortcut
        // for them. Creating entry 1's shortcut shows the four-shortcut warning and still adds it,
        // leaving one dynamic shortcut. For entry 6, at position 5, creation is refused and
        // shortcut6 stays false.
        prefs.edit().putBoolean("shortcut2", true).putBoolean("shortcut3", true).putBoolean("shortcut4", true)
                .putBoolean("shortcut5", true).apply()
        settings.click(R.id.b_shortcut)
        assertEquals(settings.getString(R.string.title_max_appshortcut4), dialog.title)
        assertTrue(dialog.cancelledBy(BUTTON_POSITIVE))
        assertEquals(1, shortcuts.dynamicShortcuts.size)
        settings.pick(R.id.sp_wv, 5)
        settings.click(R.id.b_shortcut)
        assertEquals(settings.getString(R.string.title_max_appshortcut5), dialog.title)
        assertTrue(dialog.cancelledBy(BUTTON_POSITIVE))
        assertEquals(1, shortcuts.dynamicShortcuts.size)
        assertFalse(prefs.getBoolean("shortcut6", false))
    }

    @Test
    fun s7_homeScreenShortcutIsRequestedForTheEntry() {
        val settings = open()
        // The pinned shortcut uses the entry's UUID both as its id and as the UUID extra of its
        // intent, and the entry name as its label.
        settings.click(R.id.b_homeshortcut)
        val pinned = shortcuts.pinnedShortcuts.single()
        assertEquals(prefs.getString("UUID1", null), pinned.id)
        assertEquals("Google", pinned.shortLabel)
        assertEquals(prefs.getString("UUID1", null), pinned.intent!!.getStringExtra("UUID"))
    }

    @Test
    fun s8_settingsPasswordIsSetChangedAndClearedWithAConfirmation() {
        val settings = open()
        // With no password set, the dialog says protection is off and asks for the password twice.
        // A mismatch toasts, stores nothing and opens a new dialog.
        settings.clickText(R.string.b_passwordprotect)
        assertEquals(settings.getString(R.string.message_passwordprotection_disabled), shadowOf(dialog).message)
        val first = dialog
        first.fill("secret", "other")
        first.press(BUTTON_POSITIVE)
        assertEquals(settings.getString(R.string.Tpassworddonotmatch), toast)
        assertEquals("", prefs.getString("PrefSettingsPassword", null))
        assertTrue(dialog !== first && dialog.isShowing)
        dialog.fill("secret", "secret")
        dialog.press(BUTTON_POSITIVE)
        assertEquals("secret", prefs.getString("PrefSettingsPassword", null))
        assertEquals(settings.getString(R.string.Tpasswordprotection_enabled), toast)

        // With a password set, the negative button keeps it. Pressing positive with nothing
        // entered clears it.
        settings.clickText(R.string.b_passwordprotect)
        assertTrue(dialog.cancelledBy(BUTTON_NEGATIVE))
        assertEquals("secret", prefs.getString("PrefSettingsPassword", null))
        settings.clickText(R.string.b_passwordprotect)
        dialog.press(BUTTON_POSITIVE)
        assertEquals("", prefs.getString("PrefSettingsPassword", null))
        assertEquals(settings.getString(R.string.Tpasswordprotection_disabled), toast)
    }

    @Test
    fun s9_feedbackRateAndMoreAppsStartTheirIntents() {
        val settings = open()
        // Feedback starts a chooser wrapping an ACTION_SEND mail to the single address MstrTo.
        // Rate and more-apps start intents whose data is PlayURL and PlayStoreLink.
        settings.clickText(R.string.b_sendemail)
        val chooser = settings.started()
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(settings.MstrTo, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        settings.clickText(R.string.b_rate)
        assertEquals(settings.getString(R.string.PlayURL), settings.started().dataString)
        settings.clickText(R.string.b_moreapps)
        assertEquals(settings.PlayStoreLink, settings.started().dataString)
    }
}
