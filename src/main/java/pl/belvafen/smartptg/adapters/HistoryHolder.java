/*
 * Looks up the four text views of a history row once, when the holder is created. HistoryAdapter
 * can then fill position, type, value and date on each bind without searching the layout again.
 */
package pl.belvafen.smartptg.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import pl.belvafen.smartptg.R;

public class HistoryHolder extends RecyclerView.ViewHolder {
    public TextView position;
    public TextView type;
    public TextView value;
    public TextView date;
    public View view;

    public HistoryHolder(View itemView) {
        super(itemView);
        this.view = itemView;
        this.position = itemView.findViewById(R.id.textViewPosition);
        this.type = itemView.findViewById(R.id.textViewType);
        this.value = itemView.findViewById(R.id.textViewValue);
        this.date = itemView.findViewById(R.id.textViewDate);
    }
}
