/*
 * Holds typed references to the views of the booster layout so callers skip repeated lookups. Both
 * inflate overloads build the view tree and pass its root to bind. bind looks up each child by id
 * once and casts the root to LinearLayout. The fields never change after that, and getRoot returns
 * the root view that bind received.
 */
package com.oplus.appbooster.base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.oplus.appbooster.base.R;
import com.oplus.appbooster.base.widget.ScaleProgressView;

/**
 * View binding for res/layout/layout_app_booster.xml, written by hand in the shape the view
 * binding generator produces (there is no Gradle build to generate it).
 */
public final class LayoutAppBoosterBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout buttonBar;

    @NonNull
    public final Button buttonOptimize;

    @NonNull
    public final ImageView imageState;

    @NonNull
    public final ScaleProgressView optimizeProgress;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final TextView textOptimizeDesc;

    @NonNull
    public final TextView textOptimizeState;

    @NonNull
    public final Toolbar toolbar;

    private LayoutAppBoosterBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout buttonBar,
            @NonNull Button buttonOptimize, @NonNull ImageView imageState,
            @NonNull ScaleProgressView optimizeProgress, @NonNull RecyclerView recyclerView,
            @NonNull TextView textOptimizeDesc, @NonNull TextView textOptimizeState,
            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.buttonBar = buttonBar;
        this.buttonOptimize = buttonOptimize;
        this.imageState = imageState;
        this.optimizeProgress = optimizeProgress;
        this.recyclerView = recyclerView;
        this.textOptimizeDesc = textOptimizeDesc;
        this.textOptimizeState = textOptimizeState;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutAppBoosterBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attaching, so the caller places the root itself, for
        // example through setContentView.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutAppBoosterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false even when attachToParent is true, so the call returns
        // the layout's own root rather than parent, and then adds it by hand. parent must be
        // non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.layout_app_booster, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutAppBoosterBinding bind(@NonNull View rootView) {
        // The cast requires the layout's top element to be a LinearLayout; any other root throws
        // ClassCastException. Every id is searched for below rootView only, so each must belong to
        // this layout.
        return new LayoutAppBoosterBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.button_bar), rootView.findViewById(R.id.button_optimize),
                rootView.findViewById(R.id.image_state), rootView.findViewById(R.id.optimize_progress),
                rootView.findViewById(R.id.recycler_view), rootView.findViewById(R.id.text_optimize_desc),
                rootView.findViewById(R.id.text_optimize_state), rootView.findViewById(R.id.toolbar));
    }
}
