/*
 * Singleton click handler that cancels the clicked dialog, ignoring which button fired.
 */
package info.android1.webview

import android.content.DialogInterface

object PasswordProtectCancelListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.cancel()
    }
    
}
