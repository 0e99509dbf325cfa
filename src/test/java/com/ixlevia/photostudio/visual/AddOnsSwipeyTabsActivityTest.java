/*
 * Drives the add-on store activity under Robolectric on the font page, opened with packtype 500
 * and no start dialog. The helpers find a page's fragment by the tag its pager adapter gives it,
 * pick a row by pack id, press buttons of the newest dialog, and count the rows of the text
 * editor's font picker. shownText flattens a row's visible texts, so rows can be compared as
 * strings. Downloads go through PackServerSupport, whose waitFor idles the main looper while
 * polling. PackManager's packs are shared, so each test sets the installed flags it needs and some
 * reset them in finally blocks.
 */
package com.ixlevia.photostudio.visual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.net.UrlProvider;
import com.ixlevia.photostudio.utils.DownloadServiceClient;
import com.ixlevia.photostudio.utils.DownloadTaskBase;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.PackServerSupport;
import com.ixlevia.photostudio.visual.adapter.ComponentListAdapter;
import com.ixlevia.photostudio.visual.components.AddOnItemView;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.visual.components.AddOnsFragment;
import com.ixlevia.stubs.packserver.PackServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * The add-on store: the font tab lists the font packs; a pack is downloaded from the local
 * stand-in server and installed, and its fonts reach the text editor in their own face; an
 * installed pack is uninstalled; a failed download and Stop leave the row not downloaded, Stop
 * without an error dialog; a category position opens that pack's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AddOnsSwipeyTabsActivityTest {
    /**
     * The position of the font page in the view pager, used to build the fragment tag.
     */
    private static final int FONT_TAB = 5;
    private static final int PACK = 28; // fonts2: 10 fonts, 459604 bytes

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Intent fontTab() {
        return new Intent(RuntimeEnvironment.getApplication(), AddOnsSwipeyTabsActivity.class)
                .putExtra("packtype", 500).putExtra("is_show_initial_dialog", false);
    }

    private AddOnsSwipeyTabsActivity openFontTab() {
        // Idling the main looper runs what setup posted, so the pages and their lists exist before
        // they are looked up.
        AddOnsSwipeyTabsActivity activity = Robolectric.buildActivity(AddOnsSwipeyTabsActivity.class, fontTab()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AbsListView list(AddOnsSwipeyTabsActivity activity, int tab) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives each page
        // fragment it adds.
        AddOnsFragment page = (AddOnsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab);
        return page.getAbsListView();
    }

    private static AddOnItemView fontRow(AddOnsSwipeyTabsActivity activity) {
        return ((ComponentListAdapter) list(activity, FONT_TAB).getAdapter()).getItemById(PACK);
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling after the click lets the work the button posts run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fonts the text editor's font picker lists. */
    private static int pickerFonts() {
        // The picker is opened anew on each call, so its list reflects the fonts present at that
        // moment.
        TextEditorFontSelectionActivity picker = Robolectric.buildActivity(TextEditorFontSelectionActivity.class,
                new Intent().putExtra("text", "Aa")).setup().get();
        return ((ListView) picker.findViewById(R.id.text_fonts_list)).getAdapter().getCount();
    }

    /** The texts the row shows. */
    private static String shownText(View view) {
        // Hidden views add nothing, so a hidden label or progress text does not count as shown.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text ends in "|", so a test can look for one whole text, such as the
            // download_to_try string followed by "|", and not just a part of one.
            return ((TextView) view).getText() + "|";
        }
        // Child texts are joined depth first, in child order.
        String text = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += shownText(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }

    @Test
    public void fontTabListsFontPacks() {
        AbsListView list = list(openFontTab(), FONT_TAB);
        // The page lists every font pack and no others, in the order of PackManager.fontIds.
        assertEquals(PackManager.fontIds.length, list.getCount());
        for (int i = 0; i < PackManager.fontIds.length; i++) {
            assertEquals(PackManager.fontIds[i], ((AddOnPack) list.getItemAtPosition(i)).getId());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadsFontPackFromServerAndTheTextEditorOffersItsFonts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final AddOnPack pack = PackManager.getInstance().getPack(PACK);
        // The server's file for the pack is written first, and it is read back below as the bytes
        // expected after install.
        PackServer server = PackServerSupport.serve(folder.getRoot(), PACK);
        byte[] body = Files.readAllBytes(new File(folder.getRoot(), pack.getUrl()).toPath());
        try {
            // Five fonts are listed before the pack is installed.
            assertEquals(5, pickerFonts());
            fontRow(openFontTab()).performClick();
            clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Download
            PackServerSupport.waitFor(() -> pack.isInstalled());

            // the body is cut into the pack's fonts
            ByteArrayOutputStream files = new ByteArrayOutputStream();
            // Joining the installed files in getPackFileNames order gives back the exact body, so
            // the download is split by the pack's file sizes in that order.
            for (String name : DownloadTaskBase.getPackFileNames(PACK)) {
                assertTrue(name.endsWith(".ttf"));
                files.write(Files.readAllBytes(new File(FileIOTools.getDataDir(app) + "/" + pack.getPath() + "/" + name).toPath()));
            }
            assertArrayEquals(body, files.toByteArray());
            // 15 is the 5 fonts from before plus the pack's 10.
            assertEquals(15, pickerFonts());
            // in their own face
            Paint own = new Paint();
            // Index 5 follows the five fonts that were listed before install.
            own.setTypeface(FontManager.getInstance().getFonts().elementAt(5).getTypeface());
            // The typeface must change the measured text width by more than 1 against the default
            // paint, showing that the font file is actually used.
            assertNotEquals(new Paint().measureText("Aa Bb Cc"), own.measureText("Aa Bb Cc"), 1f);
        } finally {
            server.stop();
            // Resetting the flag keeps later tests from seeing the pack as installed.
            pack.setInstalled(false);
        }
    }

    @Test
    public void uninstallsInstalledPackAndItsFontsGo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final AddOnPack pack = PackManager.getInstance().getPack(PACK);
        pack.setInstalled(false);
        assertEquals(5, pickerFonts());
        // The pack is marked installed and one empty .ttf file is placed in its folder, which
        // lifts the picker from 5 to 6 fonts.
        pack.setInstalled(true);
        File dir = new File(FileIOTools.createDirectoryForPack(FileIOTools.getDataDir(app), pack.getPath()));
        new FileOutputStream(new File(dir, "font28_1.ttf")).close();
        assertEquals(6, pickerFonts());

        fontRow(openFontTab()).performClick();
        // For an installed pack, the row's dialog offers Uninstall as its negative button and then
        // asks for confirmation.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // Uninstall
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Yes
        PackServerSupport.waitFor(() -> !pack.isInstalled());

        // The pack folder itself is deleted, and the picker is back at 5.
        assertFalse(dir.exists());
        assertEquals(5, pickerFonts());
    }

    @Test
    public void failedDownloadLeavesRowNotDownloadedWithOneErrorDialog() throws Exception {
        final AddOnPack pack = PackManager.getInstance().getPack(PACK);
        // No pack ids are given, so the server has no body for the pack and answers 404.
        PackServer server = PackServerSupport.serve(folder.getRoot()); // it has no body: 404
        try {
            // A second store activity, set up then paused and stopped, stays alive, so the test
            // also shows that it adds no dialog of its own.
            Robolectric.buildActivity(AddOnsSwipeyTabsActivity.class, fontTab()).setup().pause().stop(); // left behind
            pack.setInstalled(false);
            final AddOnItemView row = fontRow(openFontTab());
            row.performClick();
            final int dialogs = ShadowDialog.getShownDialogs().size();
            clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Download
            PackServerSupport.waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs);
            // After the first new dialog, a pause and another idle give any second dialog time to
            // appear before the count.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(error.getContext().getString(R.string.some_download_error), shadowOf(error).getMessage().toString());
            assertFalse(pack.isInstalled());
            assertFalse(row.isDownloading());
            // shownText is passed as the message so that a failure shows what the row displayed.
            // The row must offer download_to_try again and show no percentage.
            assertTrue(shownText(row), shownText(row).contains(row.getContext().getString(R.string.download_to_try) + "|"));
            assertFalse(shownText(row), shownText(row).contains("%"));
        } finally {
            server.stop();
        }
    }

    /** Each font row's texts and the buttons its dialog offers; each dialog is closed again. */
    private static String offers(AddOnsSwipeyTabsActivity activity) {
        String offers = "";
        for (int id : PackManager.fontIds) {
            AddOnItemView row = ((ComponentListAdapter) list(activity, FONT_TAB).getAdapter()).getItemById(id);
            row.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            offers += shownText(row) + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "/"
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "\n";
            // Each dialog is dismissed after it is read, so the next getLatestDialog returns the
            // next row's dialog.
            dialog.dismiss();
        }
        return offers;
    }

    @Test
    public void downloadThatFailsAtOnceLeavesEveryRowOfferingWhatItDid() throws Exception {
        PackManager.getInstance().getPack(PACK).setInstalled(false);
        // Pack 16 is set installed for this test and reset in the finally block.
        PackManager.getInstance().getPack(16).setInstalled(true);
        // Binding port 0 and then closing it gives a local port with nothing listening, so the
        // connection fails at once.
        ServerSocket down = new ServerSocket(0); // the server is down: its port is closed
        down.close();
        PSApplication.getInstance().getSettings().putString(UrlProvider.SERVER_URL_KEY, "http://127.0.0.1:" + down.getLocalPort() + "/");
        PackServerSupport.bindService();
        PackServerSupport.holdStartedUntilError(); // the failure is sent first, every time
        try {
            AddOnsSwipeyTabsActivity activity = openFontTab();
            String before = offers(activity);
            // Before the attempt, at least one row shows download_to_try and offers a Download
            // button.
            assertTrue(before, before.contains(activity.getString(R.string.download_to_try) + "|" + activity.getString(R.string.download) + "/"));
            fontRow(activity).performClick();
            final int dialogs = ShadowDialog.getShownDialogs().size();
            clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Download
            PackServerSupport.waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs); // the error

            // After the error, every row's texts and both of its dialog buttons are the same as
            // before.
            assertEquals(before, offers(activity));
        } finally {
            PackManager.getInstance().getPack(16).setInstalled(false);
        }
    }

    @Test
    public void stopCancelsRunningDownload() throws Exception {
        final AddOnPack pack = PackManager.getInstance().getPack(PACK);
        pack.setInstalled(false);
        // a server that sends the pack's body slowly, until the app hangs up
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, pack.getTotalSize());
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception hungUp) {
            }
        });
        slow.start();
        try {
            PSApplication.getInstance().getSettings().putString(UrlProvider.SERVER_URL_KEY,
                    "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
            PackServerSupport.bindService();
            final AddOnItemView row = fontRow(openFontTab());
            row.performClick();
            clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Download
            // The row must show that it is downloading, and the client must hold the pack, before
            // the test presses Stop.
            PackServerSupport.waitFor(() -> row.isDownloading() && DownloadServiceClient.getInstance().hasPack());

            row.performClick();
            // While a download runs, the row's dialog offers Stop as its positive button.
            clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Stop
            // The count is taken after Stop's dialog, so any error dialog raised by the stop would
            // increase it.
            final int dialogs = ShadowDialog.getShownDialogs().size();
            PackServerSupport.waitFor(() -> !row.isDownloading());

            assertFalse(pack.isInstalled());
            assertFalse(DownloadServiceClient.getInstance().hasPack());
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // no error
        } finally {
            // stop(0) closes the server without waiting for open exchanges to end.
            slow.stop(0);
        }
    }

    @Test
    public void categoryPositionOpensThatPacksDialog() {
        AddOnPack travel = PackManager.getInstance().getPack(42);
        travel.setInstalled(false);
        // packtype 200 with the CATEGORY_POSITION from getTravelFramesIndex opens the store at
        // that pack.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddOnsSwipeyTabsActivity.class)
                .putExtra("packtype", 200).putExtra("CATEGORY_POSITION", PackManager.getTravelFramesIndex());
        AddOnsSwipeyTabsActivity activity = Robolectric.buildActivity(AddOnsSwipeyTabsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The test delivers window focus by hand and idles again before it looks for the pack's
        // dialog.
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(travel.getName(), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // The list on page 2 stays scrolled to its top.
        assertEquals(0, list(activity, 2).getFirstVisiblePosition());
    }
}
