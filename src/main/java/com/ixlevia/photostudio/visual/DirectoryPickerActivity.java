/*
 * Lets the user pick a directory by walking storage volumes and their subfolders, returning the
 * path as the "chosenDir" result extra. Without a usable "startDir" it lists storage volumes; with
 * one it lists that folder's entries and offers a button to choose it. Each tapped folder opens a
 * new instance of this activity for that folder, and when a nested instance returns a directory,
 * each parent finishes with the same value, so the result reaches the first caller.
 */
package com.ixlevia.photostudio.visual;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.ExternalStorageUtils;
import com.ixlevia.photostudio.utils.StorageVolume;
import com.ixlevia.photostudiofd.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DirectoryPickerActivity extends ListActivity {
    /**
     * Suffix of app-specific storage paths; cutting a path where it begins yields the root of the
     * storage volume.
     */
    static final String packageDataPath = "/Android/data/" + PSApplication.getInstance().getPackageName();

    // The current directory the picker is set to
    File currentDir;
    boolean showHidden = false;
    boolean onlyDirs = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A "startDir" that is not an existing directory is ignored, leaving currentDir null,
        // which makes this instance list storage volumes.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String sDir = extras.getString("startDir");
            showHidden = extras.getBoolean("showHidden", false);
            onlyDirs = extras.getBoolean("onlyDirs", true);
            if (sDir != null) {
                File dir = new File(sDir);
                if (dir.isDirectory()) currentDir = dir;
            }
        }

        // Initialize the button to perform the select directory action
        setContentView(R.layout.directory_picker_chooser_list);
        // The choose button appears only when a directory is open and reads as the localized
        // "choose" word followed by the quoted absolute path.
        Button btnChoose = (Button) findViewById(R.id.btnChoose);
        if (currentDir != null) {
            btnChoose.setVisibility(View.VISIBLE);
            currentDir.getName().length();
            btnChoose.setText((new StringBuilder(String.valueOf(getResources().getString(R.string.choose)))).append(" '").append(currentDir.getAbsolutePath()).append("'").toString());

            btnChoose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String destFolder = currentDir.getAbsolutePath();
                    // The folder is returned only after a test write succeeds; otherwise
                    // canWriteTo shows a toast and the picker stays open.
                    if (canWriteTo(destFolder)) finishWithDir(destFolder);
                }
            });
        }
        else {
            btnChoose.setVisibility(View.INVISIBLE);
        }

        final ListView lv = getListView();
        lv.setTextFilterEnabled(true);

        // An unreadable folder shows a toast and gets no list or click handler.
        if (currentDir != null && !currentDir.canRead()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.can_not_read_folder), Toast.LENGTH_LONG).show();
        } else {

            // items and labels come from the same source in the same order, so an unfiltered
            // position indexes both.
            File[] listed = currentDir != null ? currentDir.listFiles() : null;
            // listFiles can return null for an I/O error; an empty array is used instead, so the
            // folder shows no entries.
            final ArrayList items = currentDir != null ? listVisibleFiles(listed != null ? listed : new File[0], showHidden) : getStorageRoots();
            final String[] labels = currentDir != null ? getFileNames(items) : getStorageLabels();
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.directory_picker_list_item, labels);
            setListAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter may be filtered; its entries are the same label objects, so the
                    // label's index gives the unfiltered position.
                    String label = adapter.getItem(position);
                    for (int i = 0; i < labels.length; i++) {
                        if (labels[i] == label) { position = i; break; }
                    }
                    String curDir = ((File) items.get(position)).getAbsolutePath();
                    if (PSApplication.isKitKatOrHigher() && labels[position].contains(getString
                            (R.string.sd_card))) {
                        String path = curDir;
                        File[] files = getExternalFilesDirs(null);
                        if (files != null) {
                            if (files.length > 1) {
                                // Entry 0 is always the primary storage, which the list leaves
                                // out when it is not mounted; the volume's index follows from that.
                                int index = items.get(0).equals(Environment.getExternalStorageDirectory()) ? position : position + 1;
                                int l = files[index].getAbsolutePath().indexOf(packageDataPath);
                                if (l == -1) return;
                                // Keeps the part of the app-specific path before packageDataPath,
                                // so the nested picker starts at the volume root.
                                path = files[index].getAbsolutePath().substring(0, l);
                                curDir = path;
                            }
                            else if (files.length == 1) {
                                int l = files[0].getAbsolutePath().indexOf(packageDataPath);
                                if (l == -1) return;
                                path = files[0].getAbsolutePath().substring(0, l);
                                curDir = path;
                            } else return;
                        } else {
                            // Plain files are shown when listed but taping one does nothing; only
                            // directories open a nested picker.
                            if (!((File) items.get(position)).isDirectory()) return;
                        }
                    } else {
                        if (!((File) items.get(position)).isDirectory()) return;
                    }
                    // The nested picker inherits showHidden and onlyDirs and reports back through
                    // onActivityResult with the same request code.
                    Intent intentStartActivity = new Intent(DirectoryPickerActivity.this, DirectoryPickerActivity.class);
                    intentStartActivity.putExtra("startDir", curDir);
                    intentStartActivity.putExtra("showHidden", showHidden);
                    intentStartActivity.putExtra("onlyDirs", onlyDirs);
                    startActivityForResult(intentStartActivity, 43522432);
                }
            });
        }

    }

    /**
     * Drops hidden entries unless showHidden is set, then sorts by File's natural order, a
     * pathname comparison.
     */
    private static ArrayList listVisibleFiles(File[] files, boolean showHidden) {
        ArrayList filelist = new ArrayList();
        for (final File file : files) {
            if (showHidden || !file.isHidden()) filelist.add(file);
        }

        Collections.sort(filelist);
        return filelist;
    }

    private static String[] getFileNames(ArrayList files) {
        String[] names = new String[files.size()];
        int i = 0;
        for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
            File file = (File) iterator.next();
            names[i++] = file.getName();
        }

        return names;
    }

    /**
     * Paired by position with getStorageLabels; both query getStorageVolumes separately, so rows
     * match only while both calls return the same volumes in the same order.
     */
    private static ArrayList getStorageRoots() {
        List<StorageVolume> volumes = ExternalStorageUtils.getStorageVolumes();
        ArrayList result = new ArrayList();
        for (StorageVolume volume : volumes) {
            result.add(new File(volume.path));
        }

        return result;
    }

    private String[] getStorageLabels() {
        int i = 0;
        Resources res = getResources();
        List<StorageVolume> volumes = ExternalStorageUtils.getStorageVolumes();
        String[] labels = new String[volumes.size()];
        for (StorageVolume volume : volumes) {
            StringBuilder s = new StringBuilder();

            // Non-removable volumes are labelled internal memory; a removable volume numbered 2
            // reads as the SD-card string then " 2", and volume number 1 gets the plain SD-card
            // string.
            if (!volume.removable) s.append(res.getString(R.string.internal_memory));
            else if (volume.number > 1) s.append((new StringBuilder(String.valueOf(res.getString(R.string.sd_card)))).append(" ").append(volume.number).toString());
            else s.append(res.getString(R.string.sd_card));

            if (volume.readOnly) {
                s.append(" " + res.getString(R.string.read_only));
            }

            labels[i++] = s.toString();
        }

        return labels;
    }

    private void finishWithDir(String dir) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("chosenDir", dir);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Probes write access by creating and deleting a timestamped temporary file; if that name
     * already exists, no probe runs and the folder is treated as writable.
     */
    final boolean canWriteTo(String destDir) {
        File testWrite = new File(destDir + "/test" + System.currentTimeMillis() + ".tmp");
        boolean canWrite = true;
        if (!testWrite.exists()) {
            try {
                canWrite = testWrite.createNewFile();
                testWrite.delete();
            } catch (IOException e) {
                canWrite = false;
            }
        }

        if (!canWrite) {
            Toast.makeText(this, "You don't have permissions to write to the selected directory", Toast.LENGTH_LONG).show();
        }

        return canWrite;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
        case (43522432):
            // Only an OK result from the nested picker finishes this one with the same directory;
            // a cancelled child leaves this picker open.
            if (resultCode == DirectoryPickerActivity.RESULT_OK) {
                String dirLocation = (String) data.getExtras().get("chosenDir");
                finishWithDir(dirLocation);
            }
            break;
        }
    }
}
