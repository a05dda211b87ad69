/*
 * Asks the user for a number in a full-screen dialog with a hinted text field and passes the
 * parsed float to an InputDialogListener when the positive button is pressed. Constructor fields
 * are read in onCreateDialog, which inflates the input layout, sets its hint and wires the
 * buttons.
 */
package pl.belvafen.smartptg.dialogs;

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

/**
 * This dialog is used to allow user to set some value
 */

public class InputDialog extends DialogFragment
{
    public String message;
    public String negativeButtonText;
    public String positiveButtonText;
    private InputDialogListener listener;

    /**
     * Receives the entered value, or the fallback when parsing fails.
     */
    public interface InputDialogListener
    {
        void onInputDialogSet(float val);
    }

    public InputDialog()
    {
    }

    @SuppressLint("ValidFragment")
    public InputDialog(InputDialogListener listener, String message,
                       String negativeButtonText, String positiveButtonText)
    {
        this.listener=listener;
        this.message=message;
        this.negativeButtonText=negativeButtonText;
        this.positiveButtonText=positiveButtonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        // Back press and outside taps do not dismiss it, so the user must press a button.
        builder.setCancelable(false);

        // The negative button is added only when its text is non-null.
        if(negativeButtonText!=null)
        {
            builder.setNegativeButton(negativeButtonText,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            if(listener!=null)
                            {
                            }
                        }
                    });
        }

        // A null root is passed because the builder takes ownership of the view through setView.
        final View v= View.inflate(getActivity(),R.layout.input_view,null);
        TextInputLayout layout= v.findViewById(R.id.textInputLayout);
        // The message appears as the field's hint rather than as a dialog title.
        layout.setHint(message);
        final AppCompatEditText editText= v.findViewById(R.id.editTextInput);

        builder.setView(v);

        builder.setPositiveButton(positiveButtonText,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if(listener!=null)
                        {
                            try
                            {
                                // Text such as "12.5" yields 12.5f.
                                listener.onInputDialogSet(Float.parseFloat(editText.getText().toString()));
                            }
                            catch(Exception e)
                            {
                                // Any failure, such as an empty field or "abc" throwing
                                // NumberFormatException, reports 100.0f instead.
                                listener.onInputDialogSet(100.0f);
                            }
                        }
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
