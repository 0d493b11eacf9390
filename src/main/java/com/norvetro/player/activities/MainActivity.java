/*
 * Runs the app's main screen: a navigation drawer whose entries swap fragments into one container,
 * a sliding player panel, and an options menu for signing in and out. onCreate wires the views,
 * then opens the first screen either at once or after storage permissions are granted. It also
 * fetches a web page whose parsed tags become a drawer submenu, and requests the signed-in user's
 * profile for the drawer header. Every navigation goes through updatePosition, which picks one of
 * the Runnable fields and runs it 350 ms later; tag entries use their menu item id as an index
 * into the tags list. The savedState flag blocks navigation and menu rebuilding once instance
 * state has been saved, and two receivers registered in onCreate are unregistered in onDestroy.
 */
package com.norvetro.player.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.ATE;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.norvetro.player.App;
import com.norvetro.player.MusicPlayer;
import com.norvetro.player.R;
import com.norvetro.player.classes.TaskParseTags;
import com.norvetro.player.fragments.FoldersFragment;
import com.norvetro.player.fragments.FriendsFolderFragment;
import com.norvetro.player.fragments.PlayListTabFragment;
import com.norvetro.player.fragments.PlaylistFragment;
import com.norvetro.player.fragments.RadioListFragment;
import com.norvetro.player.fragments.SearchFragment;
import com.norvetro.player.fragments.SongsFragment;
import com.norvetro.player.fragments.TagsFragment;
import com.norvetro.player.fragments.TopFragment;
import com.norvetro.player.fragments.TopTabsFragment;
import com.norvetro.player.fragments.minus.MinusTopFragment;
import com.norvetro.player.fragments.vk.VkListFragment;
import com.norvetro.player.models.Song;
import com.norvetro.player.models.Tag;
import com.norvetro.player.permissions.PermissionCallback;
import com.norvetro.player.permissions.PermissionsHelper;
import com.norvetro.player.rest.GetUser;
import com.norvetro.player.slidinguppanel.SlidingUpPanelLayout;
import com.norvetro.player.utils.Helpers;
import com.norvetro.player.utils.PlayerUtils;
import com.norvetro.player.utils.Utils;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends the billing base activity, which supplies the preferences, playServicesAvailable,
 * onMetaChanged and quick-control members used here.
 */
public class MainActivity extends BaseBillingActivity {
    /**
     * Drawer header views, filled from the user profile response and cleared again by logOut.
     */
    ImageView imageView;
    TextView textLastName;
    TextView textFirstName;

    /**
     * Registered in onCreate for connectivity changes; it invalidates the options menu, so
     * onPrepareOptionsMenu reruns its IP check.
     */
    private BroadcastReceiver receiver;
    /**
     * Hides the player panel when the package-prefixed music service destroy broadcast arrives.
     */
    private BroadcastReceiver receiverDestroy;
    private DrawerLayout mDrawerLayout;
    private SlidingUpPanelLayout panelLayout;
    private NavigationView navigationView;
    /**
     * Intent action captured in onCreate; ACTION_VIEW means an audio file was opened from outside
     * the app.
     */
    private String action;
    private ActionBarDrawerToggle mDrawerToggle = null;
    /**
     * Drawer item checked by the last updatePosition call; it is unchecked before the next one is
     * checked, so that path leaves only one item checked.
     */
    private MenuItem menuItem;
    /**
     * Id of the chosen tag entry; navigateTag uses it both as a menu item id and as an index into
     * tags, which works because tag items get ids 0, 1, 2 and so on in list order.
     */
    private int selectId;
    /**
     * Starts empty and is replaced by the parsed list once the tag submenu has been built.
     */
    private List<Tag> tags;


    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity in the task. When
     * the activity is created, loadEverything finds the query and type extras and opens the search
     * screen with them.
     */
    public static void showSearchActivity(Context context, String query, int searchType) {
        Intent showIntent = new Intent(context, MainActivity.class);
        showIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showIntent.putExtra("query", query);
        showIntent.putExtra("type", searchType);
        context.startActivity(showIntent);
    }

    /**
     * Carries no extras, so on creation loadEverything chooses the default first screen.
     */
    public static void showActivity(Context context) {
        Intent showIntent = new Intent(context, MainActivity.class);
        showIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(showIntent);
    }

    /**
     * Only this persistable overload sets the flag. Once it is set, updatePosition and the
     * tag-menu rebuild do nothing until onRestoreInstanceState clears it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        savedState = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedState = false;
    }

    /**
     * Pending navigation chosen by updatePosition. The delayed wrapper reads this field when it
     * fires rather than capturing a value.
     */
    private Runnable runnable;
    private boolean savedState = false;


    /**
     * Stores query and type in fields before navigating, because navigateSearch reads them only
     * when it runs 350 ms later.
     */
    public void showSearch(String query, int type) {
        this.query = query;
        this.searchType = type;
        updatePosition(navigationView.getMenu().findItem(R.id.nav_search));
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        panelLayout = findViewById(R.id.sliding_layout);
        navigationView = findViewById(R.id.nav_view);
        // Applies the theme configuration stored under the "dark_theme" key to this activity.
        ATE.apply(this, "dark_theme");

        // Reports an analytics event each time the activity is created.
        YandexMetrica.reportEvent("MainActivity");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The header is inflated at runtime, so its views must be looked up on headerView rather
        // than through the activity.
        final View headerView = navigationView.inflateHeaderView(R.layout.nav_header);
        textLastName = headerView.findViewById(R.id.user_last);
        textFirstName = headerView.findViewById(R.id.user_first);
        imageView = headerView.findViewById(R.id.user_image);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                updatePosition(menuItem);
                return true;
            }
        });
        // An empty list until the tag request finishes, so the tag list and the tag menu items
        // stay in step.
        tags = new ArrayList<>();
        // On Marshmallow and later, storage access is a runtime permission, so the first screen
        // waits for the grant; older versions load at once.
        if (PlayerUtils.isMarshmallow()) {
            checkPermissionAndThenLoad();
        } else {
            loadEverything();
        }
        // The drawer's VK music and friends entries are shown only in VK mode with a saved login.
        if (Utils.isVk(this) && preferences.getBoolean("login", false)) {
            navigationView.getMenu().findItem(R.id.nav_my_music).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_my_friends).setVisible(true);
        }


        String url = "https://muzofond.fm/";
        // Fetches the page as a raw string; parsing happens in TaskParseTags on the thread pool,
        // and onPostExecute edits the menu on the main thread.
        Call<String> call = App.getRetrofitApi().getSearchAudio(url, 0);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit gives a null body for unsuccessful responses; the value is handed to
                // the parse task as is.
                final String searchResult = response.body();

                new TaskParseTags(MainActivity.this) {
                    @Override
                    protected void onPostExecute(List<Tag> tags) {
                        super.onPostExecute(tags);
                        // After state has been saved, the menu is left unchanged and the tags
                        // field is not replaced.
                        if (!savedState) {
                            Menu menu = navigationView.getMenu();
                            // Outside VK mode the VK music entry is added to the vk group here,
                            // because the layout entry is only made visible in VK mode with a
                            // login.
                            if (!Utils.isVk(MainActivity.this)) {
                                menu.add(R.id.vk, R.id.nav_my_music, Menu.NONE, "Музыка из VK");
                            }
                            // Removes every item in group Menu.NONE, including a submenu left by
                            // an earlier run, before the new submenu is added.
                            menu.removeGroup(Menu.NONE);

                            // The submenu itself gets id -1, which navigateVk uses to read its
                            // title.
                            SubMenu subMenu = menu.addSubMenu(Menu.NONE, -1, Menu.NONE, "Музыка из сети");
                            for (int i = 0; i < tags.size(); i++) {
                                Tag tag = tags.get(i);
                                // Tag id, menu item id and list index are set to the same value.
                                // For example, the third tag gets id 2, and selecting it makes
                                // updatePosition store 2 in selectId, so navigateTag reads
                                // tags.get(2).
                                tag.setId(i);
                                subMenu.add(Menu.NONE, i, Menu.NONE, tag.getName());
                            }
                            // The field is replaced only after the menu is built, so every menu id
                            // maps to an entry in this list.
                            MainActivity.this.tags = tags;
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchResult);


            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });

        // The VK users.get request uses the stored token and asks for the 200-pixel original photo
        // field.
        String userUrl = "https://api.vk.com/method/users.get?fields=photo_200_orig&access_token=" + preferences.getString("vk_token", "") + "&v=5.95";

        Call<GetUser> userCall = App.getRetrofitApi().getUser(userUrl);
        userCall.enqueue(new Callback<GetUser>() {
            @Override
            public void onResponse(Call<GetUser> call, Response<GetUser> response) {
                GetUser getUser = response.body();
                // Guards against a null body and a null response list; only the first user in the
                // list is read.
                if (getUser != null && getUser.getResponse() != null) {
                    GetUser.Response user = getUser.getResponse().get(0);
                    if (user != null) {
                        textFirstName.setText(user.getFirst_name());
                        textLastName.setText(user.getLast_name());
                        // The image loader fetches the photo asynchronously into the header image
                        // view.
                        ImageLoader.getInstance().displayImage(user.getPhoto_200_orig(), imageView);
                    }
                }
            }

            @Override
            public void onFailure(Call<GetUser> call, Throwable t) {

            }
        });

        // Keeps the drawer indicator in sync with the drawer state
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            // Resyncs the hamburger or arrow indicator after the drawer finishes closing or
            // opening.
            public void onDrawerClosed(View view) {
                mDrawerToggle.syncState();
            }

            public void onDrawerOpened(View drawerView) {
                mDrawerToggle.syncState();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Sets the indicator once at startup to match the drawer's initial state.
        mDrawerToggle.syncState();

        setPanelSlideListeners(panelLayout);

        // Makes each back-stack change resume the fragment currently in the container.
        addBackstackListener();

        action = getIntent().getAction();
        // An external app asked to play a file; the song is built from its tags and played after
        // 350 ms.
        if (Intent.ACTION_VIEW.equals(action)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Song song = new Song();
                    try {
                        // The intent's data path is treated as a local file path.
                        File file = new File(getIntent().getData().getPath());
                        // Reads the file's ID3 metadata; the outer catch handles read failures and
                        // the inner catch handles any failure while building or playing the song,
                        // so a bad file plays nothing and is only logged.
                        MusicMetadataSet src_set = new MyID3().read(file);
                        try {
                            IMusicMetadata metadata = src_set.getSimplified();
                            song.setPatch(file.getAbsolutePath());
                            song.setArtistName(metadata.getArtist());
                            song.setTitle(metadata.getSongTitle());
                            // A local file has no catalog id, so the object's hash code is used as
                            // the song id.
                            song.setId(song.hashCode());
                            Song[] songs = new Song[1];
                            songs[0] = song;
                            // Plays a one-song queue from index 0, with -1 and IdType.NA as the
                            // source id and type.
                            MusicPlayer.playAll(MainActivity.this, songs, 0, -1, PlayerUtils.IdType.NA, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, 350);
        }

        // Hides the panel when no track is loaded; onMetaChanged shows it again once a track name
        // exists.
        if (!panelLayout.isPanelHidden() && MusicPlayer.getTrackName() == null) {
            panelLayout.hidePanel();
        }

        // The cast mini controller is inflated and pinned to the bottom of the content root only
        // when Play Services are available; a click opens the expanded cast controller.
        if (playServicesAvailable) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;

            FrameLayout appRoot = findViewById(R.id.content_root);
            appRoot.addView(LayoutInflater.from(this).
                    inflate(R.layout.fragment_cast_mini_controller, appRoot, false), params);
            findViewById(R.id.castMiniController).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, ExpandedControllerActivity.class));
                }
            });
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invalidateOptionsMenu();
            }
        };
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        receiverDestroy = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                panelLayout.hidePanel();
            }
        };
        // The action is prefixed with the package name, so it matches only this app's service
        // broadcast.
        registerReceiver(receiverDestroy, new IntentFilter(getPackageName() + ".music.service.destroy"));

    }

    /**
     * Search parameters read by navigateSearch; they come from the launch intent extras or
     * showSearch.
     */
    private int searchType;
    private String query = "";

    /**
     * With launch extras, this opens search using them and shows an interstitial ad. Otherwise it
     * opens VK music (VK mode with login), search (VK mode without login) or top. The
     * quick-controls task starts in both cases.
     */
    private void loadEverything() {
        if (getIntent().getExtras() != null) {
            query = getIntent().getStringExtra("query");
            searchType = getIntent().getIntExtra("type", 0);
            updatePosition(navigationView.getMenu().findItem(R.id.nav_search));
            StartAppAd.showAd(this);
        } else {


            if (Utils.isVk(this)) {
                if (preferences.getBoolean("login", false)) {
                    updatePosition(navigationView.getMenu().findItem(R.id.nav_my_music));
                } else {
                    updatePosition(navigationView.getMenu().findItem(R.id.nav_search));
                }
            } else {
                updatePosition(navigationView.getMenu().findItem(R.id.nav_top));
            }
        }

        new initQuickControls().execute("");
    }

    /**
     * Both storage permissions must be granted to load at once. If the system asks for a rationale
     * on the read permission, an indefinite snackbar waits for OK before requesting both
     * permissions.
     */
    private void checkPermissionAndThenLoad() {
        if (PermissionsHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionsHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            loadEverything();
        } else {
            if (PermissionsHelper.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Snackbar.make(panelLayout, "Приложению необходимо" +
                                " будет прочитать внешнее хранилище, чтобы отобразить песни на вашем устройстве.",
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PermissionsHelper.askForPermission(MainActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionReadstorageCallback);
                            }
                        })
                        .show();
            } else {
                PermissionsHelper.askForPermission(MainActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionReadstorageCallback);
            }
        }
    }

    /**
     * Receives the permission result. A grant loads the first screen unless state has already been
     * saved; a refusal finishes the activity.
     */
    private final PermissionCallback permissionReadstorageCallback = new PermissionCallback() {
        @Override
        public void permissionGranted() {
            if (!savedState) {
                loadEverything();
            }
        }

        @Override
        public void permissionRefused() {
            finish();
        }
    };

    /**
     * Runs every time the menu is prepared, including after each connectivity broadcast. If the
     * current IPv4 address string does not contain the address saved under "ip", the stored login
     * is dropped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.e("tr", "prepare menu");
        String currentIp = Utils.getIPAddress(true);

        String ip = preferences.getString("ip", "");
        Log.e("tr", "prepare " + currentIp + " " + ip);
        if (!currentIp.contains(ip)) {
            logOut();
        }
        return true;
    }

    /**
     * Removes the login flag, user, token and cookie keys with separate asynchronous applies, then
     * clears the header. The options menu is not rebuilt here; the logout menu action does that
     * itself.
     */
    private void logOut() {
        preferences.edit().remove("login").apply();
        preferences.edit().remove("vk_user").apply();
        preferences.edit().remove("vk_token").apply();
        preferences.edit().remove("cookie").apply();
        textFirstName.setText(null);
        textLastName.setText(null);
        imageView.setImageDrawable(null);
    }


    /**
     * Except in minus mode, adds a single always-visible action: logout (-3) when logged in, login
     * (-2) otherwise. Negative ids keep these apart from the tag item ids, which start at 0, and
     * from the submenu id -1.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (!Utils.isMinus(this)) {
            if (preferences.getBoolean("login", false)) {
                menu.add(Menu.NONE, -3, Menu.NONE, "Выход").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                menu.add(Menu.NONE, -2, Menu.NONE, "Вход").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        return true;
    }


    /**
     * Logout clears stored credentials and all WebView cookies, rebuilds the menu so it shows the
     * login action, and opens the login screen. Login only opens that screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case -3:
                logOut();
                CookieManager.getInstance().removeAllCookie();
                invalidateOptionsMenu();
                LoginActivity.showActivity(this);
                return true;
            case -2:
                LoginActivity.showActivity(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so the exception is
     * the "not installed" answer.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Back first collapses an expanded player panel, then closes an open drawer, and only then
     * falls back to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (panelLayout.isPanelExpanded()) {
            panelLayout.collapsePanel();
        } else if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The single entry point for drawer navigation. The about and policy entries post their
     * dialogs directly and leave runnable null, so the checked item does not change. Any id not
     * listed, meaning a tag entry, is stored in selectId and also triggers an ad.
     */
    private void updatePosition(MenuItem menuItem) {
        if (savedState) {
            return;
        }
        runnable = null;
        switch (menuItem.getItemId()) {
            case R.id.nav_about:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Helpers.showAbout(MainActivity.this);
                    }
                }, 350);
                break;
            case R.id.nav_folders:
                runnable = navigateFolder;
                break;
            case R.id.nav_minus:
                runnable = navigateMinus;
                break;
            case R.id.nav_minus_category:
                runnable = navigateMinusCategory;
                break;
            case R.id.nav_minus_new:
                runnable = navigateMinusNew;
                break;
            case R.id.nav_minus_search:
                runnable = navigateMinusSearch;
                break;
            case R.id.nav_minus_top:
                runnable = navigateMinusTop;
                break;
            case R.id.nav_my_friends:
                runnable = navigateMyFriends;
                break;
            case R.id.nav_my_music:
                runnable = navigateMyMusic;
                break;
            case R.id.nav_new:
                runnable = navigateNew;
                break;
            case R.id.nav_play_list:
                runnable = navigatePlaylist;
                break;
            case R.id.nav_politic:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Helpers.showPolitic(MainActivity.this);
                    }
                }, 350);
                break;
            case R.id.nav_radio:
                runnable = navigateRadio;
                break;
            case R.id.nav_search:
                runnable = navigateSearch;
                break;
            case R.id.nav_songs:
                runnable = navigateSongs;
                break;
            case R.id.nav_top:
                runnable = navigateTop;
                break;

            default:
                selectId = menuItem.getItemId();
                runnable = navigateTag;
                App.getInstance().showAds();
                break;
        }
        // Only fragment-switching entries move the checked state and schedule the swap; the drawer
        // closes in every case.
        if (runnable != null) {
            if (this.menuItem != null) {
                this.menuItem.setChecked(false);
            }
            this.menuItem = menuItem;
            this.menuItem.setChecked(true);
            // The swap runs 350 ms after the drawer starts closing, through the runnable field as
            // it stands at that moment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            }, 350);
        }
        mDrawerLayout.closeDrawers();
    }

    /**
     * Shows the panel again once a track name is available.
     */
    @Override
    public void onMetaChanged() {
        super.onMetaChanged();
        if (panelLayout.isPanelHidden() && MusicPlayer.getTrackName() != null) {
            panelLayout.showPanel();
        }
    }

    /**
     * Each navigate Runnable sets the toolbar title from its drawer item and replaces the
     * container. commitAllowingStateLoss does not throw if state has already been saved. This one
     * shows tabbed playlists only in VK mode with a login.
     */
    private Runnable navigatePlaylist = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_play_list).getTitle());
            Fragment fragment;
            if (Utils.isVk(MainActivity.this) && preferences.getBoolean("login", false)) {
                fragment = new PlayListTabFragment();
            } else {
                fragment = new PlaylistFragment();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };
    private Runnable navigateMyMusic = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_my_music).getTitle());
            Fragment fragment = new VkListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };
    /**
     * The minus, minus category, minus new and minus search entries all show a VkListFragment with
     * no arguments, the same as VK music; only the title differs.
     */
    private Runnable navigateMinus = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_minus).getTitle());
            Fragment fragment = new VkListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };
    private Runnable navigateMinusCategory = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_minus_category).getTitle());
            Fragment fragment = new VkListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };

    private Runnable navigateMinusTop = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_minus_top).getTitle());
            // The minus top list is built for a fixed page address passed to the fragment factory.
            Fragment fragment = MinusTopFragment.getFragment("https://minus1.ru/songs/top");
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };

    private Runnable navigateMinusNew = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_minus_new).getTitle());
            Fragment fragment = new VkListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };

    private Runnable navigateMinusSearch = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_minus_search).getTitle());
            Fragment fragment = new VkListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };

    private Runnable navigateMyFriends = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_my_friends).getTitle());
            Fragment fragment = new FriendsFolderFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };


    private Runnable navigateRadio = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_radio).getTitle());

            // Radio and new use page-specific fragments built from fixed page addresses.
            Fragment fragment = RadioListFragment.getFragment("https://z1.fm/radio");
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };

    private Runnable navigateNew = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_new).getTitle());

            Fragment fragment = TopFragment.getFragment("https://z1.fm/new");
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };

    private Runnable navigateTop = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_top).getTitle());

            Fragment fragment = new TopTabsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };

    /**
     * Takes its title from item id -1, the network submenu added after tag parsing.
     */
    private Runnable navigateVk = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(-1).getTitle());

            Fragment fragment = new VkListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };

    private Runnable navigateFolder = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_folders).getTitle());
            Fragment fragment = new FoldersFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };

    /**
     * Shows the device's local songs.
     */
    private Runnable navigateSongs = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_songs).getTitle());
            Fragment fragment = new SongsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();

        }
    };

    private Runnable navigateSearch = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_search).getTitle());
            // Reads searchType and query when it runs, so values set by showSearch or the launch
            // extras are used.
            Fragment fragment = SearchFragment.getFragment(searchType, query);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();
        }
    };
    private Runnable navigateTag = new Runnable() {
        @Override
        public void run() {
            // Looks up the same selectId as a menu id for the title and checked state, and as a
            // list index for the tag's URL.
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(selectId).getTitle());
            navigationView.getMenu().findItem(selectId).setChecked(true);

            Fragment fragment = TagsFragment.getFragment(tags.get(selectId).getUrl());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).
                    commitAllowingStateLoss();

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result to the helper, which calls the matching PermissionCallback such as
        // permissionReadstorageCallback.
        PermissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Purchases need no handling on this screen.
     */
    @Override
    public void onPurchase() {

    }


    private void addBackstackListener() {
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // Calls onResume on whichever fragment now occupies the container after each
                // back-stack change.
                fragment.onResume();
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the fragment currently in the container, after the
        // base class has handled it.
        getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .onActivityResult(requestCode, resultCode, data);
    }

    /**
     * While casting, the mini controller replaces the quick controls and the panel is hidden;
     * hideCastMiniController reverses all three steps.
     */
    @Override
    public void showCastMiniController() {
        findViewById(R.id.castMiniController).setVisibility(View.VISIBLE);
        findViewById(R.id.quickcontrols_container).setVisibility(View.GONE);
        panelLayout.hidePanel();
    }

    @Override
    public void hideCastMiniController() {
        findViewById(R.id.castMiniController).setVisibility(View.GONE);
        findViewById(R.id.quickcontrols_container).setVisibility(View.VISIBLE);
        panelLayout.showPanel();
    }

    @Override
    public void onDestroy() {
        // Unregisters both receivers registered in onCreate before the base teardown.
        unregisterReceiver(receiverDestroy);
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
