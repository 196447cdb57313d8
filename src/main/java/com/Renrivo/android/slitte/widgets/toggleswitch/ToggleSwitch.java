/*
 * Lays out equal-width buttons in a horizontal row and keeps at most one of them checked. setView
 * rebuilds the row from scratch and leaves every button unchecked. A tap or setCheckedPosition
 * moves the check, running the unchecked decorator on the old button and the checked decorator on
 * the new one. After every change of buttons, check, colors or radius, all backgrounds are
 * redrawn, so colors and corners match the current state.
 */
package com.Renrivo.android.slitte.widgets.toggleswitch;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.LayoutRes;

import java.util.ArrayList;

/**
 * A row of buttons of which one is checked, like a segmented switch. Each button is built from a
 * layout; decorators draw a button once when it is made and again each time it is checked or
 * unchecked. A tap checks a button.
 */
public class ToggleSwitch extends LinearLayout {

    /** Decorates a button when it is made: [button] holds [view], the inflated layout. */
    public interface ToggleSwitchButtonDecorator {
        void decorate(ButtonView button, View view, int position);
    }

    /** Decorates the inflated layout of the button at [position]. */
    public interface ViewDecorator {
        void decorate(View view, int position);
    }

    /** One button of the switch; [mode] carries what the button stands for. */
    public static class ButtonView extends RelativeLayout {
        /**
         * The switch itself never reads or writes it.
         */
        public Object mode;
        /**
         * Set by setView to the inflated layout; the decorators receive this view.
         */
        private View view;

        public ButtonView(Context context) {
            super(context);
        }

        public View getView() {
            return view;
        }
    }

    private final ArrayList<ButtonView> buttons = new ArrayList<>();
    private ViewDecorator checkedDecorator;
    private ViewDecorator uncheckedDecorator;
    /**
     * -1 while no button is checked, which is the state after every setView.
     */
    private int checkedPosition = -1;
    private int checkedBackgroundColor;
    private int uncheckedBackgroundColor;
    /**
     * Applies only to the outer corners of the first and the last button.
     */
    private float borderRadius;

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setCheckedBackgroundColor(int color) {
        checkedBackgroundColor = color;
        updateBackgrounds();
    }

    public void setUncheckedBackgroundColor(int color) {
        uncheckedBackgroundColor = color;
        updateBackgrounds();
    }

    public void setBorderRadius(float radius) {
        borderRadius = radius;
        updateBackgrounds();
    }

    /**
     * Builds [count] buttons from [layoutId]. [prepare] decorates each new button, [checked] and
     * [unchecked] decorate a button whenever its state changes.
     */
    public void setView(@LayoutRes int layoutId, int count, ToggleSwitchButtonDecorator prepare,
                        ViewDecorator checked, ViewDecorator unchecked) {
        // The old buttons and the old check are dropped before the new row is built.
        removeAllViews();
        buttons.clear();
        checkedPosition = -1;
        checkedDecorator = checked;
        uncheckedDecorator = unchecked;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < count; i++) {
            final int position = i;
            ButtonView button = new ButtonView(getContext());
            // Inflated with the button as parent for its layout params but not attached, then
            // added by hand, so the button holds exactly this view.
            View view = inflater.inflate(layoutId, button, false);
            button.view = view;
            button.addView(view);
            // Each listener keeps its own position, so a tap checks that button.
            button.setOnClickListener(v -> setCheckedPosition(position));
            // Width 0 with weight 1 gives every button the same share of the row.
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            buttons.add(button);
            if (prepare != null) {
                prepare.decorate(button, view, position);
            }
            // Every new button starts with the unchecked look.
            if (unchecked != null) {
                unchecked.decorate(view, position);
            }
        }
        // Backgrounds can only be drawn once buttons exist; color and radius setters called before
        // this had nothing to draw.
        updateBackgrounds();
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    /** Checks the button at [position] and unchecks the one checked before. */
    public void setCheckedPosition(int position) {
        // Positions outside the row are ignored, so -1 cannot clear the check.
        if (position < 0 || position >= buttons.size()) {
            return;
        }
        int previous = checkedPosition;
        checkedPosition = position;
        // Checking the already checked button again skips the unchecked decorator and runs the
        // checked one once more.
        if (previous >= 0 && previous < buttons.size() && previous != position && uncheckedDecorator != null) {
            uncheckedDecorator.decorate(buttons.get(previous).view, previous);
        }
        if (checkedDecorator != null) {
            checkedDecorator.decorate(buttons.get(position).view, position);
        }
        updateBackgrounds();
    }

    private void updateBackgrounds() {
        for (int i = 0; i < buttons.size(); i++) {
            GradientDrawable background = new GradientDrawable();
            // Both colors are 0 until their setters run.
            background.setColor(i == checkedPosition ? checkedBackgroundColor : uncheckedBackgroundColor);
            float left = i == 0 ? borderRadius : 0f;
            float right = i == buttons.size() - 1 ? borderRadius : 0f;
            // GradientDrawable takes x and y radii clockwise from the top left. The first button
            // rounds its left corners, the last its right ones, and a single button all four.
            background.setCornerRadii(new float[]{left, left, right, right, right, right, left, left});
            buttons.get(i).setBackground(background);
        }
    }
}
