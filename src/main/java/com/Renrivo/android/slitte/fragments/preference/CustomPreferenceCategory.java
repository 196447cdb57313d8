/*
 * Category header whose spacing is applied in onBindView from three constructor flags. The first
 * category gets no top space. An optional one-pixel line is drawn as the view's background.
 * Optional extra space can be added below the title.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.view.View;

/**
 * A titled group of settings rows, with room above it unless it is the first category, and an
 * optional line above its title.
 */
public class CustomPreferenceCategory extends PreferenceCategory {

    private final boolean firstCategory;
    private final boolean withTopDivider;
    private final boolean withTitleSpace;

    /**
     * Not first, with a top divider, without extra title space.
     */
    public CustomPreferenceCategory(Context context) {
        this(context, false, true, false);
    }

    /**
     * @param firstCategory the first category gets no space above it
     * @param withTopDivider a line above the category
     */
    public CustomPreferenceCategory(Context context, boolean firstCategory, boolean withTopDivider) {
        this(context, firstCategory, withTopDivider, false);
    }

    /**
     * @param withTitleSpace extra space between the title and the first row
     */
    public CustomPreferenceCategory(Context context, boolean firstCategory, boolean withTopDivider, boolean withTitleSpace) {
        super(context);
        this.firstCategory = firstCategory;
        this.withTopDivider = withTopDivider;
        this.withTitleSpace = withTitleSpace;
        // A category holds no value of its own, so nothing is written to preferences for it.
        setPersistent(false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        float density = view.getResources().getDisplayMetrics().density;
        // Sizes are in dp. At density 2 a later category gets 48 px above it. Below the title it
        // gets 16 px with withTitleSpace, otherwise the bottom padding the layout already has.
        int top = firstCategory ? 0 : (int) (24 * density);
        int bottom = withTitleSpace ? (int) (8 * density) : view.getPaddingBottom();
        // The extra pixel makes room for the divider line drawn at the top edge.
        view.setPadding(view.getPaddingLeft(), top + (withTopDivider ? 1 : 0), view.getPaddingRight(), bottom);
        if (withTopDivider && !firstCategory) {
            // Replaces whatever background the layout set with the line alone.
            view.setBackground(new DividerDrawable(true));
        }
    }
}
