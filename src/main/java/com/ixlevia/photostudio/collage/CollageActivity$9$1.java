/*
 * Finishes a magic collage save on the UI thread. It logs which magic template index was used, or
 * -1 if the user later changed the layout, photo template or texture. It then resets the index to
 * -2 and dismisses the progress dialog. With a saved path, it records a final action, opens either
 * the main menu or the final actions screen, and finishes the collage activity.
 */
package com.ixlevia.photostudio.collage;

import android.content.Intent;

import com.ixlevia.photostudio.collage.layout.CollageTemplateSelector;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionFactory;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.visual.FinalActionsActivity;
import com.ixlevia.photostudio.visual.MainMenuActivity;

final class CollageActivity$9$1 implements Runnable {
	final CollageActivity$9 parent;
	private final String path;
	private final boolean openMainMenu;
	
	CollageActivity$9$1(CollageActivity$9 parent, String path, boolean openMainMenu){
		this.parent = parent;
		this.path = path;
		this.openMainMenu = openMainMenu;
	}
	
    @Override
    public final void run() {
        // The texture counts only when the activity's textureId is not -1. For example, layoutId 3
        // with the template list showing 5 marks the index -1.
        if (parent.activity.layoutTemplates.getSelectedId() != parent.activity.layoutId ||
        		parent.activity.photoTemplateMenu.getSelectedId() != parent.activity.templateId ||
        		(parent.activity.textureId != -1 && parent.activity.textureMenu.getTextureId() != parent.activity.textureId)) {
            CollageTemplateSelector.setSelectedIndex(-1);
        }

        PSApplication.getInstance().logEvent("Magic collage index", new String[]{"index", String.valueOf(CollageTemplateSelector.getSelectedIndex())});
        CollageTemplateSelector.setSelectedIndex(-2);
        parent.activity.progressDialog.dismiss();

        // A null path leaves the activity open.
        if (path != null) {
            Intent intent;
            if (openMainMenu) {
            	PSApplication.getInstance().setColorSplashState((ColorSplashState) null);
            	PSApplication.getInstance().getSettings().putString("SELECTED_PATH", path);
                intent = new Intent(CollageActivity.instance, MainMenuActivity.class);
            } else {
                intent = new Intent(CollageActivity.instance, FinalActionsActivity.class);
            }
            PSApplication.getInstance().setFinalAction(ActionFactory.create(3, null, path));
            parent.activity.startActivity(intent);
            parent.activity.finish();
        }
    }
}
