package popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

/**
 * A popup menu: a PopupListWindow whose list shows a PopupListAdapter, closed by a click on an
 * item (PopupItemClickListener). The anchor is an item row of another popup list; when this
 * menu closes, the anchor row's highlight is released (PopupDismissListener).
 */
public final class PopupMenuPanel {
    public final PopupListAdapter adapter;
    public final PopupListWindow popupWindow;
    private final ListView listView;
    public View anchorView;

    public PopupMenuPanel(PopupListAdapter adapter) {
        this.adapter = adapter;
        this.popupWindow = new PopupListWindow(adapter.context);
        this.listView = new ListView(adapter.context);
        // Rows show their press through their own highlighter, so the list draws none.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new PopupItemClickListener(this));
        popupWindow.setContentView(listView);
        popupWindow.setOnDismissListener(new PopupDismissListener(this));
        popupWindow.setFocusable(true);
    }

    /** Shows the menu below the anchor row, as wide as its widest item. */
    public void show(View anchor) {
        this.anchorView = anchor;
        int width = 0;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int position = 0; position < adapter.getCount(); position += 2) {
            View row = adapter.getView(position, null, listView);
            row.measure(unspecified, unspecified);
            width = Math.max(width, row.getMeasuredWidth());
        }
        popupWindow.setWidth(width);
        popupWindow.showAsDropDown(anchor);
    }

    /** Closes the menu if it is still showing and lets go of the anchor. */
    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        this.anchorView = null;
    }
}
