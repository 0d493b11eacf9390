// Stand-in for the device's media provider (MediaStore, authority "media") under Robolectric,
// where it is empty: lists the MP3 files under external storage with their ID3 tags as the
// device's media scanner would. Test side only, not part of the app; register it with
// Robolectric.buildContentProvider(MediaStoreStub.class).create("media").
package com.norvetro.stub.sites;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers a query on the audio media with SQL over a table of the MP3 files found (again on every
 * query). Title and artist come from the ID3v2 tag, else ID3v1; without a title the file name
 * stands in, without an artist "&lt;unknown&gt;". A file keeps its _id.
 */
public class MediaStoreStub extends ContentProvider {

    private static final Map<String, Long> IDS = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE audio (_id INTEGER, _data TEXT, title TEXT, title_key TEXT, artist TEXT,"
                    + " artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER, track INTEGER, is_music INTEGER)");
            List<File> files = new ArrayList<>();
            collect(Environment.getExternalStorageDirectory(), files);
            for (File file : files) db.insert("audio", null, row(file));
            try (Cursor from = db.query("audio", projection, selection, selectionArgs, null, null, sortOrder)) {
                MatrixCursor to = new MatrixCursor(from.getColumnNames());
                while (from.moveToNext()) {
                    Object[] values = new Object[from.getColumnCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = from.getType(i) == Cursor.FIELD_TYPE_INTEGER ? from.getLong(i) : from.getString(i);
                    }
                    to.addRow(values);
                }
                return to;
            }
        } finally {
            db.close();
        }
    }

    private static void collect(File dir, List<File> into) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) collect(f, into);
            else if (f.getName().endsWith(".mp3")) into.add(f);
        }
    }

    private static ContentValues row(File file) {
        String title = null, artist = null;
        long duration = 0;
        try {
            Mp3File mp3 = new Mp3File(file);
            duration = mp3.getLengthInMilliseconds();
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tag != null) {
                title = tag.getTitle();
                artist = tag.getArtist();
            }
        } catch (Exception e) {
            // The scanner still lists a file it cannot read, by its name.
        }
        String name = file.getName();
        if (title == null || title.isEmpty()) title = name.substring(0, name.length() - 4);
        if (artist == null || artist.isEmpty()) artist = "<unknown>";
        ContentValues v = new ContentValues();
        v.put("_id", IDS.computeIfAbsent(file.getAbsolutePath(), k -> IDS.size() + 1L));
        v.put("_data", file.getAbsolutePath());
        v.put("title", title);
        v.put("title_key", title.toLowerCase());
        v.put("artist", artist);
        v.put("duration", duration);
        v.put("is_music", 1);
        return v;
    }

    @Override
    public String getType(Uri uri) {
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
