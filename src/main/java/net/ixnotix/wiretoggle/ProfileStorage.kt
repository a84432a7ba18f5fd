/*
 * Keeps all profiles as one Gson-serialized JSON array under a single SharedPreferences key. Every
 * write reads the whole list, changes it in memory and saves all of it again. resolveProfile
 * picks, among enabled profiles, the one matching the current Wi-Fi SSID, or else a mobile
 * default.
 */
package net.ixnotix.wiretoggle

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Persists profiles as JSON in SharedPreferences.
 */
object ProfileStorage {

    private const val PREFS_NAME   = "wiretoggle_prefs"
    private const val KEY_PROFILES = "profiles"

    private val gson     = Gson()
    /**
     * TypeToken keeps the generic element type that erasure would drop, so Gson builds Profile
     * objects rather than maps.
     */
    private val listType: Type = object : TypeToken<MutableList<Profile>>() {}.type

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Read ──────────────────────────────────────────────────────────────────

    fun getProfiles(ctx: Context): MutableList<Profile> {
        val json = prefs(ctx).getString(KEY_PROFILES, null) ?: return mutableListOf()
        // Gson can return null, for example for the JSON literal null, so an empty list is
        // returned then as well.
        return gson.fromJson(json, listType) ?: mutableListOf()
    }

    // ── Write ─────────────────────────────────────────────────────────────────

    fun saveProfiles(ctx: Context, profiles: MutableList<Profile>) {
        prefs(ctx).edit()
            .putString(KEY_PROFILES, gson.toJson(profiles))
            .apply()
    }

    fun upsertProfile(ctx: Context, profile: Profile) {
        val list = getProfiles(ctx)
        // An existing id is replaced in place, keeping its position; a new id is appended at the
        // end.
        val idx  = list.indexOfFirst { it.id == profile.id }
        if (idx >= 0) list[idx] = profile else list.add(profile)
        saveProfiles(ctx, list)
    }

    fun deleteProfile(ctx: Context, id: String) {
        saveProfiles(ctx, getProfiles(ctx).filter { it.id != id }.toMutableList())
    }

    // ── Resolution ────────────────────────────────────────────────────────────

    /**
     * Return the enabled profile that should be active for [connectedSsid], falling back
     * to the first enabled profile where [Profile.isMobileDefault] is true, then null.
     */
    fun resolveProfile(ctx: Context, connectedSsid: String?): Profile? {
        val profiles = getProfiles(ctx).filter { it.enabled }

        if (connectedSsid != null) {
            // An SSID match wins over a mobile default, and with duplicate SSIDs the first in
            // stored order wins. Example: enabled [A ssid "Home", B mobile default]; "Home" gives
            // A, while "Cafe" or null gives B.
            profiles.firstOrNull { it.ssid == connectedSsid }?.let { return it }
        }
        return profiles.firstOrNull { it.isMobileDefault }
    }
}
