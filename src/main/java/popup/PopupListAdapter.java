/*
 * Feeds PopupListItem rows to a list view and puts a divider row after every item except the last,
 * so even positions are items and odd positions are dividers. The constructor reads dimensions,
 * colors and font scale once, and getView reuses them on every bind. getItemViewType chooses among
 * three row kinds: an item row, a plain divider whose start margin follows the item above it, and
 * a full-width group divider listed in groupDividerPositions. Each item row carries a ViewHolder
 * tag with its child views and its ItemHighlighter, and the popup listeners read that tag back to
 * clear the press highlight.
 */
package popup;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;
import com.coui.appcompat.reddot.COUIHintRedDot;
import com.oplus.appbooster.R;

import java.util.List;

import highlight.HighlightAnimatorListener;
import highlight.HighlightEndListener;
import highlight.HighlightUpdateListener;
import highlight.ItemHighlighter;
import ui.text.TextSizeUtils;
import ui.theme.ThemeAttrColors;

public final class PopupListAdapter extends BaseAdapter {
    public final List<PopupListItem> items;
    public final Context context;
    public final int paddingVertical;
    public final int itemPaddingTopBottom;
    public final int itemMinHeight;
    public final int contentMinWidth;
    public final int titleMarginLeft;
    public final float titleTextSize;
    public final int dividerHeight;
    public final int groupDividerHeight;
    /**
     * Title color list used for rows that have no textColorOverride and for checked rows.
     */
    public final ColorStateList textColor;
    /**
     * Color for a checked row's title and check mark: the theme's couiColorPrimaryTextOnPopup, or
     * a fixed resource color when the theme does not define it.
     */
    public final int selectedTextColor;
    public final int marginHorizontal;
    /**
     * Captured once at construction, so a font scale change made later does not reach this adapter
     * instance.
     */
    public final float fontScale;
    public final ItemAccessibilityDelegate accessibilityDelegate;
    /**
     * Item indexes at which a new group starts; the divider just before each such item is drawn as
     * a group divider. Null means plain dividers only.
     */
    public int[] groupDividerPositions;
    /**
     * When true, titles use a fixed 16 dp size in place of the scaled dimension.
     */
    public boolean useFixedTextSize = false;

    public PopupListAdapter(Context context, List<PopupListItem> items) {
        this.context = context;
        this.items = items;
        Resources resources = context.getResources();
        this.paddingVertical = resources.getDimensionPixelSize(R.dimen.coui_popup_list_padding_vertical);
        this.itemPaddingTopBottom = resources.getDimensionPixelSize(R.dimen.coui_popup_list_window_item_padding_top_and_bottom);
        this.itemMinHeight = resources.getDimensionPixelSize(R.dimen.coui_popup_list_window_item_min_height);
        this.contentMinWidth = resources.getDimensionPixelOffset(R.dimen.coui_popup_list_window_content_min_width_with_checkbox);
        this.titleMarginLeft = this.context.getResources().getDimensionPixelSize(R.dimen.coui_popup_list_window_item_title_margin_left);
        this.titleTextSize = this.context.getResources().getDimensionPixelSize(R.dimen.coui_popup_list_window_item_title_text_size);
        this.dividerHeight = this.context.getResources().getDimensionPixelSize(R.dimen.coui_popup_list_divider_height);
        this.groupDividerHeight = this.context.getResources().getDimensionPixelSize(R.dimen.coui_popup_list_group_divider_height);
        this.marginHorizontal = this.context.getResources().getDimensionPixelOffset(R.dimen.coui_popup_list_window_margin_horizontal);
        this.fontScale = this.context.getResources().getConfiguration().fontScale;
        this.accessibilityDelegate = new ItemAccessibilityDelegate();
        // Only index 1 of this array is read, and it must be read before the array is recycled
        // below.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.couiPopupListWindowTextColor, R.attr.couiColorPrimaryTextOnPopup});
        this.textColor = context.getColorStateList(R.color.coui_popup_list_window_text_color_light);
        this.selectedTextColor = a.getColor(1, context.getResources().getColor(R.color.coui_popup_list_selected_text_color));
        a.recycle();

    }

    /**
     * A new divider row gets its height and margins. A recycled one keeps its height, since rows
     * are recycled by type, and takes the margins given.
     */
    public final View createDivider(View view, int height, int marginStart, int marginEnd) {
        // A new row wraps the line in a LinearLayout so the margins can be set as layout params;
        // the recycled branch depends on that shape when it casts to LinearLayout and takes child
        // 0.
        if (view == null) {
            LinearLayout layout = new LinearLayout(this.context);
            view = layout;
            View divider = new View(this.context);
            // Stops forced dark mode from recoloring the divider, so it keeps the color resolved
            // from the theme attribute.
            divider.setForceDarkAllowed(false);
            divider.setBackgroundColor(ThemeAttrColors.resolveColor(this.context, R.attr.couiColorDivider));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            params.setMarginStart(marginStart);
            params.setMarginEnd(marginEnd);
            layout.addView(divider, params);
        } else {
            View divider = ((LinearLayout) view).getChildAt(0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
            params.setMarginStart(marginStart);
            params.setMarginEnd(marginEnd);
            // Setting the params again requests a layout, so the changed margins take effect.
            divider.setLayoutParams(params);
        }
        return view;
    }

    public final int getCount() {
        // Every item but the last is followed by a divider, so n items give 2n - 1 rows; 3 items
        // give 5 rows, with items at 0, 2 and 4 and dividers at 1 and 3.
        return this.items.size() * 2 - 1;
    }

    public final Object getItem(int position) {
        // Integer division maps an item row and the divider after it to the same item; positions 2
        // and 3 both return item 1.
        return this.items.get(position / 2);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final int getViewTypeCount() {
        // Must match the kinds getItemViewType returns (0 item, 1 divider, 2 group divider), so a
        // recycled view is only handed back to a row of its own kind.
        return 3;
    }

    public final int getItemViewType(int position) {
        if (position % 2 == 0) {
            return 0;
        } else if (this.groupDividerPositions != null) {
            boolean isGroupDivider = false;
            for (int dividerIndex : this.groupDividerPositions) {
                // The divider before item k sits at position 2k - 1, so with groupDividerPositions
                // {2}, position 3 (between items 1 and 2) becomes a group divider. An entry of 0
                // gives -1, which matches no row.
                if (dividerIndex * 2 - 1 == position) {
                    isGroupDivider = true;
                    break;
                }
            }

            if (isGroupDivider) {
                return 2;
            }
        }

        // Odd rows not listed in groupDividerPositions, and all odd rows when it is null, are
        // plain dividers.
        return 1;
    }

    /**
     * The view passed in may be recycled from another row of the same kind, so padding,
     * visibility, margins and colors are set again on every bind and not only at inflation.
     */
    public final View getView(int position, View view, ViewGroup parent) {
        View divider;
        switch (this.getItemViewType(position)) {
            case 0:
                int index = position / 2;
                PopupListAdapter.ViewHolder v;
                // Inflation and highlighter setup run once per new row; a recycled row takes its
                // holder back from the tag.
                if (view == null) {
                    v = new ViewHolder();
                    View convertView = LayoutInflater.from(this.context).inflate(R.layout.coui_popup_list_window_item, parent, false);
                    v.icon = convertView.findViewById(R.id.popup_list_window_item_icon);
                    v.title = convertView.findViewById(R.id.popup_list_window_item_title);
                    v.redDot = convertView.findViewById(R.id.red_dot);
                    v.checkBox = convertView.findViewById(R.id.checkbox);
                    v.arrow = convertView.findViewById(R.id.arrow);
                    if (v.checkBox != null) {
                        // The check box gets the shared delegate, so its accessibility node
                        // reports the replaced class name.
                        v.checkBox.setAccessibilityDelegate(this.accessibilityDelegate);
                        v.checkBox.setBackground(null);
                    }

                    // The highlighter is set up field by field: the press color comes from the
                    // theme and the resting color is transparent. A releaseDuration of 0 makes the
                    // release animator jump straight back to transparent.
                    ItemHighlighter highlighter = new ItemHighlighter();
                    v.highlighter = highlighter;
                    highlighter.releaseDuration = 0;
                    int pressColor = ThemeAttrColors.resolveColor(convertView.getContext(), R.attr.couiColorPressBackground);
                    highlighter.initialized = true;
                    highlighter.itemView = convertView;
                    highlighter.highlightColor = pressColor;
                    highlighter.backgroundColor = Color.TRANSPARENT;
                    ValueAnimator pressAnimator = highlighter.pressAnimator;
                    // Any animator still running is ended before it is replaced, so an old
                    // animation stops writing to the background.
                    if (pressAnimator != null && pressAnimator.isRunning()) {
                        highlighter.pressAnimator.end();
                        highlighter.pressAnimator = null;
                    }
                    ValueAnimator releaseAnimator = highlighter.releaseAnimator;
                    if (releaseAnimator != null && releaseAnimator.isRunning()) {
                        highlighter.releaseAnimator.end();
                        highlighter.releaseAnimator = null;
                    }
                    // Fades the item background in on press and back out on release.
                    highlighter.pressAnimator = ObjectAnimator.ofInt(convertView, "backgroundColor", new int[]{Color.TRANSPARENT, pressColor});
                    highlighter.releaseAnimator = ObjectAnimator.ofInt(convertView, "backgroundColor", new int[]{pressColor, Color.TRANSPARENT});
                    // The press fades over 150 ms, while the release uses releaseDuration. The
                    // attached listeners report animation progress and the end of each animation
                    // back to the highlighter.
                    highlighter.pressAnimator.setDuration(150L);
                    highlighter.pressAnimator.setInterpolator(highlighter.pressInterpolator);
                    highlighter.pressAnimator.setEvaluator(new ArgbEvaluator());
                    highlighter.pressAnimator.addListener(new HighlightAnimatorListener(highlighter));
                    highlighter.releaseAnimator.setDuration(highlighter.releaseDuration);
                    highlighter.releaseAnimator.setInterpolator(highlighter.releaseInterpolator);
                    highlighter.releaseAnimator.setEvaluator(new ArgbEvaluator());
                    highlighter.releaseAnimator.addUpdateListener(new HighlightUpdateListener(highlighter));
                    highlighter.releaseAnimator.addListener(new HighlightEndListener(highlighter));
                    View itemView = highlighter.itemView;
                    if (itemView == null) {
                        throw new IllegalArgumentException("Must be called after the init method");
                    }
                    // The highlighter takes raw touches on the row to start the press.
                    // PopupItemClickListener and PopupDismissListener play the release through the
                    // holder stored in the tag.
                    itemView.setOnTouchListener(highlighter.touchListener);
                    v.highlighter.pressed = false;
                    // The tag must be this ViewHolder, because the recycled branch and both popup
                    // listeners cast getTag() to it.
                    convertView.setTag(v);
                    view = convertView;
                } else {
                    v = (PopupListAdapter.ViewHolder) view.getTag();
                }

                // The outer list padding (paddingVertical) is added to the top of the first row,
                // the bottom of the last row, or both ends of a single row, with a matching
                // minimum height. With paddingVertical 8, itemPaddingTopBottom 12 and
                // itemMinHeight 48: a single row gets min height 64 and padding 20/20, a first row
                // 56 with 20/12, and a middle row 48 with 12/12.
                if (this.items.size() == 1) {
                    view.setMinimumHeight(this.paddingVertical * 2 + this.itemMinHeight);
                    // Start and end padding stay as inflated; only top and bottom are changed.
                    int paddingStart = view.getPaddingStart();
                    int paddingTopBottom = this.itemPaddingTopBottom + this.paddingVertical;
                    view.setPadding(paddingStart, paddingTopBottom, view.getPaddingEnd(), paddingTopBottom);
                } else if (index == 0) {
                    view.setMinimumHeight(this.itemMinHeight + this.paddingVertical);
                    view.setPadding(view.getPaddingStart(), this.paddingVertical + this.itemPaddingTopBottom, view.getPaddingEnd(), this.itemPaddingTopBottom);
                } else if (index == this.items.size() - 1) {
                    view.setMinimumHeight(this.itemMinHeight + this.paddingVertical);
                    view.setPadding(view.getPaddingStart(), this.itemPaddingTopBottom, view.getPaddingEnd(), this.itemPaddingTopBottom + this.paddingVertical);
                } else {
                    view.setMinimumHeight(this.itemMinHeight);
                    int paddingStart = view.getPaddingStart();
                    view.setPadding(paddingStart, this.itemPaddingTopBottom, view.getPaddingEnd(), this.itemPaddingTopBottom);
                }

                boolean enabled = this.items.get(index).enabled;
                view.setEnabled(enabled);
                if (enabled) {
                    PopupListItem badgeItem = this.items.get(index);
                    COUIHintRedDot redDot = v.redDot;
                    // Badge text takes priority: non-empty text shows point mode 2 with that text.
                    // Otherwise the number is passed on, where -1 selects mode 0, 0 selects mode 1
                    // and any other value selects mode 2; the last two are made visible.
                    if (!TextUtils.isEmpty(badgeItem.badgeText)) {
                        redDot.setPointMode(2);
                        redDot.setVisibility(View.VISIBLE);
                        redDot.setPointText(badgeItem.badgeText);
                    } else {
                        int badgeNumber = badgeItem.badgeNumber;
                        redDot.setPointNumber(badgeNumber);
                        if (badgeNumber != -1) {
                            redDot.setPointMode(badgeNumber != 0 ? 2 : 1);
                            redDot.setVisibility(View.VISIBLE);
                        } else {
                            redDot.setPointMode(0);
                        }
                    }
                }

                ImageView iconView = v.icon;
                TextView titleView = v.title;
                PopupListItem iconItem = this.items.get(index);
                LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
                Drawable icon = iconItem.icon;
                // The title start margin is set only when an icon is shown, and cleared otherwise.
                if (icon == null) {
                    iconView.setVisibility(View.GONE);
                    titleParams.setMarginStart(0);
                } else {
                    iconView.setVisibility(View.VISIBLE);
                    titleParams.setMarginStart(this.titleMarginLeft);
                    iconView.setImageDrawable(icon);
                }

                // Setting the params again applies the start margin chosen above.
                titleView.setLayoutParams(titleParams);
                TextView titleText = v.title;
                PopupListItem textItem = this.items.get(index);
                titleText.setEnabled(enabled);
                // The appearance goes first because it can set color and size itself; the color
                // and size calls after it then win.
                titleText.setTextAppearance(R.style.couiTextAppearanceBodyL);
                titleText.setText(textItem.title);
                int textColorOverride = textItem.textColorOverride;
                // A checked row ignores textColorOverride and takes the default colors, and a
                // checkable checked row without sub-items is switched to selectedTextColor further
                // down. defaultTitleColor replaces the list only when it is zero or positive.
                if (textColorOverride == -1 || textItem.checked) {
                    titleText.setTextColor(this.textColor);
                    int titleColor = textItem.defaultTitleColor;
                    if (titleColor >= 0) {
                        titleText.setTextColor(titleColor);
                    }
                } else {
                    titleText.setTextColor(textColorOverride);
                }

                // The fixed size is 16 dp. Otherwise the pixel size is scaled with the font scale
                // read at construction.
                if (this.useFixedTextSize) {
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
                } else {
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.scale(this.titleTextSize, this.fontScale, 5));
                }

                LinearLayout layout = (LinearLayout) view;
                CheckBox checkBox = v.checkBox;
                ImageView arrow = v.arrow;
                TextView title = v.title;
                PopupListItem listItem = this.items.get(index);
                boolean hasSubItems = listItem.hasSubItems();
                if (listItem.checkable) {
                    // Checkable rows get the wider minimum width that leaves room for the check
                    // mark; the comparison skips a set that would change nothing.
                    if (layout.getMinimumWidth() != this.contentMinWidth) {
                        layout.setMinimumWidth(this.contentMinWidth);
                    }

                    // A row with sub-items shows the arrow in place of a check mark, even when it
                    // is checked.
                    if (hasSubItems) {
                        arrow.setVisibility(View.VISIBLE);
                        checkBox.setVisibility(View.GONE);
                    } else {
                        arrow.setVisibility(View.GONE);
                        boolean checked = listItem.checked;
                        // Only a checked row shows the check box, so an unchecked checkable row
                        // shows neither mark.
                        if (checked) {
                            checkBox.setVisibility(View.VISIBLE);
                        } else {
                            checkBox.setVisibility(View.GONE);
                        }

                        Drawable checkDrawable = listItem.checkDrawable;
                        if (checkDrawable != null) {
                            checkBox.setButtonDrawable(checkDrawable);
                        }

                        checkBox.setChecked(checked);
                        checkBox.setEnabled(enabled);
                        if (checked) {
                            int color = this.selectedTextColor;
                            title.setTextColor(color);
                            // The button drawable is mutated before tinting, so the tint does not
                            // spread to other drawables that share its state.
                            Drawable buttonDrawable = CompoundButtonCompat.getButtonDrawable(checkBox);
                            ColorStateList tint = ColorStateList.valueOf(color);
                            buttonDrawable.mutate().setTintList(tint);
                        }
                    }
                } else {
                    // This undoes only the width this adapter set; any other minimum width is left
                    // as it is.
                    if (layout.getMinimumWidth() == this.contentMinWidth) {
                        layout.setMinimumWidth(0);
                    }

                    checkBox.setVisibility(View.GONE);
                    arrow.setVisibility(hasSubItems ? View.VISIBLE : View.GONE);
                }

                return view;
            case 1:
                // (position - 1) / 2 is the item above the divider; position 3 gives item 1.
                PopupListItem previousItem = this.items.get((position - 1) / 2);
                int endMargin = this.marginHorizontal;
                Drawable previousIcon = previousItem.icon;
                // Divider lines up with the item title, past the icon when there is one.
                int startMargin = previousIcon == null ? endMargin : previousIcon.getIntrinsicWidth() + (this.titleMarginLeft + endMargin);
                divider = this.createDivider(view, this.dividerHeight, startMargin, endMargin);
                break;
            case 2:
                // Group dividers span the full width with no margins and use their own height.
                divider = this.createDivider(view, this.groupDividerHeight, 0, 0);
                break;
            default:
                Log.e("DefaultAdapter", "viewType error");
                divider = null;
        }

        return divider;
    }

    /**
     * Filled once at inflation and kept as the row's tag, so a rebind does no view lookups.
     */
    public static final class ViewHolder {
        public ImageView icon;
        public TextView title;
        public COUIHintRedDot redDot;
        public CheckBox checkBox;
        public ImageView arrow;
        public ItemHighlighter highlighter;
    }

}
