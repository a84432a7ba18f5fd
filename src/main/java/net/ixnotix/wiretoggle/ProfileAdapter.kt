/*
 * Shows each Profile as a RecyclerView row and passes edit, delete and enable-toggle actions to
 * the lambdas the caller supplies. onCreateViewHolder inflates a row binding, and onBindViewHolder
 * hands the profile at that position to ViewHolder.bind. updateProfiles swaps the contents of the
 * list the adapter was built with.
 */
package net.ixnotix.wiretoggle

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.ixnotix.wiretoggle.databinding.ItemProfileBinding

class ProfileAdapter(
    private val profiles: MutableList<Profile>,
    private val onEditClick: (Profile) -> Unit,
    private val onDeleteClick: (Profile) -> Unit,
    private val onToggleEnabled: (Profile, Boolean) -> Unit
) : RecyclerView.Adapter<ProfileAdapter.ViewHolder>() {

    inner class ViewHolder(private val binding: ItemProfileBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(profile: Profile) {
            binding.tvProfileName.text = profile.name
            binding.tvTunnelName.text = "Tunnel: ${profile.tunnelName}"

            // Mobile-default profiles show a fixed trigger text instead of their SSID.
            val ssidLabel = if (profile.isMobileDefault)
                "Trigger: Mobile / No Wi-Fi (default)"
            else
                "Wi-Fi SSID: ${profile.ssid}"
            binding.tvSsidLabel.text = ssidLabel

            // A recycled row still holds the previous profile's listener, so it is cleared before
            // setting isChecked; otherwise onToggleEnabled would fire for the wrong profile.
            binding.switchEnabled.setOnCheckedChangeListener(null)
            binding.switchEnabled.isChecked = profile.enabled
            binding.switchEnabled.setOnCheckedChangeListener { _, checked ->
                onToggleEnabled(profile, checked)
            }

            binding.btnEdit.setOnClickListener { onEditClick(profile) }
            binding.btnDelete.setOnClickListener { onDeleteClick(profile) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemProfileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(profiles[position])
    }

    override fun getItemCount() = profiles.size

    /**
     * Refills the same list object passed to the constructor, so the caller's list changes too;
     * notifyDataSetChanged rebinds every row because no per-item diff is computed.
     */
    fun updateProfiles(newList: List<Profile>) {
        profiles.clear()
        profiles.addAll(newList)
        notifyDataSetChanged()
    }
}
