// Stand-in for the device's media provider (MediaStore, authority "media") under Robolectric,
// where it is empty: lists a folder's MP3 files with their ID3 tags as the device's media scanner
// would. Test side only, not part of the app; register it with
// Robolectric.buildContentProvider(MediaStoreStub.class).create("media").
package com.norvetro.stub.sites;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers queries on {@code content://media/external/audio/media} (and {@code .../media/<id>})
 * with any projection, selection and sort order, as SQL over a table of the MP3 files found
 * (recursively) in the folder: by default the external storage directory, or the one given to
 * {@link #setFolder(File)}. The folder is read again on every query, so new downloads show up.
 * Columns: _id, _data, _display_name, _size, mime_type, title, title_key, artist, artist_key,
 * artist_id, album, album_key, album_id, album_artist, composer, duration (ms), track, year,
 * date_added, date_modified (s), is_music, is_podcast, is_ringtone, is_alarm, is_notification,
 * bookmark, bucket_id, bucket_display_name. Title and artist come from the ID3v2 tag, else
 * ID3v1; without a title the file name stands in, without an artist "&lt;unknown&gt;", without an
 * album the folder's name, as the media scanner does. Other URIs answer null; nothing can be
 * inserted, changed or deleted.
 */
public class MediaStoreStub extends ContentProvider {

    private static volatile File folder;
    private static final Map<String, Long> IDS = new ConcurrentHashMap<>();
    private static final Map<String, Long> KEYS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private static final String[] COLUMNS = {
            "_id INTEGER", "_data TEXT", "_display_name TEXT", "_size INTEGER", "mime_type TEXT",
            "title TEXT", "title_key TEXT", "artist TEXT", "artist_key TEXT", "artist_id INTEGER",
            "album TEXT", "album_key TEXT", "album_id INTEGER", "album_artist TEXT", "composer TEXT",
            "duration INTEGER", "track INTEGER", "year INTEGER", "date_added INTEGER",
            "date_modified INTEGER", "is_music INTEGER", "is_podcast INTEGER", "is_ringtone INTEGER",
            "is_alarm INTEGER", "is_notification INTEGER", "bookmark INTEGER", "bucket_id INTEGER",
            "bucket_display_name TEXT"
    };

    /** The folder to list; null goes back to the external storage directory. */
    public static void setFolder(File dir) {
        folder = dir;
    }

    public static File getFolder() {
        File dir = folder;
        return dir != null ? dir : Environment.getExternalStorageDirectory();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"external".equals(segments.get(0)) || !"audio".equals(segments.get(1))
                || !"media".equals(segments.get(2))) {
            return null;
        }
        if (segments.size() > 3) {
            selection = DatabaseUtils.concatenateWhere("_id=" + Long.parseLong(segments.get(3)), selection);
        }
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            StringBuilder create = new StringBuilder("CREATE TABLE audio (");
            for (int i = 0; i < COLUMNS.length; i++) {
                if (i > 0) create.append(',');
                create.append(COLUMNS[i]);
            }
            db.execSQL(create.append(')').toString());
            for (File file : scan()) {
                db.insert("audio", null, row(file));
            }
            Cursor result = db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
            try {
                return copy(result);
            } finally {
                result.close();
            }
        } finally {
            db.close();
        }
    }

    private static MatrixCursor copy(Cursor from) {
        MatrixCursor to = new MatrixCursor(from.getColumnNames(), from.getCount());
        while (from.moveToNext()) {
            Object[] values = new Object[from.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                switch (from.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER: values[i] = from.getLong(i); break;
                    case Cursor.FIELD_TYPE_FLOAT: values[i] = from.getDouble(i); break;
                    case Cursor.FIELD_TYPE_STRING: values[i] = from.getString(i); break;
                    case Cursor.FIELD_TYPE_BLOB: values[i] = from.getBlob(i); break;
                    default: values[i] = null;
                }
            }
            to.addRow(values);
        }
        return to;
    }

    private static List<File> scan() {
        List<File> found = new ArrayList<>();
        collect(getFolder(), found);
        Collections.sort(found);
        return found;
    }

    private static void collect(File dir, List<File> into) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) collect(f, into);
            else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".mp3")) into.add(f);
        }
    }

    private static ContentValues row(File file) {
        String title = null, artist = null, album = null, albumArtist = null, composer = null;
        String track = null, year = null;
        long duration = 0;
        try {
            Mp3File mp3 = new Mp3File(file);
            duration = mp3.getLengthInMilliseconds();
            if (mp3.hasId3v2Tag()) {
                ID3v2 tag = mp3.getId3v2Tag();
                title = tag.getTitle();
                artist = tag.getArtist();
                album = tag.getAlbum();
                albumArtist = tag.getAlbumArtist();
                composer = tag.getComposer();
                track = tag.getTrack();
                year = tag.getYear();
            }
            if (mp3.hasId3v1Tag()) {
                ID3v1 tag = mp3.getId3v1Tag();
                if (empty(title)) title = tag.getTitle();
                if (empty(artist)) artist = tag.getArtist();
                if (empty(album)) album = tag.getAlbum();
                if (empty(track)) track = tag.getTrack();
                if (empty(year)) year = tag.getYear();
            }
        } catch (Exception e) {
            // The scanner still lists a file it cannot read, by its name.
        }
        String name = file.getName();
        String parent = file.getAbsoluteFile().getParentFile().getName();
        if (empty(title)) title = name.substring(0, name.lastIndexOf('.'));
        if (empty(artist)) artist = "<unknown>";
        if (empty(album)) album = parent;

        ContentValues v = new ContentValues();
        v.put("_id", id(IDS, path(file)));
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", name);
        v.put("_size", file.length());
        v.put("mime_type", "audio/mpeg");
        v.put("title", title);
        v.put("title_key", title.toLowerCase(Locale.ROOT));
        v.put("artist", artist);
        v.put("artist_key", artist.toLowerCase(Locale.ROOT));
        v.put("artist_id", id(KEYS, "artist:" + artist));
        v.put("album", album);
        v.put("album_key", album.toLowerCase(Locale.ROOT));
        v.put("album_id", id(KEYS, "album:" + album));
        v.put("album_artist", albumArtist);
        v.put("composer", composer);
        v.put("duration", duration);
        v.put("track", number(track));
        v.put("year", number(year));
        v.put("date_added", file.lastModified() / 1000);
        v.put("date_modified", file.lastModified() / 1000);
        v.put("is_music", 1);
        v.put("is_podcast", 0);
        v.put("is_ringtone", 0);
        v.put("is_alarm", 0);
        v.put("is_notification", 0);
        v.put("bookmark", 0);
        v.put("bucket_id", (long) file.getAbsoluteFile().getParent().toLowerCase(Locale.ROOT).hashCode());
        v.put("bucket_display_name", parent);
        return v;
    }

    private static long id(Map<String, Long> ids, String key) {
        Long id = ids.get(key);
        if (id == null) {
            synchronized (ids) {
                id = ids.get(key);
                if (id == null) {
                    id = NEXT_ID.getAndIncrement();
                    ids.put(key, id);
                }
            }
        }
        return id;
    }

    private static String path(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /** "3/12" gives 3; no number gives 0. */
    private static int number(String s) {
        if (s == null) return 0;
        StringBuilder digits = new StringBuilder();
        for (char c : s.trim().toCharArray()) {
            if (!Character.isDigit(c)) break;
            digits.append(c);
        }
        return digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 3 && "audio".equals(segments.get(1)) && "media".equals(segments.get(2))) {
            return segments.size() > 3 ? "vnd.android.cursor.item/audio" : "vnd.android.cursor.dir/audio";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
