/*
 * Shows the saved profiles in a list, lets the user add, edit, delete or enable each one, and
 * starts or stops the monitoring service. When the activity is created it runs a chain of
 * permission prompts: the foreground permissions, then background location, then WireGuard tunnel
 * control, each step started from the previous step's result callback. Profiles are reloaded from
 * ProfileStorage on every resume and whenever the editor returns. The stored running flag in
 * ServiceState sets the label of the service button.
 */
package net.ixnotix.wiretoggle

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import net.ixnotix.wiretoggle.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other use; onResume reads it and always runs after onCreate.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Created in setupRecyclerView; refreshList replaces its contents and never replaces the
     * adapter itself.
     */
    private lateinit var adapter: ProfileAdapter

    /**
     * Runs after the foreground request; background location is chained unless fine location
     * came back denied (it is absent when already held), so a denial ends the chain here.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val allGranted = results.values.all { it }
        // The dialog shows if any requested permission was denied. If only POST_NOTIFICATIONS or
        // NEARBY_WIFI_DEVICES is denied, the dialog appears and the chain still continues, because
        // only the fine-location entry gates it.
        if (!allGranted) {
            AlertDialog.Builder(this)
                .setTitle("Permissions required")
                .setMessage(
                    "WireToggle needs location permission to read the Wi-Fi SSID " +
                    "and notification permission to show its status. " +
                    "Without these it cannot match Wi-Fi profiles."
                )
                .setPositiveButton("OK", null)
                .show()
        }
        // Background location must be requested separately — chain it after foreground
        if (results[Manifest.permission.ACCESS_FINE_LOCATION] != false) {
            requestBackgroundLocationIfNeeded()
        }
    }

    /**
     * Launchers are registered as fields, during construction, so they exist before the activity
     * starts. The result is ignored, so the chain moves on to tunnel control whether background
     * location was granted or denied.
     */
    private val bgLocationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        requestControlTunnelsIfNeeded()
    }

    /**
     * A denial only shows an explanation and nothing is retried. The next request happens only
     * when the chain runs again from onCreate.
     */
    private val controlTunnelsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            AlertDialog.Builder(this)
                .setTitle("WireGuard control permission denied")
                .setMessage(
                    "WireToggle needs the \"Control Tunnels\" permission from WireGuard " +
                    "to activate/deactivate tunnels automatically.\n\n" +
                    "Without it, WireToggle can detect Wi-Fi changes but cannot switch tunnels.\n\n" +
                    "Please re-open the app and grant this permission."
                )
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /**
     * Any result from the editor, including a cancel, reloads the list.
     */
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { refreshList() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        setupRecyclerView()

        // Passing null opens the editor with no profile id extra, which creates a new profile.
        binding.fabAddProfile.setOnClickListener { openEditProfile(null) }
        binding.btnToggleService.setOnClickListener { toggleService() }

        // The chain runs on every onCreate, not on resume. Permissions that are already held are
        // skipped at each step.
        requestPermissionsIfNeeded()
    }

    /**
     * This runs on every return to the foreground, including from the editor and Location
     * settings. While Location Services stay off, the location dialog reappears on each resume.
     */
    override fun onResume() {
        super.onResume()
        refreshList()
        updateServiceButton()
        checkLocationServices()
    }

    private fun setupRecyclerView() {
        // The toggle changes the same Profile object the adapter holds, then saves it. No list
        // reload is needed for the row to stay consistent.
        adapter = ProfileAdapter(
            profiles = mutableListOf(),
            onEditClick = { profile -> openEditProfile(profile) },
            onDeleteClick = { profile -> confirmDelete(profile) },
            onToggleEnabled = { profile, enabled ->
                profile.enabled = enabled
                ProfileStorage.upsertProfile(this, profile)
            }
        )
        binding.rvProfiles.layoutManager = LinearLayoutManager(this)
        binding.rvProfiles.adapter = adapter
    }

    private fun refreshList() {
        adapter.updateProfiles(ProfileStorage.getProfiles(this))
    }

    private fun openEditProfile(profile: Profile?) {
        val intent = Intent(this, EditProfileActivity::class.java).apply {
            // Only an existing profile adds its id. The editor sees a missing extra as a request
            // to create a profile.
            profile?.let { putExtra(EditProfileActivity.EXTRA_PROFILE_ID, it.id) }
        }
        editLauncher.launch(intent)
    }

    private fun confirmDelete(profile: Profile) {
        AlertDialog.Builder(this)
            .setTitle("Delete profile")
            .setMessage("Delete '${profile.name}'?")
            .setPositiveButton("Delete") { _, _ ->
                ProfileStorage.deleteProfile(this, profile.id)
                // The list is reloaded from storage after deletion so the adapter drops the
                // removed row.
                refreshList()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun updateServiceButton() {
        // The label follows the stored flag, not a check of whether the service is actually alive.
        val running = ServiceState.isRunning(this)
        binding.btnToggleService.text = if (running) "Stop Monitoring" else "Start Monitoring"
    }

    /**
     * The flag is flipped right after the start or stop call, so it records the request. For
     * example, when running is true, the service is stopped, the flag is set to false, and the
     * label becomes "Start Monitoring".
     */
    private fun toggleService() {
        if (ServiceState.isRunning(this)) {
            stopService(WireToggleService.stopIntent(this))
            ServiceState.setRunning(this, false)
        } else {
            // ContextCompat uses startForegroundService on API 26 and above and plain startService
            // below that.
            ContextCompat.startForegroundService(this, WireToggleService.startIntent(this))
            ServiceState.setRunning(this, true)
        }
        updateServiceButton()
    }

    private fun checkLocationServices() {
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // API 28 and above can query LocationManager directly. Older versions read LOCATION_MODE,
        // where a missing setting defaults to OFF and so counts as disabled.
        val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF
        }
        if (!enabled) {
            AlertDialog.Builder(this)
                .setTitle("Location Services required")
                .setMessage(
                    "Android hides Wi-Fi SSIDs from all apps when Location Services is off.\n\n" +
                    "WireToggle needs Location Services ENABLED (not just the app permission) " +
                    "to detect which Wi-Fi network you're connected to.\n\n" +
                    "Go to Settings → Location and turn it on."
                )
                .setPositiveButton("Open Location Settings") { _, _ ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                .setNegativeButton("Later", null)
                .show()
        }
    }

    /**
     * This collects only the permissions not yet held. For example, on API 34 with fine location
     * already granted, needed becomes [POST_NOTIFICATIONS, NEARBY_WIFI_DEVICES]. The result map
     * then has no fine-location key, so `!= false` is true and the chain continues.
     */
    private fun requestPermissionsIfNeeded() {
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                needed += Manifest.permission.POST_NOTIFICATIONS
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)
                != PackageManager.PERMISSION_GRANTED) {
                needed += Manifest.permission.NEARBY_WIFI_DEVICES
            }
        }
        if (needed.isNotEmpty()) {
            permissionLauncher.launch(needed.toTypedArray())
            // Return here because the launcher callback continues the chain. Falling through would
            // start the next step twice.
            return
        }
        requestBackgroundLocationIfNeeded()
    }

    private fun requestBackgroundLocationIfNeeded() {
        // Below API 29 there is no separate background-location permission, so the chain goes
        // straight to tunnel control.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requestControlTunnelsIfNeeded()
            return
        }
        val alreadyGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (alreadyGranted) {
            requestControlTunnelsIfNeeded()
            return
        }
        // Choosing "Skip" ends the chain, and tunnel control is not requested until the next
        // onCreate.
        AlertDialog.Builder(this)
            .setTitle("Background location needed")
            .setMessage(
                "To switch tunnels automatically when you leave the app, " +
                "WireToggle needs \"Allow all the time\" location access.\n\n" +
                "On the next screen, choose \"Allow all the time\"."
            )
            .setPositiveButton("Continue") { _, _ ->
                bgLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
            .setNegativeButton("Skip", null)
            .show()
    }

    private fun requestControlTunnelsIfNeeded() {
        // Check WireGuard is installed before prompting
        try {
            // Throws NameNotFoundException when the package is not found. The catch then stops the
            // chain, so no tunnel-control prompt is shown.
            packageManager.getPackageInfo("com.wireguard.android", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            AlertDialog.Builder(this)
                .setTitle("WireGuard not installed")
                .setMessage("WireToggle requires the WireGuard app to be installed on this device. Please install WireGuard from the Play Store.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // This custom permission is checked and requested by name like any platform permission.
        val permission = "com.wireguard.android.permission.CONTROL_TUNNELS"
        val alreadyGranted = ContextCompat.checkSelfPermission(
            this, permission
        ) == PackageManager.PERMISSION_GRANTED

        // When the permission is already granted nothing is shown, and the chain ends here.
        if (!alreadyGranted) {
            AlertDialog.Builder(this)
                .setTitle("WireGuard tunnel control")
                .setMessage(
                    "WireToggle needs permission to control WireGuard tunnels.\n\n" +
                    "On the next screen, tap \"Allow\" to let WireToggle activate and " +
                    "deactivate your VPN tunnels automatically."
                )
                .setPositiveButton("Continue") { _, _ ->
                    controlTunnelsLauncher.launch(permission)
                }
                .setNegativeButton("Skip", null)
                .show()
        }
    }
}
