/*
 * Listens for device boot broadcasts and, for either boot action, starts WireToggleService in the
 * foreground with the intent that service builds; every other action returns without doing
 * anything.
 */
package net.ixnotix.wiretoggle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * BroadcastReceiver that auto-starts [WireToggleService] after the device
 * boots (BOOT_COMPLETED or QUICKBOOT_POWERON).
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != "android.intent.action.QUICKBOOT_POWERON"
        ) return

        Log.i(TAG, "Boot completed — starting WireToggleService")
        // ContextCompat chooses startForegroundService or startService depending on the platform
        // level.
        ContextCompat.startForegroundService(context, WireToggleService.startIntent(context))
    }

    companion object {
        private const val TAG = "BootReceiver"
    }
}
