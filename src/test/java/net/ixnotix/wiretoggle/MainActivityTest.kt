package net.ixnotix.wiretoggle

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import net.ixnotix.wiretoggle.databinding.ItemProfileBinding

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun listsStoredProfiles() {
        val ctx = RuntimeEnvironment.getApplication()
        ProfileStorage.saveProfiles(ctx, mutableListOf(
            Profile(name = "Home", tunnelName = "home-wg", ssid = "HomeNet"),
            Profile(name = "Mobile", tunnelName = "mobile-wg", enabled = false)
        ))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvProfiles)!!
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        val rows = (0 until list.childCount).map { ItemProfileBinding.bind(list.getChildAt(it)) }
        assertEquals(listOf("Home", "Mobile"), rows.map { it.tvProfileName.text.toString() })
        assertEquals("Tunnel: home-wg", rows[0].tvTunnelName.text.toString())
        assertEquals("Wi-Fi SSID: HomeNet", rows[0].tvSsidLabel.text.toString())
        assertEquals("Trigger: Mobile / No Wi-Fi (default)", rows[1].tvSsidLabel.text.toString())
        assertEquals(listOf(true, false), rows.map { it.switchEnabled.isChecked })
    }
}
