/*
 * Shows an array of type labels as clickable rows, passing the click listener and mode to each
 * TypeHolder. Clicks report the row's position through OnTypeSelectedListener, not its label, so
 * callers index their own array.
 */
package pl.belvafen.smartptg.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.belvafen.smartptg.R;

public class TypeAdapter extends RecyclerView.Adapter<TypeHolder> {
    private final Context context;
    private final OnTypeSelectedListener listener;
    private String[] types;
    private int mode;

    public TypeAdapter(Context context, String[] types, OnTypeSelectedListener listener, int mode) {
        this.context = context;
        this.types = types;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public TypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_type, null);
        // The mode is fixed per adapter. It goes both to the holder's constructor, which picks the
        // icon, and to bind, which picks the colors.
        return new TypeHolder(itemView, listener, mode);
    }

    @Override
    public void onBindViewHolder(TypeHolder holder, int position) {
        holder.bind(getItem(position), position, mode);
    }

    @Override
    public int getItemCount() {
        return types.length;
    }

    private String getItem(int position) {
        return types[position];
    }


    public interface OnTypeSelectedListener {
        void onTypeSelected(int position);

    }
}
