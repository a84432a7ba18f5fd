/*
 * Tests the profile list on MainActivity together with the EditProfileActivity form. Rows must
 * mirror stored profiles, and the add and edit buttons open the form for a result. Saving the form
 * writes to ProfileStorage, and returning the result lets the list refresh. Each test seeds
 * storage through mainScreenWith and drives views through binding objects. It then checks both the
 * screen and the stored list.
 */
package net.ixnotix.wiretoggle

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val home = Profile(name = "Home", tunnelName = "home-wg", ssid = "HomeNet")
    /**
     * No SSID makes this the mobile-default profile, and it starts disabled.
     */
    private val mobile = Profile(name = "Mobile", tunnelName = "mobile-wg", enabled = false)

    /** Opens the profile screen that [main] started, as Android would. */
    private fun editScreenFrom(main: MainActivity): EditProfileActivity {
        // Fails if main started nothing for a result; the component check proves the edit form was
        // the target.
        val started = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(EditProfileActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(EditProfileActivity::class.java, started).setup().get()
    }

    private fun returnTo(main: MainActivity, edit: EditProfileActivity) {
        assertTrue(edit.isFinishing)
        // receiveResult pairs this intent with main's earlier for-result request; no data is
        // returned, so the row checks that follow depend on main refreshing itself.
        shadowOf(main).receiveResult(Intent(main, EditProfileActivity::class.java), Activity.RESULT_OK, null)
    }

    @Test
    fun listsStoredProfiles() {
        val rows = rows(mainScreenWith(home, mobile))
        assertEquals(listOf("Home", "Mobile"), rows.map { it.tvProfileName.text.toString() })
        assertEquals("Tunnel: home-wg", rows[0].tvTunnelName.text.toString())
        assertEquals("Wi-Fi SSID: HomeNet", rows[0].tvSsidLabel.text.toString())
        // A profile without an SSID is labelled as the mobile default instead of showing an SSID.
        assertEquals("Trigger: Mobile / No Wi-Fi (default)", rows[1].tvSsidLabel.text.toString())
        assertEquals(listOf(true, false), rows.map { it.switchEnabled.isChecked })
    }

    @Test
    fun addsProfilesFromThePlusButton() {
        val main = mainScreenWith()
        // Two passes, one with SSID Office and one using the mobile-default box; the null pass
        // stores names "P-null" and "wg-null".
        for ((ssid, label) in listOf("Office" to "Wi-Fi SSID: Office", null to "Trigger: Mobile / No Wi-Fi (default)")) {
            main.findViewById<android.view.View>(R.id.fabAddProfile)!!.performClick()
            val edit = editScreenFrom(main)
            assertEquals("New Profile", edit.supportActionBar!!.title)
            val form = editForm(edit)
            form.etName.setText("P-$ssid")
            form.etTunnelName.setText("wg-$ssid")
            if (ssid == null) form.checkboxMobileDefault.isChecked = true else form.etSsid.setText(ssid)
            form.btnSave.performClick()
            assertEquals("Profile saved", ShadowToast.getTextOfLatestToast())
            returnTo(main, edit)
            assertEquals(label, rows(main).last().tvSsidLabel.text.toString())
        }
        // Profiles are stored in the order they were added.
        assertEquals(listOf("Office", null), ProfileStorage.getProfiles(app).map { it.ssid })
    }

    @Test
    fun saveChecksOneFieldAtATimeAndStoresNothingUntilValid() {
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        val form = editForm(edit)
        // Validation stops at the first bad field, in order name, tunnel name, SSID, and fixing a
        // field clears its error.
        form.btnSave.performClick()
        assertEquals("Name is required", form.tilName.error)
        form.etName.setText("Home")
        form.btnSave.performClick()
        assertEquals("Tunnel name is required", form.tilTunnelName.error)
        assertNull(form.tilName.error)
        form.etTunnelName.setText("home-wg")
        // A whitespace-only SSID counts as empty, so nothing is stored and the form stays open.
        form.etSsid.setText("   ")
        form.btnSave.performClick()
        assertEquals("Enter an SSID or check 'Mobile Default'", form.tilSsid.error)
        assertTrue(ProfileStorage.getProfiles(app).isEmpty())
        assertFalse(edit.isFinishing)
        // Mobile default disables the SSID field, and the saved SSID is null although the field
        // still holds spaces.
        form.checkboxMobileDefault.isChecked = true
        assertFalse(form.tilSsid.isEnabled)
        form.btnSave.performClick()
        assertNull(ProfileStorage.getProfiles(app).single().ssid)
    }

    @Test
    fun editsTheSameProfile() {
        val main = mainScreenWith(home, mobile)
        // Edit opens the form filled from that row's profile; a mobile default shows the box
        // checked and an empty, disabled SSID field.
        rows(main)[1].btnEdit.performClick()
        val edit = editScreenFrom(main)
        val form = editForm(edit)
        assertEquals("Edit Profile", edit.supportActionBar!!.title)
        assertEquals("Mobile", form.etName.text.toString())
        assertTrue(form.checkboxMobileDefault.isChecked)
        assertEquals("", form.etSsid.text.toString())
        assertFalse(form.tilSsid.isEnabled)
        form.etName.setText("Cellular")
        form.btnSave.performClick()
        returnTo(main, edit)
        // The edited profile keeps its id and its place in the list.
        assertEquals(listOf(home.id to "Home", mobile.id to "Cellular"),
            ProfileStorage.getProfiles(app).map { it.id to it.name })
        assertEquals("Cellular", rows(main)[1].tvProfileName.text.toString())

        rows(main)[0].btnEdit.performClick()
        val upEdit = editScreenFrom(main)
        assertEquals("HomeNet", editForm(upEdit).etSsid.text.toString())
        // The toolbar up button finishes the form.
        shadowOf(upEdit).clickMenuItem(android.R.id.home)
        assertTrue(upEdit.isFinishing)
    }

    @Test
    fun deletesOnlyWhenConfirmed() {
        val main = mainScreenWith(home, mobile)
        // The confirmation names the profile; cancelling keeps both rows, and only the positive
        // button removes it from the list and storage.
        rows(main)[0].btnDelete.performClick()
        assertEquals("Delete 'Home'?", latestDialog()!!.message)
        latestDialog()!!.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, rows(main).size)
        rows(main)[0].btnDelete.performClick()
        latestDialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Mobile"), rows(main).map { it.tvProfileName.text.toString() })
        assertEquals(listOf(mobile.id), ProfileStorage.getProfiles(app).map { it.id })
    }

    @Test
    fun switchStoresEnabledAndDisabledProfilesNeverMatch() {
        val main = mainScreenWith(home, mobile)
        // Disabled profiles never match: with Home and Mobile both off nothing matches HomeNet,
        // and enabling Mobile makes it the fallback.
        rows(main)[0].switchEnabled.performClick()
        assertFalse(ProfileStorage.getProfiles(app)[0].enabled)
        assertNull(ProfileStorage.resolveProfile(app, "HomeNet"))
        rows(main)[1].switchEnabled.performClick()
        assertEquals(mobile.id, ProfileStorage.resolveProfile(app, "HomeNet")!!.id)
    }

    /**
     * The first child of the content frame is the layout root the activity set, so binding it
     * yields the form's views.
     */
    private fun editForm(edit: EditProfileActivity) =
        net.ixnotix.wiretoggle.databinding.ActivityEditProfileBinding.bind(
            edit.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0))
}
