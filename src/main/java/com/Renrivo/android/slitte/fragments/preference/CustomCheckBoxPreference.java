/*
 * Extends the framework check box row to cover three row styles chosen by constructor flags: a
 * normal check box, a plain clickable entry, and an entry with an arrow and a value text. The
 * setters only store a value and call notifyChanged so the row is bound again. All drawing
 * decisions are made in onBindView. It hides or disables the check box, puts a tagged value text
 * into the widget frame and draws the divider as the view's foreground.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the settings: a check box setting, or (without check box) a plain entry that opens
 * something, optionally with an arrow, and optionally with a value text on its right side.
 * A divider separates it from the next row unless it is the last row of its category.
 */
public class CustomCheckBoxPreference extends CheckBoxPreference {

    /**
     * Fixed per row by the constructor. A plain entry neither shows the check box nor toggles on
     * click.
     */
    private final boolean withoutCheckBox;
    private final boolean withArrow;
    private final boolean withDivider;
    /**
     * Set after construction through setLastItem. It suppresses the divider even when withDivider
     * is true.
     */
    private boolean lastItem;
    /**
     * Kept apart from isEnabled so the check box can look disabled while the row itself still
     * takes clicks.
     */
    private boolean checkBoxEnabled = true;
    /**
     * Value text at the row's right side. When it is null nothing shows unless the arrow is on.
     */
    private String text;

    /** A check box setting. */
    public CustomCheckBoxPreference(Context context) {
        this(context, false, false, true);
    }

    /** With [withoutCheckBox] a plain entry. */
    public CustomCheckBoxPreference(Context context, boolean withoutCheckBox) {
        this(context, withoutCheckBox, false, true);
    }

    /** [withArrow] shows an arrow: the entry opens another screen. */
    public CustomCheckBoxPreference(Context context, boolean withoutCheckBox, boolean withArrow) {
        this(context, withoutCheckBox, withArrow, true);
    }

    /** [withDivider] false leaves out the divider below the row. */
    public CustomCheckBoxPreference(Context context, boolean withoutCheckBox, boolean withArrow, boolean withDivider) {
        super(context);
        this.withoutCheckBox = withoutCheckBox;
        this.withArrow = withArrow;
        this.withDivider = withDivider;
    }

    /** A plain entry (when [withoutCheckBox]) that shows [text] as its current value. */
    public CustomCheckBoxPreference(boolean withoutCheckBox, Context context, String text) {
        this(context, withoutCheckBox, false, true);
        this.text = text;
    }

    /** Enables or disables only the check box (the row stays clickable). */
    public void setCheckBoxEnabled(boolean enabled) {
        checkBoxEnabled = enabled;
        notifyChanged();
    }

    /** The last row of a category has no divider below it. */
    public void setLastItem(boolean lastItem) {
        this.lastItem = lastItem;
        notifyChanged();
    }

    /** Shows [text] as the entry's current value. */
    public void setText(String text) {
        this.text = text;
        notifyChanged();
    }

    @Override
    protected void onClick() {
        if (withoutCheckBox) {
            // a disabled check box still asks its change listener (which can ask for a permission);
            // a plain entry has no state to toggle; its click listener does the work
            return;
        }
        super.onClick();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The check box is disabled when either this flag or the whole row is off, but only this
        // flag dims it to 40 percent opacity.
        View checkBox = view.findViewById(android.R.id.checkbox);
        if (checkBox != null) {
            checkBox.setVisibility(withoutCheckBox ? View.GONE : View.VISIBLE);
            checkBox.setEnabled(checkBoxEnabled && isEnabled());
            if (checkBox instanceof CheckBox) {
                checkBox.setAlpha(checkBoxEnabled ? 1f : 0.4f);
            }
        }
        ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            // A view can be bound again, after notifyChanged or when reused. So the value text
            // added earlier, marked with the class object as its tag, is removed first; otherwise
            // each bind would add one more.
            View old = widgetFrame.findViewWithTag(CustomCheckBoxPreference.class);
            if (old != null) {
                widgetFrame.removeView(old);
            }
            if (text != null || withArrow) {
                TextView valueView = new TextView(view.getContext());
                valueView.setTag(CustomCheckBoxPreference.class);
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                valueView.setGravity(Gravity.CENTER_VERTICAL);
                // Text "Off" with an arrow shows "Off  ›", and an arrow without text shows only
                // the arrow.
                valueView.setText((text != null ? text : "") + (withArrow ? "  \u203A" : ""));
                widgetFrame.addView(valueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                widgetFrame.setVisibility(View.VISIBLE);
            }
        }
        // The divider is a foreground drawable, so it paints over the row content along its bottom
        // edge; the background is cleared to transparent.
        boolean divider = withDivider && !lastItem;
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setForeground(divider ? new DividerDrawable(false) : null);
    }
}
