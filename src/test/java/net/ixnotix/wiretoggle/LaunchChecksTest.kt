/*
 * Runs MainActivity's launch checks in order: runtime permissions, then background location, then
 * whether WireGuard is installed and its tunnel-control permission is held, then Location
 * Services. Each test opens fresh screens with mainScreenWith and answers prompts with answer or
 * dialog buttons. It reads the outcome through newDialogTitles and lastRequested. Permissions
 * granted on the shadow application last for the whole test, so a later screen sees grants made
 * for an earlier one.
 */
package net.ixnotix.wiretoggle

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.NEARBY_WIFI_DEVICES
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class LaunchChecksTest {

    /**
     * WireGuard's tunnel-control permission; granting or withholding it decides which WireGuard
     * dialog appears.
     */
    private val controlTunnels = "com.wireguard.android.permission.CONTROL_TUNNELS"

    /**
     * Dialogs already reported, so each newDialogTitles call returns only those shown since the
     * call before; JUnit makes a new instance per test, so it starts at zero.
     */
    private var seen = 0

    private fun newDialogTitles(): List<String> {
        val shown = ShadowDialog.getShownDialogs()
        // Every shown dialog must be an AlertDialog or the cast fails; e.g. with seen 1 and 3
        // shown, the second and third titles are returned and seen becomes 3.
        return shown.drop(seen).map { (it as AlertDialog).title }.also { seen = shown.size }
    }

    /**
     * Null when the screen asked for no permission, which proves no prompt was raised.
     */
    private fun lastRequested(main: MainActivity) = shadowOf(main).lastRequestedPermission?.requestedPermissions?.toList()

    /** Answers the last permission prompt as the system does, granting only [granted]. */
    private fun answer(main: MainActivity, vararg granted: String) {
        val request = shadowOf(main).lastRequestedPermission
        // Grants first, so permission checks the activity makes while handling the answer agree
        // with the results delivered.
        shadowOf(app).grantPermissions(*granted)
        // Any requested permission not in granted is reported denied, in request order; with no
        // names given, the whole request is denied.
        val results = request.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val answer = Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray())
        // Delivers the answer through Activity's own dispatch method, found by reflection, so it
        // arrives under the request code the activity used.
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, main, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, answer))
        // Runs work posted while handling the answer, such as showing the next dialog, before the
        // caller reads dialogs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun installWireGuard() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.wireguard.android" })

    @Test
    fun runtimePermissionsThenBackgroundLocation() {
        // With nothing granted, one request asks for all three; denying all shows only the
        // required-permissions dialog and no background-location step.
        val denied = mainScreenWith()
        assertEquals(listOf(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS, NEARBY_WIFI_DEVICES), lastRequested(denied))
        answer(denied)
        assertEquals(listOf("Permissions required"), newDialogTitles())

        val fineOnly = mainScreenWith()
        // Fine location alone leaves two required permissions missing, so both dialogs appear;
        // accepting the second asks for background location by itself.
        answer(fineOnly, ACCESS_FINE_LOCATION)
        assertEquals(listOf("Permissions required", "Background location needed"), newDialogTitles())
        latestDialog()!!.press(BUTTON_POSITIVE)
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), lastRequested(fineOnly))

        // Fine location from above plus nearby devices here leaves only notifications to request;
        // after granting it, declining background location raises no further request or dialog.
        shadowOf(app).grantPermissions(NEARBY_WIFI_DEVICES)
        val skipped = mainScreenWith()
        answer(skipped, POST_NOTIFICATIONS)
        assertEquals(listOf("Background location needed"), newDialogTitles())
        latestDialog()!!.press(BUTTON_NEGATIVE)
        assertEquals(emptyList<String>(), newDialogTitles())
        assertEquals(listOf(POST_NOTIFICATIONS), lastRequested(skipped))
    }

    @Test
    fun grantedFineLocationOnAndroid10GoesOnToBackgroundLocation() {
        val sdk = Build.VERSION.SDK_INT
        // Reports Android 10, where only fine location is requested before background location;
        // finally restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            val main = mainScreenWith()
            assertEquals(listOf(ACCESS_FINE_LOCATION), lastRequested(main))
            answer(main, ACCESS_FINE_LOCATION)
            assertEquals(listOf("Background location needed"), newDialogTitles())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun wireGuardControlIsAskedOnlyWhenInstalledAndNotHeld() {
        // All runtime permissions are granted so the checks reach the WireGuard step; without the
        // package the app warns and requests nothing.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS, NEARBY_WIFI_DEVICES, ACCESS_BACKGROUND_LOCATION)
        val notInstalled = mainScreenWith()
        assertEquals(listOf("WireGuard not installed"), newDialogTitles())
        assertNull(lastRequested(notInstalled))

        installWireGuard()
        val main = mainScreenWith()
        assertEquals(listOf("WireGuard tunnel control"), newDialogTitles())
        latestDialog()!!.press(BUTTON_POSITIVE)
        assertEquals(listOf(controlTunnels), lastRequested(main))
        // Denying tunnel control shows its own dialog; once the permission is held, a new screen
        // shows none.
        answer(main)
        assertEquals(listOf("WireGuard control permission denied"), newDialogTitles())

        shadowOf(app).grantPermissions(controlTunnels)
        mainScreenWith()
        assertEquals(emptyList<String>(), newDialogTitles())
    }

    @Test
    fun locationServicesOffOffersItsSettingsOnResume() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS, NEARBY_WIFI_DEVICES,
            ACCESS_BACKGROUND_LOCATION, controlTunnels)
        installWireGuard()
        // Only Location Services fails here; accepting its dialog opens the system location
        // settings.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val main = mainScreenWith()
        assertEquals(listOf("Location Services required"), newDialogTitles())
        latestDialog()!!.press(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).nextStartedActivity.action)

        // Location is still off, so a second screen raises the dialog again, and the negative
        // button just dismisses it.
        mainScreenWith()
        val later = latestDialog()!!
        later.press(BUTTON_NEGATIVE)
        assertFalse(later.isShowing)
    }
}
