/*
 * Base for the VK screens that reads the login flag and the saved cookie, user and token from
 * default shared preferences in onCreate, so subclasses can use them once super.onCreate has run.
 * Missing entries give false and null.
 */
package com.norvetro.player.fragments.vk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public class BaseVkFragment extends Fragment {

    public String cookie;
    public String vk_user;
    public String vk_token;
    public boolean login;
    public SharedPreferences preferences;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        login = preferences.getBoolean("login", false);
        cookie = preferences.getString("cookie", null);
        vk_user = preferences.getString("vk_user", null);
        vk_token = preferences.getString("vk_token", null);
    }
}
