package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for AndroidX appcompat's AlertDialog (an AAR, not on Maven's class path): the
 * platform AlertDialog, with the Builder calls the app makes.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        public Builder setTitle(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setMessage(int messageId) {
            dialog.setMessage(dialog.getContext().getText(messageId));
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        /**
         * Returns the one dialog made in the constructor on every call, whereas the AndroidX
         * Builder makes a new dialog each time create() is called.
         */
        public AlertDialog create() {
            return dialog;
        }
    }
}
