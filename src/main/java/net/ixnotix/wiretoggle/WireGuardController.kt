/*
 * Asks the WireGuard app to bring tunnels up or down by sending broadcasts limited to its package,
 * carrying the tunnel name as an extra. activate and deactivate skip blank names. switchTo and
 * deactivateAll collect the tunnel names from profiles and drop duplicates, and switchTo sends
 * every down broadcast before the single up. Send failures are only logged, so callers get no
 * result.
 */
package net.ixnotix.wiretoggle

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Controls WireGuard tunnels via broadcast intents addressed to the WireGuard package.
 */
object WireGuardController {

    private const val TAG = "WireGuardController"
    private const val WG_PACKAGE = "com.wireguard.android"
    private const val ACTION_UP   = "com.wireguard.android.action.SET_TUNNEL_UP"
    private const val ACTION_DOWN = "com.wireguard.android.action.SET_TUNNEL_DOWN"
    private const val EXTRA_NAME  = "tunnel"

    fun activate(context: Context, tunnelName: String) {
        if (tunnelName.isBlank()) {
            Log.w(TAG, "activate() called with blank tunnel name — skipping")
            return
        }
        Log.i(TAG, "Activating tunnel: $tunnelName")
        sendIntent(context, ACTION_UP, tunnelName)
    }

    fun deactivate(context: Context, tunnelName: String) {
        if (tunnelName.isBlank()) return
        Log.i(TAG, "Deactivating tunnel: $tunnelName")
        sendIntent(context, ACTION_DOWN, tunnelName)
    }

    /**
     * Example: tunnels ["home","work","home",""] with target "work" send one down for "home", none
     * for the blank, then up for "work"; the target is never sent down.
     */
    fun switchTo(context: Context, targetTunnel: String, allProfiles: List<Profile>) {
        Log.i(TAG, "Switching to: $targetTunnel")
        allProfiles
            .map { it.tunnelName }
            .distinct()
            .filter { it != targetTunnel && it.isNotBlank() }
            .forEach { deactivate(context, it) }
        activate(context, targetTunnel)
    }

    fun deactivateAll(context: Context, profiles: List<Profile>) {
        profiles
            .map { it.tunnelName }
            .distinct()
            .filter { it.isNotBlank() }
            .forEach { deactivate(context, it) }
    }

    private fun sendIntent(context: Context, action: String, tunnelName: String) {
        val intent = Intent(action).apply {
            // setPackage restricts delivery to receivers inside the WireGuard app.
            setPackage(WG_PACKAGE)
            putExtra(EXTRA_NAME, tunnelName)
        }
        // Catching here lets a loop in switchTo or deactivateAll continue with the remaining
        // tunnels after one send fails.
        try {
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send intent $action for $tunnelName", e)
        }
    }
}
