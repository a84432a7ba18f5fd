/*
 * Runs as a foreground service that watches Wi-Fi connectivity and, whenever the connected SSID
 * changes, resolves a profile through ProfileStorage and asks WireGuardController to switch to
 * that profile's tunnel. Two event sources feed one path: a runtime receiver for
 * NETWORK_STATE_CHANGED_ACTION and a ConnectivityManager callback limited to Wi-Fi transport. Each
 * resolves an SSID and calls handleSsid, or calls onWifiLost. Those two synchronized methods share
 * currentSsid, so repeated reports of the same network are dropped and only real transitions reach
 * onNetworkChanged. onCreate must run before monitoring starts, and the ongoing notification
 * doubles as the status display.
 */
package net.ixnotix.wiretoggle

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that monitors Wi-Fi network changes and automatically
 * switches to the correct WireGuard profile.
 *
 * Detection strategy (two complementary methods):
 *   1. [WifiManager.getConnectionInfo] — works on older ROMs
 *   2. [NetworkCapabilities.getTransportInfo] — modern API
 */
class WireToggleService : Service() {

    /**
     * Intent factories for callers; ACTION_STOP is handled in onStartCommand, and stopIntent also
     * backs the notification's Stop button.
     */
    companion object {
        private const val TAG = "WireToggleService"
        private const val CHANNEL_ID = "wiretoggle_service"
        /**
         * The same id is used by startForeground and updateNotification, so status updates replace
         * the foreground notification instead of adding a second one.
         */
        private const val NOTIF_ID = 1

        const val ACTION_START = "net.ixnotix.wiretoggle.action.START"
        const val ACTION_STOP  = "net.ixnotix.wiretoggle.action.STOP"

        fun startIntent(context: Context) =
            Intent(context, WireToggleService::class.java).apply { action = ACTION_START }

        fun stopIntent(context: Context) =
            Intent(context, WireToggleService::class.java).apply { action = ACTION_STOP }
    }

    /**
     * Both managers are assigned in onCreate; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cm: ConnectivityManager
    private lateinit var wifiManager: WifiManager
    /**
     * A non-null callback also serves as the "monitoring active" flag that startMonitoring checks
     * and stopMonitoring clears.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Registered at runtime (not via manifest) for NETWORK_STATE_CHANGED_ACTION.
     */
    private var wifiReceiver: BroadcastReceiver? = null

    /**
     * Last SSID passed to onNetworkChanged; null means no Wi-Fi is known, either before the first
     * detection or after a loss.
     */
    private var currentSsid: String? = null

    override fun onCreate() {
        super.onCreate()
        cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        createNotificationChannel()
    }

    /**
     * A START_STICKY restart delivers a null intent, whose action is not ACTION_STOP, so it falls
     * through and restarts monitoring; any action other than STOP starts monitoring as well.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopMonitoring()
            // Removes the notification before stopSelf; onDestroy then calls stopMonitoring again,
            // which does nothing because both fields are already null.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Foreground service types: location + connected device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the foreground service is started with both the location and
            // connected-device types combined.
            startForeground(
                NOTIF_ID,
                buildNotification("Monitoring network…"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            )
        } else {
            startForeground(NOTIF_ID, buildNotification("Monitoring network…"))
        }

        // Marked running before monitoring begins and cleared again in onDestroy.
        ServiceState.setRunning(this, true)
        startMonitoring()

        // START_STICKY: if the OS kills the service, it will be restarted
        // automatically (with null intent).
        return START_STICKY
    }

    /**
     * Returning null means clients cannot bind; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        stopMonitoring()
        ServiceState.setRunning(this, false)
        super.onDestroy()
    }

    // ── Diagnostics helper ────────────────────────────────────────────────────

    private fun logDiagnostics() {
        val pm = packageManager
        val pkg = packageName
        val hasFineLoc = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pkg) == PackageManager.PERMISSION_GRANTED
        // Below Q or TIRAMISU the permission does not exist, so the check reports true.
        val hasBgLoc   = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            pm.checkPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, pkg) == PackageManager.PERMISSION_GRANTED
        val hasNearby  = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            pm.checkPermission(Manifest.permission.NEARBY_WIFI_DEVICES, pkg) == PackageManager.PERMISSION_GRANTED

        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Below P this log line always reports true, whereas isLocationEnabled reads the secure
        // setting instead.
        val locationOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
                         else true
        val gpsOn     = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        Log.i(TAG, "=== Diagnostics ===")
        Log.i(TAG, "ACCESS_FINE_LOCATION=$hasFineLoc ACCESS_BACKGROUND_LOCATION=$hasBgLoc NEARBY_WIFI_DEVICES=$hasNearby")
        Log.i(TAG, "LocationEnabled=$locationOn GPS=$gpsOn Network=$networkOn")
        @Suppress("DEPRECATION")
        Log.i(TAG, "WifiEnabled=${wifiManager.isWifiEnabled}")
        val ci = @Suppress("DEPRECATION") wifiManager.connectionInfo
        Log.i(TAG, "connectionInfo: ssid=${ci?.ssid} bssid=${ci?.bssid} netId=${ci?.networkId}")
    }

    // ── Monitoring ────────────────────────────────────────────────────────────

    private fun startMonitoring() {
        // onStartCommand runs on every start request, so this guard prevents registering the
        // receiver and callback twice.
        if (networkCallback != null) return

        // ── 1. Runtime BroadcastReceiver: STATE_CHANGE ────────────────────────
        // NETWORK_STATE_CHANGED_ACTION triggers a re-check of the current SSID.
        wifiReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                when (intent.action) {
                    WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                        val ssid = wifiSsid()
                        Log.d(TAG, "NETWORK_STATE_CHANGED ssid=$ssid")
                        if (ssid != null) handleSsid(ssid)
                        else {
                            // ssid == null: either mobile data or Wi-Fi fully disconnected/disabled.
                            // Wi-Fi disabled, or networkId == -1 (not associated) → mobile; fall back immediately.
                            val wifiStillOn = wifiManager.isWifiEnabled && run {
                                val ci = @Suppress("DEPRECATION") wifiManager.connectionInfo
                                ci == null || ci.networkId != -1
                            }
                            if (!wifiStillOn) onWifiLost()
                        }
                    }
                }
            }
        }
        // The filter holds only NETWORK_STATE_CHANGED_ACTION, which is the only action the when
        // branch handles.
        ContextCompat.registerReceiver(
            this,
            wifiReceiver!!,
            IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION),
            ContextCompat.RECEIVER_EXPORTED
        )

        // ── 2. ConnectivityManager NetworkCallback ────────────────────────────
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        // On S and later, location-sensitive WifiInfo fields are redacted unless the callback is
        // built with FLAG_INCLUDE_LOCATION_INFO.
        networkCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            makeCallbackApi31()
        } else {
            makeCallbackLegacy()
        }
        // Because the request is limited to Wi-Fi transport, onLost in either callback reports the
        // loss of a Wi-Fi network.
        cm.registerNetworkCallback(request, networkCallback!!)
        Log.i(TAG, "Network monitoring started (API ${Build.VERSION.SDK_INT})")

        // ── 3. Diagnostic log ─────────────────────────────────────────────────
        logDiagnostics()

        // ── 4. Initial check: are we already connected on service start? ──────
        val initialSsid = wifiSsid()
        // Covers a connection that exists before registration; if a callback later reports the
        // same SSID, handleSsid ignores it. If Wi-Fi is not connected, nothing is applied yet.
        if (initialSsid != null) {
            Log.i(TAG, "Already connected to Wi-Fi on start: $initialSsid")
            handleSsid(initialSsid)
        }
    }

    private fun stopMonitoring() {
        wifiReceiver?.let {
            // Failures are swallowed so that stopping always completes, and the fields are nulled
            // regardless, so the next startMonitoring registers fresh objects.
            try { unregisterReceiver(it) } catch (_: Exception) {}
            wifiReceiver = null
        }
        networkCallback?.let {
            try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {}
            networkCallback = null
        }
    }

    // ── API 31+ callback ──────────────────────────────────────────────────────

    private fun makeCallbackApi31(): ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // ── Try #1: transportInfo (available with location + manifest entries) ──
                val ssidFromTransport = (caps.transportInfo as? WifiInfo)?.ssid
                Log.d(TAG, "onCapabilitiesChanged transportInfo.ssid=$ssidFromTransport")
                val ssid = ssidFromTransport.takeIfRealSsid()

                // ── Try #2: fallback via getConnectionInfo ──
                // If transportInfo doesn't yield a valid SSID we try the older API directly.
                val resolvedSsid = ssid ?: wifiSsid()
                if (resolvedSsid != null) {
                    handleSsid(resolvedSsid)
                }
            }
            // Does nothing when currentSsid is already null.
            override fun onLost(network: Network) = onWifiLost()
        }

    // ── Legacy callback (API < 31) ────────────────────────────────────────────

    private fun makeCallbackLegacy(): ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    val ssid = wifiSsid()
                    Log.d(TAG, "onCapabilitiesChanged (legacy) ssid=$ssid")
                    if (ssid != null) handleSsid(ssid)
                }
            }
            override fun onLost(network: Network) = onWifiLost()
        }

    // ── Wi-Fi query ───────────────────────────────────────────────────────────

    /**
     * Returns the SSID of the currently connected Wi-Fi network, or null if
     * not connected / not available.
     * NOTE: requires system "Location Services" to be ON.  If it is OFF,
     * Android returns "<unknown ssid>" and we return null here (with a warning).
     */
    @Suppress("DEPRECATION")
    private fun wifiSsid(): String? {
        val info = wifiManager.connectionInfo

        val raw = info?.ssid  // must use ?. because info is nullable
        Log.d(TAG, "wifiSsid() raw=$raw bssid=${info?.bssid} netId=${info?.networkId}")

        return raw.takeIfRealSsid()
    }

    /**
     * Returns the name if the receiver is a real SSID, null otherwise.
     * Logs a clear warning when Android returns a blank SSID or the placeholder
     * "<unknown ssid>" while Location Services is OFF.
     */
    private fun String?.takeIfRealSsid(): String? {
        // Strips one quote from each end, so "\"Home\"" becomes Home; blank values and the
        // placeholder become null.
        val cleaned = this?.removePrefix("\"")?.removeSuffix("\"")
        return when {
            cleaned == null -> null
            cleaned.isBlank() || cleaned == "<unknown ssid>" -> {
                // As a side effect, every caller that hits a blank or placeholder SSID while
                // location is off rewrites the notification text.
                if (!isLocationEnabled()) {
                    Log.w(TAG, "SSID unavailable: system Location Services is OFF — enable it in Settings")
                    updateNotification("⚠ Enable Location Services to detect Wi-Fi SSIDs")
                } else {
                    Log.d(TAG, "SSID is unknown/blank despite location being on")
                }
                null
            }
            else -> cleaned
        }
    }

    /** Returns true if system-level Location Services is enabled. */
    private fun isLocationEnabled(): Boolean {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            // Below P, the secure LOCATION_MODE setting is read; if the setting is missing, it
            // defaults to OFF, so location counts as disabled.
            @Suppress("DEPRECATION")
            Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) !=
                Settings.Secure.LOCATION_MODE_OFF
        }
    }

    /**
     * Locks on the service instance, so receiver and callback events, which may arrive on
     * different threads, update currentSsid and switch tunnels one at a time.
     */
    @Synchronized
    private fun handleSsid(ssid: String) {
        // Example: the callback and the receiver both report Home; the second call returns here
        // without switching.
        if (ssid == currentSsid) return
        currentSsid = ssid
        Log.i(TAG, "Wi-Fi connected: $ssid")
        onNetworkChanged(ssid)
    }

    @Synchronized
    private fun onWifiLost() {
        // Only a transition from a known SSID triggers the fallback, so a service that starts on
        // mobile data applies nothing until some Wi-Fi is first seen and then lost.
        if (currentSsid == null) return
        Log.i(TAG, "Wi-Fi lost — switching to default/mobile profile")
        currentSsid = null
        onNetworkChanged(null)
    }

    /**
     * Core decision: find the matching profile and switch tunnels.
     *
     * @param connectedSsid  The currently connected SSID, or null for mobile data.
     */
    private fun onNetworkChanged(connectedSsid: String?) {
        val profiles = ProfileStorage.getProfiles(this)
        // A null SSID is passed straight through for the mobile case, and the full profile list
        // goes to switchTo along with the chosen tunnel.
        val profile = ProfileStorage.resolveProfile(this, connectedSsid)

        // With no match, tunnels are left untouched; currentSsid is already updated, so the same
        // SSID is not retried until the network changes.
        if (profile == null) {
            Log.w(TAG, "No matching profile found for SSID=$connectedSsid")
            updateNotification("No profile for: ${connectedSsid ?: "mobile"}")
            return
        }

        Log.i(TAG, "Applying profile '${profile.name}' (tunnel=${profile.tunnelName})")
        WireGuardController.switchTo(this, profile.tunnelName, profiles)
        updateNotification("Active: ${profile.name}")
    }

    // ── Notification ──────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // The low-importance channel keeps the persistent notification quiet; creating a channel
        // whose id already exists does not duplicate it.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "WireToggle Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Persistent notification for WireToggle network monitor"
        }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): android.app.Notification {
        // Distinct request codes 0 and 1 keep the open and stop PendingIntents separate;
        // FLAG_UPDATE_CURRENT refreshes them each time the notification is rebuilt.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Tapping Stop delivers ACTION_STOP to onStartCommand, which tears down monitoring and the
        // service.
        val stopPending = PendingIntent.getService(
            this, 1,
            stopIntent(this),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("WireToggle")
            .setContentText(text)
            .setContentIntent(openIntent)
            .addAction(android.R.drawable.ic_media_pause, "Stop", stopPending)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notifying with NOTIF_ID replaces the text of the running foreground notification.
        manager.notify(NOTIF_ID, buildNotification(text))
    }
}
