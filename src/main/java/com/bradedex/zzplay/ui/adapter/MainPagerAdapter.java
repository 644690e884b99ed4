/*
 * Supplies a two-page pager whose pages are fragments built from the same card layout, each with
 * its own title, icon and background. Tapping a page's darkened overlay posts an
 * EventModels.TypedPayload on the default EventBus, carrying 10 for the first page and 11 for the
 * second. Whatever subscriber listens for that event handles the tap, not the adapter.
 * getItemPosition reports every page as gone, so each notifyDataSetChanged makes the pager drop
 * and recreate its fragments.
 */
package com.bradedex.zzplay.ui.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Only positions 0 and 1 are requested, because getCount returns 2, so the null return
        // after the switch is reached by no page.
        switch (position) {
            case 0:
                return new FiftyYinTuFragment();
            case 1:
                return new SelfReviewFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells FragmentStatePagerAdapter that no existing fragment keeps its place,
        // so every page is rebuilt with fresh views after notifyDataSetChanged.
        return POSITION_NONE;
    }

    /**
     * Both page fragments inflate the same card layout and differ only in title text, icon,
     * background and the integer they post.
     */
    public static class FiftyYinTuFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.main_list_view_pager_item, container, false);

            TextView titleTV = (TextView) rootView.findViewById(R.id.mainTitleTextView);
            ImageView iconView = (ImageView) rootView.findViewById(R.id.iconImageView);
            View darkerView = rootView.findViewById(R.id.darkerView);

            CardView cardView = (CardView) rootView.findViewById(R.id.itemCardView);
            ImageView mainBG = (ImageView) rootView.findViewById(R.id.backgroundImageView);

            titleTV.setText("五十音图");
            iconView.setImageResource(R.drawable.main_fifty_yin_tu_icon);
            mainBG.setImageResource(R.drawable.main_fifty_yin_bg);


            darkerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new payload is created on each tap, and subscribers can tell the two pages
                    // apart only by the integer inside it.
                    EventBus.getDefault().post(new EventModels.TypedPayload(10));
                }
            });
            return rootView;
        }
    }

    public static class SelfReviewFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.main_list_view_pager_item, container, false);

            TextView titleTV = (TextView) rootView.findViewById(R.id.mainTitleTextView);
            ImageView iconView = (ImageView) rootView.findViewById(R.id.iconImageView);
            CardView cardView = (CardView) rootView.findViewById(R.id.itemCardView);
            ImageView mainBG = (ImageView) rootView.findViewById(R.id.backgroundImageView);

            titleTV.setText("自选复习");
            iconView.setImageResource(R.drawable.main_self_review_icon);
            mainBG.setImageResource(R.drawable.main_self_review_bg);

            rootView.findViewById(R.id.darkerView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same event type as the first page; the integer 11 is what marks this page
                    // for subscribers.
                    EventBus.getDefault().post(new EventModels.TypedPayload(11));
                }
            });

            return rootView;
        }
    }
}
