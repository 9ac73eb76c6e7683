/*
 * Browses device storage downward from AppInitializer.storagePath in a list, and either plays a
 * chosen video or, in pick mode, returns its path to the caller. Navigation runs through browse: a
 * directory becomes currentDir and showFiles lists it into fileItems, while a plain file goes to
 * pickOrPlay. Clicks and long presses turn a list position back into a fileItems row and rebuild
 * the File from currentDir plus the row name, so fileItems, currentDir and the adapter must stay
 * in step. A long press opens a delete, rename or open-with menu, and each change is followed by a
 * fresh browse(currentDir).
 */
package com.kk.xx.player;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.kk.launcher.ExternalAppLauncher;
import com.kk.browser.FileItem;
import com.kk.browser.FileListAdapter;
import com.kk.scan.ExtensionChecker;
import com.kk.xx.media.MediaItem;
import com.kk.xx.newplayer.R;
import com.qq.e.ads.banner2.UnifiedBannerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileManagerActivity extends BaseAdActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    /**
     * Rows in display order. List view positions index straight into this list, and showFiles is
     * the only place that clears, refills and sorts it before handing it to a new adapter.
     */
    private List<FileItem> fileItems = new ArrayList<>();
    /**
     * Start and stop directory: Back at this path leaves the activity, and rows listed here carry
     * the path below it as their name.
     */
    private String rootPath = null;
    /**
     * Directory whose contents are shown. browse sets it before listing, so an unreadable
     * directory is already current while showFiles backs out of it.
     */
    private File currentDir = null;
    private UnifiedBannerView bannerView;
    private CustomChildFocusableLayout adLayout;
    /**
     * Created with the activity on the UI thread, so Runnables posted to it from worker threads
     * run there and may touch views and dialogs.
     */
    private Handler handler = new Handler();
    /**
     * One non-cancelable progress dialog shared by every delete; handler posts show and dismiss
     * it.
     */
    private Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before browseRoot, because browse needs rootPath,
        // currentDir and listView to be set.
        setContentView(R.layout.file_explore);
        initViews();
        browseRoot();
        // Scrolls to the first row after the initial listing.
        listView.setSelection(0);
        if (Utils.isScanning()) {
            Utils.isSupportedDevice();
        } else {
            Utils.isSupportedDevice();
        }
    }

    private void initViews() {
        // storagePath must be set before this activity starts, since new File(null) throws
        // NullPointerException.
        rootPath = AppInitializer.storagePath;
        currentDir = new File(rootPath);
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        adLayout = findViewById(R.id.laout_ad);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onBackPressed() {
        // Back climbs one directory at a time until currentDir is rootPath, then closes the
        // activity. The string match needs rootPath in the same form getAbsolutePath returns, for
        // example without a trailing slash.
        if (!currentDir.getAbsolutePath().equals(rootPath)) {
            goUp();
        } else {
            super.onBackPressed();
        }
    }

    private void browseRoot() {
        File storage = new File(rootPath);
        browse(storage);
    }

    private void goUp() {
        File storage = new File(rootPath);
        // File.equals compares paths, so this also matches the root when it was reached by
        // climbing up.
        if (currentDir.equals(storage)) {
            super.onBackPressed();
        } else {
            // At the filesystem top getParent is null, nothing happens and the list stays as it
            // is.
            if (currentDir.getParent() != null) {
                File parent = currentDir.getParentFile();
                browse(parent);
            }

        }
    }

    private void browse(File parent) {
        if (parent == null)
        {
            return;
        }
        // The title is set even when parent is a file, so it then shows that file's path while the
        // listing below stays.
        FileManagerActivity.this.setTitle(parent.getAbsolutePath());
        if (parent.isDirectory()) {
            // currentDir moves only for directories; a file keeps the directory it was picked from
            // as current.
            currentDir = parent;
            // listFiles returns null when the directory cannot be read, and showFiles handles that
            // case.
            File[] list = parent.listFiles();
            showFiles(list);
        } else {
            pickOrPlay(parent);
        }
    }

    private void showFiles(File[] list) {
        // A null listing shows a toast and retries with the parent of currentDir, which browse
        // already set to the unreadable directory. This repeats upward until a readable directory
        // or a null parent ends it.
        if (list == null) {
            Toast.makeText(this, getString(R.string.strPermissionDeny), Toast.LENGTH_SHORT).show();
            browse(currentDir.getParentFile());
            return;
        }
        fileItems.clear();
        // The first row is the current-directory entry with no MediaItem; onItemClick finds it by
        // its label, not its position.
        fileItems.add(new FileItem(getString(R.string.current_dir),
                getResources().getDrawable(R.drawable.refresh), null));
        for (File file : list) {
            // 目录与文件显示不同的图标
            if (file.getName().startsWith(".")) {
                // Names beginning with a dot are skipped, so hidden files and folders never
                // appear.
                continue;
            }
            // Folders get the folder icon, files ExtensionChecker accepts as video get the video
            // icon, and everything else gets the text icon.
            Drawable img = file.isDirectory() ? getResources().getDrawable(R.drawable.folder)
                    : (ExtensionChecker.isVideoFile(file) ? getResources().getDrawable(R.drawable.video)
                    : getResources().getDrawable(R.drawable.text));
            // Row names double as path fragments for clicks and long presses. For currentDir
            // /sdcard/Movies and file /sdcard/Movies/a.mp4, the name alone, "a.mp4", also at the
            // filesystem top.
            String path = file.getName();
            if (currentDir.getAbsolutePath().equals(rootPath)) {
                // At the root the row keeps the part of the absolute path past rootPath. For
                // rootPath /sdcard and the folder /sdcard/Movies the name is /Movies, leading
                // slash included, and joining that onto currentDir in onItemClick gives
                // /sdcard/Movies again.
                path = file.getAbsolutePath().substring(rootPath.length());
            }
            fileItems.add(new FileItem(path, img,
                    new MediaItem(file)));
        }
        // Sorting uses FileItem's own ordering, and the current-directory row is sorted with the
        // rest.
        Collections.sort(fileItems);
        FileListAdapter adapter = new FileListAdapter(this, FileListAdapter.ViewMode.NORMAL);
        adapter.setItems(fileItems, FileListAdapter.ViewMode.NORMAL);
        // Each listing gets a fresh adapter. The same long-press listener object is attached again
        // each time.
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(itemLongClickListener);
    }

    public void pickOrPlay(final File file) {
        // In pick mode the absolute path goes back under extra.find.uri.result with RESULT_OK and
        // the activity finishes. A missing file is ignored and the browser stays open.
        if (isPickMode()) {
            if (file != null && file.exists()) {
                Intent intent = new Intent();
                intent.putExtra("extra.find.uri.result", file.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(FileManagerActivity.this);
            dialog.setTitle(R.string.play_dialog_title).setMessage(R.string.play_dialog_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(FileManagerActivity.this, VideoViewLocal.class);
                            // Existence is checked again on confirm, because the file may be gone
                            // between listing and this click.
                            if (!file.exists()) {
                                Toast.makeText(FileManagerActivity.this, R.string.vidio_file_not_exist, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // VideoViewLocal receives the path under data.Extra.path, the same key
                            // PlayHistoryActivity uses.
                            intent.putExtra("data.Extra.path", file.getAbsolutePath());
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                // Cancelling only closes the dialog.
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();
        }

    }

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
            try {
                // Pick mode has no file menu. Returning true consumes the press, so no item click
                // follows it.
                if (isPickMode()) {
                    return true;
                }
                // The current-directory row was built with null as its third argument; rows whose
                // getFile() is null get no menu.
                if (fileItems.get(index).getFile() == null) {
                    return true;
                }
                // The file is rebuilt from the row name as in onItemClick, so a leading-slash name
                // from the root still resolves under rootPath.
                File file = new File(currentDir.getAbsolutePath(), fileItems.get(index)
                        .getName());
                showFileMenu(FileManagerActivity.this, file);
            } catch (Exception e) {
                // Any failure, such as an index past the list, is printed and the press is still
                // consumed.
                e.printStackTrace();
            }
            return true;
        }
    };

    @Override
    protected void onDestroy() {
        try {
            // Any Throwable from destroy, including when bannerView is null, is swallowed so that
            // super.onDestroy always runs.
            this.bannerView.destroy();
        } catch (Throwable t) {
        }
        this.bannerView = null;
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onRestart() {
        // Whenever Utils.isSupportedDevice returns true, Utils.isSwitchAd runs on each return to
        // this activity, before super.onRestart.
        if (Utils.isScanning()) {
            if (Utils.isSupportedDevice()) {
                Utils.isSwitchAd(FileManagerActivity.this);
            }
        } else {
            if (Utils.isSupportedDevice()) {
                Utils.isSwitchAd(FileManagerActivity.this);
            }

        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void showFileMenu(Context context, File file) {
        if (file != null) {
            buildFileMenu(context, file);
        }
    }

    private void buildFileMenu(Context context, final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Item order fixes the switch below: 0 deletes, 1 renames, 2 opens with another app.
        CharSequence menus[] = new CharSequence[]{context.getString(R.string.dialog_type_remove),
                context.getString(R.string.dialog_type_rename),
                context.getString(R.string.dialog_type_other)};
        builder.setTitle(R.string.dialog_select_type1);
        builder.setItems(menus, new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // When requestStoragePermission returns true the action is dropped, and
                        // the user must choose it again.
                        boolean goon = MainActivity.requestStoragePermission(FileManagerActivity.this, false, null);
                        if (goon) {
                            return;
                        }
                        // The delete runs off the UI thread. handler was created with the
                        // activity, so its posts run on the UI thread, in order: the dialog is
                        // shown before it is dismissed.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog != null) {
                                                if (!progressDialog.isShowing()) {
                                                    progressDialog.show();
                                                }
                                            }
                                        }
                                    });
                                    // Runs on the worker thread; Utils.deleteRecursively does the
                                    // removal, including a folder's contents.
                                    final boolean success = deleteFile(file);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The listing is rebuilt whether or not the delete
                                                // succeeded, so a partly deleted folder shows what
                                                // remains.
                                                browse(currentDir);
                                                progressDialog.dismiss();
                                                if (success) {
                                                    Toast.makeText(FileManagerActivity.this, R.string.del_success, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(FileManagerActivity.this, R.string.del_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        break;
                    case 1:
                        goon = MainActivity.requestStoragePermission(FileManagerActivity.this, false, null);
                        if (goon) {
                            return;
                        }
                        if (dialog != null) {
                            // The menu is closed before the rename dialog opens.
                            dialog.dismiss();
                        }
                        showRenameDialog(FileManagerActivity.this, file);
                        break;
                    case 2: {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Hands the absolute path to ExternalAppLauncher with null as its third
                        // argument.
                        ExternalAppLauncher.launch(FileManagerActivity.this, file.getAbsolutePath(), null);
                    }
                    break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    private boolean deleteFile(File file) {
        // A null file counts as failure, which the caller reports as del_failed.
        if (file != null) {
            return Utils.deleteRecursively(file);
        }
        return false;
    }

    /**
     * Refuses an existing target so nothing is overwritten. Toasts go through handler, so this
     * works from any thread. Returns true only when File.renameTo succeeds.
     */
    private boolean renameFile(File src, File dest) {
        if (dest.exists()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(FileManagerActivity.this,
                            R.string.rename_failed_same_name, Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
        // A failed renameTo posts its own toast, so callers only need the boolean.
        boolean result = src.renameTo(dest);
        if (!result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(FileManagerActivity.this, R.string.rename_failed,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
        return result;
    }

    private void showRenameDialog(Context context, final File file) {
        final String filename = file.getName();
        String dstfilename = file.getName();
        String postfix = "";
        // Splits off the extension so that only the base name is edited and the suffix is put back
        // afterwards.
        int pos = filename.lastIndexOf(".");
        if (pos != -1) {
            // A suffix is split only when at least two characters follow the last dot. For
            // movie.mp4, pos is 5 and length 9, and 6 < 8, giving base movie and suffix .mp4. For
            // a.c, 2 < 2 fails, so the whole name is edited. For .mkv the base is empty and the
            // suffix is .mkv.
            if (pos + 1 < filename.length() - 1) {
                dstfilename = filename.substring(0, pos);
                postfix = filename.substring(pos);
            }
        }
        final EditText editText = new EditText(context);
        editText.setText(dstfilename);
        final String suf = postfix;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.dialog_select_type3).setView(editText)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        boolean success = false;
                        Editable text = editText.getEditableText();
                        if (text != null) {
                            String newName = text.toString();
                            // An empty entry renames nothing. Otherwise the new name plus the kept
                            // suffix is placed in currentDir, the directory the long-pressed row
                            // came from.
                            if (newName.length() > 0) {
                                success = renameFile(file, new File(currentDir, newName + suf));
                            }
                        }
                        // renameFile has already shown a toast for any failure, so only success
                        // refreshes the list.
                        if (success) {
                            browse(currentDir);
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }).show();
    }

    private boolean isPickMode() {
        Intent intent = getIntent();
        // Pick mode is off unless the launching intent sets extra.find.uri to true.
        return intent.getBooleanExtra("extra.find.uri", false);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is used directly as an index into fileItems, so its rows must be in the order
        // the adapter shows them.
        String name = fileItems.get(position).getName();
        // Both the current-directory row and an up-one-level row go to the parent; at the root
        // goUp closes the activity instead.
        if (name.equals(getString(R.string.current_dir))) {
            goUp();
        } else if (name.equals(getString(R.string.up_one_level))) {
            goUp();
        } else {
            // Any other row is joined to currentDir and passed to browse, which opens folders and
            // plays or returns files.
            File file = new File(currentDir.getAbsolutePath(), fileItems.get(position).getName());
            browse(file);
        }
    }
}
