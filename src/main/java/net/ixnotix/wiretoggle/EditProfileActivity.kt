/*
 * Shows a form for a Profile, filled from stored profiles when the id extra matches one, and saves
 * the result through ProfileStorage.upsertProfile. onCreate loads the match into existingProfile
 * before it sets the title and listeners. saveProfile reads the form and validates it, then copies
 * existingProfile, or a blank Profile, so an edited profile keeps its other fields. Checking
 * Mobile Default disables and clears the SSID field, and saving then stores a null SSID.
 */
package net.ixnotix.wiretoggle

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.ixnotix.wiretoggle.databinding.ActivityEditProfileBinding

/**
 * Creates or edits a [Profile].
 *
 * When [EXTRA_PROFILE_ID] is present the corresponding profile is
 * pre-populated for editing.
 */
class EditProfileActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_PROFILE_ID = "profile_id"
    }

    private lateinit var binding: ActivityEditProfileBinding
    private var existingProfile: Profile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Load existing profile if editing
        val profileId = intent.getStringExtra(EXTRA_PROFILE_ID)
        if (profileId != null) {
            // If the id matches no stored profile, existingProfile stays null and the screen acts
            // as New Profile, saving a profile built from a blank base.
            existingProfile = ProfileStorage.getProfiles(this).find { it.id == profileId }
            existingProfile?.let { populateForm(it) }
        }

        supportActionBar?.title =
            if (existingProfile == null) "New Profile" else "Edit Profile"

        // Disable SSID field when mobile default is checked
        binding.checkboxMobileDefault.setOnCheckedChangeListener { _, checked ->
            binding.tilSsid.isEnabled = !checked
            // Clearing here does not change what is saved, since saveProfile discards the SSID
            // whenever the box is checked.
            if (checked) binding.etSsid.setText("")
        }

        binding.btnSave.setOnClickListener { saveProfile() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun populateForm(profile: Profile) {
        binding.etName.setText(profile.name)
        binding.etTunnelName.setText(profile.tunnelName)
        binding.checkboxMobileDefault.isChecked = profile.isMobileDefault
        if (!profile.isMobileDefault) {
            binding.etSsid.setText(profile.ssid)
        }
        binding.tilSsid.isEnabled = !profile.isMobileDefault
    }

    private fun saveProfile() {
        val name = binding.etName.text.toString().trim()
        val tunnelName = binding.etTunnelName.text.toString().trim()
        val isMobile = binding.checkboxMobileDefault.isChecked
        // Blank SSID text becomes null: for example, "  " trims to empty and maps to null, which
        // the SSID check below rejects when Mobile Default is unchecked.
        val ssid = if (isMobile) null
                   else binding.etSsid.text.toString().trim().ifEmpty { null }

        // Checks run in order and stop at the first failure, and earlier errors are cleared first,
        // so only one field shows an error at a time.
        binding.tilName.error = null
        binding.tilTunnelName.error = null
        binding.tilSsid.error = null
        if (name.isEmpty()) {
            binding.tilName.error = "Name is required"
            return
        }
        if (tunnelName.isEmpty()) {
            binding.tilTunnelName.error = "Tunnel name is required"
            return
        }
        if (!isMobile && ssid == null) {
            binding.tilSsid.error = "Enter an SSID or check 'Mobile Default'"
            return
        }

        // Copying from existingProfile keeps its id and any fields not set below, so the saved
        // profile carries the same id as the one loaded.
        val base = existingProfile ?: Profile(name = "", tunnelName = "")
        val profile = base.copy(name = name, tunnelName = tunnelName, ssid = if (isMobile) null else ssid)

        ProfileStorage.upsertProfile(this, profile)
        Toast.makeText(this, "Profile saved", Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK)
        finish()
    }
}
