/*
 * Shows a fixed two-item list through the same TypeAdapter, divider and linear layout used by the
 * car types page. Selecting a row does nothing, because the listener body is empty. The last
 * TypeAdapter argument here is 1, where the car types page passes 0.
 */
package pl.belvafen.smartptg.fragments2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.adapters.DividerDecoration;
import pl.belvafen.smartptg.adapters.TypeAdapter;

public class ExtrasFragment extends Fragment {

    public static ExtrasFragment newInstance() {
        return new ExtrasFragment();
    }

    public ExtrasFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_extras, container, false);

        RecyclerView recyclerViewTypes = rootView.findViewById(R.id.recyclerViewTypes);
        recyclerViewTypes.setHasFixedSize(true);

        DividerDecoration itemDecoration = new DividerDecoration(getContext());
        recyclerViewTypes.addItemDecoration(itemDecoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerViewTypes.setLayoutManager(layoutManager);

        // The labels are inline literals rather than string resources, so they are not translated
        // with the rest of the app.
        final String[] types = {"Zmiana stylistyki aplikacji - Northwind", "Zmiana stylistyki aplikacji - Bluepeak"};

        // The callback has an empty body, so taps on either row produce no action from this
        // fragment.
        TypeAdapter adapter = new TypeAdapter(getContext(), types, new TypeAdapter.OnTypeSelectedListener() {
            @Override
            public void onTypeSelected(int index) {
            }
        }, 1);
        recyclerViewTypes.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
