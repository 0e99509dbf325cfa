package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The slider cell of a BottomBar: one CustomScrollBar that carries the container's id, so the
 * listeners can tell the bars apart by id. Its value is the slider's centred value, -50..50
 * (left end to right end). The RGB bar keeps one value per channel (1 red,
 * 2 green, 3 blue) and shows the selected one.
 */
public class ScrollBarContainer extends LinearLayout {
    private final CustomScrollBar scrollBar;
    private Marker marker;
    private int start;
    private int channel;
    private final int[] channelValues = new int[4];

    public ScrollBarContainer(Context context) {
        super(context);
        scrollBar = new CustomScrollBar(context);
        scrollBar.setupStyle();
        scrollBar.createLayout();
        addView(scrollBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        scrollBar.setId(id);
    }

    public final void setScrollBarListener(ScrollBarListener listener) {
        scrollBar.setOnScrollListener(listener);
    }

    public final void setSecondaryListener(ScrollBarListener2 listener) {
        scrollBar.setOnValueChangedListener(listener);
    }

    public final void setMarker(Marker marker) {
        this.marker = marker;
    }

    /** Opens the bar at this value (-50..50, as getValue gives it); reset() comes back to it. */
    public final void setStart(int start) {
        this.start = start;
        scrollBar.setProgress(start);
    }

    public final void setProgress(int progress) {
        scrollBar.setProgress(progress);
    }

    public final int getValue() {
        return scrollBar.getProgress();
    }

    /** Keeps the value of the channel left and shows the value of the channel chosen. */
    public final void selectChannel(int channel) {
        channelValues[this.channel] = scrollBar.getProgress();
        this.channel = channel;
        scrollBar.setProgress(channelValues[channel]);
    }

    public final void reset() {
        for (int i = 0; i < channelValues.length; i++) {
            channelValues[i] = 0;
        }
        scrollBar.setProgress(start);
    }

    public final void hide() {
        setVisibility(View.GONE);
    }

    public final void show() {
        setVisibility(View.VISIBLE);
    }
}
