/*
 * Click handler that cancels the dialog; cancel() also runs any registered cancel listener.
 */
package info.android1.webview

import android.content.DialogInterface

object ShortcutWarningCancelListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.cancel()
    }
    
}
