/*
 * Binds the views of the activity_main layout to typed fields, so callers reach them without
 * repeated lookups. Callers either use one of the two inflate methods, which both end in bind, or
 * pass an already inflated root to bind directly. bind looks up eight child views by id, casts the
 * root to ScrollView and hands everything to the private constructor. The resulting object's
 * fields are final, and getRoot returns the root for use as the content view.
 */
package com.mirito.mdmagent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mirito.mdmagent.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the inflated tree; bind casts it to ScrollView, so a layout whose root is another
     * view type fails there with a ClassCastException.
     */
    private final ScrollView rootView;

    public final EditText apiBase;

    public final MaterialButton enableAdminBtn;

    public final MaterialButton enrollBtn;

    public final EditText enrollmentToken;

    public final EditText pairingCode;

    public final MaterialButton startPollBtn;

    public final TextView statusBadge;

    public final TextView statusText;

    private ActivityMainBinding(ScrollView rootView, EditText apiBase, MaterialButton enableAdminBtn,
            MaterialButton enrollBtn, EditText enrollmentToken, EditText pairingCode,
            MaterialButton startPollBtn, TextView statusBadge, TextView statusText) {
        this.rootView = rootView;
        this.apiBase = apiBase;
        this.enableAdminBtn = enableAdminBtn;
        this.enrollBtn = enrollBtn;
        this.enrollmentToken = enrollmentToken;
        this.pairingCode = pairingCode;
        this.startPollBtn = startPollBtn;
        this.statusBadge = statusBadge;
        this.statusText = statusText;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the view is left detached and its root layout params are not
        // resolved against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToParent false, so root is the layout's own root rather than
        // the parent, which bind needs for its child lookups and its cast.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Looks up each required view in turn; the first missing one is reported by its resource name.
        int id;
        // Every failed lookup breaks out of this labeled block with id still holding the missing
        // view's id, so the code after the block can name it; reaching the return means all eight
        // views were found.
        missingId: {
            id = R.id.apiBase;
            EditText apiBase = ViewBindings.findChildViewById(rootView, id);
            if (apiBase == null) {
                break missingId;
            }

            id = R.id.enableAdminBtn;
            MaterialButton enableAdminBtn = ViewBindings.findChildViewById(rootView, id);
            if (enableAdminBtn == null) {
                break missingId;
            }

            id = R.id.enrollBtn;
            MaterialButton enrollBtn = ViewBindings.findChildViewById(rootView, id);
            if (enrollBtn == null) {
                break missingId;
            }

            id = R.id.enrollmentToken;
            EditText enrollmentToken = ViewBindings.findChildViewById(rootView, id);
            if (enrollmentToken == null) {
                break missingId;
            }

            id = R.id.pairingCode;
            EditText pairingCode = ViewBindings.findChildViewById(rootView, id);
            if (pairingCode == null) {
                break missingId;
            }

            id = R.id.startPollBtn;
            MaterialButton startPollBtn = ViewBindings.findChildViewById(rootView, id);
            if (startPollBtn == null) {
                break missingId;
            }

            id = R.id.statusBadge;
            TextView statusBadge = ViewBindings.findChildViewById(rootView, id);
            if (statusBadge == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            return new ActivityMainBinding((ScrollView) rootView, apiBase, enableAdminBtn, enrollBtn,
                    enrollmentToken, pairingCode, startPollBtn, statusBadge, statusText);
        }
        // Turns the numeric id into its resource name, so a missing pairingCode view reports a
        // name ending in id/pairingCode instead of a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
