/*
 * Robolectric scenarios for playback and downloads. Each scenario launches MainActivity through
 * Device and drives it with Device.idle until a condition holds. One test follows a tapped search
 * row through the service, the row mark, the quick controls and the queue, across a track change
 * and the service's destruction. Another opens a tagged MP3 by ACTION_VIEW. A third downloads rows
 * from three screens and checks the files, progress broadcasts and request cookies. The last
 * checks download file naming, service stopping and a parcel round trip. Helpers navigate the
 * drawer, wait for a screen's list to fill, and read row texts and ID3 tags.
 */
package com.norvetro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.dataloaders.QueueLoader;
import com.norvetro.player.fragments.FoldersFragment;
import com.norvetro.player.fragments.SearchFragment;
import com.norvetro.player.fragments.TopTabsFragment;
import com.norvetro.player.fragments.minus.MinusTopFragment;
import com.norvetro.player.helpers.MusicPlaybackTrack;
import com.norvetro.player.models.Download;
import com.norvetro.player.models.Song;
import com.norvetro.player.slidinguppanel.SlidingUpPanelLayout;
import com.norvetro.player.utils.PlayerUtils;
import com.norvetro.player.utils.Utils;
import com.norvetro.stub.sites.SilentMp3;

import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.myid3.MyID3;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaybackTest extends Device {

    // A tapped row plays, is marked, shows in the quick controls and panel; next at the end; queue; destroy hides the panel.
    @Test
    public void tappedRowPlaysAndMovesOn() {
        MainActivity a = Device.startMain().get();
        // show waits until SearchFragment is in the container and its list has rows, so the titles
        // read below come from a filled list.
        assertTrue(show(a, SearchFragment.class));
        SlidingUpPanelLayout panel = a.findViewById(R.id.sliding_layout);
        assertTrue(panel.isPanelHidden());
        // Titles are captured before the tap, so later checks compare against the order shown at
        // start.
        List<String> titles = titles(a);

        list(a).getChildAt(0).performClick();
        // Waits for both the player and the mark: marked returns 0 only when the first row alone
        // shows its visualizer.
        assertTrue(Device.idle(() -> MusicPlayer.isPlaying() && marked(a) == 0, 10000));
        assertNotNull(Device.service(MusicService.class));
        assertEquals(titles.get(0), MusicPlayer.getTrackName());
        assertEquals(titles.get(0), text(a.findViewById(R.id.quickcontrols_container), R.id.quick_title));
        assertFalse(panel.isPanelHidden());

        // With the 2000 ms duration set in Device.setUp, the first track ends and the second row
        // must become both the playing track and the marked row.
        assertTrue(Device.idle(() -> titles.get(1).equals(MusicPlayer.getTrackName()) && MusicPlayer.isPlaying()
                && marked(a) == 1, 15000));
        assertEquals(titles.get(1), text(a.findViewById(R.id.quickcontrols_container), R.id.quick_title));
        List<String> queue = new ArrayList<>();
        // Each queue song is formatted as title | artist to match the joined row texts of
        // Device.rows, so the shown list must equal the queue in order.
        for (Song song : QueueLoader.getQueueSongs(a)) queue.add(song.getTitle() + " | " + song.getArtistName());
        assertEquals(Device.rows(list(a)), queue);

        // Destroying the service as the process ending would must hide the panel and clear the
        // track name.
        Device.destroyService(MusicService.class);
        assertTrue(Device.idle(panel::isPanelHidden, 10000));
        assertNull(MusicPlayer.getTrackName());
    }

    // An MP3 opened from another app (ACTION_VIEW) plays with its ID3 tags.
    @Test
    public void viewIntentPlaysFileWithItsTags() throws Exception {
        File file = new File(Device.app().getFilesDir(), "opened.mp3");
        // Writes a silent MP3 into the app's files folder, then rewrites it with new artist and
        // title tags.
        Files.write(file.toPath(), SilentMp3.bytes());
        MusicMetadata values = new MusicMetadata("test");
        values.setArtist("Тегированный Артист");
        values.setSongTitle("Тегированная Песня");
        new MyID3().update(file, new MyID3().read(file), values);

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg");
        // The manifest must route file audio to MainActivity; the next assertion checks that
        // content URIs are not routed.
        ResolveInfo handler = Device.app().getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
        assertNull(Device.app().getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://media/external/audio/media/1"), "audio/mpeg"), 0));
        // setClass gives the intent an explicit component while keeping the action, data and type
        // the app reads.
        MainActivity a = Device.startMain(view.setClass(Device.app(), MainActivity.class), true).get();

        assertTrue(Device.idle(MusicPlayer::isPlaying, 10000));
        assertEquals("Тегированная Песня", MusicPlayer.getTrackName());
        assertEquals("Тегированный Артист", MusicPlayer.getCurrentTrack().getArtistName());
        // getTrackPatch returns the path of the file being played.
        assertEquals(file.getAbsolutePath(), MusicPlayer.getTrackPatch());
        assertTrue(Device.idle(() -> "Тегированная Песня".equals(
                text(a.findViewById(R.id.quickcontrols_container), R.id.quick_title)), 10000));
    }

    // "Скачать" on muzofond, z1 and minus rows writes tagged files, broadcasts progress; Folders lists them.
    @Test
    public void rowDownloadsAreTaggedAndListed() {
        // Counts broadcasts that report 100 percent; three are expected, one for each downloaded
        // row.
        List<Integer> done = new ArrayList<>();
        Device.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every progress broadcast carries a Download under "download"; only finished ones
                // are counted.
                Download download = intent.getParcelableExtra("download");
                if (download.getProgress() == 100) done.add(1);
            }
        }, new IntentFilter("message_progress"));
        MainActivity a = Device.startMain().get();
        // Folder the downloads are written to; download() looks for each file there by its row
        // title.
        File base = Utils.getBaseFolder(a);
        List<String> rows = new ArrayList<>();

        assertTrue(show(a, SearchFragment.class));
        rows.add(download(a, base));
        assertTrue(open(a, R.id.nav_top, TopTabsFragment.class));
        rows.add(download(a, base));
        assertTrue(open(a, R.id.nav_minus_top, MinusTopFragment.class));
        rows.add(download(a, base));
        // All three downloads must finish before the request log is checked.
        assertTrue(Device.idle(() -> done.size() == 3, 10000));
        // The minus download must reach the sites server with a cookie starting sid=, and the z1
        // file request with one starting z1_dl=.
        assertTrue(Device.sites.getRequests().stream().anyMatch(r -> r.getHost().equals("dl.minus1.ru")
                && String.valueOf(r.header("cookie")).startsWith("sid=")));
        assertTrue(Device.sites.getRequests().stream().anyMatch(r -> r.getPath().startsWith("/file/")
                && String.valueOf(r.header("cookie")).startsWith("z1_dl=")));

        assertTrue(open(a, R.id.nav_folders, FoldersFragment.class));
        assertTrue(Device.idle(() -> Device.rows(list(a)).size() == 3, 10000));
        List<String> listed = Device.rows(list(a));
        // Both lists are sorted, since Folders may order the files differently from the download
        // order.
        listed.sort(null);
        rows.sort(null);
        assertEquals(rows, listed);
    }

    // Rules: getTrackFile is DownloadService's file, a "../" name writes nothing outside, a finished download shows on the
    // open Загрузки and the service stops once its downloads end, IdType survives the queue entry's parcel.
    @Test
    public void rules() {
        MainActivity a = Device.startMain().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_folders, 0);
        // Waits for the adapter rather than using show, because show needs rows and this list
        // starts empty.
        assertTrue(Device.idle(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FoldersFragment
                && list(a).getAdapter() != null, 20000));
        assertTrue(Device.rows(list(a)).isEmpty());
        File base = Utils.getBaseFolder(Device.app());
        // Two downloads: one whose name climbs out of the folder and one with a plain name.
        for (String name : Arrays.asList("../escape", "Своё имя")) {
            Device.app().startService(new Intent(Device.app(), DownloadService.class).putExtra("artist", "Кто-то")
                    .putExtra("name", name).putExtra("url", "https://muzofond.fm/mp3/1001.mp3"));
        }
        File file = Utils.getTrackFile(Device.app(), "Своё имя");
        // Matching tags on the plain name's file shows that getTrackFile names the same file
        // DownloadService writes.
        assertTrue(Device.idle(() -> "Кто-то | Своё имя".equals(tags(file)), 20000));
        // The extra second gives the escaping download time to write, if it were going to.
        Device.idle(1000);
        assertFalse(new File(base.getParentFile(), "escape.mp3").exists());
        // The base folder holds only the plain file, and the parent folder has no escape.mp3.
        assertEquals(Arrays.asList("Своё имя.mp3"), Arrays.asList(base.list()));
        // The open Folders screen lists the new file without being reopened.
        assertTrue(Device.idle(() -> Device.rows(list(a)).size() == 1, 10000));
        // isStoppedBySelf shows the service called stopSelf once its downloads ended.
        assertTrue(shadowOf(Device.service(DownloadService.class)).isStoppedBySelf());

        // Parcel round trip: write, rewind to position 0, then read back. Without the rewind the
        // read would start past the written data.
        MusicPlaybackTrack track = new MusicPlaybackTrack(7, "https://muzofond.fm/mp3/1001.mp3", 5, PlayerUtils.IdType.NA, 2);
        Parcel parcel = Parcel.obtain();
        track.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MusicPlaybackTrack copy = MusicPlaybackTrack.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(track, copy);
        assertEquals(PlayerUtils.IdType.NA, copy.mSourceType);
        assertEquals(track.mUrl, copy.mUrl);
    }

    private static boolean open(MainActivity a, int item, Class<? extends Fragment> screen) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return show(a, screen);
    }

    private static boolean show(MainActivity a, Class<? extends Fragment> screen) {
        // A screen counts as shown once its fragment is in the container and its list has laid out
        // at least one row.
        return Device.idle(() -> screen.isInstance(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                && list(a) != null && list(a).getChildCount() > 0, 20000);
    }

    /** Taps "Скачать" in the first row's menu; returns the row once its file carries the row's tags. */
    private static String download(MainActivity a, File base) {
        View row = list(a).getChildAt(0);
        // The file title.mp3 must end up tagged as artist | title; both values are read from the
        // row before the menu opens.
        String title = text(row, R.id.song_title);
        String tags = text(row, R.id.song_artist) + " | " + title;
        row.findViewById(R.id.item_popup).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The download item must be visible for this kind of row.
        assertTrue(menu.findItem(R.id.popup_download).isVisible());
        menu.performIdentifierAction(R.id.popup_download, 0);
        File file = new File(base, title + ".mp3");
        // The tags are the assertion message, so a timeout names the row.
        assertTrue(tags, Device.idle(() -> tags.equals(tags(file)), 20000));
        // Returned as title then artist, the order Device.rows gives, to compare with the Folders
        // list.
        return title + " | " + text(row, R.id.song_artist);
    }

    private static RecyclerView list(MainActivity a) {
        return a.findViewById(R.id.recyclerview);
    }

    private static List<String> titles(MainActivity a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(a).getChildCount(); i++) titles.add(text(list(a).getChildAt(i), R.id.song_title));
        return titles;
    }

    /** The one row whose visualizer is shown, else -1. */
    private static int marked(MainActivity a) {
        int marked = -1;
        for (int i = 0; i < list(a).getChildCount(); i++) {
            if (list(a).getChildAt(i).findViewById(R.id.visualizer).getVisibility() == View.VISIBLE) {
                // A second visible visualizer makes the result -1, the same as none.
                if (marked >= 0) return -1;
                marked = i;
            }
        }
        return marked;
    }

    private static String text(View view, int id) {
        // A null view or a missing id gives null, so this can be used in idle conditions before
        // the views exist.
        TextView text = view == null ? null : view.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    private static String tags(File file) {
        try {
            IMusicMetadata tags = new MyID3().read(file).getSimplified();
            return tags.getArtist() + " | " + tags.getSongTitle();
        } catch (Exception e) {
            // A file not yet written or not readable as ID3 gives null, so an idle condition keeps
            // waiting.
            return null;
        }
    }
}
