/*
 * Lets the user browse from the storage roots and pick a folder or a file. The list rows in
 * adapter and the Files in entries are kept at the same positions: at index 0 a null entry stands
 * for the ".." row. Tapping a folder opens it, tapping ".." or pressing back goes up, and tapping
 * a file or pressing the select button finishes through finishWith.
 */
package com.kk.xx.files;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.xx.newplayer.R;
import com.kk.xx.player.AppInitializer;
import com.kk.xx.player.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a folder (extra "selector_request_code_key" = Config.REQUEST_DIR) or, with another value,
 * a file, starting from the storage roots. The result holds the chosen path as the
 * only entry of "selector_bundle_paths", or "CLEAR_SAVE_DATA_KEY" when the user clears the choice.
 */
public class FileSelectActivity extends Activity {

    private boolean selectDir;
    /** Null while the storage roots are listed. */
    private File currentDir;
    /**
     * Matches the adapter row for row; a null entry is the ".." row.
     */
    private final List<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private Button selectButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the activity runs in folder mode.
        selectDir = getIntent().getIntExtra("selector_request_code_key", Config.REQUEST_DIR) == Config.REQUEST_DIR;
        setTitle(selectDir ? FileSelectorStrings.selectDir : FileSelectorStrings.selectFile);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        root.addView(pathView);
        LinearLayout buttons = new LinearLayout(this);
        selectButton = new Button(this);
        selectButton.setText(FileSelectorStrings.selectDir);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(currentDir);
            }
        });
        selectButton.setVisibility(selectDir ? View.VISIBLE : View.GONE);
        buttons.addView(selectButton);
        Button clearButton = new Button(this);
        clearButton.setText(R.string.custom_scan_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("CLEAR_SAVE_DATA_KEY", "CLEAR_SAVE_DATA_KEY");
                setResult(RESULT_OK, data);
                finish();
            }
        });
        buttons.addView(clearButton);
        root.addView(buttons);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file == null) {
                    // From a storage root, going up shows the list of roots rather than the root's
                    // real parent.
                    show(isRoot(currentDir) ? null : currentDir.getParentFile());
                } else if (file.isDirectory()) {
                    show(file);
                } else {
                    finishWith(file);
                }
            }
        });
        // Height 0 with weight 1 lets the list fill the space below the path and the buttons.
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // This runs last because show needs adapter, pathView and selectButton to exist.
        show(null);
    }

    private List<File> storageRoots() {
        List<File> roots = new ArrayList<File>();
        roots.add(new File(AppInitializer.storagePath));
        File removable = Utils.getRemovableStorage(true);
        // The removable volume is added only when it is a folder that differs from the first root.
        if (removable != null && removable.isDirectory() && !roots.contains(removable)) {
            roots.add(removable);
        }
        return roots;
    }

    private boolean isRoot(File dir) {
        // The roots are built again on each call and compared with File.equals, so dir must have
        // the same path as a root to count as one.
        return storageRoots().contains(dir);
    }

    /** Lists dir's entries after a ".." row, or the storage roots when dir is null. */
    private void show(File dir) {
        currentDir = dir;
        entries.clear();
        adapter.clear();
        if (dir == null) {
            pathView.setText(FileSelectorStrings.storeDevices);
            for (File rootDir : storageRoots()) {
                entries.add(rootDir);
                adapter.add(new FileItem(rootDir.getAbsolutePath()).getDisplayName());
            }
        } else {
            pathView.setText(dir.getAbsolutePath());
            // The ".." row goes first so that positions in entries line up with the adapter.
            entries.add(null);
            adapter.add("..");
            File[] files = dir.listFiles();
            // An unreadable folder gives null from listFiles, so only the ".." row is shown.
            List<File> children = files != null ? new ArrayList<File>(Arrays.asList(files)) : new ArrayList<File>();
            FileSelectorUtils.sortFiles(children);
            for (File child : children) {
                // Names starting with a dot are hidden, and folder mode hides files.
                if (!child.getName().startsWith(".") && (child.isDirectory() || !selectDir)) {
                    entries.add(child);
                    adapter.add(child.getName());
                }
            }
        }
        selectButton.setEnabled(dir != null);
        adapter.notifyDataSetChanged();
    }

    private void finishWith(File file) {
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(file.getAbsolutePath());
        Intent data = new Intent();
        data.putStringArrayListExtra("selector_bundle_paths", paths);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back moves up one level, and it closes the activity only when the roots are already
        // listed.
        if (currentDir != null) {
            show(isRoot(currentDir) ? null : currentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
