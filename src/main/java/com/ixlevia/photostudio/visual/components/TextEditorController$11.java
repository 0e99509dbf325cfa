/*
 * One-shot layout listener that waits until the editor layout has a non-zero width, then lays out
 * the components and re-creates text components. Saved instance state wins: if it holds the texts
 * or the last selected id, those are restored. Otherwise the static textCookies vector is
 * replayed. access$2600 runs after either kind of restore, but not when neither source has
 * anything.
 */
package com.ixlevia.photostudio.visual.components;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewTreeObserver;

import com.ixlevia.photostudio.data.TextCookie;

import java.util.Vector;

final class TextEditorController$11 implements ViewTreeObserver.OnGlobalLayoutListener {
    final TextEditorController controller;
    private final Bundle bundle;

    TextEditorController$11(TextEditorController textEditorController, Bundle savedState) {
        controller = textEditorController;
        bundle = savedState;
    }

    public final void onGlobalLayout() {
        // Layout passes at zero width are skipped, and the listener stays registered until a
        // measured pass arrives.
        if (controller.editorLayout.getWidth() != 0) {
            // removeGlobalOnLayoutListener is the older name of the same call and is used below
            // API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                controller.editorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                controller.editorLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            controller.layoutComponents();
            // A bundle holding only KEY_LAST_SELECTED_ID still takes this branch: it adds no
            // texts, restores the id, and leaves the static vector unused.
            if ((bundle != null) && ((bundle.containsKey("KEY_TEXTS")) || (bundle.containsKey("KEY_LAST_SELECTED_ID")))) {
                Parcelable[] parcelables = bundle.getParcelableArray("KEY_TEXTS");
                if (parcelables != null) {
                    for (int i = 0; i < parcelables.length; i++) {
                        controller.addTextComponent((TextCookie) parcelables[i], false, false, false, false);
                    }
                }
                // Falls back to -1 when the key is absent.
                controller.lastSelectedId = bundle.getInt("KEY_LAST_SELECTED_ID", -1);
                TextEditorController.access$2600(controller);
            } else if (!TextEditorController.textCookies.isEmpty()) {
                for (TextCookie textCookie : (Vector<TextCookie>) TextEditorController.textCookies) {
                    controller.addTextComponent(textCookie, false, false, false, false);
                }
                TextEditorController.access$2600(controller);
            }
        }
    }
}
