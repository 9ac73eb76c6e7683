/*
 * Lists the app's encoded files and lets the user decode them, delete them, or change the password
 * that guards them. The file list comes from EncodeFileManager into the files field, and
 * updateList rebuilds the rows from that field each time it is reloaded. A long press decodes one
 * file. Edit mode, switched from the options menu, shows a pop menu whose buttons act on the
 * adapter's current selection. Decoding, deleting and refreshing each run on a new thread, post
 * dialog and list changes through uiHandler, and share the one ProgressDialog.
 */
package com.kk.xx.player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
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
import com.kk.browser.FolderHintCache;
import com.kk.scan.MediaScanner;
import com.kk.xx.media.MediaItem;
import com.kk.xx.encode.AesCipher;
import com.kk.xx.encode.EncodeFileManager;
import com.kk.xx.encode.EncodedFile;
import com.kk.xx.encode.FileEncoder;
import com.kk.xx.newplayer.R;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivityEnCode extends BaseAdActivity {
    /**
     * Created in initViews and not cancelable, so Back cannot hide it while work runs; each
     * background task dismisses it when it ends.
     */
    private ProgressDialog progressDialog;
    /**
     * Built when the activity is constructed on the main thread, so every runnable posted here may
     * touch views.
     */
    private Handler uiHandler = new Handler();
    /**
     * Index i here is row i in the adapter, because toAdapterItems keeps the order; the long-press
     * handler depends on that. Background tasks replace this reference rather than changing the
     * list.
     */
    private ArrayList<EncodedFile> files = new ArrayList<>();
    private ListView listView;
    private FileListAdapter adapter;
    private RelativeLayout noFileView;
    private LinearLayout popMenu;
    private Button selectButton;
    private Button deleteButton;
    private Button decryptButton;
    /**
     * When true, a tap toggles selection and a long press does nothing; only enterEditMode and
     * exitEditMode change it after construction.
     */
    private boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.encode);

        setTitle(R.string.encode_title);

        // Must run before updateList, which needs adapter and noFileView to exist.
        initViews();
        files = EncodeFileManager.loadFiles(this);
        updateList();
    }

    /**
     * With null or no files the adapter still gets an empty list, so rows from an earlier load
     * disappear and the noFile placeholder is shown instead.
     */
    private void updateList() {
        if (files != null && files.size() != 0) {
            List<FileItem> items = toAdapterItems(files);
            adapter.setItems(items, FileListAdapter.ViewMode.ENCODE);
            adapter.notifyDataSetChanged();
            noFileView.setVisibility(View.INVISIBLE);
        } else {
            adapter.setItems(new ArrayList<FileItem>(), FileListAdapter.ViewMode.ENCODE);
            adapter.notifyDataSetChanged();
            noFileView.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        popMenu = findViewById(R.id.pop_menu);
        selectButton = findViewById(R.id.action_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        decryptButton = findViewById(R.id.action_decryption);
        decryptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decryptSelected();
            }
        });

        // Both the adapter and updateList use ENCODE mode, so the rows are always drawn the same
        // way.
        adapter = new FileListAdapter(this, FileListAdapter.ViewMode.ENCODE);
        listView = findViewById(R.id.list);
        noFileView = findViewById(R.id.noFile);
        listView.setAdapter(adapter);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long press is consumed but ignored in edit mode, so it cannot start a decode
                // while the user is selecting.
                if (editMode) return true;
                // The position is used straight on files, which matches the adapter order.
                EncodedFile file = files.get(position);
                File deFile = new File(file.getPath());
                // A stored path may point to a file removed since the list was loaded; that case
                // only shows a toast.
                if (!deFile.exists()) {
                    Toast.makeText(ActivityEnCode.this, R.string.encode_de_encode_file_not_found, Toast.LENGTH_LONG).show();
                    return true;
                }
                ArrayList<File> fileList = new ArrayList<File>();
                fileList.add(deFile);
                // A single long-pressed file goes through the same confirm-and-decode path as a
                // multi-file selection.
                decryptFiles(ActivityEnCode.this, fileList);
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (editMode) {
                    // Flips this row. Delete and decrypt are enabled only while at least one row
                    // stays selected.
                    adapter.setSelected(position, !adapter.isSelected(position));
                    if (!adapter.isNoneSelected()) {
                        deleteButton.setEnabled(true);
                        decryptButton.setEnabled(true);
                    } else {
                        deleteButton.setEnabled(false);
                        decryptButton.setEnabled(false);
                    }
                }
            }

        });

    }

    /**
     * Asks for confirmation, then decodes each file on a worker thread and posts progress text
     * through uiHandler. It stops with an error toast when Utils.getImei returns null, before the
     * files are checked.
     */
    private void decryptFiles(Context context, final ArrayList<File> files) {
        if (Utils.getImei(context) == null) {
            Toast.makeText(context, R.string.dencode_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Checked only after the IMEI test, so a device without an IMEI shows the error toast even
        // for a null list.
        if (files == null) return;

        // The dialog names the target only for a single file. With several files the message stays
        // empty. Example: "/a/clip.mp4.znzv" gives "clip.mp4". The cut is made at the file's
        // suffix, the last occurrence.
        String targetName = "";
        if (files != null && files.size() == 1) {
            String orgStr = files.get(0).getAbsolutePath();
            if (orgStr.endsWith(".znzv")) {
                orgStr = orgStr.substring(0, orgStr.lastIndexOf(".znzv"));
            } else if (orgStr.endsWith(".akkjm")) {
                orgStr = orgStr.substring(0, orgStr.lastIndexOf(".akkjm"));
            }
            File tmpFile = new File(orgStr);
            targetName = tmpFile.getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_select_type_decode);
        builder.setMessage(targetName);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Shown before the thread starts, so the screen is blocked from the moment the
                // user confirms.
                progressDialog.setMessage(getString(R.string.decode_hint));
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int len = files.size();
                        for (int i = 0; i < len; i++) {
                            // The arguments are the 1-based position and the total, passed as
                            // strings so MessageFormat applies no number grouping; the third file
                            // of five gives "3" and "5".
                            final String outStr = MessageFormat.format(getString(R.string.action_decryption_count), String.valueOf(i +
                                    1), String.valueOf(len));
                            // The worker thread cannot change the dialog itself, so each progress
                            // message is posted.
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    progressDialog.setMessage(outStr);

                                }
                            });
                            File file = files.get(i);
                            FileEncoder en = FileEncoder.getInstance(ActivityEnCode.this);
                            en.decodeFile(ActivityEnCode.this, uiHandler, file.getAbsolutePath());
                            // Drops the cached hint for the file's parent folder. Any exception,
                            // such as a null parent, is swallowed so the loop goes on to the next
                            // file.
                            try { // also remove cache
                                File parentFolder = file.getParentFile();
                                FolderHintCache.getInstance().evict(parentFolder.getAbsolutePath());
                            } catch (Exception ig) {
                            }
                        }

                        // Reloaded once, after all files are processed. The UI update is then
                        // posted to uiHandler because this code runs on the worker thread.
                        ActivityEnCode.this.files = EncodeFileManager.loadFiles(ActivityEnCode.this);
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                updateList();
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // Does nothing when the decode came from a long press, because
                                // edit mode is then off.
                                exitEditMode();
                            }
                        });
                    }
                }).start();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_passwd, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read before exitEditMode clears it. Example: while editing, a tap on edit leaves edit
        // mode and returns without entering it again, so that item toggles edit mode.
        boolean editing = editMode;
        // Every item except home ends edit mode first.
        if (item.getItemId() != android.R.id.home) {
            exitEditMode();
        }

        if (item.getItemId() == R.id.setting) {
            showChangePasswordDialog(this);
            return true;
        }
        if (item.getItemId() == R.id.refresh_encode_list) {
            refreshFileList();
            return true;
        }
        if (item.getItemId() == R.id.edit) {
            if (editing) return true;
            // Edit mode is never entered with an empty list, because there would be nothing to
            // select.
            if (files.size() > 0) {
                enterEditMode();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the stored list from a fresh scan of the default folder on a worker thread, then
     * reloads and redraws on the UI thread.
     */
    private void refreshFileList() {
        // If another task is already showing the dialog, its message is left unchanged.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.refreshing_encode_list));
            progressDialog.show();
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The stored list is cleared before the scan, and the reload happens only after
                // both steps finish.
                EncodeFileManager.clearFiles(ActivityEnCode.this);
                MediaScanner.registerMediaFiles(ActivityEnCode.this, Utils.getDefaultDir(ActivityEnCode.this));
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        files = EncodeFileManager.loadFiles(ActivityEnCode.this);
                        updateList();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The real button handlers are attached after show(). A failed check then leaves the dialog
     * open, whereas a builder listener would close it on any click.
     */
    private void showChangePasswordDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.splash_change_passwd, null);

        final EditText oldPasswdEdit = view.findViewById(R.id.old_passwd);
        final EditText newPasswdEdit = view.findViewById(R.id.new_passwd);
        final EditText newPasswdConfirmEdit = view.findViewById(R.id.new_passwd_confirm);

        builder.setTitle(R.string.encode_dialog_change_passwd_title);
        builder.setView(view);
        // Null here because getButton returns buttons only after the dialog is shown.
        builder.setPositiveButton(R.string.yes, null);
        builder.setNegativeButton(R.string.no, null);
        final AlertDialog changePwdDialog = builder.show();
        changePwdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentPasswd = Utils.getPasswd(context);
                // The stored value is decrypted with the same key string that encryptString uses
                // below, so the two calls must keep that string the same.
                currentPasswd = AesCipher.decryptString(currentPasswd, "YOUR_PASSWORD_KEY");
                String inputOldPasswd = oldPasswdEdit.getEditableText().toString();
                // Checks run in order: the old password must match, then the new one must be at
                // least 8 characters, then the confirmation must match. The first failure shows
                // its toast and keeps the dialog open.
                if (!inputOldPasswd.equals(currentPasswd)) {
                    Toast.makeText(context, R.string.encode_dialog_old_passwd_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                String newPasswd = newPasswdEdit.getEditableText().toString();
                String confirmPasswd = newPasswdConfirmEdit.getEditableText().toString();
                // Any length under 8, empty included, is rejected; "abc1234" (7 characters) gets
                // the length toast.
                if (newPasswd.length() == 0 || newPasswd.length() < 8) {
                    Toast.makeText(context, R.string.encode_dialog_new_passwd_format_length_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!newPasswd.equals(confirmPasswd)) {
                    Toast.makeText(context, R.string.encode_dialog_passwd_not_same_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saved encrypted with the same key so that the decrypt step above can read it
                // next time.
                String encryptNewPasswd = AesCipher.encryptString(newPasswd, "YOUR_PASSWORD_KEY");
                Utils.setPasswd(context, encryptNewPasswd);
                if (changePwdDialog != null) {
                    changePwdDialog.dismiss();
                }

            }
        });
        changePwdDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changePwdDialog != null) {
                    changePwdDialog.dismiss();
                }
            }
        });

    }

    /**
     * Acts as a toggle: if every row is already selected, all are cleared and both action buttons
     * are disabled; otherwise all are selected and the buttons are enabled.
     */
    private void toggleSelectAll() {
        if (adapter.isAllSelected()) {
            adapter.deselectAll();
            deleteButton.setEnabled(false);
            decryptButton.setEnabled(false);

        } else {
            adapter.selectAll();
            deleteButton.setEnabled(true);
            decryptButton.setEnabled(true);
        }
    }

    private void deleteSelected() {
        // Passes the adapter's selected File objects, not entries from files.
        confirmDelete(this, adapter.getSelectedFiles());
    }

    private void decryptSelected() {
        decryptFiles(this, adapter.getSelectedFiles());
    }

    /**
     * Makes one row per entry in the same order, named by the last path part; "/x/y/clip.mp4.znzv"
     * is shown as "clip.mp4.znzv".
     */
    private ArrayList<FileItem> toAdapterItems(List<EncodedFile> files) {
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        for (int i = 0; i < files.size(); i++) {
            File file = new File(files.get(i).getPath());
            String name = file.getName();
            FileItem fi = new FileItem(name, null, new MediaItem(file));
            items.add(fi);
        }
        return items;
    }

    private void confirmDelete(final Context context,
                               final ArrayList<File> files) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFiles(files);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setTitle(R.string.dialog_type_remove_title_file);
        // As in decryptFiles, a file name is shown only when exactly one file is selected.
        if (files.size() == 1) {
            builder.setMessage(files.get(0).getName());
        }
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Everything runs on a worker thread, and dialog and list changes are posted to uiHandler. The
     * toast reports success only when every file was deleted, so an empty list counts as success,
     * since 0 equals 0.
     */
    private void deleteFiles(final ArrayList<File> files) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Posted because this runs on the worker thread; deleting may start before
                        // the dialog appears.
                        progressDialog.show();

                    }
                });
                boolean success = false;
                int delSuccessCount = 0;
                for (int i = 0; i < files.size(); i++) {
                    File file = files.get(i);
                    // The stored entry is removed only when the file was actually deleted, so
                    // files that fail stay in the reloaded list.
                    if (deleteFile(file)) {
                        EncodeFileManager.removeFile(ActivityEnCode.this, file.getAbsolutePath());
                        delSuccessCount++;
                    }
                }
                // Example: with 3 selected and 2 deleted, 2 differs from 3 and the failure toast
                // shows, even though the list now lacks those 2.
                if (delSuccessCount == files.size()) {
                    success = true;
                }
                ActivityEnCode.this.files = EncodeFileManager.loadFiles(ActivityEnCode.this);
                final boolean finalSuccess = success;
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateList();
                        progressDialog.dismiss();
                        if (finalSuccess) {
                            Toast.makeText(ActivityEnCode.this,
                                    R.string.del_success, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(ActivityEnCode.this,
                                    R.string.del_failed, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // Edit mode ends after every delete because the selection no longer
                        // matches the reloaded rows.
                        if (editMode) exitEditMode();
                    }
                });
            }
        }).start();
    }

    /**
     * A null file counts as a failed delete and is kept in the stored list.
     */
    private boolean deleteFile(File file) {
        if (file != null) {
            return Utils.deleteRecursively(file);
        }
        return false;
    }

    /**
     * Starts with nothing selected, so both action buttons begin disabled; a repeated call does
     * nothing.
     */
    private void enterEditMode() {
        if (editMode) return;
        editMode = true;
        adapter.setSelectionMode(true);
        adapter.deselectAll();
        popMenu.setVisibility(View.VISIBLE);
        decryptButton.setVisibility(View.VISIBLE);
        deleteButton.setEnabled(false);
        decryptButton.setEnabled(false);
    }

    /**
     * notifyDataSetChanged redraws the rows without selection marks. The buttons are not reset
     * here because enterEditMode resets them.
     */
    private void exitEditMode() {
        if (!editMode) return;
        editMode = false;
        adapter.setSelectionMode(false);
        adapter.notifyDataSetChanged();
        popMenu.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, and only a second Back closes the screen.
        if (editMode) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }
}
