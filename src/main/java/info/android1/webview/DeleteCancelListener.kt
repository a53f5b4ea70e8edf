/*
 * Singleton click handler that cancels the dialog it receives for any button.
 */
package info.android1.webview

import android.content.DialogInterface

object DeleteCancelListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.cancel()
    }
}
