/*
 * Renders one type row with an icon and a label, and reports clicks to the listener using the last
 * bound position. The constructor chooses the icon and a first tint from the saved night-mode
 * setting. bind sets the label and recolors both icon and label, greying them for restricted rows.
 */
package pl.belvafen.smartptg.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.adapters.TypeAdapter.OnTypeSelectedListener;
import pl.belvafen.smartptg.models.Settings2;

public class TypeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView icon;
    private TextView label;
    private View view;
    private OnTypeSelectedListener listener;
    /**
     * Updated on each bind because a recycled holder shows a different row. onClick reports
     * whichever position was bound last.
     */
    private int position;
    private Settings2 settings;

    public TypeHolder(View itemView, OnTypeSelectedListener listener, int mode) {
        super(itemView);
        this.view = itemView;
        this.listener = listener;

        this.view.setOnClickListener(this);

        icon = itemView.findViewById(R.id.imageView);
        label = itemView.findViewById(R.id.textViewCarType);

        // Mode 1 swaps in the extras icon. Other values keep the image from the layout.
        if (mode == 1)
            icon.setImageResource(R.drawable.ic_menu_extras);

        // Settings are loaded once per holder, so a night-mode change reaches only holders created
        // afterwards.
        settings = Settings2.load(itemView.getContext());
        if (settings.nightMode) {
            icon.setColorFilter(Color.WHITE);
        } else {
            icon.setColorFilter(Color.BLACK);
        }
    }

    @Override
    public void onClick(View view) {
        // Without a listener, clicks are ignored.
        if (listener != null)
            listener.onTypeSelected(position);
    }

    public void bind(String type, int position, int mode) {
        this.position = position;
        label.setText(type);

        // In restricted mode only the first entry of the first list is shown as available
        if (mode == 0 && MainActivity.restrictedMode && position != 0) {
            icon.setColorFilter(view.getResources().getColor(R.color.secondaryText));
            label.setTextColor(view.getResources().getColor(R.color.secondaryText));
        } else {
            // Both branches reset the icon and label colors, so a recycled holder that was greyed
            // for a restricted row gets its normal colors back.
            if (settings.nightMode) {
                icon.setColorFilter(Color.WHITE);
                label.setTextColor(view.getResources().getColor(R.color.primaryTextInverse));
            } else {
                icon.setColorFilter(Color.BLACK);
                label.setTextColor(view.getResources().getColor(R.color.primaryText));
            }
        }
    }
}
