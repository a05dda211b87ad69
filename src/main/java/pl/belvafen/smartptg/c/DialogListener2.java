/*
 * Button and list-row callbacks shared by the message and choice dialogs.
 */
package pl.belvafen.smartptg.c;

public interface DialogListener2 {
    void onPositive();

    void onNegative();

    void onAltButton();

    void onItemSelected(int index);
}
