/*
 * Data holder for one popup row, which PopupListAdapter reads to choose the icon, title, colors,
 * badge, check mark and arrow. A non-empty subItems list or forceArrow marks the row as having a
 * submenu.
 */
package popup;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * One popup entry. A badgeNumber or textColorOverride of -1 means none. defaultTitleColor and
 * extra default to -1.
 */
public final class PopupListItem {
    public Drawable icon;
    public String title;
    public boolean checkable;
    public boolean checked;
    public int badgeNumber;
    public String badgeText;
    public final int defaultTitleColor;
    public Drawable checkDrawable;
    public boolean enabled;
    public int extra;
    public ArrayList<PopupListItem> subItems;
    public int textColorOverride;
    public boolean forceArrow;

    /**
     * The -1 defaults for badgeNumber and extra are overwritten by the arguments.
     */
    public PopupListItem(Drawable icon, String title, boolean checkable, boolean checked, int badgeNumber,
                  boolean enabled, ArrayList<PopupListItem> subItems, int extra) {
        this.badgeNumber = -1;
        this.defaultTitleColor = -1;
        this.extra = -1;
        this.icon = icon;
        this.title = title;
        this.checkable = checkable;
        this.checked = checked;
        this.enabled = enabled;
        this.badgeNumber = badgeNumber;
        this.subItems = subItems;
        this.badgeText = null;
        this.checkDrawable = null;
        this.textColorOverride = -1;
        this.extra = extra;
    }

    /**
     * True when subItems holds at least one entry, or when forceArrow is set even though subItems
     * is null or empty.
     */
    public final boolean hasSubItems() {
        boolean result;
        label21:
        {
            ArrayList<PopupListItem> items = this.subItems;
            if (items != null) {
                if (items.size() > 0) {
                    break label21;
                }
            }

            if (!forceArrow) {
                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    /**
     * Only the three -1 defaults are set here. Other fields keep Java defaults, so enabled is
     * false and textColorOverride is 0, which the adapter uses as an override color.
     */
    public PopupListItem() {
        this.badgeNumber = -1;
        this.defaultTitleColor = -1;
        this.extra = -1;
    }
}
