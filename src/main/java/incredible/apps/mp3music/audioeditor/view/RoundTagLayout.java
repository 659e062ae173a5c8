/*
 * Gives a LinearLayout a rounded background that is filled red when selected and outlined in grey
 * otherwise, and toggles the selection on click. Before de-selecting, it asks the listener's
 * canDisable. After every accepted toggle it calls onStateChanged so the dialog can react.
 */
package incredible.apps.mp3music.audioeditor.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import incredible.apps.mp3music.audioeditor.dialog.FilterDialog;

/**
 * Rounded filter tag of dialog_filter. A click toggles its selected state; the last selected tag
 * refuses to be de-selected (the listener's canDisable).
 */
public class RoundTagLayout extends LinearLayout {
    private FilterDialog.IOnStateChangeListener listener;

    public RoundTagLayout(Context context) {
        this(context, null);
    }

    public RoundTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The corners have a 16dp radius, for example 32 px at density 2; the outline width is
        // radius/8, which is 2dp.
        float radius = 16 * getResources().getDisplayMetrics().density;
        GradientDrawable on = new GradientDrawable();
        on.setCornerRadius(radius);
        on.setColor(0xFFEA5050);
        GradientDrawable off = new GradientDrawable();
        off.setCornerRadius(radius);
        off.setStroke(Math.round(radius / 8), 0xFF888888);
        StateListDrawable background = new StateListDrawable();
        // The selected state is added before the empty state set because a StateListDrawable uses
        // the first matching entry, and the empty set matches every state.
        background.addState(new int[]{android.R.attr.state_selected}, on);
        background.addState(new int[0], off);
        setBackground(background);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setListener must be called before the first click. Selecting always goes
                // through; only turning a tag off can be refused.
                if (isSelected() && !listener.canDisable())
                    return;
                setSelected(!isSelected());
                listener.onStateChanged();
            }
        });
    }

    public void setListener(FilterDialog.IOnStateChangeListener listener) {
        this.listener = listener;
    }
}
