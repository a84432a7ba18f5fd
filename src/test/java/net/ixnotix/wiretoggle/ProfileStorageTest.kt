/*
 * Checks ProfileStorage against real app storage: upsertProfile merges by id into the saved list,
 * and resolveProfile chooses a profile for a Wi-Fi SSID or for no SSID.
 */
package net.ixnotix.wiretoggle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileStorageTest {

    @Test
    fun upsertReplacesByIdInPlaceAndAppendsNewOnes() {
        val a = Profile(name = "A", tunnelName = "wg-a", ssid = "A")
        val b = Profile(name = "B", tunnelName = "wg-b")
        ProfileStorage.saveProfiles(app, mutableListOf(a, b))
        // copy keeps a's id, so A2 replaces A in place; C has a new id and is appended.
        ProfileStorage.upsertProfile(app, a.copy(name = "A2"))
        val c = Profile(name = "C", tunnelName = "wg-c")
        ProfileStorage.upsertProfile(app, c)
        assertEquals(listOf(a.id to "A2", b.id to "B", c.id to "C"),
            ProfileStorage.getProfiles(app).map { it.id to it.name })
    }

    @Test
    fun resolveProfilePrefersSsidThenFirstEnabledMobileDefault() {
        // Only enabled profiles count: an exact SSID match wins, otherwise the first enabled
        // profile without an SSID; with neither, the result is null.
        val offMobile = Profile(name = "OffMobile", tunnelName = "wg-0", enabled = false)
        val mobile = Profile(name = "Mobile", tunnelName = "wg-1")
        val office = Profile(name = "Office", tunnelName = "wg-2", ssid = "Office")
        val cafe = Profile(name = "Cafe", tunnelName = "wg-3", ssid = "Cafe", enabled = false)
        ProfileStorage.saveProfiles(app, mutableListOf(offMobile, mobile, office, cafe))
        assertEquals("Office", ProfileStorage.resolveProfile(app, "Office")!!.name)
        assertEquals("Mobile", ProfileStorage.resolveProfile(app, "Cafe")!!.name)
        assertEquals("Mobile", ProfileStorage.resolveProfile(app, null)!!.name)

        ProfileStorage.saveProfiles(app, mutableListOf(offMobile, office))
        assertNull(ProfileStorage.resolveProfile(app, "Elsewhere"))
    }
}
