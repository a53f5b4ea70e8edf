/*
 * Dialog click handler bound to one switch: for any button, it unchecks that switch, then cancels
 * the dialog.
 */
package info.android1.webview

import android.content.DialogInterface
import android.widget.Switch

class SwauthCancelListener(private val swauth: Switch) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        swauth.isChecked = false
        di.cancel()
    }
}
