/*
 * Holds one checklist row's checkbox and attaches the adapter's shared change listener once, when
 * the row is created. Binding then only sets the tag, text and checked state.
 */
package pl.belvafen.smartptg.adapters;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;

import pl.belvafen.smartptg.R;

public class HelperHolder extends RecyclerView.ViewHolder {
    public View view;
    public CompoundButton.OnCheckedChangeListener listener;
    public AppCompatCheckBox checkBox;

    public HelperHolder(View itemView, CompoundButton.OnCheckedChangeListener listener) {
        super(itemView);

        this.view = itemView;
        this.listener = listener;

        checkBox = itemView.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(this.listener);

    }

}
