/*
 * Inflates or wraps one profile row and holds typed references to its name, SSID and tunnel texts,
 * enabled switch and edit and delete buttons under a MaterialCardView root. bind checks each id in
 * alphabetical order and throws a NullPointerException naming the first missing one, so the
 * resulting fields are never null. When inflated with a parent, the row takes its layout
 * parameters from that parent but is attached only if asked.
 */
package net.ixnotix.wiretoggle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import net.ixnotix.wiretoggle.R;

/**
 * View binding for item_profile.xml.
 */
public final class ItemProfileBinding implements ViewBinding {

    /**
     * getRoot returns this typed as MaterialCardView, so callers can use card methods without a
     * cast.
     */
    private final MaterialCardView rootView;

    public final MaterialButton btnDelete;
    public final MaterialButton btnEdit;
    public final SwitchMaterial switchEnabled;
    public final TextView tvProfileName;
    public final TextView tvSsidLabel;
    public final TextView tvTunnelName;

    private ItemProfileBinding(MaterialCardView rootView,
            MaterialButton btnDelete,
            MaterialButton btnEdit,
            SwitchMaterial switchEnabled,
            TextView tvProfileName,
            TextView tvSsidLabel,
            TextView tvTunnelName) {
        this.rootView = rootView;
        this.btnDelete = btnDelete;
        this.btnEdit = btnEdit;
        this.switchEnabled = switchEnabled;
        this.tvProfileName = tvProfileName;
        this.tvSsidLabel = tvSsidLabel;
        this.tvTunnelName = tvTunnelName;
    }

    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    public static ItemProfileBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing parent while inflating with false gives the row layout parameters that match parent;
     * attaching is left to addView below, which needs parent non-null when attachToParent is true.
     */
    public static ItemProfileBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_profile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemProfileBinding bind(View rootView) {
        // id is reassigned before each lookup, so missingId names the view whose search returned
        // null.
        int id;

        id = R.id.btnDelete;
        MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
        if (btnDelete == null) throw missingId(rootView, id);

        id = R.id.btnEdit;
        MaterialButton btnEdit = ViewBindings.findChildViewById(rootView, id);
        if (btnEdit == null) throw missingId(rootView, id);

        id = R.id.switchEnabled;
        SwitchMaterial switchEnabled = ViewBindings.findChildViewById(rootView, id);
        if (switchEnabled == null) throw missingId(rootView, id);

        id = R.id.tvProfileName;
        TextView tvProfileName = ViewBindings.findChildViewById(rootView, id);
        if (tvProfileName == null) throw missingId(rootView, id);

        id = R.id.tvSsidLabel;
        TextView tvSsidLabel = ViewBindings.findChildViewById(rootView, id);
        if (tvSsidLabel == null) throw missingId(rootView, id);

        id = R.id.tvTunnelName;
        TextView tvTunnelName = ViewBindings.findChildViewById(rootView, id);
        if (tvTunnelName == null) throw missingId(rootView, id);

        // If all six lookups succeed but the root is not a MaterialCardView, this cast throws
        // ClassCastException.
        return new ItemProfileBinding(
                (MaterialCardView) rootView,
                btnDelete,
                btnEdit,
                switchEnabled,
                tvProfileName,
                tvSsidLabel,
                tvTunnelName);
    }

    private static NullPointerException missingId(View rootView, int missingId) {
        // Because this method throws rather than returns, the throw at each call site is
        // unreachable; the message uses the package:type/entry resource name.
        String missingIdName = rootView.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
