/*
 * Hosts two tabs, one for local playlists and one for VK playlists, and swaps the matching screen
 * into content_frame_playlist whenever a tab is selected. The listener is attached before the tabs
 * are added, so adding the first tab as selected fires it and shows the local list at once. On
 * selection a tab's icon is tinted with the accent color, and on deselection it is tinted white.
 */
package com.norvetro.player.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvetro.player.R;
import com.norvetro.player.fragments.vk.VkPlayListFragment;

public class PlayListTabFragment extends Fragment {

    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_playlist, container, false);
        ButterKnife.bind(this, view);
        return view;

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int selectedColor = getResources().getColor(R.color.colorAccentDarkTheme);
                Drawable icon = tab.getIcon();
                // The tabs are created with text only, so getIcon returns null here and the tint
                // is skipped.
                if (icon != null)
                    icon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                // Each selection builds a new fragment, so the chosen screen starts fresh every
                // time.
                if (tab.getPosition() == 0) {
                    showFragment(new PlaylistFragment());
                } else if (tab.getPosition() == 1) {
                    showFragment(new VkPlayListFragment());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int unselectedColor = getResources().getColor(R.color.colorWhite);
                Drawable icon = tab.getIcon();
                if (icon != null)
                    icon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        tabLayout.addTab(tabLayout.newTab().setText("Локальные"), true);
        tabLayout.addTab(tabLayout.newTab().setText("VK"));
    }

    private void showFragment(Fragment fragment) {
        // Uses the activity's fragment manager, so content_frame_playlist is looked up in the
        // activity's view hierarchy, which contains this fragment's layout.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame_playlist, fragment)
                .commit();
    }
}
