package com.Renrivo.android.slitte.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.slitte.data.model.Tab;

/**
 * One entry of the {@link CustomBottomNavigationView}: the tapp's icon, its name below and a badge
 * in the upper right corner.
 */
public class CustomBottomNavigationMenuItem extends FrameLayout {

    private final Tab tab;
    private final ImageView ivIcon;
    private final TextView tvTitle;
    private final TextView tvBadge;
    private int iconPadding;

    /**
     * @param tab the tapp of the entry, null for the "more" entry
     */
    public CustomBottomNavigationMenuItem(Context context, Tab tab, String title) {
        super(context);
        this.tab = tab;
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ivIcon = new ImageView(context);
        ivIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int iconSize = (int) (26 * density);
        content.addView(ivIcon, new LinearLayout.LayoutParams(iconSize, iconSize));

        tvTitle = new TextView(context);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setText(title);
        content.addView(tvTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        tvBadge = new TextView(context);
        tvBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tvBadge.setTextColor(Color.WHITE);
        tvBadge.setTypeface(Typeface.DEFAULT_BOLD);
        tvBadge.setGravity(Gravity.CENTER);
        tvBadge.setMinWidth((int) (16 * density));
        tvBadge.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setColor(Color.RED);
        badgeBackground.setCornerRadius(8 * density);
        tvBadge.setBackground(badgeBackground);
        tvBadge.setVisibility(View.GONE);
        LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (16 * density), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.leftMargin = (int) (18 * density);
        badgeParams.topMargin = (int) (2 * density);
        addView(tvBadge, badgeParams);
    }

    public Tab getTab() {
        return tab;
    }

    public Drawable getIcon() {
        return ivIcon.getDrawable();
    }

    public void setIcon(Drawable icon) {
        ivIcon.setImageDrawable(icon);
        if (icon instanceof android.graphics.drawable.Animatable) {
            ((android.graphics.drawable.Animatable) icon).start();
        }
    }

    public int getIconPadding() {
        return iconPadding;
    }

    /** Padding around the icon (negative values enlarge it). */
    public void setIconPadding(int iconPadding) {
        this.iconPadding = iconPadding;
        ivIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        ivIcon.setCropToPadding(false);
    }

    /** Shows [badge] as the badge; null, empty or "0" hides it. */
    public void setBadge(String badge) {
        if (TextUtils.isEmpty(badge) || "0".equals(badge)) {
            tvBadge.setText("");
            tvBadge.setVisibility(View.GONE);
        } else {
            tvBadge.setText(badge);
            tvBadge.setVisibility(View.VISIBLE);
        }
    }

    public void setBadge(int count) {
        setBadge(count > 99 ? "99+" : count > 0 ? String.valueOf(count) : null);
    }

    String getTitle() {
        return tvTitle.getText() != null ? tvTitle.getText().toString() : null;
    }

    /** Draws the entry selected (full opacity, bold title) or not. */
    void setItemSelected(boolean selected) {
        setSelected(selected);
        ivIcon.setAlpha(selected ? 1f : 0.6f);
        tvTitle.setAlpha(selected ? 1f : 0.6f);
        tvTitle.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    void setItemColor(int color) {
        tvTitle.setTextColor(color);
    }
}
