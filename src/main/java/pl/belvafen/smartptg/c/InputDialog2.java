/*
 * Asks for one number in a text field under a floating hint and passes it to a ValueListener when
 * the positive button is pressed. Text that Float.parseFloat rejects is reported as 100, so the
 * listener always receives a number. The negative button only closes the dialog, because its
 * handler calls nothing.
 */
package pl.belvafen.smartptg.c;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;

import pl.belvafen.smartptg.R;

public class InputDialog2 extends DialogFragment {

    private ValueListener listener;
    public String hint, positiveText, negativeText;

    public InputDialog2() {
    }

    @SuppressLint("ValidFragment")
    public InputDialog2(ValueListener listener, String hint, String negativeText, String positiveText) {
        this.listener = listener;
        this.hint = hint;
        this.negativeText = negativeText;
        this.positiveText = positiveText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Back and outside taps cannot close it, so only the buttons end the dialog.
        builder.setCancelable(false);
        if (negativeText != null)
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                    }
                }
            });

        final View v = View.inflate(getActivity(), R.layout.input_view, null);
        TextInputLayout inputLayout = v.findViewById(R.id.textInputLayout);
        // The hint goes on the TextInputLayout, so it shows as the field's label.
        inputLayout.setHint(hint);

        final AppCompatEditText input = v.findViewById(R.id.editTextInput);

        builder.setView(v);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    try {
                        // parseFloat trims surrounding whitespace, so " 12.5 " gives 12.5, while
                        // "" or "abc" throws and falls to the catch.
                        listener.onValueEntered(Float.parseFloat(input.getText().toString()));
                    } catch (Exception e) {
                        // Unparsable input falls back to 100
                        listener.onValueEntered(100);
                    }
            }
        });

        return builder.create();
    }

    /**
     * Receives the parsed number, or the fallback value.
     */
    public interface ValueListener {
        void onValueEntered(float value);
    }
}
