/*
 * Asks for a report name, with an optional element taken from a spinner, and hands the combined
 * text to a NameListener on the positive button. The typed text is trimmed. A spinner choice other
 * than position 0 is appended after " - ", or stands alone when the text is empty. The dialog
 * cannot be cancelled, and the negative button only closes it.
 */
package pl.belvafen.smartptg.c;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Spinner;

import pl.belvafen.smartptg.R;

public class ReportDialog extends DialogFragment {

    private NameListener listener;
    private String title;
    public String hint, positiveText, negativeText;

    public ReportDialog() {
    }

    @SuppressLint("ValidFragment")
    public ReportDialog(NameListener listener, String title, String hint, String negativeText, String positiveText) {
        this.listener = listener;
        this.title = title;
        this.hint = hint;
        this.negativeText = negativeText;
        this.positiveText = positiveText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        // Back and outside taps are ignored.
        builder.setCancelable(false);
        if (negativeText != null)
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                    }
                }
            });

        final View v = View.inflate(getActivity(), R.layout.new_report_dialog, null);
        final AppCompatEditText input = v.findViewById(R.id.editTextNameInput);
        input.setHint(hint);

        builder.setView(v);

        final Spinner elementSpinner = v.findViewById(R.id.spinnerReportElements);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    try {
                        // For example, " Hall " with "Roof" selected gives "Hall - Roof", an empty
                        // field with "Roof" gives "Roof", and position 0 gives just "Hall".
                        String name = input.getText().toString().trim();
                        // A selected element (other than the first entry) is appended to the name
                        if (elementSpinner.getSelectedItemPosition() > 0)
                            name = name + (name.length() > 0 ? " - " : "") + elementSpinner.getSelectedItem();
                        listener.onNameEntered(name);
                    } catch (Exception e) {
                        // Any failure while reading the views still reports a result, as an empty
                        // name.
                        listener.onNameEntered("");
                    }
                }
            }
        });

        return builder.create();
    }

    /**
     * Receives the final name, which may be empty.
     */
    public interface NameListener {
        void onNameEntered(String name);
    }
}
