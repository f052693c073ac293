package app.dialog.window;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.view.View;
import android.view.Window;

public final class DialogDecorAttachListener implements View.OnAttachStateChangeListener {
    public final Window window;
    public final ResponsiveAlertDialog dialog;

    public DialogDecorAttachListener(ResponsiveAlertDialog dialog, Window window) {
        this.dialog = dialog;
        this.window = window;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        ResponsiveAlertDialog dialog = this.dialog;
        Context context = dialog.getContext();
        // Callbacks are registered only while the decor view is attached; detaching unregisters
        // them.
        context.registerComponentCallbacks(dialog.configCallbacks);
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        // The listener removes itself first, so a later re-attach of the same decor view no longer
        // registers the callbacks.
        this.window.getDecorView().removeOnAttachStateChangeListener(this);

        ResponsiveAlertDialog dialog = this.dialog;
        ComponentCallbacks configCallbacks = dialog.configCallbacks;
        if (configCallbacks != null) {
            Context context = dialog.getContext();
            context.unregisterComponentCallbacks(configCallbacks);
        }
    }
}
