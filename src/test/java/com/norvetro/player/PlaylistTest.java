/*
 * Robolectric scenarios for the playlist screens and the song row popup menu. Each test writes
 * tagged MP3 files under external storage's TMP folder, launches MainActivity through Device and
 * waits for the start page's rows. The UI is driven as a user would drive it: drawer items switch
 * screens, a row's popup button opens a menu whose item listener is called, and MaterialDialog
 * inputs and buttons are filled and clicked. A short Device.idle follows each step so the app's
 * reaction lands before the next check. The field main holds the current activity and is replaced
 * after the restart, and every helper reads views from it.
 */
package com.norvetro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norvetro.player.activities.MainActivity;
import com.norvetro.stub.sites.SilentMp3;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.myid3.MyID3;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class PlaylistTest extends Device {
    private MainActivity main;

    // Create, add, rename, remove, clear, delete live on the Playlist screen; kept over a restart.
    @Test
    public void playlistsChangeLiveAndSurviveRestart() throws Exception {
        File file = mp3("Артист", "Своя песня");
        ActivityController<MainActivity> controller = Device.startMain();
        main = controller.get();
        // The start screen's first load must show its rows before any navigation.
        assertTrue(Device.idle(() -> shows("Утро на реке"), 30000));
        openScreen(R.id.nav_play_list, () -> options().findItem(R.id.action_new_playlist) != null);

        newPlaylistDialog();
        // An empty name must leave the positive button disabled.
        dialog().getInputEditText().setText("");
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        // Whitespace gets past the button, but creation must fail with a toast and add no row.
        enter("  ");
        assertEquals("Ошибка при создании", ShadowToast.getTextOfLatestToast());
        assertTrue(Device.rows(screen()).isEmpty());
        newPlaylistDialog();
        enter("Мой");
        assertTrue(Device.idle(() -> Device.rows(screen()).equals(Arrays.asList("Мой")), 10000));

        openScreen(R.id.nav_search, () -> shows("Утро на реке"));
        PopupMenu menu = popup(row("Утро на реке"));
        assertTrue(menu.getMenu().findItem(R.id.popup_add_playlist).isVisible());
        addToPlaylist(menu, "Мой");
        // Picking the new-playlist entry opens a name dialog, which enter fills on the next line.
        addToPlaylist(popup(row("Огни большого города")), "Новый плейлист…");
        enter("Второй");
        openScreen(R.id.nav_folders, () -> shows("Своя песня"));
        // A local file from Folders joins the same playlist as a search row.
        addToPlaylist(popup(row("Своя песня")), "Мой");

        openScreen(R.id.nav_play_list, () -> shows("Мой"));
        pick(popup(row("Мой")), R.id.action_rename_playlist);
        enter("Любимое");
        assertTrue(Device.idle(() -> Device.rows(screen()).equals(Arrays.asList("Любимое", "Второй")), 10000));
        // Tapping a playlist row toggles its songs in the list, shown as title | artist rows.
        row("Любимое").performClick();
        assertTrue(Device.idle(() -> shows("Утро на реке | Тихий Берег") && shows("Своя песня | Артист"), 10000));
        menu = popup(row("Своя песня"));
        // Inside a playlist, add-to-playlist is hidden and remove is offered instead.
        assertFalse(menu.getMenu().findItem(R.id.popup_add_playlist).isVisible());
        pick(menu, R.id.popup_remove_playlist);
        // The removal collapses the expanded songs, so the row is tapped again to see what
        // remains.
        assertTrue(Device.idle(() -> !shows("Утро на реке"), 10000));
        row("Любимое").performClick();
        assertTrue(Device.idle(() -> shows("Утро на реке"), 10000));
        assertFalse(shows("Своя песня"));
        // Removing a song from a playlist leaves its file on disk.
        assertTrue(file.exists());

        // Full restart: the activity is destroyed and the application's onCreate runs again, so
        // the playlists must come back from storage.
        controller.pause().stop().destroy();
        Device.app().onCreate();
        main = Device.startMain().get();
        assertTrue(Device.idle(() -> shows("Утро на реке"), 30000));
        openScreen(R.id.nav_play_list, () -> shows("Любимое"));
        row("Любимое").performClick();
        assertTrue(Device.idle(() -> shows("Утро на реке"), 10000));

        pick(popup(row("Любимое")), R.id.action_clear_auto_playlist);
        assertTrue(Device.idle(() -> !shows("Утро на реке"), 10000));
        row("Любимое").performClick();
        // A fixed wait is used here, because after clearing nothing should appear.
        Device.idle(500);
        assertEquals(Arrays.asList("Любимое", "Второй"), Device.rows(screen()));
        row("Второй").performClick();
        assertTrue(Device.idle(() -> shows("Огни большого города"), 10000));
        pick(popup(row("Любимое")), R.id.action_delete_playlist);
        assertTrue(Device.idle(() -> Device.rows(screen()).equals(Arrays.asList("Второй")), 10000));
    }

    // The other row-menu items: search by name/artist (its screen loads no start page over the results), share,
    // edit, delete file; which rows offer them.
    @Test
    public void songRowMenu() throws Exception {
        File first = mp3("Артист", "Первая");
        File second = mp3("Артист", "Вторая");
        main = Device.startMain().get();
        assertTrue(Device.idle(() -> shows("Утро на реке"), 30000));

        PopupMenu menu = popup(row("Утро на реке"));
        // A search row offers lookup, download and add; the file actions and remove stay hidden.
        assertVisible(menu.getMenu(), true, R.id.popup_name, R.id.popup_artist, R.id.popup_download, R.id.popup_add_playlist);
        assertVisible(menu.getMenu(), false, R.id.popup_song_delete, R.id.popup_song_share, R.id.popup_edit, R.id.popup_remove_playlist);
        pick(menu, R.id.popup_name);
        // Search by name relaunches MainActivity with the title as query and type 0; search by
        // artist uses type 1.
        Intent byName = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), byName.getComponent().getClassName());
        assertEquals("Утро на реке", byName.getStringExtra("query"));
        assertEquals(0, byName.getIntExtra("type", -1));
        pick(popup(row("Утро на реке")), R.id.popup_artist);
        Intent byArtist = shadowOf(main).getNextStartedActivity();
        assertEquals("Тихий Берег", byArtist.getStringExtra("query"));
        assertEquals(1, byArtist.getIntExtra("type", -1));

        // The request log is cleared so only the new activity's requests are checked.
        Device.sites.clearRequests();
        MainActivity search = Device.startMain(byArtist, true).get();
        // The relaunched screen must request the artist path with artist=1.
        assertTrue(Device.idle(() -> Device.sites.getRequests().stream().anyMatch(r ->
                r.getPath().equals("/search/Тихий Берег/1") && "1".equals(r.param("artist"))), 10000));
        // The extra second lets any late start-page request arrive before checking that none did.
        Device.idle(1000);
        assertTrue(Device.sites.getRequests().stream().noneMatch(r -> r.getPath().equals("/") && "1".equals(r.param("artist"))));
        assertEquals("Тихий Берег", ((SearchView) search.findViewById(R.id.search_view)).getQuery().toString());
        assertEquals(1, ((Spinner) search.findViewById(R.id.item_type)).getSelectedItemPosition());

        openScreen(R.id.nav_folders, () -> shows("Первая") && shows("Вторая"));
        menu = popup(row("Первая"));
        // Local files offer delete, share, edit and add, but not download or remove.
        assertVisible(menu.getMenu(), true, R.id.popup_song_delete, R.id.popup_song_share, R.id.popup_edit, R.id.popup_add_playlist);
        assertVisible(menu.getMenu(), false, R.id.popup_download, R.id.popup_remove_playlist);
        pick(menu, R.id.popup_song_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        pick(popup(row("Первая")), R.id.popup_edit);
        Intent edit = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent's data is the file's own path.
        assertEquals(first.getAbsolutePath(), edit.getData().getPath());

        pick(popup(row("Вторая")), R.id.popup_song_delete);
        // The confirmation dialog shows the song title.
        assertEquals("Вторая", dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(Device.idle(() -> !shows("Вторая"), 10000));
        // Only the confirmed file is deleted; the other file stays and is still listed.
        assertFalse(second.exists());
        assertTrue(first.exists() && shows("Первая"));
    }

    private static File mp3(String artist, String title) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "TMP");
        dir.mkdirs();
        // The file is named title.mp3, so writing the same title twice overwrites it.
        File file = new File(dir, title + ".mp3");
        Files.write(file.toPath(), SilentMp3.bytes());
        MusicMetadata tags = new MusicMetadata("simplified");
        tags.setArtist(artist);
        tags.setSongTitle(title);
        // read returns the file's current tags, and update rewrites the file with the new artist
        // and title.
        new MyID3().update(file, new MyID3().read(file), tags);
        return file;
    }

    private View screen() {
        return main.findViewById(R.id.fragment_container);
    }

    private boolean shows(String text) {
        // Substring match on the joined row texts, so a title or an artist alone matches a row.
        for (String row : Device.rows(screen())) if (row.contains(text)) return true;
        return false;
    }

    private void openScreen(int item, java.util.function.BooleanSupplier shown) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Each screen switch waits up to 30 s for its condition.
        assertTrue(Device.idle(shown, 30000));
    }

    private void newPlaylistDialog() {
        assertTrue(options().performIdentifierAction(R.id.action_new_playlist, 0));
        Device.idle(200);
    }

    private Menu options() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void enter(String text) {
        dialog().getInputEditText().setText(text);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Device.idle(200);
    }

    private void addToPlaylist(PopupMenu menu, String playlist) {
        pick(menu, R.id.popup_add_playlist);
        Device.idle(200);
        // Finds the playlist by the dialog item's text; the next line asserts that the first item
        // is the new-playlist entry.
        int at = dialog().getItems().indexOf(playlist);
        assertEquals("Новый плейлист…", dialog().getItems().get(0).toString());
        // A name not in the dialog gives -1 and no view holder, so the click below throws.
        RecyclerView.ViewHolder item = dialog().getRecyclerView().findViewHolderForAdapterPosition(at);
        item.itemView.performClick();
        Device.idle(200);
    }

    private View row(String text) {
        // The text must be on screen; the loop then climbs from it to the direct child of a
        // RecyclerView, which is the whole row.
        View found = find(screen(), text);
        while (!(found.getParent() instanceof RecyclerView)) found = (View) found.getParent();
        return found;
    }

    private static View find(View view, String text) {
        // Exact match, unlike shows; the first match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static PopupMenu popup(View row) {
        row.findViewById(R.id.item_popup).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void pick(PopupMenu menu, int id) {
        // Calls the popup's item listener with the chosen item, as tapping that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        Device.idle(200);
    }

    private static void assertVisible(Menu menu, boolean visible, int... ids) {
        // The item's title is the failure message, so a failure names the wrong item.
        for (int id : ids) assertEquals(menu.findItem(id).getTitle().toString(), visible, menu.findItem(id).isVisible());
    }
}
