/*
 * Static helpers shared by the player screens: API-level checks, dialogs and intents that act on a
 * song's file or media store id, the IdType enum, and a Realm edit that removes one song from a
 * local playlist. removeFromPlaylist opens and closes its own Realm instance, so callers hold no
 * Realm state.
 */
package com.norvetro.player.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norvetro.player.adapters.BaseSongAdapter;
import com.norvetro.player.models.realm.RealmPlaylist;

import java.io.File;

import io.realm.Realm;

public class PlayerUtils {

    /**
     * Each check compares the running SDK level with a minimum. On API 22, isJellyBeanMR1 and
     * isLollipop are true, while isMarshmallow and isOreo are false.
     */
    public static boolean isJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static String getIPAddress(boolean useIPv4) {
        return Utils.getIPAddress(useIPv4);
    }

    /**
     * Asks before deleting the song's file; on yes the file is deleted and its row removed.
     */
    public static void showDeleteDialog(final Context context, final String title, final String patch,
                                        final BaseSongAdapter adapter, final int position) {
        new MaterialDialog.Builder(context)
                .title("Удалить трек?")
                .content(title)
                .positiveText("Удалить")
                .negativeText("Отменить")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Runs only on the positive button. The file at patch is deleted, then the
                        // adapter row at position is removed, so position must still point at that
                        // song when the user confirms.
                        new File(patch).delete();
                        adapter.removeSongAt(position);
                    }
                })
                .show();
    }

    /**
     * Shares the track with this media store id.
     */
    public static void shareTrack(final Context context, long id) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        // The stream is the media store content uri for this id, so id must be a MediaStore audio
        // row id.
        share.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        context.startActivity(Intent.createChooser(share, "Поделиться"));
    }

    /**
     * Hands the file to another app to edit it.
     */
    public static void shareTrackToEdit(final Context context, String patch, boolean send) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // A file uri is built from the path, and both read and write grants are added so the
        // chosen editor can change the file.
        intent.setDataAndType(Uri.fromFile(new File(patch)), "audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Редактировать"));
    }

    /**
     * The source a queue was started from; parcelled by its id.
     */
    public enum IdType {
        NA(0);

        public final int mId;

        IdType(final int id) {
            mId = id;
        }

        /**
         * Scans the values linearly. With only NA defined, id 0 returns NA and any other id throws
         * IllegalArgumentException.
         */
        public static IdType getTypeById(int id) {
            for (IdType type : values()) {
                if (type.mId == id) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unrecognized id: " + id);
        }
    }

    /**
     * Removes the stored copy of a song, found by its trackId, from a local playlist in one Realm
     * transaction. Nothing changes when no local playlist has that id.
     */
    public static void removeFromPlaylist(Context context, String trackId, String playlistId) {
        Realm realm = Realm.getDefaultInstance();
        // findFirst returns null when no playlist has this id, hence the early close and return.
        RealmPlaylist playlist = realm.where(RealmPlaylist.class).equalTo("id", playlistId).findFirst();
        if (playlist == null) {
            realm.close();
            return;
        }
        realm.beginTransaction();
        // Only the first copy whose trackId matches is removed; the break stops the scan, so a
        // duplicate copy stays in the list.
        for (int i = 0; i < playlist.songs.size(); i++) {
            if (playlist.songs.get(i).trackId.equals(trackId)) {
                playlist.songs.deleteFromRealm(i);
                break;
            }
        }
        // Commits even when no song matched, which then changes nothing. The instance is closed on
        // both paths.
        realm.commitTransaction();
        realm.close();
    }
}
