/*
 * Shows checklist items as checkboxes and keeps each item's checked state in the "guides" shared
 * preferences, keyed by the item's text. The constructor loads saved states into the items, and
 * binding copies them into the checkboxes. The shared listener writes each user change back to
 * both the item and the preferences.
 */
package pl.belvafen.smartptg.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.Collection;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.models.CheckItem;
import pl.belvafen.smartptg.models.Settings2;

public class HelperAdapter extends RecyclerView.Adapter<HelperHolder> {

    private Collection<CheckItem> helpers;
    private SharedPreferences.Editor editor;
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // One listener serves every holder, so it finds its item through the adapter position
            // stored in the checkbox tag during binding.
            int pos = (Integer) compoundButton.getTag();
            CheckItem item = getItem(pos);
            item.selected = checked;

            // Because the key is the item text, two items with the same text share one saved
            // value.
            editor.putBoolean(item.text, checked);
            editor.apply();
        }
    };
    private Context context;

    public HelperAdapter(Context context, Collection<CheckItem> helpers) {
        this.context = context;
        this.helpers = helpers;

        SharedPreferences preferences = context.getSharedPreferences("guides", Context.MODE_PRIVATE);
        editor = preferences.edit();


        if (helpers != null) {
            for (CheckItem item : helpers) {
                // Items absent from the preferences start unchecked.
                item.selected = preferences.getBoolean(item.text, false);
            }
        }
    }

    @Override
    public HelperHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_helper, null);
        HelperHolder holder = new HelperHolder(itemView, checkedListener);
        // Night mode is read from saved settings for each created holder and picks the checkbox
        // text colors.
        if (Settings2.load(parent.getContext()).nightMode) {
            holder.checkBox.setTextColor(context.getResources().getColorStateList(R.color.guide_checkbox_night));
        } else {
            holder.checkBox.setTextColor(context.getResources().getColorStateList(R.color.guide_checkbox));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(HelperHolder holder, int position) {
        CheckItem item = getItem(position);

        holder.checkBox.setTag(position);
        holder.checkBox.setText(item.text);
        holder.checkBox.setChecked(item.selected);
    }

    @Override
    public int getItemCount() {
        return helpers.size();
    }

    private CheckItem getItem(int position) {
        // Copies the collection to an array on each call, so positions follow the collection's
        // iteration order.
        return (CheckItem) helpers.toArray()[position];
    }

}
