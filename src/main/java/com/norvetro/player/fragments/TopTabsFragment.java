/*
 * Shows a tab strip in which each tab carries a source string as its tag. Whenever a tab is
 * selected, a TopFragment for that string is swapped into the content_frame_tab container. The
 * listener is attached before the tabs are added, so adding the first tab as selected fires
 * onTabSelected and loads the initial list.
 */
package com.norvetro.player.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvetro.player.R;
import com.norvetro.player.utils.PreferencesUtility;

public class TopTabsFragment extends Fragment {
    private PreferencesUtility mPreferences;

    @BindView (R.id.item_tab)
    TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferencesUtility.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_top_tabs, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each selection replaces the fragment in the container instead of stacking it,
                // and no entry goes on the back stack.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame_tab, TopFragment.getFragment((String)tab.getTag())).commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Passing true selects this tab as it is added, which triggers the first load; the other
        // two tabs load only when chosen.
        tabLayout.addTab(tabLayout.newTab().setText("День").setTag("https://z1.fm/?sort=views"), true);
        tabLayout.addTab(tabLayout.newTab().setText("Неделя").setTag("https://z1.fm/?sort=week"));
        tabLayout.addTab(tabLayout.newTab().setText("Месяц").setTag("https://z1.fm/?sort=month"));
    }

}
