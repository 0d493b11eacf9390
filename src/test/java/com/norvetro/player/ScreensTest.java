/*
 * Drives MainActivity through its navigation drawer under Robolectric and checks what each screen
 * lists. Device supplies the started activity, the waits and the log of site requests. Each test
 * first calls launch, which stores the activity in main and waits until the first screen has rows
 * and the drawer has item -1. The helpers menu, rows and screen all read that stored activity, so
 * launch must come before any of them. open taps a drawer item, waits for both the fragment type
 * and an expected row, then compares the toolbar title with the item title.
 */
package com.norvetro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.fragments.FoldersFragment;
import com.norvetro.player.fragments.RadioListFragment;
import com.norvetro.player.fragments.SearchFragment;
import com.norvetro.player.fragments.SongsFragment;
import com.norvetro.player.fragments.TagsFragment;
import com.norvetro.player.fragments.TopFragment;
import com.norvetro.player.fragments.TopTabsFragment;
import com.norvetro.player.fragments.minus.MinusTopFragment;
import com.norvetro.player.fragments.vk.VkListFragment;
import com.norvetro.player.utils.Utils;
import com.norvetro.stub.sites.SilentMp3;
import com.norvetro.stub.sites.SitesServer;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.myid3.MyID3;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

public class ScreensTest extends Device {
    /**
     * Set only by launch. Every helper below dereferences it, so calling one before launch throws
     * NullPointerException.
     */
    private MainActivity main;

    private void launch() {
        main = Device.startMain().get();
        // Item -1 is the one whose submenu start() reads as the tag list. If the condition is not
        // met within the 30000 bound, the test fails here rather than later inside a helper.
        assertTrue(Device.idle(() -> rows().contains("Утро на реке") && menu().findItem(-1) != null, 30000));
    }

    private Menu menu() {
        // Looked up on every call, so items added after start, such as the tag submenu, are seen.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    private String rows() {
        // Joins the rows with newlines, so contains() matches text in any row, and a list with no
        // rows gives "", which listRules checks.
        return String.join("\n", Device.rows(main.findViewById(R.id.fragment_container)));
    }

    private Fragment screen() {
        // Changes after each drawer action, so callers read it again instead of keeping a
        // reference.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void open(int id, Class<?> type, String row) {
        menu().performIdentifierAction(id, 0);
        // Both conditions are needed: the type check alone could pass before the new screen has
        // data, and the row check alone could match a row the previous fragment still shows. The
        // rows string is the failure message, so a timeout prints what was listed.
        assertTrue(rows(), Device.idle(() -> type.isInstance(screen()) && rows().contains(row), 20000));
        assertEquals(menu().findItem(id).getTitle(), main.getSupportActionBar().getTitle());
    }

    /**
     * True if any logged request went to muzofond.fm with exactly this path and an artist
     * parameter equal to the argument. Calling equals on the known string means a request without
     * that parameter gives false instead of an exception.
     */
    private boolean requested(String path, String artist) {
        return Device.sites.getRequests().stream().anyMatch(r -> r.getHost().equals("muzofond.fm")
                && r.getPath().equals(path) && artist.equals(r.param("artist")));
    }

    private void search(String query) {
        // Looked up in the current screen on each call. Passing true submits the query as well as
        // setting its text.
        SearchView view = screen().getView().findViewById(R.id.search_view);
        view.setQuery(query, true);
    }

    // Storage refused closes MainActivity; else Search with rows and the tag submenu from muzofond; no request logged.
    @Test
    public void start() {
        // Collects every message sent to OkHttpClient's logger during both starts. The last
        // assertion requires that none of them begins with "-->".
        List<String> logged = new ArrayList<>();
        Logger okhttp = Logger.getLogger(OkHttpClient.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            // Nothing to flush or close, because publish writes straight into the list.
            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Attached before any activity starts, so messages from both launches are captured.
        okhttp.addHandler(handler);
        // Built from the package manager's launch intent rather than a plain ACTION_MAIN, so the
        // manifest's launcher entry is what gets started.
        Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        assertTrue(Device.startMain(launch, false).get().isFinishing());
        launch();
        assertTrue(screen() instanceof SearchFragment);
        assertEquals("Поиск", main.getSupportActionBar().getTitle());
        assertTrue(rows().contains("Огни большого города"));
        Menu tags = menu().findItem(-1).getSubMenu();
        assertEquals("Музыка из сети", menu().findItem(-1).getTitle());
        // The tag entries are checked by count and by the first and third titles. tag() opens the
        // entry with id 1.
        assertEquals(3, tags.size());
        assertEquals("Поп", tags.getItem(0).getTitle());
        assertEquals("Танцевальная", tags.getItem(2).getTitle());
        assertTrue(menu().findItem(R.id.nav_top).isVisible());
        okhttp.removeHandler(handler);
        // The collected messages are the failure text.
        assertTrue(logged.toString(), logged.stream().noneMatch(m -> m.startsWith("-->")));
    }

    // Search by title, then by artist (spinner); rows come from the page the location redirect names.
    @Test
    public void search() {
        launch();
        search("more");
        assertTrue(rows(), Device.idle(() -> rows().contains("Песня о море"), 20000));
        // Spinner position 0 is the default, so the title search must send artist=0 and fetch the
        // /1 page.
        assertTrue(requested("/search/more/1", "0"));
        ((Spinner) screen().getView().findViewById(R.id.item_type)).setSelection(1);
        // Gives the selection time to take effect before the next query. This call's result is not
        // checked.
        Device.idle(500);
        search("lira");
        assertTrue(rows(), Device.idle(() -> rows().contains("Звёздная ночь"), 20000));
        // With position 1 selected, both the bare path and its /1 page must be requested with
        // artist=1.
        assertTrue(requested("/search/lira", "1") && requested("/search/lira/1", "1"));
        // The previous query's row is gone, so results replace the list instead of being added to
        // it.
        assertFalse(rows().contains("Песня о море"));
    }

    // A tag item of the drawer opens TagsFragment with the tag page's rows.
    @Test
    public void tag() {
        launch();
        // Drawer id 1 is an entry of the tag submenu. open already compares the toolbar with that
        // item's title, so the next line pins the title to "Рок".
        open(1, TagsFragment.class, "Дорога домой");
        assertEquals("Рок", main.getSupportActionBar().getTitle());
        // The search screen's first row must be gone, which shows the container holds only the tag
        // page.
        assertFalse(rows().contains("Утро на реке"));
    }

    // Top's day/week/month tabs each show their z1 page; New shows every song of z1.fm/new; a song whose download
    // address is gone says so and stays undownloaded.
    @Test
    public void topAndNew() {
        launch();
        open(R.id.nav_top, TopTabsFragment.class, "Красный закат");
        TabLayout tabs = screen().getView().findViewById(R.id.item_tab);
        assertEquals(3, tabs.getTabCount());
        String[] names = {"День", "Неделя", "Месяц"};
        String[] rows = {"Красный закат", "Северное сияние", "Вечерний туман"};
        // Runs from the last tab to the first so that every select is a real switch. open already
        // waited for "Красный закат", the day tab's row, so the day tab is showing at first.
        for (int i = 2; i >= 0; i--) {
            assertEquals(names[i], tabs.getTabAt(i).getText());
            tabs.getTabAt(i).select();
            // Copied into a local because the lambda needs an effectively final value, and i is
            // not one.
            String row = rows[i];
            assertTrue(rows(), Device.idle(() -> rows().contains(row), 20000));
        }
        open(R.id.nav_new, TopFragment.class, "Первый снег");
        assertTrue(rows(), rows().contains("Новый день") && rows().contains("Старая кассета"));
        // Child index 2 is the third row laid out, so this depends on the row order of the New
        // page.
        View gone = ((RecyclerView) screen().getView().findViewById(R.id.recyclerview)).getChildAt(2);
        gone.findViewById(R.id.item_popup).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_download, 0);
        // The constant goes first, so a null before any toast appears gives false instead of
        // throwing.
        assertTrue(Device.idle(() -> "Неудалось получить ссылку".equals(ShadowToast.getTextOfLatestToast()), 10000));
        gone.findViewById(R.id.item_popup).performClick();
        // Download is still offered on the second menu, so the failed attempt did not mark the
        // song as downloaded.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.popup_download).isVisible());
    }

    // Radio lists the stations; a tap plays the station's stream.
    @Test
    public void radio() {
        launch();
        open(R.id.nav_radio, RadioListFragment.class, "Рок Станция");
        assertTrue(rows().contains("Радио Волна") && rows().contains("Джаз FM"));
        RecyclerView list = screen().getView().findViewById(R.id.recyclerview);
        // Child index 1 is the second station laid out. The assertions below expect the stream
        // ending in 2.mp3 and the title "Рок Станция".
        list.getChildAt(1).performClick();
        assertTrue(Device.idle(MusicPlayer::isPlaying, 20000));
        assertEquals("https://z1.fm/radio/stream/2.mp3", MusicPlayer.getCurrentAudioUrl());
        assertEquals("Рок Станция", MusicPlayer.getTrackName());
    }

    // Top minus lists minus1.ru's top; the other minus items open VkListFragment.
    @Test
    public void minus() {
        launch();
        open(R.id.nav_minus_top, MinusTopFragment.class, "Весенняя капель");
        // Each item is opened from whatever screen the previous pass left. Rows are not checked
        // for these screens, so the wait checks the fragment type and the toolbar title.
        for (int id : new int[]{R.id.nav_minus, R.id.nav_minus_new, R.id.nav_minus_category, R.id.nav_minus_search}) {
            menu().performIdentifierAction(id, 0);
            assertTrue(Device.idle(() -> screen() instanceof VkListFragment
                    && menu().findItem(id).getTitle().equals(main.getSupportActionBar().getTitle()), 10000));
        }
    }

    // Folders lists the base folder's MP3 files with their ID3 tags.
    @Test
    public void folders() throws Exception {
        // Written before launch so the files are present when the Folders screen first loads.
        File base = Utils.getBaseFolder(Device.app());
        tag(new File(base, "a.mp3"), "Артист Один", "Песня Один");
        tag(new File(base, "b.mp3"), "Артист Два", "Песня Два");
        launch();
        open(R.id.nav_folders, FoldersFragment.class, "Песня Два");
        // Each row reads as title, " | ", then artist.
        assertTrue(rows(), rows().contains("Песня Один | Артист Один") && rows().contains("Песня Два | Артист Два"));
    }

    /**
     * Creates the parent folders, writes the SilentMp3 bytes (overwriting any existing file), then
     * has MyID3 rewrite the file with the given artist and title. update takes the file, the
     * metadata just read from it and the new values.
     */
    private static void tag(File file, String artist, String title) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SilentMp3.bytes());
        MusicMetadata values = new MusicMetadata("test");
        values.setArtist(artist);
        values.setSongTitle(title);
        MyID3 id3 = new MyID3();
        id3.update(file, id3.read(file), values);
    }

    // Songs groups the phone's music by folder; a tap loads and expands a folder, a second collapses it.
    @Test
    public void songs() throws Exception {
        // Files go into subfolders of Music on external storage. The folder names are the rows
        // shown until a folder is expanded.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        tag(new File(music, "rock/trackA.mp3"), "Гранит", "Камень");
        tag(new File(music, "pop/trackB.mp3"), "Лира", "Звезда");
        launch();
        open(R.id.nav_songs, SongsFragment.class, "rock");
        // trackA is absent, so folders start collapsed.
        assertTrue(rows().contains("pop") && !rows().contains("trackA"));
        RecyclerView list = screen().getView().findViewById(R.id.recyclerview);
        // The folder order is not fixed here, so the index of rock is taken from whether the
        // joined rows begin with "rock".
        View rock = list.getChildAt(rows().startsWith("rock") ? 0 : 1);
        rock.performClick();
        assertTrue(rows(), Device.idle(() -> rows().contains("trackA"), 10000));
        // Only the tapped folder's files are loaded.
        assertFalse(rows().contains("trackB"));
        // Taps the same row view again, which assumes it still holds the rock folder after
        // expanding.
        rock.performClick();
        assertTrue(rows(), Device.idle(() -> !rows().contains("trackA"), 10000));
    }

    // The About and privacy items open their dialogs.
    @Test
    public void dialogs() {
        launch();
        menu().performIdentifierAction(R.id.nav_about, 0);
        // getLatestDialog returns the most recent dialog shown, whatever its type, so the wait
        // also checks that it is a MaterialDialog.
        assertTrue(Device.idle(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, 10000));
        MaterialDialog about = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.app_name), about.getTitleView().getText().toString());
        assertEquals("Версия " + BuildConfig.VERSION_NAME, about.getContentView().getText().toString());
        menu().performIdentifierAction(R.id.nav_politic, 0);
        // Both dialogs are MaterialDialog, so the second one is recognised by a change of
        // identity.
        assertTrue(Device.idle(() -> ShadowDialog.getLatestDialog() != about, 10000));
        MaterialDialog politic = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Политика конфиденциальности", politic.getTitleView().getText().toString());
        assertEquals(main.getString(R.string.politic_text), politic.getContentView().getText().toString());
        // Neither dialog replaces the current screen.
        assertTrue(screen() instanceof SearchFragment);
    }

    // The empty view hides with rows and shows its text for a page with none; the bubble shows the first letter.
    @Test
    public void listRules() throws Exception {
        launch();
        View root = screen().getView();
        TextView empty = root.findViewById(R.id.list_empty);
        // The first screen has rows, so the empty view is GONE.
        assertEquals(View.GONE, empty.getVisibility());
        View scroller = root.findViewById(R.id.fastscroller);
        long now = SystemClock.uptimeMillis();
        // A touch at x = width - 1, y = 1 hits the top of the scroller's right edge. launch waited
        // for "Утро на реке", and its first letter is the expected bubble text "У".
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, scroller.getWidth() - 1, 1, 0));
        TextView bubble = root.findViewById(R.id.fastscroller_bubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("У", bubble.getText().toString());

        SitesServer sites = Device.sites;
        // System.nanoTime makes the query unique, so no page or result left from another run can
        // match.
        String query = "empty" + System.nanoTime();
        // The request log checked below must show this page's /1 path. The page has an empty
        // mainSongs list.
        File page = new File(sites.getDataDir(), "muzofond.fm/search/" + query + ".html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html><body><ul class=\"mainSongs\"></ul></body></html>".getBytes());
        try {
            search(query);
            assertTrue(Device.idle(() -> requested("/search/" + query + "/1", "0"), 20000));
            // Leaves time for the empty result to reach the list after the request is seen.
            Device.idle(1500);
        } finally {
            // Deleted in finally so a failed wait still removes the page. The folder is deleted
            // only if it is then empty.
            page.delete();
            page.getParentFile().delete();
        }
        assertEquals("", rows());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Нет данных", empty.getText().toString());
    }
}
