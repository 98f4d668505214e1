/*
 * Inflates or wraps the main activity layout and exposes its loader spinners, overlay,
 * swipe-refresh container and web view as typed fields. Both inflate overloads funnel into bind,
 * which looks up every required child by ID in a fixed order. Only a root where all five children
 * are found yields a binding; otherwise bind throws.
 */
package com.alnofen.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnofen.app.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final ProgressBar centerLoader;

    @NonNull
    public final FrameLayout loaderOverlay;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    @NonNull
    public final WebView webView;

    /**
     * Called only from bind after all five lookups returned non-null, so every field is set.
     */
    private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull ProgressBar centerLoader,
            @NonNull FrameLayout loaderOverlay, @NonNull ProgressBar progressBar,
            @NonNull SwipeRefreshLayout swipeRefresh, @NonNull WebView webView) {
        this.rootView = rootView;
        this.centerLoader = centerLoader;
        this.loaderOverlay = loaderOverlay;
        this.progressBar = progressBar;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The layout is always inflated detached and then added by hand, so with attachToParent
        // true the parent must be non-null.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id always holds the ID of the lookup in progress, so the exception names the first
        // missing child; if loaderOverlay is absent, id still equals R.id.loaderOverlay when the
        // throw runs.
        int id = R.id.centerLoader;
        ProgressBar centerLoader = ViewBindings.findChildViewById(rootView, id);
        if (centerLoader != null) {
            id = R.id.loaderOverlay;
            FrameLayout loaderOverlay = ViewBindings.findChildViewById(rootView, id);
            if (loaderOverlay != null) {
                id = R.id.progressBar;
                ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                if (progressBar != null) {
                    id = R.id.swipeRefresh;
                    SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
                    if (swipeRefresh != null) {
                        id = R.id.webView;
                        WebView webView = ViewBindings.findChildViewById(rootView, id);
                        if (webView != null) {
                            // The cast requires the inflated root to be a CoordinatorLayout; any
                            // other root type raises a ClassCastException here.
                            return new ActivityMainBinding((CoordinatorLayout) rootView, centerLoader, loaderOverlay,
                                    progressBar, swipeRefresh, webView);
                        }
                    }
                }
            }
        }
        // Reached only when one of the nested lookups returned null.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
