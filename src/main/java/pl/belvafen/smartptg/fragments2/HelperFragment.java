/*
 * Hosts a three-tab guide screen: a ViewPager with a TabLayout whose pages are GuideListFragment
 * lists of CheckItem rows built from string arrays, choosing the demo arrays when
 * MainActivity.demoMode is set. GuidePagerAdapter turns a tab position into an item list, and each
 * GuideListFragment carries that list in its arguments and hands it to HelperAdapter.
 * showClearDialog asks for confirmation, empties the "guides" preference file and calls
 * notifyDataSetChanged, and because the adapter reports every page as gone, the pages are rebuilt
 * afterwards. The adapter field is set in onCreateView, so showClearDialog relies on the view
 * having been created first.
 */
package pl.belvafen.smartptg.fragments2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.adapters.DividerDecoration;
import pl.belvafen.smartptg.adapters.HelperAdapter;
import pl.belvafen.smartptg.c.DialogListener2;
import pl.belvafen.smartptg.c.MessageDialog2;
import pl.belvafen.smartptg.models.CheckItem;

public class HelperFragment extends Fragment {

    /**
     * Kept so the clear-dialog callback can ask the pager to rebuild its pages; null until
     * onCreateView has run.
     */
    private GuidePagerAdapter pagerAdapter;

    public static HelperFragment newInstance() {
        return new HelperFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shopping, container, false);
        ViewPager viewPager = view.findViewById(R.id.viewPagerHelper);
        // A limit of 3 is more than the two neighbours any page of a three-page pager can have, so
        // all three guide pages stay created while the user swipes.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new GuidePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = view.findViewById(R.id.helperTabs);
        // Takes the tab labels from the adapter's getPageTitle, so the adapter has to be set on
        // the pager before this call.
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens a confirmation dialog; only its positive callback does anything, the other three
     * callbacks are empty.
     */
    public void showClearDialog() {
        MessageDialog2 fragment = new MessageDialog2(new DialogListener2() {
            @Override
            public void onPositive() {
                SharedPreferences sp = getContext().getSharedPreferences("guides", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Removes every key in the "guides" file; commit writes synchronously, so the file
                // is already empty on disk when the pages are rebuilt on the next line.
                editor.clear();
                editor.commit();
                pagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onAltButton() {

            }

            @Override
            public void onItemSelected(int item) {

            }
        }, getString(R.string.alert_clear_helper), getString(R.string.no), getString(R.string.yes));
        // Shown through the activity's fragment manager rather than this fragment's child manager.
        fragment.show(getActivity().getFragmentManager(), "DialogClear");
    }

    private class GuidePagerAdapter extends FragmentPagerAdapter {

        /**
         * Resolved once, when the adapter is built in onCreateView; index i labels tab i, matching
         * the three cases in getItem.
         */
        String[] titles = {getString(R.string.guide), getString(R.string.guide2), getString(R.string.guide3)};

        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Wraps each string in a new, unselected CheckItem, keeping array order; an empty array
         * gives an empty list.
         */
        private ArrayList<CheckItem> createItems(String[] array) {
            ArrayList<CheckItem> items = new ArrayList<>();

            for (String s : array) {
                CheckItem item = new CheckItem();
                item.text = s;
                item.selected = false;
                items.add(item);
            }
            return items;
        }

        @Override
        public Fragment getItem(int position) {
            ArrayList<CheckItem> items = new ArrayList<>();
            // Each tab maps to one pair of arrays, demo or full, picked by the static
            // MainActivity.demoMode flag at the moment the page is built. A position outside 0 to
            // 2 would fall through with the empty list, but getCount never offers one.
            switch (position) {
                case 0:
                    if (MainActivity.demoMode)
                        items = createItems(getResources().getStringArray(R.array.guide_buy_a_car_demo));
                    else
                        items = createItems(getResources().getStringArray(R.array.guide_buy_a_car));
                    break;
                case 1:
                    if (MainActivity.demoMode)
                        items = createItems(getResources().getStringArray(R.array.guide_check_also_demo));
                    else
                        items = createItems(getResources().getStringArray(R.array.guide_check_also));
                    break;
                case 2:
                    if (MainActivity.demoMode)
                        items = createItems(getResources().getStringArray(R.array.guide_help_demo));
                    else
                        items = createItems(getResources().getStringArray(R.array.guide_help));
                    break;
            }
            return GuideListFragment.newInstance(items);
        }

        @Override
        public int getCount() {
            // Fixed at 3 to match the titles array and the cases in getItem; changing one means
            // changing all three.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every page as removed on
            // notifyDataSetChanged, so after the clear dialog it tears the pages down and sets
            // them up again instead of keeping their current views.
            return POSITION_NONE;
        }
    }

    /**
     * Shows one guide list; its items are set through newInstance and kept in its arguments, so a
     * page that the fragment manager re-creates gets them back.
     */
    public static class GuideListFragment extends Fragment {

        /**
         * Filled from the arguments in onCreateView, each time the view is built.
         */
        private ArrayList<CheckItem> items;

        /**
         * Stores the list as a Serializable under the "items" key, which depends on CheckItem
         * implementing Serializable.
         */
        public static GuideListFragment newInstance(ArrayList<CheckItem> items) {
            GuideListFragment fragment = new GuideListFragment();
            Bundle args = new Bundle();
            args.putSerializable("items", items);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_list, container, false);
            // Reads the list back under the same key newInstance used, so this fragment expects to
            // be created through newInstance.
            items = (ArrayList<CheckItem>) getArguments().getSerializable("items");
            RecyclerView recyclerView = view.findViewById(R.id.recyclerViewHelper);
            // Tells the RecyclerView its own size does not depend on the adapter contents, so item
            // changes need no relayout of the view itself.
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerDecoration(getContext()));
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(new HelperAdapter(getContext(), items));
            return view;
        }
    }
}
