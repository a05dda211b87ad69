/*
 * Shows a message with a positive button, an optional title, and optional negative and neutral
 * buttons, and maps each button to one DialogListener2 call. Positive calls onPositive, negative
 * calls onNegative and neutral calls onAltButton. onItemSelected is never called. The dialog
 * cannot be cancelled, so one of its buttons must close it.
 */
package pl.belvafen.smartptg.c;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageDialog2 extends DialogFragment {

    private DialogListener2 listener;
    public String message, negativeText, positiveText;
    public String neutralText;
    private String title;

    public MessageDialog2() {
    }

    @SuppressLint("ValidFragment")
    public MessageDialog2(DialogListener2 listener, String message, String negativeText, String positiveText) {
        this.listener = listener;
        this.message = message;
        this.negativeText = negativeText;
        this.positiveText = positiveText;
    }

    @SuppressLint("ValidFragment")
    public MessageDialog2(DialogListener2 listener, String title, String message, String negativeText, String positiveText) {
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.negativeText = negativeText;
        this.positiveText = positiveText;
    }

    @SuppressLint("ValidFragment")
    public MessageDialog2(DialogListener2 listener, String title, String message, String negativeText, String positiveText, String neutralText) {
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.negativeText = negativeText;
        this.positiveText = positiveText;
        this.neutralText = neutralText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        // Back and outside taps are ignored, so listeners hear from buttons only.
        builder.setCancelable(false);
        // A null label leaves the button out, and the same holds for the neutral button.
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegative();
                    }
                }
            });
        }

        if (neutralText != null) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onAltButton();
                    }
                }
            });
        }

        // The positive button is always added, unlike the other two.
        builder.setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPositive();
                        }
                    }
                });

        return builder.create();
    }
}
