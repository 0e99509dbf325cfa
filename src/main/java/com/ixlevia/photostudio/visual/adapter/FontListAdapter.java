/*
 * Lists the available fonts, each row showing a sample text in white in that font's typeface. The
 * row whose index equals the TEXT_EDITOR_FONT setting is highlighted. Rows use their position as
 * view id and the context as click listener, so the click handler reads the chosen font index from
 * the clicked view's id.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.FontItem;
import com.ixlevia.photostudio.visual.components.FontListItemCustomView;
import com.ixlevia.photostudiofd.R;

import java.util.Vector;

public final class FontListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Read once when the adapter is built; nothing in this class updates it afterwards.
     */
    private int selectedFontIndex = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT");
    private String sampleText;
    private Vector fonts;

    public FontListAdapter(Context aContext, String sampleText, Vector aFonts) {
        context = aContext;
        fonts = aFonts;
        // An empty sample falls back to the font string resource, so rows still show a word.
        if (sampleText.length() == 0) {
            this.sampleText = PSApplication.getInstance().getResources().getString(R.string.font);
        } else {
            this.sampleText = sampleText;
        }
    }

    /**
     * Returns the typeface at the given position, or null past the end of the list.
     */
    private Typeface getTypeface(int position) {
        return (position >= fonts.size()) ? null : ((FontItem) fonts.elementAt(position)).getTypeface();
    }

    public final int getSelectedIndex() {
        return selectedFontIndex;
    }

    public final int getCount() {
        return fonts.size();
    }

    public final Object getItem(int position) {
        return getTypeface(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View viewToReuse, ViewGroup parent) {
        FontListItemCustomView fontItem;
        if (viewToReuse == null) {
            fontItem = (FontListItemCustomView) LayoutInflater.from(context)
                    .inflate(R.layout.text_font_list_item, parent, false);
            // The context must implement View.OnClickListener; the listener is set only on newly
            // inflated rows, and reused rows keep theirs.
            fontItem.setOnClickListener((View.OnClickListener) context);
        } else {
            fontItem = (FontListItemCustomView) viewToReuse;
        }

        // Set Typeface
        fontItem.setTypeface(getTypeface(position));
        fontItem.setTextColor(0xFFFFFFFF);

        // Set Text
        fontItem.setFittedText(sampleText);

        // Highlight the selected font
        fontItem.setId(position);
        // The selected row gets a solid colour; all others use the list background selector.
        if (position == selectedFontIndex) {
            fontItem.setBackgroundResource(R.color.clipart_selected_background_color);
        } else {
            fontItem.setBackgroundResource(R.drawable.text_fonts_list_background_selector);
        }
        return fontItem;
    }

}
