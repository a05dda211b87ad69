/*
 * Lists saved measurements, showing a 1-based index, type name, value, date and a colored type
 * badge for each. setData replaces both the list and the unit, then redraws every row.
 */
package pl.belvafen.smartptg.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Locale;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.models.Measurement2;
import pl.belvafen.smartptg.util.AppUtils;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryHolder> {

    private Collection<Measurement2> items;
    private int[] interpretationColors;
    private int defaultColor;
    private int unit;

    public HistoryAdapter(Context context, Collection<Measurement2> items, int unit) {
        this.items = items;
        this.unit = unit;
        defaultColor = context.getResources().getColor(R.color.button_color2);
        // Badge colors are indexed by a measurement's valueInterpretation. defaultColor covers
        // indexes outside this array.
        interpretationColors = context.getResources().getIntArray(R.array.color_interpretations);
    }

    public void setData(Collection<Measurement2> items, int unit) {
        this.items = items;
        this.unit = unit;
        notifyDataSetChanged();
    }

    @Override
    public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, null);
        return new HistoryHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HistoryHolder holder, int position) {
        Measurement2 item = getItem(position);

        holder.position.setText(String.format(Locale.getDefault(), "%d.", position + 1));
        holder.type.setText(item.typeName);
        // Unit 0 truncates the value to whole micrometres, so 52.9 shows as 52μm. Any other unit
        // passes the value through AppUtils.mmToInches and shows two decimals as mils.
        if (unit == 0)
            holder.value.setText(String.format(Locale.getDefault(), "%d\u03bcm", (int) item.value));
        else {
            holder.value.setText(String.format(Locale.getDefault(), "%.2fmils", AppUtils.mmToInches(item.value)));
        }
        holder.date.setText(item.date);
        holder.type.getBackground().setColorFilter(interpretationColors[0], PorterDuff.Mode.SRC_ATOP);

        // An index inside the color array picks that color. Negative or too large values, such as
        // 5 with a four-color array, use defaultColor.
        if (item.valueInterpretation >= 0 && item.valueInterpretation < interpretationColors.length)
            holder.type.getBackground().setColorFilter(interpretationColors[item.valueInterpretation], PorterDuff.Mode.SRC_ATOP);
        else
            holder.type.getBackground().setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private Measurement2 getItem(int position) {
        // Indexes by copying the collection to an array, following its iteration order.
        return (Measurement2) items.toArray()[position];
    }

}
