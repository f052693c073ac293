/*
 * Ties the builder's configCallbacks to the dialog's decor view. Attaching registers them on the
 * builder's context so configuration changes reach the dialog, and detaching unregisters them.
 */
package app.dialog.window;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.view.View;
import android.view.Window;

public final class DialogDecorAttachListener implements View.OnAttachStateChangeListener {
    public final Window window;
    public final ResponsiveAlertDialog builder;

    public DialogDecorAttachListener(ResponsiveAlertDialog builder, Window window) {
        this.builder = builder;
        this.window = window;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        ResponsiveAlertDialog builder = this.builder;
        Context context = builder.getContext();
        context.registerComponentCallbacks(builder.configCallbacks);
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        // Removed first so this listener acts only once; if the same decor attaches again, nothing
        // re-registers the callbacks.
        this.window.getDecorView().removeOnAttachStateChangeListener(this);

        ResponsiveAlertDialog builder = this.builder;
        ComponentCallbacks configCallbacks = builder.configCallbacks;
        if (configCallbacks != null) {
            Context context = builder.getContext();
            context.unregisterComponentCallbacks(configCallbacks);
        }
    }
}
