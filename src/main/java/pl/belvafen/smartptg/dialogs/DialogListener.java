/*
 * Callbacks that the dialogs use to report a positive, negative or neutral button tap or a chosen
 * list index.
 */
package pl.belvafen.smartptg.dialogs;

/**
 * Standard dialog listener
 */

public interface DialogListener
{
    void onPositiveClick();
    void onNegativeClick();
    void onNeutralClick();
    void onSelectedItem(int which);
}
