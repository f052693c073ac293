package popup;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupDismissListener
        implements PopupWindow.OnDismissListener {
    public final PopupMenuPanel popup;

    /**
     * Notifies the anchor item's highlighter when the PopupMenu is dismissed
     *
     * @param popup PopupMenu
     */
    public PopupDismissListener(PopupMenuPanel popup) {
        this.popup = popup;
    }

    @Override
    public final void onDismiss() {
        View anchor = this.popup.anchorView;
        // The anchor's tag must be a PopupListAdapter.ViewHolder or the cast throws; with no
        // anchor there is nothing to unhighlight.
        if (anchor != null) {
            ((PopupListAdapter.ViewHolder) anchor.getTag()).highlighter.
                    animateHighlight(false, true);
        }
    }
}
