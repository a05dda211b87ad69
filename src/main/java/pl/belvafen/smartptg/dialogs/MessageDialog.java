/*
 * Shows a full-screen, non-cancelable message with a positive button and an optional negative
 * button, forwarding taps to a DialogListener. The two constructors differ only in setting a
 * title, and the title appears only when one was set and AppUtils.isSmartwatch returns false for
 * the activity.
 */
package pl.belvafen.smartptg.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import pl.belvafen.smartptg.util.AppUtils;

/**
 * This dialog is used to show message and user can have choice between positive and negative
 * button
 */

public class MessageDialog extends DialogFragment
{
    public String message;
    public String negativeButtonText;
    public String positiveButtonText;
    private String title;
    private DialogListener listener;

    /**
     * Used on framework recreation; fields stay null, so there is no title or negative button, and
     * the listener checks skip callbacks.
     */
    public MessageDialog()
    {
    }

    /**
     * Leaves title null, so no title is shown.
     */
    @SuppressLint("ValidFragment")
    public MessageDialog(DialogListener listener, String message,
                         String negativeButtonText, String positiveButtonText)
    {
        this.listener=listener;
        this.message=message;
        this.negativeButtonText=negativeButtonText;
        this.positiveButtonText=positiveButtonText;
    }

    @SuppressLint("ValidFragment")
    public MessageDialog(DialogListener listener, String title, String message,
                         String negativeButtonText, String positiveButtonText)
    {
        this.listener=listener;
        this.title=title;
        this.message=message;
        this.negativeButtonText=negativeButtonText;
        this.positiveButtonText=positiveButtonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        // Even when a title was given, it is dropped on a smartwatch.
        if(title!=null && !AppUtils.isSmartwatch(getActivity()))
        {
            builder.setTitle(title);
        }

        // The user must answer with a button; back press and outside taps are ignored.
        builder.setCancelable(false);

        // With null text, only the positive button is shown.
        if(negativeButtonText!=null)
        {
            builder.setNegativeButton(negativeButtonText,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            if(listener!=null)
                                listener.onNegativeClick();
                        }
                    });
        }
        // The positive button is always added, even if its text is null.
        builder.setMessage(message)
                .setPositiveButton(positiveButtonText,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                if(listener!=null)
                                    listener.onPositiveClick();
                            }
                        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
