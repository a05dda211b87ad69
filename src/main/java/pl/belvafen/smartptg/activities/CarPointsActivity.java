/*
 * Shows four photos of one vehicle type (profile, top, front, back) with the measuring points
 * marked, in a swipeable ViewPager. It overlays the latest measurement value received by local
 * broadcast. onCreate stores the vehicle type from the intent in the static carType, and each
 * PhotoFragment reads it when building its view to pick a drawable by name. On the first visit an
 * information dialog explains the points until the user confirms it. The receiver is registered in
 * onCreate and unregistered in onDestroy, so values arrive only while the activity exists.
 */
package pl.belvafen.smartptg.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.c.DialogListener2;
import pl.belvafen.smartptg.c.MessageDialog2;
import pl.belvafen.smartptg.models.Settings2;

/**
 * Klasa aktywności ekranu przedstawiającego fotografie samochodu z oznaczonymi punktami pomiarowymi
 */
public class CarPointsActivity extends BaseActivity {

    private PhotoPagerAdapter pagerAdapter; //Adapter do ViewPager
    /**
     * Static so the static nested PhotoFragment can read it without a reference to the activity.
     * onCreate sets it to the lowercased entry of car_types_ref at the intent's "type" index (0
     * when the extra is absent). The value from the most recently created activity applies to
     * every fragment.
     */
    private static String carType = "sedan";        //Typ pojazdu
    private TextView valueView;                     //Wartość pomiaru

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen from the nightMode setting before super.onCreate so the layout
        // inflates with it.
        if (Settings2.load(this).nightMode)
            setTheme(R.style.AppThemeDark);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_points);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        //Tytuł aktywności
        setTitle(getIntent().getStringExtra("title"));

        //Ustawienie typu pojazdu
        carType = getResources().getStringArray(R.array.car_types_ref)[getIntent().getIntExtra("type", 0)].toLowerCase();

        //Pobranie obiektu ViewPaper
        ViewPager viewPager = findViewById(R.id.viewPagerPhotos);
        // One page on each side of the current one stays created, so the neighbouring photo is
        // ready when swiped.
        viewPager.setOffscreenPageLimit(1);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        //Komunikat z informacją o punktach pomiarowych
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Declared final so the anonymous listener can use it. The flag is written only when
        // onPositive is called, so any other outcome leaves it unset and the dialog appears again
        // on the next visit.
        final SharedPreferences.Editor editor = prefs.edit();

        //Pierwsze wyświetlenie komunikatu
        if (!prefs.getBoolean("car_points_shown", false)) {
            MessageDialog2 dialog = new MessageDialog2(new DialogListener2() {
                @Override
                public void onItemSelected(int id) { }

                @Override
                public void onNegative() { }

                @Override
                public void onAltButton() { }

                @Override
                public void onPositive() {
                    editor.putBoolean("car_points_shown", true);
                    // commit writes to storage before returning, unlike apply.
                    editor.commit();
                }

            }, getString(R.string.information), getString(R.string.car_point_info), null, "OK");
            // Uses the platform fragment manager, not the support one that the pager adapter uses.
            dialog.show(getFragmentManager(), "Dialog");
        }

        //Wartość pomiaru
        valueView = findViewById(R.id.textViewValue);
        // Hidden until the first measurement broadcast arrives, because no value is known yet.
        valueView.setVisibility(View.GONE);

        //Rejestrowanie lokalnego odbiornika powiadomień
        LocalBroadcastManager.getInstance(this).registerReceiver(measurementReceiver, new IntentFilter("measurement"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Wyrejestrowanie lokalnego odbiornika powiadomień
        LocalBroadcastManager.getInstance(this).unregisterReceiver(measurementReceiver);
    }

    /**
     * The field initializer runs before onCreate, so the receiver exists when it is registered.
     * Each "measurement" broadcast makes the value visible, takes its text from the "value" extra
     * and its colour from "color", and falls back to interpretation_color1 when the colour extra
     * is absent.
     */
    private BroadcastReceiver measurementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(intent.getStringExtra("value"));
            valueView.setTextColor(intent.getIntExtra("color", getResources().getColor(R.color.interpretation_color1)));
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Slide-out animation set after super.finish, as on the other screens.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    //Adapter do ViewPager
    private class PhotoPagerAdapter extends FragmentPagerAdapter {

        /**
         * The four titles fix getCount at four pages. Their order must match the switch in
         * getPhotoResourceId: 0 profile, 1 top, 2 front, 3 back.
         */
        String[] titles = {getString(R.string.profile), getString(R.string.top), getString(R.string.front), getString(R.string.back)};

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        //Metoda pozwala na odświeżenie wyświetlanego fragmentu (-2 = POSITION_NONE)
        @Override
        public int getItemPosition(Object object) {
            // Because every fragment is reported as changed, a notifyDataSetChanged call makes the
            // pager rebuild all of its pages.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can hand back an existing fragment found in the fragment
            // manager, for example one recreated by the system with the no-argument constructor
            // and position 0. Setting the position here makes that fragment show the photo for its
            // own page.
            PhotoFragment fragment = (PhotoFragment)super.instantiateItem(container, position);
            fragment.position = position;
            return fragment;
        }
    }

    //Fragment z fotografią pojazdu
    public static class PhotoFragment extends Fragment {

        /**
         * Not kept in arguments, so a fragment restored by the system starts at 0 until the
         * adapter sets it again.
         */
        public int position = 0;

        public static PhotoFragment newInstance(int position) {
            PhotoFragment fragment = new PhotoFragment();
            fragment.position = position;
            return fragment;
        }

        /**
         * Builds a drawable name from the type prefix and the page, for example "sedan" and
         * position 1 give "sedan_top". Positions outside 0 to 3 fall to profile, and getIdentifier
         * returns 0 when no drawable has that name.
         */
        private int getPhotoResourceId(String carType, int position) {
            String photoName = carType + "_";
            switch (position) {
                case 0:
                default:
                    photoName += "profile";
                    break;

                case 1:
                    photoName += "top";
                    break;

                case 2:
                    photoName += "front";
                    break;

                case 3:
                    photoName += "back";
                    break;
            }
            return getResources().getIdentifier(photoName, "drawable", getContext().getPackageName());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_photo, container, false);
            ((ImageView)view.findViewById(R.id.imageViewPhoto)).setImageResource(getPhotoResourceId(carType, position));
            return view;
        }
    }
}
