/*
 * Shows a titled list of strings with one negative button and reports to a DialogListener2.
 * Tapping a row passes its index to onItemSelected, and the negative button calls onAltButton, not
 * onNegative. Both callbacks are skipped when no listener is set.
 */
package pl.belvafen.smartptg.c;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ChoiceDialog2 extends DialogFragment {

    public String title, negativeText;
    private DialogListener2 listener;
    private String[] items;

    public ChoiceDialog2() {
    }

    /**
     * The framework re-creates fragments through the no-argument constructor, and values passed
     * here are not kept in a Bundle, so a re-created dialog has no listener, title or items.
     */
    @SuppressLint("ValidFragment")
    public ChoiceDialog2(DialogListener2 listener, String title, String negativeText, String[] items) {
        this.listener = listener;
        this.title = title;
        this.negativeText = negativeText;
        this.items = items;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (listener != null) listener.onItemSelected(which);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            // The list row callback and this button are the only two ways the listener hears back;
            // tapping a row also closes the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onAltButton();
            }
        });

        return builder.create();
    }
}
