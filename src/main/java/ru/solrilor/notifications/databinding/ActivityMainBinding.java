/*
 * Turns the activity_main layout into a holder of typed view references. Either inflate overload
 * builds the view tree and passes its root to bind, which looks up each of the nineteen required
 * children by resource id and hands them to the private constructor. Every field is final and set
 * once there, so a caller gets a binding in which each field is non-null or gets an exception
 * naming the first missing view. The lookups in bind run in alphabetical order of field name, and
 * that order decides which id is reported when several are absent.
 */
package ru.solrilor.notifications.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.solrilor.notifications.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Held privately and returned by getRoot, which narrows the ViewBinding return type to
     * LinearLayout so callers need no cast.
     */
    private final LinearLayout rootView;

    public final LinearLayout notificationBanner;
    public final MaterialButton notificationBannerAction;
    public final TextView notificationBannerText;
    public final MaterialButton openServiceSettingsButton;
    public final TextView recoveryHint;
    public final MaterialButton recoveryHomeButton;
    public final TextView recoveryMessage;
    /**
     * This is the one ScrollView among the fields, so a layout change that gives recoveryOverlay
     * another widget type breaks the assignment in bind.
     */
    public final ScrollView recoveryOverlay;
    public final MaterialButton recoveryReloadButton;
    public final MaterialButton recoveryRestartButton;
    public final MaterialButton recoveryServiceButton;
    public final TextView recoveryTitle;
    public final TextView shellTitleText;
    public final LinearLayout shellToolbar;
    /**
     * The lookup in bind only checks that this view exists; how it is configured is left to the
     * caller.
     */
    public final WebView solriLorWebView;
    public final LinearLayout updateBanner;
    public final MaterialButton updateBannerAction;
    public final TextView updateBannerText;
    public final ProgressBar webProgress;

    /**
     * Only bind calls this, and only after every lookup has succeeded, which is what keeps each
     * public field non-null.
     */
    private ActivityMainBinding(LinearLayout rootView,
            LinearLayout notificationBanner,
            MaterialButton notificationBannerAction,
            TextView notificationBannerText,
            MaterialButton openServiceSettingsButton, TextView recoveryHint,
            MaterialButton recoveryHomeButton, TextView recoveryMessage,
            ScrollView recoveryOverlay, MaterialButton recoveryReloadButton,
            MaterialButton recoveryRestartButton,
            MaterialButton recoveryServiceButton, TextView recoveryTitle,
            TextView shellTitleText, LinearLayout shellToolbar,
            WebView solriLorWebView, LinearLayout updateBanner,
            MaterialButton updateBannerAction, TextView updateBannerText,
            ProgressBar webProgress) {
        this.rootView = rootView;
        this.notificationBanner = notificationBanner;
        this.notificationBannerAction = notificationBannerAction;
        this.notificationBannerText = notificationBannerText;
        this.openServiceSettingsButton = openServiceSettingsButton;
        this.recoveryHint = recoveryHint;
        this.recoveryHomeButton = recoveryHomeButton;
        this.recoveryMessage = recoveryMessage;
        this.recoveryOverlay = recoveryOverlay;
        this.recoveryReloadButton = recoveryReloadButton;
        this.recoveryRestartButton = recoveryRestartButton;
        this.recoveryServiceButton = recoveryServiceButton;
        this.recoveryTitle = recoveryTitle;
        this.shellTitleText = shellTitleText;
        this.shellToolbar = shellToolbar;
        this.solriLorWebView = solriLorWebView;
        this.updateBanner = updateBanner;
        this.updateBannerAction = updateBannerAction;
        this.updateBannerText = updateBannerText;
        this.webProgress = webProgress;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToParent false means the root is inflated standalone and left
        // unattached.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The layout is always inflated with attach false, and adding happens by hand below. If
        // attachToParent is true while parent is null, the addView call throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // addView with no index appends the root after the parent's existing children.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Expects the root of activity_main, whether it was inflated here or elsewhere. The cast in
     * the return throws ClassCastException if rootView is not a LinearLayout, and
     * findChildViewById searches the descendants of rootView for each id.
     */
    public static ActivityMainBinding bind(View rootView) {
        // Declared outside the labeled block so that its last assigned value is still readable
        // after a break leaves the block.
        int id;
        // Each failed lookup jumps out of this block, which skips the return and lands on the
        // throw after it. For example, if recoveryTitle is absent, id holds R.id.recoveryTitle and
        // the eleven earlier lookups have succeeded.
        missingId: {
            id = R.id.notificationBanner;
            // findChildViewById is generic, so the result takes the declared type of the local. A
            // view whose id matches but whose class does not fails with ClassCastException here,
            // not with the missing-view exception.
            LinearLayout notificationBanner = ViewBindings.findChildViewById(rootView, id);
            if (notificationBanner == null) {
                break missingId;
            }

            id = R.id.notificationBannerAction;
            MaterialButton notificationBannerAction = ViewBindings.findChildViewById(rootView, id);
            if (notificationBannerAction == null) {
                break missingId;
            }

            id = R.id.notificationBannerText;
            TextView notificationBannerText = ViewBindings.findChildViewById(rootView, id);
            if (notificationBannerText == null) {
                break missingId;
            }

            id = R.id.openServiceSettingsButton;
            MaterialButton openServiceSettingsButton = ViewBindings.findChildViewById(rootView, id);
            if (openServiceSettingsButton == null) {
                break missingId;
            }

            id = R.id.recoveryHint;
            TextView recoveryHint = ViewBindings.findChildViewById(rootView, id);
            if (recoveryHint == null) {
                break missingId;
            }

            id = R.id.recoveryHomeButton;
            MaterialButton recoveryHomeButton = ViewBindings.findChildViewById(rootView, id);
            if (recoveryHomeButton == null) {
                break missingId;
            }

            id = R.id.recoveryMessage;
            TextView recoveryMessage = ViewBindings.findChildViewById(rootView, id);
            if (recoveryMessage == null) {
                break missingId;
            }

            id = R.id.recoveryOverlay;
            ScrollView recoveryOverlay = ViewBindings.findChildViewById(rootView, id);
            if (recoveryOverlay == null) {
                break missingId;
            }

            id = R.id.recoveryReloadButton;
            MaterialButton recoveryReloadButton = ViewBindings.findChildViewById(rootView, id);
            if (recoveryReloadButton == null) {
                break missingId;
            }

            id = R.id.recoveryRestartButton;
            MaterialButton recoveryRestartButton = ViewBindings.findChildViewById(rootView, id);
            if (recoveryRestartButton == null) {
                break missingId;
            }

            id = R.id.recoveryServiceButton;
            MaterialButton recoveryServiceButton = ViewBindings.findChildViewById(rootView, id);
            if (recoveryServiceButton == null) {
                break missingId;
            }

            id = R.id.recoveryTitle;
            TextView recoveryTitle = ViewBindings.findChildViewById(rootView, id);
            if (recoveryTitle == null) {
                break missingId;
            }

            id = R.id.shellTitleText;
            TextView shellTitleText = ViewBindings.findChildViewById(rootView, id);
            if (shellTitleText == null) {
                break missingId;
            }

            id = R.id.shellToolbar;
            LinearLayout shellToolbar = ViewBindings.findChildViewById(rootView, id);
            if (shellToolbar == null) {
                break missingId;
            }

            id = R.id.solriLorWebView;
            WebView solriLorWebView = ViewBindings.findChildViewById(rootView, id);
            if (solriLorWebView == null) {
                break missingId;
            }

            id = R.id.updateBanner;
            LinearLayout updateBanner = ViewBindings.findChildViewById(rootView, id);
            if (updateBanner == null) {
                break missingId;
            }

            id = R.id.updateBannerAction;
            MaterialButton updateBannerAction = ViewBindings.findChildViewById(rootView, id);
            if (updateBannerAction == null) {
                break missingId;
            }

            id = R.id.updateBannerText;
            TextView updateBannerText = ViewBindings.findChildViewById(rootView, id);
            if (updateBannerText == null) {
                break missingId;
            }

            id = R.id.webProgress;
            ProgressBar webProgress = ViewBindings.findChildViewById(rootView, id);
            if (webProgress == null) {
                break missingId;
            }

            // Every local is known non-null at this point, and the constructor stores them in the
            // same order as its parameters.
            return new ActivityMainBinding((LinearLayout) rootView, notificationBanner,
                    notificationBannerAction, notificationBannerText, openServiceSettingsButton,
                    recoveryHint, recoveryHomeButton, recoveryMessage, recoveryOverlay,
                    recoveryReloadButton, recoveryRestartButton, recoveryServiceButton,
                    recoveryTitle, shellTitleText, shellToolbar, solriLorWebView, updateBanner,
                    updateBannerAction, updateBannerText, webProgress);
        }
        // Only a break reaches this line, so id still holds the first lookup that failed.
        // getResourceName turns it into "package:type/name", for example
        // "ru.solrilor.notifications:id/webProgress", for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
