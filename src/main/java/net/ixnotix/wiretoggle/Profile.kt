package net.ixnotix.wiretoggle

import java.util.UUID

/**
 * A new random UUID is made only when no id is passed.
 */
data class Profile(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var tunnelName: String,
    var ssid: String? = null,   // null = mobile data / no WiFi (default fallback)
    var enabled: Boolean = true
) {
    val isMobileDefault: Boolean get() = ssid == null
}
