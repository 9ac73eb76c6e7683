/*
 * Extends the video-type multi-select list preference with a custom dialog title holding add and
 * clear buttons. The add button opens a text-input dialog and passes non-empty input to the
 * OnAddListener. The clear button asks for confirmation and then calls the OnClearListener. This
 * class only collects the input and the confirmation; the listeners set by the caller act on them.
 * On API 23 and later, list rows refresh their check state while scrolling.
 */
package com.kk.xx.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.kk.xx.newplayer.R;

public class VideoTypeMultiSelectListPreference extends MultiSelectListPreference {

    private final String tag = "VideoTypeMultiSelectListPreference";

    private AppCompatButton addButton;
    private AppCompatButton clearButton;
    private LinearLayout container;
    /**
     * Kept so the button click handlers open their dialogs on the context the preference was built
     * with.
     */
    private Context context;

    public VideoTypeMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        buildViews(context);
    }

    public VideoTypeMultiSelectListPreference(Context context) {
        super(context);
        this.context = context;
        buildViews(context);
    }

    /**
     * Runs once per preference. The same container then serves as the title of every list dialog
     * this preference opens.
     */
    private void buildViews(Context context) {
        container = new LinearLayout(context);
        addButton = new AppCompatButton(context);
        clearButton = new AppCompatButton(context);

        addButton.setText(R.string.custom_scan_add);
        clearButton.setText(R.string.custom_scan_clear);

        // Both buttons use WRAP_CONTENT width with weight 1, so the row's spare width is split
        // equally between them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        container.addView(addButton, 0, layoutParams);
        container.addView(clearButton, 1, layoutParams);

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddDialog(VideoTypeMultiSelectListPreference.this.context);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showClearDialog(VideoTypeMultiSelectListPreference.this.context);
            }
        });

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // A view can have only one parent. After the first dialog, the container is still attached
        // to the old dialog's title and must be detached, or adding it again throws
        // IllegalStateException.
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            parent.removeView(container);
        }
        builder.setCustomTitle(container);
    }

    private void showAddDialog(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final View view = LayoutInflater.from(context).inflate(R.layout.add_video_type, null);

        final EditText addInput = view.findViewById(R.id.enterVideoType);

        builder.setView(view);
        // The buttons get null listeners here and real ones after show(), because getButton
        // returns the buttons only once the dialog is shown.
        builder.setPositiveButton(R.string.yes, null);
        builder.setNegativeButton(R.string.no, null);

        final AlertDialog alertDialog = builder.show();

        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Text is passed exactly as typed, not trimmed or case-changed. Only an empty
                // string is dropped, and the dialog closes either way.
                String text = addInput.getEditableText().toString();
                if (!text.equals("") && addListener != null) {
                    addListener.onAdd(text);
                }
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });

        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });

    }

    private void showClearDialog(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.custom_scan_clear_title);
        builder.setPositiveButton(R.string.yes, null);
        builder.setNegativeButton(R.string.no, null);

        final AlertDialog alertDialog = builder.show();
        // Called right after show(), when the dialog's buttons exist.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runs only after the user confirms. With no listener set, confirming just closes
                // the dialog.
                if (clearListener != null) {
                    clearListener.onClear();
                }
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    public interface OnAddListener {
        public void onAdd(String videoType);
    }

    public interface OnClearListener {
        public void onClear();
    }

    /**
     * Both stay null until their setters are called. A null listener turns the matching action
     * into a no-op that only closes its dialog.
     */
    private OnAddListener addListener = null;
    private OnClearListener clearListener = null;

    public void setAddListener(OnAddListener addListener) {
        this.addListener = addListener;
    }

    public void setClearListener(OnClearListener clearListener) {
        this.clearListener = clearListener;
    }

    /**
     * Does nothing when no dialog exists or it is not showing.
     */
    public void dismissDialog() {
        if (getDialog() != null && getDialog().isShowing()) {
            getDialog().dismiss();
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // A null dialog leaves the list without scroll handling.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }

        // On every scroll event and scroll-state change, each visible CheckedTextView row
        // refreshes its drawable state, so its check mark is redrawn for its current checked
        // state.
        if (Build.VERSION.SDK_INT >= 23) {
            dialog.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    int count = view.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View childAt = view.getChildAt(i);
                        if (childAt instanceof CheckedTextView) {
                            ((CheckedTextView) childAt).refreshDrawableState();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                    int count = view.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View childAt = view.getChildAt(i);
                        if (childAt instanceof CheckedTextView) {
                            ((CheckedTextView) childAt).refreshDrawableState();
                        }
                    }
                }
            });
        }
    }

}
