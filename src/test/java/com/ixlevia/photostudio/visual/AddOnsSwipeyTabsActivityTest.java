package com.ixlevia.photostudio.visual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.net.UrlProvider;
import com.ixlevia.photostudio.utils.DownloadTaskBase;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.downloads.DownloaderService;
import com.ixlevia.photostudio.visual.adapter.ComponentListAdapter;
import com.ixlevia.photostudio.visual.components.AddOnItemView;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.visual.components.AddOnsFragment;
import com.ixlevia.stubs.packserver.PackServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The add-on store: the font tab lists the font packs; a pack is downloaded from the local
 * stand-in server and installed; an installed pack is uninstalled.
 */
@RunWith(RobolectricTestRunner.class)
public class AddOnsSwipeyTabsActivityTest {
    private static final int FONT_TAB = 5;
    private static final int PACK = 28; // fonts2, one file "data" of 459604 bytes

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AddOnsSwipeyTabsActivity openFontTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddOnsSwipeyTabsActivity.class)
                .putExtra("packtype", 500).putExtra("is_show_initial_dialog", false);
        AddOnsSwipeyTabsActivity activity = Robolectric.buildActivity(AddOnsSwipeyTabsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AbsListView fontList(AddOnsSwipeyTabsActivity activity) {
        AddOnsFragment page = (AddOnsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + FONT_TAB);
        return page.getAbsListView();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fontTabListsFontPacks() {
        AbsListView list = fontList(openFontTab());
        assertEquals(PackManager.fontIds.length, list.getCount());
        for (int i = 0; i < PackManager.fontIds.length; i++) {
            assertEquals(PackManager.fontIds[i], ((AddOnPack) list.getItemAtPosition(i)).getId());
        }
    }

    @Test
    public void downloadsPackFromServerAndInstallsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final AddOnPack pack = PackManager.getInstance().getPack(PACK);
        pack.setInstalled(false);
        File bodyFile = new File(folder.getRoot(), pack.getUrl());
        PackServer.writeBody(bodyFile, DownloadTaskBase.getPackFileNames(PACK), DownloadTaskBase.getPackFileSizes(PACK));
        byte[] body = Files.readAllBytes(bodyFile.toPath());
        PackServer server = PackServer.start(0, folder.getRoot());
        try {
            PSApplication.getInstance().getSettings().putString(UrlProvider.SERVER_URL_KEY, server.getBaseUrl());
            DownloaderService service = Robolectric.setupService(DownloaderService.class);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(app, DownloaderService.class), service.onBind(null));

            AddOnsSwipeyTabsActivity activity = openFontTab();
            ComponentListAdapter adapter = (ComponentListAdapter) fontList(activity).getAdapter();
            AddOnItemView row = adapter.getItemById(PACK);
            row.performClick();
            clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Download
            waitFor(() -> pack.isInstalled());

            assertTrue(pack.isInstalled());
            File installed = new File(FileIOTools.getDataDir(app) + "/" + pack.getPath() + "/data");
            assertArrayEquals(body, Files.readAllBytes(installed.toPath()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void uninstallsInstalledPack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final AddOnPack pack = PackManager.getInstance().getPack(PACK);
        pack.setInstalled(true);
        File dir = new File(FileIOTools.createDirectoryForPack(FileIOTools.getDataDir(app), pack.getPath()));
        new FileOutputStream(new File(dir, "data")).close();

        AddOnsSwipeyTabsActivity activity = openFontTab();
        AddOnItemView row = ((ComponentListAdapter) fontList(activity).getAdapter()).getItemById(PACK);
        row.performClick();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // Uninstall
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Yes
        waitFor(() -> !pack.isInstalled());

        assertFalse(pack.isInstalled());
        assertFalse(dir.exists());
    }
}
