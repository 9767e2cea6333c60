/*
 * Turns the activity_service_settings layout into a holder of typed view references whose root is
 * a ScrollView. inflate builds the tree and passes it to bind, which looks up each of the nineteen
 * required children and builds the holder through the private constructor, so every public field
 * is non-null once a binding exists. When a child is absent, bind throws a NullPointerException
 * that carries the resource name of the first id that failed, with lookups checked in alphabetical
 * order of field name.
 */
package ru.solrilor.notifications.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.solrilor.notifications.R;

public final class ActivityServiceSettingsBinding implements ViewBinding {
    /**
     * Returned by getRoot as a ScrollView. The cast in bind means the layout's top element has to
     * stay a ScrollView.
     */
    private final ScrollView rootView;

    public final TextView accountHintText;
    public final TextView accountStatusText;
    public final MaterialButton allowNotificationsButton;
    public final TextView appVersionText;
    public final MaterialButton checkUpdatesButton;
    public final TextView checkUpdatesStatusText;
    public final TextView debugFidText;
    public final TextView debugInstallIdText;
    /**
     * A container, not a single widget. bind only requires that a view with this id exists, and a
     * lookup by id finds it whatever its visibility.
     */
    public final LinearLayout debugSection;
    public final TextView debugVersionText;
    public final TextView deviceStatusText;
    public final TextView firebaseStatusText;
    public final MaterialButton installUpdateButton;
    public final MaterialButton openSystemSettingsButton;
    public final TextView permissionStatusText;
    public final MaterialButton restartAppButton;
    public final TextView subtitleText;
    public final TextView titleText;
    public final TextView updateDiagnosticText;

    /**
     * Reachable only from bind, after all nineteen lookups have returned non-null views.
     */
    private ActivityServiceSettingsBinding(ScrollView rootView,
            TextView accountHintText, TextView accountStatusText,
            MaterialButton allowNotificationsButton,
            TextView appVersionText, MaterialButton checkUpdatesButton,
            TextView checkUpdatesStatusText, TextView debugFidText,
            TextView debugInstallIdText, LinearLayout debugSection,
            TextView debugVersionText, TextView deviceStatusText,
            TextView firebaseStatusText,
            MaterialButton installUpdateButton,
            MaterialButton openSystemSettingsButton,
            TextView permissionStatusText,
            MaterialButton restartAppButton, TextView subtitleText,
            TextView titleText, TextView updateDiagnosticText) {
        this.rootView = rootView;
        this.accountHintText = accountHintText;
        this.accountStatusText = accountStatusText;
        this.allowNotificationsButton = allowNotificationsButton;
        this.appVersionText = appVersionText;
        this.checkUpdatesButton = checkUpdatesButton;
        this.checkUpdatesStatusText = checkUpdatesStatusText;
        this.debugFidText = debugFidText;
        this.debugInstallIdText = debugInstallIdText;
        this.debugSection = debugSection;
        this.debugVersionText = debugVersionText;
        this.deviceStatusText = deviceStatusText;
        this.firebaseStatusText = firebaseStatusText;
        this.installUpdateButton = installUpdateButton;
        this.openSystemSettingsButton = openSystemSettingsButton;
        this.permissionStatusText = permissionStatusText;
        this.restartAppButton = restartAppButton;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
        this.updateDiagnosticText = updateDiagnosticText;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityServiceSettingsBinding inflate(LayoutInflater inflater) {
        // Same as calling the three-argument form with a null parent and attachToParent false, so
        // the returned root has no parent yet.
        return inflate(inflater, null, false);
    }

    public static ActivityServiceSettingsBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false and adding by hand keeps the root returned from inflate
        // equal to the layout's own top view; passing true would make inflate return the parent.
        // Passing true for attachToParent with a null parent throws at addView.
        View root = inflater.inflate(R.layout.activity_service_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be the ScrollView at the top of this layout. A view of another class throws
     * ClassCastException at the cast in the return, after all lookups have already passed.
     */
    public static ActivityServiceSettingsBinding bind(View rootView) {
        // Kept outside the labeled block so that the throw after it can still read the id of the
        // lookup that failed.
        int id;
        // For example, a layout without updateDiagnosticText passes the first eighteen checks,
        // then breaks here with id set to R.id.updateDiagnosticText, and the message names that
        // id.
        missingId: {
            id = R.id.accountHintText;
            // The generic lookup casts to the local's declared type, so a mismatched widget class
            // fails here with ClassCastException, not with the missing-view message.
            TextView accountHintText = ViewBindings.findChildViewById(rootView, id);
            if (accountHintText == null) {
                break missingId;
            }

            id = R.id.accountStatusText;
            TextView accountStatusText = ViewBindings.findChildViewById(rootView, id);
            if (accountStatusText == null) {
                break missingId;
            }

            id = R.id.allowNotificationsButton;
            MaterialButton allowNotificationsButton = ViewBindings.findChildViewById(rootView, id);
            if (allowNotificationsButton == null) {
                break missingId;
            }

            id = R.id.appVersionText;
            TextView appVersionText = ViewBindings.findChildViewById(rootView, id);
            if (appVersionText == null) {
                break missingId;
            }

            id = R.id.checkUpdatesButton;
            MaterialButton checkUpdatesButton = ViewBindings.findChildViewById(rootView, id);
            if (checkUpdatesButton == null) {
                break missingId;
            }

            id = R.id.checkUpdatesStatusText;
            TextView checkUpdatesStatusText = ViewBindings.findChildViewById(rootView, id);
            if (checkUpdatesStatusText == null) {
                break missingId;
            }

            id = R.id.debugFidText;
            TextView debugFidText = ViewBindings.findChildViewById(rootView, id);
            if (debugFidText == null) {
                break missingId;
            }

            id = R.id.debugInstallIdText;
            TextView debugInstallIdText = ViewBindings.findChildViewById(rootView, id);
            if (debugInstallIdText == null) {
                break missingId;
            }

            id = R.id.debugSection;
            LinearLayout debugSection = ViewBindings.findChildViewById(rootView, id);
            if (debugSection == null) {
                break missingId;
            }

            id = R.id.debugVersionText;
            TextView debugVersionText = ViewBindings.findChildViewById(rootView, id);
            if (debugVersionText == null) {
                break missingId;
            }

            id = R.id.deviceStatusText;
            TextView deviceStatusText = ViewBindings.findChildViewById(rootView, id);
            if (deviceStatusText == null) {
                break missingId;
            }

            id = R.id.firebaseStatusText;
            TextView firebaseStatusText = ViewBindings.findChildViewById(rootView, id);
            if (firebaseStatusText == null) {
                break missingId;
            }

            id = R.id.installUpdateButton;
            MaterialButton installUpdateButton = ViewBindings.findChildViewById(rootView, id);
            if (installUpdateButton == null) {
                break missingId;
            }

            id = R.id.openSystemSettingsButton;
            MaterialButton openSystemSettingsButton = ViewBindings.findChildViewById(rootView, id);
            if (openSystemSettingsButton == null) {
                break missingId;
            }

            id = R.id.permissionStatusText;
            TextView permissionStatusText = ViewBindings.findChildViewById(rootView, id);
            if (permissionStatusText == null) {
                break missingId;
            }

            id = R.id.restartAppButton;
            MaterialButton restartAppButton = ViewBindings.findChildViewById(rootView, id);
            if (restartAppButton == null) {
                break missingId;
            }

            id = R.id.subtitleText;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.updateDiagnosticText;
            TextView updateDiagnosticText = ViewBindings.findChildViewById(rootView, id);
            if (updateDiagnosticText == null) {
                break missingId;
            }

            // Reached only when no break fired, so each argument is non-null.
            return new ActivityServiceSettingsBinding((ScrollView) rootView, accountHintText,
                    accountStatusText, allowNotificationsButton, appVersionText,
                    checkUpdatesButton, checkUpdatesStatusText, debugFidText, debugInstallIdText,
                    debugSection, debugVersionText, deviceStatusText, firebaseStatusText,
                    installUpdateButton, openSystemSettingsButton, permissionStatusText,
                    restartAppButton, subtitleText, titleText, updateDiagnosticText);
        }
        // Only a break reaches this line, so id still holds the failed lookup. The message carries
        // the full resource name, for example "ru.solrilor.notifications:id/debugSection".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
