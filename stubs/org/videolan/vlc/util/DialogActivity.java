// Stand-in for VLC's DialogActivity: shows the libVLC login dialog stored under the intent's action (AppInitializer.putObject).
package org.videolan.vlc.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.kk.xx.player.AppInitializer;

import org.videolan.libvlc.Dialog;

public class DialogActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object dialog = AppInitializer.takeObject(getIntent().getAction());
        // Only login dialogs are shown here, and any other object finishes the activity at once,
        // while VLC's own activity also shows question and progress dialogs.
        if (!(dialog instanceof Dialog.LoginDialog)) {
            finish();
            return;
        }
        LoginFragment fragment = new LoginFragment();
        fragment.loginDialog = (Dialog.LoginDialog) dialog;
        fragment.loginDialog.setContext(fragment);
        fragment.show(getSupportFragmentManager(), "vlc_login");
    }

    /** The dialog's context, so AppInitializer can dismiss it when libVLC cancels the login. */
    public static class LoginFragment extends DialogFragment {
        Dialog.LoginDialog loginDialog;

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            if (loginDialog == null) {
                return new AlertDialog.Builder(getActivity()).create();
            }
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText user = new EditText(getActivity());
            user.setHint("User name");
            user.setText(loginDialog.getDefaultUsername());
            final EditText password = new EditText(getActivity());
            password.setHint("Password");
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(user);
            layout.addView(password);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(loginDialog.getTitle())
                    .setMessage(loginDialog.getText())
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // Credentials are never stored, because there is no store checkbox,
                            // unlike VLC's login dialog.
                            loginDialog.postLogin(user.getText().toString(), password.getText().toString(), false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            loginDialog.dismiss();
                        }
                    })
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
