/*
 * Inflates or wraps the edit-profile screen and holds typed references to its nine required child
 * views under a LinearLayout root. Both inflate overloads end in bind, which looks up each view by
 * id. If a view is absent, bind throws a NullPointerException naming the first missing id, so a
 * returned binding never holds a null field.
 */
package net.ixnotix.wiretoggle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.ixnotix.wiretoggle.R;

/**
 * View binding for activity_edit_profile.xml.
 */
public final class ActivityEditProfileBinding implements ViewBinding {

    private final LinearLayout rootView;

    /**
     * Each view field is final and set once by the constructor from bind, so the references stay
     * fixed for the binding's lifetime.
     */
    public final MaterialButton btnSave;
    public final MaterialCheckBox checkboxMobileDefault;
    public final TextInputEditText etName;
    public final TextInputEditText etSsid;
    public final TextInputEditText etTunnelName;
    public final TextInputLayout tilName;
    public final TextInputLayout tilSsid;
    public final TextInputLayout tilTunnelName;
    public final Toolbar toolbar;

    private ActivityEditProfileBinding(LinearLayout rootView,
            MaterialButton btnSave,
            MaterialCheckBox checkboxMobileDefault,
            TextInputEditText etName,
            TextInputEditText etSsid,
            TextInputEditText etTunnelName,
            TextInputLayout tilName,
            TextInputLayout tilSsid,
            TextInputLayout tilTunnelName,
            Toolbar toolbar) {
        this.rootView = rootView;
        this.btnSave = btnSave;
        this.checkboxMobileDefault = checkboxMobileDefault;
        this.etName = etName;
        this.etSsid = etSsid;
        this.etTunnelName = etTunnelName;
        this.tilName = tilName;
        this.tilSsid = tilSsid;
        this.tilTunnelName = tilTunnelName;
        this.toolbar = toolbar;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout parameters from a container and is not
     * attached anywhere.
     */
    public static ActivityEditProfileBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityEditProfileBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToParent false even when attaching is requested, so parent supplies
        // layout parameters and the next step adds the view instead; parent must be non-null when
        // attachToParent is true or addView fails.
        View root = inflater.inflate(R.layout.activity_edit_profile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityEditProfileBinding bind(View rootView) {
        // One id variable is reused for every lookup, so missingId reports the id being searched
        // for at the moment it failed.
        int id;

        id = R.id.btnSave;
        // Lookups run in alphabetical order of id name and only the first missing view is
        // reported: if both btnSave and toolbar are absent, the error names btnSave.
        MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
        if (btnSave == null) throw missingId(rootView, id);

        id = R.id.checkboxMobileDefault;
        MaterialCheckBox checkboxMobileDefault = ViewBindings.findChildViewById(rootView, id);
        if (checkboxMobileDefault == null) throw missingId(rootView, id);

        id = R.id.etName;
        TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
        if (etName == null) throw missingId(rootView, id);

        id = R.id.etSsid;
        TextInputEditText etSsid = ViewBindings.findChildViewById(rootView, id);
        if (etSsid == null) throw missingId(rootView, id);

        id = R.id.etTunnelName;
        TextInputEditText etTunnelName = ViewBindings.findChildViewById(rootView, id);
        if (etTunnelName == null) throw missingId(rootView, id);

        id = R.id.tilName;
        TextInputLayout tilName = ViewBindings.findChildViewById(rootView, id);
        if (tilName == null) throw missingId(rootView, id);

        id = R.id.tilSsid;
        TextInputLayout tilSsid = ViewBindings.findChildViewById(rootView, id);
        if (tilSsid == null) throw missingId(rootView, id);

        id = R.id.tilTunnelName;
        TextInputLayout tilTunnelName = ViewBindings.findChildViewById(rootView, id);
        if (tilTunnelName == null) throw missingId(rootView, id);

        id = R.id.toolbar;
        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) throw missingId(rootView, id);

        // The cast throws ClassCastException if rootView is not a LinearLayout, even when every
        // child view was found.
        return new ActivityEditProfileBinding(
                (LinearLayout) rootView,
                btnSave,
                checkboxMobileDefault,
                etName,
                etSsid,
                etTunnelName,
                tilName,
                tilSsid,
                tilTunnelName,
                toolbar);
    }

    private static NullPointerException missingId(View rootView, int missingId) {
        // getResourceName gives the full package:type/entry name, so the message reads like
        // "Missing required view with ID: <package>:id/btnSave".
        String missingIdName = rootView.getResources().getResourceName(missingId);
        // The exception is thrown here rather than returned, so the throw at each call site is
        // never reached; the return type only lets those call sites compile as throw statements.
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
