/*
 * Builds a scrollable list of car types from the car_types string array and opens
 * CarPointsActivity for the tapped entry. The list's click callback passes the row index, which is
 * sent on as the "type" extra, with the row's text sent as the "title" extra. When
 * MainActivity.restrictedMode is set, only the first entry opens; every other entry shows a short
 * toast instead.
 */
package pl.belvafen.smartptg.fragments2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.adapters.DividerDecoration;
import pl.belvafen.smartptg.adapters.TypeAdapter;
import pl.belvafen.smartptg.activities.CarPointsActivity;
import pl.belvafen.smartptg.activities.MainActivity;

public class CarTypesFragment extends Fragment {

    public static CarTypesFragment newInstance() {
        return new CarTypesFragment();
    }

    public CarTypesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_car_types, container, false);

        RecyclerView recyclerViewTypes = rootView.findViewById(R.id.recyclerViewTypes);
        recyclerViewTypes.setHasFixedSize(true);

        DividerDecoration itemDecoration = new DividerDecoration(getContext());
        recyclerViewTypes.addItemDecoration(itemDecoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerViewTypes.setLayoutManager(layoutManager);

        // The array is final so the anonymous listener below can read it; the listener's row index
        // is also used as an index into this same array, so row order and array order must match.
        final String[] types = getResources().getStringArray(R.array.car_types);

        TypeAdapter adapter = new TypeAdapter(getContext(), types, new TypeAdapter.OnTypeSelectedListener() {
            @Override
            public void onTypeSelected(int index) {
                // Only index 0 passes in restricted mode. For example, index 2 shows the
                // in_full_version toast and starts nothing, while index 0 always opens the points
                // screen.
                if(MainActivity.restrictedMode && index > 0) {
                    Toast.makeText(getActivity(), getString(R.string.in_full_version), Toast.LENGTH_SHORT).show();
                } else {
                    // The receiving activity gets the numeric index, not the text, as "type". For
                    // example, tapping the second row sends type 1 and title types[1].
                    Intent intent = new Intent(getActivity(), CarPointsActivity.class);
                    intent.putExtra("type", index);
                    intent.putExtra("title", types[index]);
                    startActivity(intent);
                    // Must run after startActivity so the slide animation applies to this
                    // transition.
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                }
            }
        }, 0);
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
