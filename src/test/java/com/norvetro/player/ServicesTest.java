package com.norvetro.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Environment;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.activities.SettingsActivity;
import com.norvetro.player.adapters.SongsFolderAdapter;
import com.norvetro.player.adapters.SongsListAdapter;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.Utils;
import com.norvetro.stub.sites.SilentMp3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ServicesTest extends Device {

    /**
     * Overrides onPurchase without calling super, so tests read purchases to see how many times a
     * purchase was recognised.
     */
    public static class Paid extends MainActivity {
        int purchases;

        @Override
        public void onPurchase() {
            purchases++;
        }
    }

    // The settings screen from the app-info screen's intent, the theme engine's status bar,
    // the lock-screen switch in the service
    @Test
    public void settingsReachThemeAndService() throws Exception {
        // ACTION_APPLICATION_PREFERENCES restricted to this package must resolve to
        // SettingsActivity, so the manifest declares that intent filter for it.
        Intent preferences = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(Device.app().getPackageName());
        ResolveInfo handler = Device.app().getPackageManager().resolveActivity(preferences, 0);
        assertEquals(SettingsActivity.class.getName(), handler.activityInfo.name);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                preferences.setClass(Device.app(), SettingsActivity.class)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The result of this wait is not checked; the key list below is what is asserted.
        Device.idle(() -> list.getChildCount() == 4, 10000);
        List<String> keys = new ArrayList<>();
        // Keys are collected in position order, which is why the taps below use position 2 for
        // colored_status_bar and position 0 for show_albumart_lockscreen.
        for (int i = 0; i < list.getChildCount(); i++) keys.add(((Preference) list.getItemAtPosition(i)).getKey());
        assertEquals(Arrays.asList("show_albumart_lockscreen", "toggle_xposed_trackselector", "colored_status_bar", "colored_nav_bar"), keys);

        assertNotEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        tap(list, 2);
        // Tapping colored_status_bar turns it off: the bar becomes black and the theme engine
        // reports false for "dark_theme".
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        assertFalse(com.afollestad.appthemeengine.Config.coloredStatusBar(activity, "dark_theme"));

        tap(list, 0);
        // The first tap on show_albumart_lockscreen is expected to start MusicService. The flag
        // then reads false, and a second tap sets it to true.
        assertTrue(Device.idle(() -> Device.service(MusicService.class) != null, 10000));
        assertFalse(lockscreen());
        tap(list, 0);
        // Lets the change reach the service before the flag is read.
        Device.idle(300);
        assertTrue(lockscreen());
    }

    // The purchase check at start, a finished purchase, a recorded one, then none owned again
    @Test
    public void billingTurnsAdsOff() {
        Paid unpaid = startPaid();
        // The activity has bound at least one service by the time it is set up.
        assertFalse(shadowOf(Device.app()).getBoundServiceConnections().isEmpty());
        Device.idle(1500);
        assertTrue(App.getInstance().isShowAd());
        assertEquals(0, unpaid.purchases);
        // Request code 1234 with RESPONSE_CODE 1 leaves ads on. RESPONSE_CODE 0 turns them off and
        // calls onPurchase exactly once.
        unpaid.onActivityResult(1234, 0, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(App.getInstance().isShowAd());
        unpaid.onActivityResult(1234, 0, new Intent().putExtra("RESPONSE_CODE", 0));
        assertFalse(App.getInstance().isShowAd());
        assertEquals(1, unpaid.purchases);

        // Turned back on by hand, so the next start must turn ads off from the recorded "no_ads"
        // purchase alone.
        App.getInstance().setShowAd(true);
        Device.billing.recordPurchaseForTest("no_ads");
        Paid paid = startPaid();
        assertTrue(Device.idle(() -> !App.getInstance().isShowAd(), 10000));
        assertEquals(1, paid.purchases);

        // After Device.setUp, the next start finds no purchase: ads come back on and onPurchase is
        // never called.
        Device.setUp();
        Paid lapsed = startPaid();
        assertTrue(Device.idle(() -> App.getInstance().isShowAd(), 10000));
        assertEquals(0, lapsed.purchases);
    }

    // A cast session shows the mini controller, rows are cast and served on 8080 while it runs:
    // a streamed row as a redirect to its link, a local one as its file
    @Test
    public void castSession() throws Exception {
        // One MP3 in Music gives the Songs screen one folder with one song, which the waits below
        // count.
        File mp3 = new File(Environment.getExternalStorageDirectory(), "Music/cast.mp3");
        mp3.getParentFile().mkdirs();
        Files.write(mp3.toPath(), SilentMp3.bytes());
        MainActivity activity = Device.startMain().get();
        View screen = activity.findViewById(R.id.fragment_container);
        assertTrue(Device.idle(() -> !Device.rows(screen).isEmpty(), 30000));
        View mini = activity.findViewById(R.id.castMiniController);
        assertEquals(View.GONE, mini.getVisibility());

        CastSession session = new CastSession();
        CastContext.getSharedInstance(activity).getSessionManager().startSession(session);
        assertEquals(View.VISIBLE, mini.getVisibility());
        // Cast content ids are this device's IP, port 8080, /song?id= and the song's id.
        String base = "http://" + Utils.getIPAddress(true) + ":8080/song?id=";

        RecyclerView search = list(screen);
        search.getChildAt(0).performClick();
        Song found = ((SongsListAdapter) search.getAdapter()).getSongIds()[0];
        String streamed = session.getRemoteMediaClient().getMediaInfo().getContentId();
        assertEquals(base + found.id, streamed);
        // A streamed song's address answers with a redirect whose Location is the song's own URL.
        // connect does not follow redirects, so the header can be read.
        assertEquals(found.getUrl(), connect(streamed).getHeaderField("Location"));

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_songs, 0);
        assertTrue(Device.idle(() -> list(screen).getAdapter() instanceof SongsFolderAdapter && list(screen).getChildCount() == 1, 10000));
        RecyclerView folders = list(screen);
        folders.getChildAt(0).performClick();
        // A one-element array lets the lambda pass back the nested list it found.
        RecyclerView[] songs = new RecyclerView[1];
        assertTrue(Device.idle(() -> {
            // Searches inside the expanded folder row for its own list of songs.
            songs[0] = list(folders.getChildAt(0));
            return songs[0] != null && songs[0].getChildCount() == 1;
        }, 10000));
        songs[0].getChildAt(0).performClick();
        Song local = ((SongsListAdapter) songs[0].getAdapter()).getSongIds()[0];
        String address = session.getRemoteMediaClient().getMediaInfo().getContentId();
        assertEquals(base + local.id, address);
        String path = address.substring(address.indexOf("/song"));
        // A local song is served as the exact bytes of its file.
        assertArrayEquals(Files.readAllBytes(mp3.toPath()), fetch(path));

        CastContext.getSharedInstance(activity).getSessionManager().endCurrentSession(true);
        assertEquals(View.GONE, mini.getVisibility());
        // Once the session has ended, the request must fail with IOException. Reaching fail means
        // the server still answered.
        try {
            fetch(path);
            fail("the song server runs after the session ended");
        } catch (IOException expected) {
        }
    }

    // PermissionsHelper's rule through MainActivity's storage request: one denied or an empty answer refuses
    @Test
    public void storagePartlyOrNotAnswered() {
        // Two answers: one permission granted and one denied, and an empty result. Each must make
        // the activity finish.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, {}};
        for (int[] answer : answers) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // For the empty answer the permission array is also empty, which is how the platform
            // reports an interrupted request.
            activity.onRequestPermissionsResult(request.requestCode,
                    answer.length == 0 ? new String[0] : request.requestedPermissions, answer);
            assertTrue(activity.isFinishing());
        }
    }

    private static Paid startPaid() {
        // Setup runs the start-up purchase check before the permissions are answered.
        Paid activity = Robolectric.buildActivity(Paid.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Device.answerPermissions(activity, true);
        return activity;
    }

    private static void tap(ListView list, int position) {
        // Passes the child view, its position and the adapter's id, the same values a real click
        // gives. The rows must already be laid out.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static boolean lockscreen() throws Exception {
        // Reads MusicService's private field from the running service. If Device.service returns
        // null, getBoolean throws NullPointerException for this instance field.
        java.lang.reflect.Field flag = MusicService.class.getDeclaredField("mShowAlbumArtOnLockscreen");
        flag.setAccessible(true);
        return flag.getBoolean(Device.service(MusicService.class));
    }

    /**
     * Depth-first search that returns the first RecyclerView at or under view, or null. A view
     * that is not a ViewGroup ends its branch.
     */
    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The song server's answer for the address's /song path, on 127.0.0.1, its redirects not followed. */
    private static HttpURLConnection connect(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080"
                + address.substring(address.indexOf("/song"))).openConnection(Proxy.NO_PROXY);
        // Without this the redirect would be followed and the Location header lost.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * Reads the whole body. A refused connection or an error status throws IOException, which
     * castSession expects after the session ends.
     */
    private static byte[] fetch(String path) throws IOException {
        try (InputStream in = connect(path).getInputStream()) {
            return in.readAllBytes();
        }
    }
}
