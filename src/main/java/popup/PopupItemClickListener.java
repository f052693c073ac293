package popup;

import android.view.View;
import android.widget.AdapterView;

public final class PopupItemClickListener
        implements AdapterView.OnItemClickListener {
    public final PopupMenuPanel popup;

    /**
     * Listener for the PopupMenu
     *
     * @param popup PopupMenu
     */
    public PopupItemClickListener(PopupMenuPanel popup) {
        this.popup = popup;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The row takes no touch itself, so its highlighter saw the press but not the release.
        if (view.getTag() instanceof PopupListAdapter.ViewHolder) {
            ((PopupListAdapter.ViewHolder) view.getTag()).highlighter.animateHighlight(false, true);
        }
        PopupMenuPanel panel = this.popup;
        panel.popupWindow.dismiss();
        panel.dismiss();
    }
}
