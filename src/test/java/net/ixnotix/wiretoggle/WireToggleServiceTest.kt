/*
 * Runs WireToggleService under Robolectric with three stored profiles and fakes Wi-Fi,
 * connectivity callbacks and location state. It checks which tunnel commands reach WireGuard and
 * what the notification says. Events arrive as NETWORK_STATE_CHANGED broadcasts or as direct calls
 * on the registered network callback. tunnelCommands reads and then clears the broadcasts sent to
 * the WireGuard package, so each call sees only new commands. Start, stop, notification and boot
 * handling are covered too.
 */
package net.ixnotix.wiretoggle

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WireToggleServiceTest {

    private val home = Profile(name = "Home", tunnelName = "home-wg", ssid = "HomeNet")
    private val office = Profile(name = "Office", tunnelName = "office-wg", ssid = "Office")
    private val mobile = Profile(name = "Mobile", tunnelName = "mobile-wg")
    private val wifi = app.getSystemService(WifiManager::class.java)
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)

    /**
     * Stored order is home, office, mobile; expected DOWN commands follow it and skip the target.
     */
    @Before
    fun storeProfiles() = ProfileStorage.saveProfiles(app, mutableListOf(home, office, mobile))

    private fun wifiInfo(ssid: String) = ShadowWifiInfo.newInstance().also {
        Shadow.extract<ShadowWifiInfo>(it).setSSID(ssid)
    }

    private fun connectTo(ssid: String) = shadowOf(wifi).setConnectionInfo(wifiInfo(ssid))

    /**
     * Creates the service, then delivers one start command with start id 1.
     */
    private fun startService() =
        Robolectric.buildService(WireToggleService::class.java, WireToggleService.startIntent(app)).create().startCommand(0, 1)

    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** What the app told WireGuard since the last call, as "UP tunnel" or "DOWN tunnel". */
    private fun tunnelCommands(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        // E.g. an action ending "_DOWN" with tunnel extra "home-wg" gives "DOWN home-wg".
        val sent = shadowOf(app).broadcastIntents.filter { it.`package` == "com.wireguard.android" }
            .map { it.action!!.substringAfterLast('_') + " " + it.getStringExtra("tunnel") }
        shadowOf(app).clearBroadcastIntents()
        return sent
    }

    private fun reportWifiState() {
        // Makes the service re-read the connected SSID from WifiManager.
        app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mainScreenButtonStartsAndStopsMonitoring() {
        val main = mainScreenWith(home)
        val button = main.findViewById<android.widget.Button>(R.id.btnToggleService)!!
        assertEquals("Start Monitoring", button.text.toString())
        button.performClick()
        // The button starts the service with the start action and flips its label; a second press
        // stops it.
        val started = shadowOf(app).nextStartedService
        assertEquals(WireToggleService::class.java.name, started.component!!.className)
        assertEquals(WireToggleService.ACTION_START, started.action)
        assertEquals("Stop Monitoring", button.text.toString())
        button.performClick()
        assertEquals(WireToggleService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("Start Monitoring", button.text.toString())
    }

    @Test
    fun startGoesForegroundRegistersOnceAndActsOnTheConnectedSsid() {
        connectTo("HomeNet")
        val controller = startService()
        val service = controller.get()
        assertEquals("Monitoring network…", shadowOf(service).lastForegroundNotification
            .extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(ServiceState.isRunning(app))
        // On start the service acts on the current SSID: every other tunnel goes down, then Home
        // comes up, and the notification names it.
        assertEquals(listOf("DOWN office-wg", "DOWN mobile-wg", "UP home-wg"), tunnelCommands())
        assertEquals("Active: Home", notificationText())
        // A second start command must not add a callback or receiver or resend commands.
        controller.startCommand(0, 2)
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        assertEquals(1, shadowOf(app).registeredReceivers.count {
            it.intentFilter.hasAction(WifiManager.NETWORK_STATE_CHANGED_ACTION) })
        assertEquals(emptyList<String>(), tunnelCommands())
    }

    @Test
    fun wifiSsidSwitchesToItsProfileOnce() {
        startService()
        connectTo("Office")
        reportWifiState()
        // The same SSID reported twice yields one set of commands.
        reportWifiState()
        assertEquals(listOf("DOWN home-wg", "DOWN mobile-wg", "UP office-wg"), tunnelCommands())
        assertEquals("Active: Office", notificationText())

        // Without Mobile nothing matches Cafe, so no commands are sent and the notification says
        // so; this depends on storage being read when the event arrives.
        ProfileStorage.saveProfiles(app, mutableListOf(home, office))
        val caps = ShadowNetworkCapabilities.newInstance()
        Shadow.extract<ShadowNetworkCapabilities>(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        Shadow.extract<ShadowNetworkCapabilities>(caps).setTransportInfo(wifiInfo("Cafe"))
        shadowOf(connectivity).networkCallbacks.single().onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps)
        assertEquals(emptyList<String>(), tunnelCommands())
        assertEquals("No profile for: Cafe", notificationText())
    }

    @Test
    fun wifiLostFallsBackOnceToMobileDefault() {
        connectTo("HomeNet")
        startService()
        tunnelCommands()
        val callback = shadowOf(connectivity).networkCallbacks.single()
        callback.onLost(ShadowNetwork.newInstance(1))
        // Losing Wi-Fi twice switches to the mobile default once.
        callback.onLost(ShadowNetwork.newInstance(1))
        assertEquals(listOf("DOWN home-wg", "DOWN office-wg", "UP mobile-wg"), tunnelCommands())
        assertEquals("Active: Mobile", notificationText())
    }

    @Test
    fun hiddenSsidWithLocationOffAsksToEnableIt() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // The hidden-SSID value with Location off makes the service warn instead of switching.
        connectTo("<unknown ssid>")
        startService()
        assertEquals("⚠ Enable Location Services to detect Wi-Fi SSIDs", notificationText())
        assertEquals(emptyList<String>(), tunnelCommands())
    }

    @Test
    fun notificationStopActionEndsMonitoring() {
        val controller = startService()
        val stop = shadowOf(controller.get()).lastForegroundNotification.actions.single { it.title == "Stop" }
        // Re-delivers the Stop action's intent; the service stops itself and drops its network
        // callback, and after destroy it is no longer marked running.
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        controller.destroy()
        assertFalse(ServiceState.isRunning(app))
    }

    @Test
    fun bootStartsTheServiceAndOtherBroadcastsDoNot() {
        // Both boot actions, sent as ordinary broadcasts, start the service; another action given
        // straight to BootReceiver starts nothing.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")) {
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(WireToggleService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun switchTakesDownEachOtherNamedTunnelOnceAndSkipsBlankNames() {
        // Office shares home-wg and one name is blank, so switching to mobile-wg downs home-wg
        // once and skips the blank; an empty target sends no UP and downs every named tunnel.
        val profiles = listOf(home, office.copy(tunnelName = "home-wg"), mobile, mobile.copy(tunnelName = " "))
        WireGuardController.switchTo(app, "mobile-wg", profiles)
        assertEquals(listOf("DOWN home-wg", "UP mobile-wg"), tunnelCommands())
        WireGuardController.switchTo(app, "", profiles)
        assertEquals(listOf("DOWN home-wg", "DOWN mobile-wg"), tunnelCommands())
    }
}
