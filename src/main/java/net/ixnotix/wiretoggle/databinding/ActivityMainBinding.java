/*
 * Inflates or wraps the main screen and exposes typed, non-null references to its toggle button,
 * add button, profile list and toolbar, with a CoordinatorLayout root. Both inflate overloads
 * delegate to bind, which resolves each id in turn and throws a NullPointerException naming the
 * first one it cannot find.
 */
package net.ixnotix.wiretoggle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.ixnotix.wiretoggle.R;

/**
 * View binding for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {

    private final CoordinatorLayout rootView;

    public final MaterialButton btnToggleService;
    public final FloatingActionButton fabAddProfile;
    public final RecyclerView rvProfiles;
    public final Toolbar toolbar;

    private ActivityMainBinding(CoordinatorLayout rootView,
            MaterialButton btnToggleService,
            FloatingActionButton fabAddProfile,
            RecyclerView rvProfiles,
            Toolbar toolbar) {
        this.rootView = rootView;
        this.btnToggleService = btnToggleService;
        this.fabAddProfile = fabAddProfile;
        this.rvProfiles = rvProfiles;
        this.toolbar = toolbar;
    }

    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root gets no container layout parameters and stays detached.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with false and then calling addView lets parent supply layout parameters while
        // attaching separately; a null parent with attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        int id;

        // The lookup order is btnToggleService, fabAddProfile, rvProfiles, toolbar, so when
        // several views are absent the error names the earliest of them in this list.
        id = R.id.btnToggleService;
        MaterialButton btnToggleService = ViewBindings.findChildViewById(rootView, id);
        if (btnToggleService == null) throw missingId(rootView, id);

        id = R.id.fabAddProfile;
        FloatingActionButton fabAddProfile = ViewBindings.findChildViewById(rootView, id);
        if (fabAddProfile == null) throw missingId(rootView, id);

        id = R.id.rvProfiles;
        RecyclerView rvProfiles = ViewBindings.findChildViewById(rootView, id);
        if (rvProfiles == null) throw missingId(rootView, id);

        id = R.id.toolbar;
        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) throw missingId(rootView, id);

        // The cast fails with ClassCastException when the root is not a CoordinatorLayout.
        return new ActivityMainBinding(
                (CoordinatorLayout) rootView,
                btnToggleService,
                fabAddProfile,
                rvProfiles,
                toolbar);
    }

    private static NullPointerException missingId(View rootView, int missingId) {
        // missingId throws itself, so the callers' throw statements are never reached; the message
        // carries the resource name in package:type/entry form.
        String missingIdName = rootView.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
