package net.ixnotix.wiretoggle

import android.content.Context

/**
 * Tiny helper to read/write the "is the service running?" flag from
 * SharedPreferences.
 */
object ServiceState {

    private const val PREFS = "service_state"
    private const val KEY   = "running"

    /**
     * Returns false if the flag has never been written.
     */
    fun isRunning(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setRunning(ctx: Context, running: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, running).apply()
    }
}
