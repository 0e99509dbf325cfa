package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlevia.photostudiofd.R;

/**
 * Slider of the editors. Its progress is centred: -50 at the left end, 0 at the centre, 50 at the
 * right end, one step each (so progress + 50 is a percentage). A bar given labels (the resize bar,
 * mode 7) is a row of steps instead, and its progress is the divisor its selected label names:
 * "/4" gives 4, "" (the full size) gives 1, and a label without a number ("/C", custom) gives the
 * label count + 1, which no label divides by.
 * While the bar moves, the ScrollBarListener hears every change (onScrollBarChanged2); the
 * ScrollBarListener2 hears the release (onScrollBarChanged).
 */
public class CustomScrollBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private static final int MIN = -50;
    private static final int MAX = 50;

    private ScrollBarListener scrollListener;
    private ScrollBarListener2 valueListener;
    private int mode;
    private String[] labels;
    private SeekBar seekBar;
    private LinearLayout labelsRow;
    private int min = MIN;
    private int max = MAX;
    private int progress;
    private int selectedLabel = -1;

    public CustomScrollBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * Maps a centred progress to the level the filter of the operation takes. Blur (103) takes
     * 0..100 (no blur at the left end); the other operations take the progress as it is.
     */
    public static float getScaledValue(int value, int operation) {
        if (operation == 103) {
            return value - MIN;
        }
        return value;
    }

    public final void setOnScrollListener(ScrollBarListener listener) {
        scrollListener = listener;
    }

    public final void setOnValueChangedListener(ScrollBarListener2 listener) {
        valueListener = listener;
    }

    /** The operation the bar edits (7 = resize). */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setLabels(String[] labels) {
        this.labels = labels;
    }

    public final void setupStyle() {
        setBackgroundColor(getResources().getColor(R.color.component_background));
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /** Sets the range the bar covers. */
    public final void setupButtons() {
        if (labels != null) {
            min = 0;
            max = labels.length - 1;
        } else {
            min = MIN;
            max = MAX;
        }
    }

    /** Builds the bar: the label row (if any) above the slider. */
    public final void createLayout() {
        setupButtons();
        removeAllViews();
        if (labels != null) {
            labelsRow = new LinearLayout(getContext());
            labelsRow.setOrientation(HORIZONTAL);
            for (int i = 0; i < labels.length; i++) {
                TextView label = new TextView(getContext());
                label.setText(labels[i].length() == 0 ? "1:1" : labels[i]);
                label.setGravity(Gravity.CENTER);
                final int index = i;
                label.setOnClickListener(new OnClickListener() {
                    public void onClick(android.view.View v) {
                        select(index, true);
                    }
                });
                labelsRow.addView(label, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(labelsRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        seekBar = new SeekBar(getContext());
        seekBar.setMax(max - min);
        seekBar.setOnSeekBarChangeListener(this);
        addView(seekBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshLayout();
    }

    /** Shows the current progress on the slider and the label row. */
    public final void refreshLayout() {
        if (seekBar == null) {
            return;
        }
        if (labels != null) {
            seekBar.setProgress(Math.max(0, selectedLabel));
            for (int i = 0; i < labelsRow.getChildCount(); i++) {
                labelsRow.getChildAt(i).setBackgroundColor(i == selectedLabel
                        ? getResources().getColor(R.color.menu_item_selected_background) : 0);
            }
        } else {
            seekBar.setProgress(progress - min);
        }
    }

    public final int getProgress() {
        if (labels != null) {
            return selectedLabel < 0 ? 0 : labelValue(selectedLabel);
        }
        return progress;
    }

    /** For a labelled bar, the value is a divisor and selects the first label naming it. */
    public final void setProgress(int value) {
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                if (labelValue(i) == value) {
                    selectedLabel = i;
                    break;
                }
            }
        } else {
            progress = Math.max(min, Math.min(max, value));
        }
        refreshLayout();
    }

    /** Back to the start: the full size ("") for a labelled bar, the centre otherwise. */
    public final void resetValue() {
        setProgress(labels != null ? 1 : 0);
    }

    /** The sizes were typed: the custom label ("/C") is shown selected. */
    public final void deselect() {
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                if (labelValue(i) == labels.length + 1) {
                    selectedLabel = i;
                    break;
                }
            }
            refreshLayout();
        }
    }

    private int labelValue(int index) {
        String label = labels[index];
        if (label.length() == 0) {
            return 1;
        }
        try {
            return Integer.parseInt(label.substring(1));
        } catch (NumberFormatException e) {
            return labels.length + 1;
        }
    }

    private void select(int index, boolean notify) {
        selectedLabel = index;
        refreshLayout();
        if (notify) {
            if (scrollListener != null) {
                scrollListener.onScrollBarChanged2(this);
            }
            if (valueListener != null) {
                valueListener.onScrollBarChanged(this);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        if (labels != null) {
            select(position, false);
        } else {
            progress = position + min;
        }
        if (scrollListener != null) {
            scrollListener.onScrollBarChanged2(this);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        if (valueListener != null) {
            valueListener.onScrollBarChanged(this);
        }
    }
}
