/*
 * Tests VK sign-in and the screens it unlocks, driving MainActivity, LoginActivity and the request
 * log of Device.sites. signIn is the shared entry point. It takes the LoginActivity intent that
 * the "Вход" toolbar item started and feeds its web view client a redirect that carries a token.
 * It then checks what was stored in the default SharedPreferences, destroys both activities and
 * starts MainActivity again from the intent LoginActivity started. Rows are found by their text
 * through find and row, which see only shown views, so lists are scrolled before a lookup.
 * Requests are cleared before each test, so request assertions see only that test's traffic.
 */
package com.norvetro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norvetro.player.activities.LoginActivity;
import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.utils.Utils;

import org.cmc.music.myid3.MyID3;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class VkTest extends Device {
    /**
     * Token T and user id 100001, which signIn then expects as vk_token and vk_user.
     */
    private static final String REDIRECT = "https://oauth.vk.com/blank.html#access_token=T&expires_in=0&user_id=100001";
    /**
     * The same preferences the app writes its login state to, read to check sign-in and sign-out.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Device.app());

    @Before
    public void clearRequests() {
        Device.sites.clearRequests();
    }

    // Sign-in with its drawer header, My music in pages of 100, filter after paging (a filter asks for no page), play,
    // no link -> snackbar.
    @Test
    public void signInMyMusicPagingFilterPlay() {
        ActivityController<MainActivity> start = Device.startMain();
        menu(start.get(), "Вход");
        // signIn returns the new MainActivity started after login, already showing the first
        // track.
        MainActivity main = signIn(start).get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(Device.idle(() -> "Иван".equals(text(nav.getHeaderView(0), R.id.user_first))
                && "Тестов".equals(text(nav.getHeaderView(0), R.id.user_last)), 10000));
        assertTrue(nav.getMenu().findItem(R.id.nav_my_music).isVisible() && nav.getMenu().findItem(R.id.nav_my_friends).isVisible());
        View screen = main.findViewById(R.id.fragment_container);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // The first page has 100 rows. Scrolling far past the end loads 50 more, for 150 in all.
        assertEquals(100, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        assertTrue(Device.idle(() -> list.getAdapter().getItemCount() == 150, 15000));
        // The page request must use offset 100 for owner 100001 and send the remixsid cookie set
        // during sign-in.
        assertTrue(Device.sites.getRequests().stream().anyMatch(r -> "load_section".equals(r.param("act"))
                && "100".equals(r.param("offset")) && "100001".equals(r.param("owner_id")) && r.header("cookie").contains("remixsid=S")));
        // Cleared so the second scroll can be shown to request nothing more: 150 is the whole
        // list.
        Device.sites.clearRequests();
        list.scrollBy(0, 100000);
        Device.idle(1000);
        assertEquals(150, list.getAdapter().getItemCount());
        assertTrue(Device.sites.getRequests().stream().noneMatch(r -> "load_section".equals(r.param("act"))));

        SearchView search = screen.findViewById(R.id.search_view);
        // false filters the loaded rows without submitting. Only "Далёкий берег" matches.
        search.setQuery("далёкий", false);
        assertTrue(Device.idle(() -> list.getAdapter().getItemCount() == 1 && find(screen, "Далёкий берег") != null, 10000));
        Device.sites.clearRequests();
        search.setQuery("нет такого", false);
        assertTrue(Device.idle(() -> list.getAdapter().getItemCount() == 0, 10000));
        Device.idle(1000);
        // A filter that matches nothing empties the list but must not trigger a page load.
        assertTrue(Device.sites.getRequests().stream().noneMatch(r -> "load_section".equals(r.param("act"))));
        search.setQuery("", false);
        assertTrue(Device.idle(() -> list.getAdapter().getItemCount() == 150, 10000));
        // Scrolls back to the top so the row is shown; find skips views that are not shown.
        list.scrollToPosition(0);
        assertTrue(Device.idle(() -> find(screen, "Вечерние огни") != null, 10000));
        row(screen, "Вечерние огни").performClick();
        assertTrue(Device.idle(() -> MusicPlayer.getCurrentAudioUrl().equals("https://vk.com/mp3/100001_2.mp3")
                && MusicPlayer.isPlaying() && "Вечерние огни".equals(MusicPlayer.getTrackName()), 10000));

        // This track has no link. A snackbar offers "Поиск по названию", and its action starts an
        // activity with the track title as the "query" extra.
        row(screen, "Трек без ссылки").performClick();
        View decor = main.getWindow().getDecorView();
        assertTrue(Device.idle(() -> find(decor, "Поиск по названию") != null, 10000));
        assertNotNull(find(decor, "Неудалось получить ссылку"));
        find(decor, "Поиск по названию").performClick();
        assertEquals("Трек без ссылки", shadowOf(main).getNextStartedActivity().getStringExtra("query"));
        // The player still holds the previous track's URL.
        assertEquals("https://vk.com/mp3/100001_2.mp3", MusicPlayer.getCurrentAudioUrl());
    }

    // Friends, a friend's tracks on tap (only that friend shows a count), a track downloads from its row menu (the vk
    // download route), then is a file; when the screen is left before the links come, a download goes on and a play is
    // dropped.
    @Test
    public void friendsTracksAndDownload() throws Exception {
        ActivityController<MainActivity> start = Device.startMain();
        menu(start.get(), "Вход");
        ActivityController<MainActivity> signedIn = signIn(start);
        MainActivity main = signedIn.get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Opened from the drawer; the screen lists friends as rows that expand.
        nav.getMenu().performIdentifierAction(R.id.nav_my_friends, 0);
        View screen = main.findViewById(R.id.fragment_container);
        assertTrue(Device.idle(() -> find(screen, "Пётр Друзев") != null && find(screen, "Анна Подругина") != null, 10000));
        row(screen, "Пётр Друзев").performClick();
        assertTrue(Device.idle(() -> find(screen, "Песня друга") != null && find(screen, "Костёр у реки") != null
                && find(screen, "Поезд на юг") != null, 10000));
        // "Первые цветы" is not among this friend's tracks.
        assertNull(find(screen, "Первые цветы"));
        // The tapped friend's row shows 3, the number of that friend's tracks listed above.
        assertEquals("3", text(row(screen, "Пётр Друзев"), R.id.folder_patch));
        RecyclerView friends = screen.findViewById(R.id.recyclerview);
        friends.scrollBy(0, 100000);
        Device.idle(500);
        assertNull(find(screen, "Пётр Друзев"));
        // Every friend row now visible has an empty count, so only the expanded friend shows one.
        for (int i = 0; i < friends.getChildCount(); i++) assertEquals("", text(friends.getChildAt(i), R.id.folder_patch));
        friends.scrollToPosition(0);
        assertTrue(Device.idle(() -> find(screen, "Поезд на юг") != null, 10000));

        // The path comes from the title alone. The file must not exist before the download.
        File file = Utils.getTrackFile(main, "Костёр у реки");
        assertFalse(file.exists());
        row(screen, "Костёр у реки").findViewById(R.id.item_popup).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.popup_download).isVisible());
        popup.getMenu().performIdentifierAction(R.id.popup_download, 0);
        // tagTitle gives null until a file with readable tags exists, so polling until the title
        // reads back never throws.
        assertTrue(Device.idle(() -> "Костёр у реки".equals(tagTitle(file)), 15000));
        assertTrue(Device.sites.getRequests().stream().anyMatch(r -> r.getUrl().equals("https://vk.com/mp3/100002_2.mp3")));

        // Downloaded, the track is a file: "Удалить из плейлиста" is offered and, with no local playlist, changes nothing.
        nav.getMenu().performIdentifierAction(R.id.nav_my_friends, 0);
        // Opening Friends again starts collapsed, so the friend's track is hidden until the row is
        // tapped.
        assertTrue(Device.idle(() -> find(screen, "Пётр Друзев") != null && find(screen, "Костёр у реки") == null, 10000));
        row(screen, "Пётр Друзев").performClick();
        assertTrue(Device.idle(() -> find(screen, "Костёр у реки") != null, 10000));
        row(screen, "Костёр у реки").findViewById(R.id.item_popup).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.popup_remove_playlist).isVisible());
        popup.getMenu().performIdentifierAction(R.id.popup_remove_playlist, 0);
        assertTrue(file.exists());

        row(screen, "Песня друга").performClick();
        downloadAndLeave(signedIn, screen, "Поезд на юг");
    }

    /** Taps Download on the track's row and closes the screen before the track's link comes; the file is still written. */
    private static void downloadAndLeave(ActivityController<MainActivity> main, View screen, String track) {
        // The popup menu must be opened on the row before Download can be chosen.
        row(screen, track).findViewById(R.id.item_popup).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_download, 0);
        // Destroys the activity right after the tap. The wait below then runs with no activity
        // open.
        main.pause().stop().destroy();
        // Uses Device.app() because the activity is gone.
        File file = Utils.getTrackFile(Device.app(), track);
        assertTrue(Device.idle(() -> track.equals(tagTitle(file)), 15000));
    }

    // The VK tab: logged in, the playlist screen has tabs; VK lists the playlists, with or without an access hash in
    // their links, and a playlist's tracks on tap; a track's download goes on when the screen is left before its link comes.
    @Test
    public void vkPlaylistsTab() {
        ActivityController<MainActivity> start = Device.startMain();
        menu(start.get(), "Вход");
        ActivityController<MainActivity> signedIn = signIn(start);
        MainActivity main = signedIn.get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_play_list, 0);
        // The tab layout is looked up only after it exists in the activity.
        assertTrue(Device.idle(() -> main.findViewById(R.id.tab_layout) != null, 10000));
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals("Локальные", tabs.getTabAt(0).getText());
        assertEquals("VK", tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        // Rows are searched in the playlist content frame, not in the main container.
        View screen = main.findViewById(R.id.content_frame_playlist);
        assertTrue(Device.idle(() -> find(screen, "Любимое") != null && find(screen, "В дорогу") != null, 10000));
        row(screen, "Любимое").performClick();
        assertTrue(Device.idle(() -> find(screen, "Далёкий берег") != null && find(screen, "Вечерние огни") != null
                && find(screen, "Композиция 1") != null, 10000));
        // Only tracks with a link appear in the playlist.
        assertNull(find(screen, "Трек без ссылки"));
        row(screen, "В дорогу").performClick();
        assertTrue(Device.idle(() -> find(screen, "Композиция 2") != null && find(screen, "Композиция 3") != null, 10000));
        downloadAndLeave(signedIn, screen, "Композиция 3");
    }

    // "Выход" clears the session and opens sign-in; a changed IP logs out on menu preparation.
    @Test
    public void logOut() {
        ActivityController<MainActivity> start = Device.startMain();
        menu(start.get(), "Вход");
        ActivityController<MainActivity> main = signIn(start);
        NavigationView nav = main.get().findViewById(R.id.nav_view);
        assertTrue(Device.idle(() -> "Иван".equals(text(nav.getHeaderView(0), R.id.user_first)), 10000));
        // A connectivity broadcast with the IP unchanged keeps the login.
        Device.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.idle(500);
        assertTrue(prefs.getBoolean("login", false));

        menu(main.get(), "Выход");
        assertSignedOut(nav);
        // Sign-out also removes the vk.com cookies.
        assertNull(CookieManager.getInstance().getCookie("https://vk.com"));
        assertNotNull(menuItem(main.get(), "Вход"));

        // "Выход" started LoginActivity, so signIn can go through the login flow again from this
        // activity.
        main = signIn(main);
        NavigationView nav2 = main.get().findViewById(R.id.nav_view);
        assertTrue(Device.idle(() -> "Иван".equals(text(nav2.getHeaderView(0), R.id.user_first)), 10000));
        // Adding "9" makes the stored IP differ from the current one, so the next broadcast signs
        // the user out.
        prefs.edit().putString("ip", Utils.getIPAddress(true) + "9").apply();
        Device.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Device.idle(() -> !prefs.contains("login"), 10000));
        assertSignedOut(nav2);
    }

    private void assertSignedOut(NavigationView nav) {
        // All four keys must be gone, and both header names must be empty, so their joined text is
        // "".
        assertFalse(prefs.contains("login") || prefs.contains("vk_user") || prefs.contains("vk_token") || prefs.contains("cookie"));
        assertEquals("", text(nav.getHeaderView(0), R.id.user_first) + text(nav.getHeaderView(0), R.id.user_last));
    }

    private ActivityController<MainActivity> signIn(ActivityController<MainActivity> main) {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        WebView web = login.get().findViewById(R.id.login_web_view);
        // The login page is the OAuth authorize URL with the app's vk_app_id as client_id.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://oauth.vk.com/authorize?client_id=" + login.get().getString(R.string.vk_app_id) + "&"));
        // Set before the redirect so it is copied into the "cookie" preference.
        CookieManager.getInstance().setCookie("https://vk.com", "remixsid=S");
        // true means the client consumed the redirect; LoginActivity then finishes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, REDIRECT));
        assertTrue(login.get().isFinishing());
        assertTrue(prefs.getBoolean("login", false));
        // The stored values joined with spaces: user 100001, token T and the current IP.
        assertEquals("100001 T " + Utils.getIPAddress(true), prefs.getString("vk_user", "") + " " + prefs.getString("vk_token", "") + " " + prefs.getString("ip", null));
        assertTrue(prefs.getString("cookie", "").contains("remixsid=S"));
        Intent again = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // Both activities are destroyed before the new start, so only the returned controller is
        // live.
        main.pause().stop().destroy();
        login.pause().stop().destroy();
        ActivityController<MainActivity> next = Device.startMain(again, true);
        View screen = next.get().findViewById(R.id.fragment_container);
        assertTrue(Device.idle(() -> find(screen, "Далёкий берег") != null, 15000));
        return next;
    }

    /**
     * Polls the toolbar menu until an item with this exact title exists. It returns the last match
     * found, or null if none appears within 10000; menu() then throws NullPointerException.
     */
    private static MenuItem menuItem(Activity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem[] found = new MenuItem[1];
        Device.idle(() -> {
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) found[0] = menu.getItem(i);
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    private static void menu(Activity activity, String title) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuItem(activity, title).getItemId(), 0);
    }

    /**
     * Throws if the view has no TextView with this id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for a shown TextView whose text equals the given text. Hidden subtrees
     * are skipped, so rows that are scrolled away or collapsed give null.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Walks up from the matching text to the direct child of a RecyclerView, which is the row. If
     * the text is not shown, find returns null and this throws.
     */
    private static View row(View root, String text) {
        View view = find(root, text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /**
     * Returns null for a missing or unreadable file, so waits can poll it before the download
     * finishes.
     */
    private static String tagTitle(File file) {
        try {
            return new MyID3().read(file).getSimplified().getSongTitle();
        } catch (Exception e) {
            return null;
        }
    }
}
