// Stand-in for LibVLC: dialogs that the engine raises (login, question, progress, error); this stand-in's browser raises none itself.
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.ILibVLC;

public abstract class Dialog {

    public interface Callbacks {
        void onDisplay(ErrorMessage dialog);

        void onDisplay(LoginDialog dialog);

        void onDisplay(QuestionDialog dialog);

        void onDisplay(ProgressDialog dialog);

        void onCanceled(Dialog dialog);

        void onProgressUpdate(ProgressDialog dialog);
    }

    private static Callbacks sCallbacks;

    /** Callbacks for every libVLC instance; null removes them. */
    public static void setCallbacks(ILibVLC libVLC, Callbacks callbacks) {
        // The libVLC argument is ignored and nothing here calls the callbacks; LibVLC hands them
        // to the engine.
        sCallbacks = callbacks;
    }

    private final String mTitle;
    private final String mText;
    private Object mContext;

    protected Dialog(String title, String text) {
        mTitle = title;
        mText = text;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public void setContext(Object context) {
        mContext = context;
    }

    public Object getContext() {
        return mContext;
    }

    public void dismiss() {
    }

    public static class ErrorMessage extends Dialog {
        public ErrorMessage(String title, String text) {
            super(title, text);
        }
    }

    public static class QuestionDialog extends Dialog {
        public QuestionDialog(String title, String text) {
            super(title, text);
        }
    }

    public static class ProgressDialog extends Dialog {
        public ProgressDialog(String title, String text) {
            super(title, text);
        }
    }

    /** Asks for credentials; postLogin keeps what the user entered. */
    public static class LoginDialog extends Dialog {
        private final String mDefaultUsername;
        private String mUsername;
        private String mPassword;
        private boolean mStore;

        public LoginDialog(String title, String text, String defaultUsername) {
            super(title, text);
            mDefaultUsername = defaultUsername;
        }

        public String getDefaultUsername() {
            return mDefaultUsername;
        }

        /**
         * Only stores the answer, unlike LibVLC, which passes it to the engine.
         */
        public void postLogin(String username, String password, boolean store) {
            mUsername = username;
            mPassword = password;
            mStore = store;
        }
    }
}
