/*
 * Shows a full-screen list of strings as a dialog and reports either the tapped position or the
 * cancel button to a DialogListener. The caller supplies listener, title, button text and items
 * through the constructor, and onCreateDialog builds the AlertDialog from those fields.
 */
package pl.belvafen.smartptg.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * This dialog is used to display choice of list elements
 */

public class ChoiceDialog extends DialogFragment
{
    public String message;
    public String cancelButtonText;
    private DialogListener listener;
    private String [] data;

    /**
     * Used when the framework recreates the fragment; all fields then stay null, so no items are
     * listed and the listener checks skip every callback.
     */
    public ChoiceDialog()
    {
    }

    /**
     * Lint is silenced because these values live only in fields, not in fragment arguments, so
     * they do not survive recreation by the framework.
     */
    @SuppressLint("ValidFragment")
    public ChoiceDialog(DialogListener listener, String message,
                        String cancelButtonText, String [] data)
    {
        this.listener=listener;
        this.message=message;
        this.cancelButtonText=cancelButtonText;
        this.data=data;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        // The message is used as the dialog title.
        builder.setTitle(message)
                .setItems(data,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // which is the zero-based index into data, e.g. 2 for the third
                                // string.
                                if(listener!=null)
                                    listener.onSelectedItem(which);
                            }
                        })
                        .setNegativeButton(cancelButtonText,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The cancel button reports onNeutralClick, not
                                        // onNegativeClick.
                                        if(listener!=null)
                                            listener.onNeutralClick();
                                    }
                                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
