/*
 * Lists the .jpg pictures found directly in AppInitializer.appDir, lets the user open one in
 * ActivityViewPic, and offers per-file actions (select more, remove, rename, share, detail) on
 * long press. The picFiles field is shared state: refreshList rebuilds it from disk and builds the
 * adapter rows in the same order, so a list position is used directly as an index into picFiles. A
 * select mode, entered from the options menu or the long-press menu, turns taps into selection
 * toggles and shows a bar with select-all and delete buttons. Deletion runs on a worker thread and
 * reports back through the handler, after which the list is rescanned.
 */
package com.kk.xx.player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kk.browser.FileItem;
import com.kk.browser.FileListAdapter;
import com.kk.xx.media.MediaItem;
import com.kk.xx.newplayer.R;
import com.kk.xx.provider.Kprovider;

import java.io.File;
import java.util.ArrayList;

public class ActivityShotScreen extends BaseAdActivity {

    private RelativeLayout emptyView;

    private FileListAdapter fileAdapter;
    private ListView listView;
    private ProgressDialog progressDialog;
    private Handler handler = new Handler();
    /**
     * When true, taps toggle selection instead of opening the viewer, and long presses are
     * ignored; only enterSelectMode and exitSelectMode change it.
     */
    private boolean selectMode = false;
    /**
     * Replaced on every refreshList; row position N in the adapter is element N here because both
     * are built in the same loop.
     */
    private ArrayList<File> picFiles = new ArrayList<File>();

    /**
     * Holds the select-all and delete buttons; shown by enterSelectMode and hidden by
     * exitSelectMode.
     */
    private LinearLayout popMenu;
    private Button selectButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shot_screen);
        setTitle(R.string.shot_screen_title);
        // Must run before refreshList, which uses fileAdapter and emptyView created here.
        initViews();
        refreshList();
    }
    /**
     * Never returns null: a missing directory or a null from listFiles both yield an empty list.
     * Only plain files whose absolute path ends in the lowercase ".jpg" are kept, so "a.JPG" or a
     * folder named "x.jpg" are skipped. The result is ordered by Utils.sortByDate.
     */
    public static ArrayList<File> scanPicFiles() {
        ArrayList<File> arrayList = new ArrayList<File>();
        if (!AppInitializer.appDir.exists()) {
            return arrayList;
        }
        File[] picFiles = AppInitializer.appDir.listFiles();
        if (picFiles == null) {
            return arrayList;
        }
        for (int i = 0;i<picFiles.length;i++){
            if (!picFiles[i].isDirectory() && picFiles[i].getAbsolutePath().endsWith(".jpg")){
                arrayList.add(picFiles[i]);
            }
        }
        if (arrayList.size() > 0) {
            Utils.sortByDate(arrayList);
        }
        return arrayList;
    }
    /**
     * Populate the listview with media files in appDir
     */
    private void refreshList() {
        picFiles = scanPicFiles();
        // The empty case still hands the adapter an empty list so rows from a previous scan
        // disappear before the empty view is shown.
        if (picFiles == null || picFiles.size() == 0) {
            fileAdapter.setItems(new ArrayList<FileItem>(), FileListAdapter.ViewMode.PIC);
            fileAdapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
        } else {
            ArrayList<FileItem> fileItems = new ArrayList<FileItem>();

            for (int i = 0; i < picFiles.size(); i++) {
                // Each row is named after the file and wraps it in a MediaItem; adding in picFiles
                // order keeps positions aligned.
                fileItems.add(new FileItem(picFiles.get(i).getName(), null, new MediaItem(picFiles.get(i))));
            }
            fileAdapter.setItems(fileItems, FileListAdapter.ViewMode.PIC);
            fileAdapter.notifyDataSetChanged();
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    private void initViews(){
        popMenu = findViewById(R.id.pop_menu);
        selectButton = findViewById(R.id.action_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });
        deleteButton = findViewById(R.id.action_del);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelected();
            }
        });

        fileAdapter = new FileListAdapter(this,FileListAdapter.ViewMode.PIC);

        listView = findViewById(R.id.list);
        emptyView = findViewById(R.id.noFile);
        listView.setAdapter(fileAdapter);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                if (selectMode) return true;

                // Index lookup relies on the adapter rows matching picFiles order.
                File file = picFiles.get(position);
                showFileMenu(ActivityShotScreen.this,file, position);


                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (selectMode){
                    fileAdapter.setSelected(pos,!fileAdapter.isSelected(pos));
                    // The delete button stays enabled only while at least one row is selected,
                    // e.g. toggling the last selected row off disables it.
                    if (!fileAdapter.isNoneSelected()){
                        deleteButton.setEnabled(true);
                    } else {
                        deleteButton.setEnabled(false);
                    }
                } else {
                    try {
                        Intent intent = new Intent(ActivityShotScreen.this, ActivityViewPic.class);
                        // This extra key is the one ActivityViewPic reads the path from.
                        intent.putExtra("com.kk.xx.newplayer.ActivityViewPic.filePath",picFiles.get(pos).getAbsolutePath());
                        startActivity(intent);
                    } catch (Exception e){

                    }

                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_shot_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Captured before exitSelectMode clears it. Every item except Home leaves select mode
        // first; for the edit item, if select mode was already on it just returns, so edit works
        // as a toggle. Home falls through to the base class, whose Up handling calls
        // onBackPressed, which also leaves select mode.
        boolean selected = selectMode;
        if (item.getItemId() != android.R.id.home) {
            exitSelectMode();
        }

        if (item.getItemId() == R.id.edit) {
            if (selected) return true;
            //enter select mode
            if (picFiles.size() > 0) {
                enterSelectMode();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleSelectAll(){
        // Flips between all and none selected and keeps the delete button in step with the result.
        if (fileAdapter.isAllSelected()){
            fileAdapter.deselectAll();
            deleteButton.setEnabled(false);
        } else {
            fileAdapter.selectAll();
            deleteButton.setEnabled(true);
        }
    }

    private void deleteSelected() {
        // Confirmation is shown for whatever the adapter currently reports as selected.
        confirmDelete(this,fileAdapter.getSelectedFiles());
    }

    /**
     * Nothing is deleted unless Yes is pressed. With exactly one file its name is shown as the
     * message; with several, only the title appears.
     */
    private void confirmDelete(final Context context,final ArrayList<File> files) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                deleteFiles(files);
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });

        alertDialog.setTitle(R.string.dialog_type_remove_title_pic_file);
        if (files.size() == 1) {
            alertDialog.setMessage(files.get(0).getName());
        }

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Deletion runs off the main thread. UI work is posted through the handler, and because both
     * posts share one queue, show always runs before dismiss. An empty list counts as full
     * success.
     */
    private void deleteFiles(final ArrayList<File> files) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });
                // Counts per-file results so a partial failure can be reported after the loop.
                int successCount = 0;
                for (int i = 0;i<files.size();i++){
                    File f = files.get(i);
                    boolean result = deleteFile(f);

                    if (result) successCount++;


                }
                // Example: three files with two deleted gives 2 != 3, so the failure toast is
                // shown even though two files are gone.
                final boolean allSuccess = successCount == files.size();
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        // Rescanning the disk makes the list match whatever actually got deleted,
                        // including partial results.
                        refreshList();
                        progressDialog.dismiss();
                        if (allSuccess){
                            Toast.makeText(ActivityShotScreen.this,R.string.del_success,Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ActivityShotScreen.this,R.string.del_failed,Toast.LENGTH_SHORT).show();
                        }
                        // Checked because deletion can also start from the long-press menu outside
                        // select mode.
                        if (selectMode){
                            exitSelectMode();
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * A null entry counts as a failure; otherwise Utils.deleteRecursively decides the result.
     */
    private boolean deleteFile(File f) {
        boolean result = false;
        if (f != null) {
            result = Utils.deleteRecursively(f);
        }
        return result;
    }
    private void enterSelectMode() {
        // Repeated calls do nothing; entering always starts with nothing selected and delete
        // disabled.
        if (selectMode) return;

        selectMode = true;
        fileAdapter.setSelectionMode(true);
        fileAdapter.deselectAll();
        popMenu.setVisibility(View.VISIBLE);
        deleteButton.setEnabled(false);
    }

    private void exitSelectMode() {
        if (!selectMode) return;

        selectMode = false;
        fileAdapter.setSelectionMode(false);
        // Redraws rows so the selection state is no longer displayed.
        fileAdapter.notifyDataSetChanged();
        popMenu.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back leaves select mode first and only closes the screen when not selecting.
        if (selectMode) {
            exitSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    private void showFileMenu(Context context,File f, int position) {
        // A null file does nothing, and the menu is never shown in select mode.
        if (f != null) {
            if (selectMode) {
                return;
            }
            if (!f.exists()) {
                // file not exist, wait for refresh
                Toast.makeText(context, R.string.file_not_exist, Toast.LENGTH_LONG).show();
            } else {
                //show menu
                showFileOptions(context,f, position);
            }
        }
    }


    /**
     * The switch indices follow the order of the items array: 0 select more, 1 remove, 2 rename, 3
     * share, 4 detail. Remove and rename proceed only when MainActivity.requestStoragePermission
     * returns false; otherwise the choice does nothing further here.
     */
    private void showFileOptions(Context context,final File file, final int position) {

        //init dialog builder
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.dialog_select_type1);
        CharSequence[] items = new CharSequence[]{context.getString(R.string.dialog_type_select_more), context.getString(R.string.dialog_type_remove), context.getString(R.string.dialog_type_rename), context.getString(R.string.dialog_type_share), context.getString(R.string.dialog_type_detail)};

        // A one-element list so the single-file remove can reuse confirmDelete.
        final ArrayList<File> files = new ArrayList<File>();
        if (file != null) {
            files.add(file);
        }

        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        enterSelectMode();
                        break;
                    case 1:
                        if (!MainActivity.requestStoragePermission(ActivityShotScreen.this, false, null)) {
                            confirmDelete(ActivityShotScreen.this, files);
                        }
                        break;
                    case 2:
                        if (!MainActivity.requestStoragePermission(ActivityShotScreen.this, false, null)) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            showRenameDialog(ActivityShotScreen.this, file);
                        }
                        break;
                    case 3:
                        shareFile(ActivityShotScreen.this, file);
                        break;
                    case 4:
                        showDetail(file);
                        break;
                    default:
                        break;
                }
            }
        });
        alertDialog.show();
    }

    /**
     * The base name is edited and the extension is re-appended on confirm. The split needs at
     * least two characters after the last dot: "a.jpg" gives dot index 1, 2 < 4, so name "a" and
     * ext ".jpg"; "a.b" gives 2 < 2 false, so the whole name is editable and ext is empty; a name
     * with no dot is kept whole.
     */
    private void showRenameDialog(Context context, final File file) {
        String filename = file.getName();
        String name = file.getName();
        String ext = "";
        int index = filename.lastIndexOf(".");
        if (index != -1 && index + 1 < filename.length() - 1) {
            name = filename.substring(0, index);
            ext = filename.substring(index);  //keep ext
        }

        final EditText input = new EditText(context);
        input.setText(name);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_select_type3);
        builder.setView(input);
        final String extension = ext;
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                Editable value = input.getEditableText();
                boolean result = false;
                if (value != null) {
                    String filename = value.toString();
                    // Empty input renames nothing, leaving result false.
                    if (filename.length() > 0) {
                        // The new name stays in the same parent directory.
                        result = renameFile(file, new File(file.getParentFile(), filename + extension));

                    }
                }
                if (result) {
                    //input right name: renamed
                    refreshList();
                }
                // Runs whether or not the rename succeeded.
                exitSelectMode();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                //input nothing , return
            }
        });
        builder.show();
    }

    /**
     * Refuses to overwrite an existing target. Failure toasts are posted to the handler, so they
     * appear after this returns false.
     */
    private boolean renameFile(File source, File target) {
        if (target.exists()) {
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(ActivityShotScreen.this, R.string.rename_failed_same_name, Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
        // renameTo reports failure through its return value rather than an exception.
        boolean success = source.renameTo(target);
        if (!success) {
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(ActivityShotScreen.this, R.string.rename_failed, Toast.LENGTH_LONG).show();
                }
            });
        }
        return success;
    }

    public void shareFile(Context context,File file) {
        try {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            Uri uri = Kprovider.getFileUri(context, file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(shareIntent);
        } catch (Exception e) {
            //cant find share

        }
    }

    /**
     * Builds a two-line message: the size label followed by Utils.formatFileSize, then the path
     * label followed by the absolute path. The dialog sets no buttons.
     */
    private void showDetail(File f) {
        if (f == null) return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        StringBuilder stringBuilder = new StringBuilder();
        String size = this.getString(R.string.dialog_type_detail_size);
        String path = this.getString(R.string.dialog_type_detail_path);
        stringBuilder.append(size);
        stringBuilder.append(Utils.formatFileSize(f));

        stringBuilder.append("\n");

        stringBuilder.append(path);
        stringBuilder.append(f.getAbsolutePath());
        alertDialog.setMessage(stringBuilder);
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

}
