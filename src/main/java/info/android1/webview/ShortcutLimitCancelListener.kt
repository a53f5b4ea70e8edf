/*
 * Stateless singleton listener: a click cancels its dialog, so one instance can serve several
 * dialogs.
 */
package info.android1.webview

import android.content.DialogInterface

object ShortcutLimitCancelListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.cancel()
    }
    
}
