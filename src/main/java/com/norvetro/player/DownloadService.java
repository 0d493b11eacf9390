/*
 * Downloads audio files in the background and saves each one as an MP3 in the app's base folder,
 * running one AsyncTask per start command in parallel on the thread pool. Each task posts its own
 * notification and updates it with size and percentage about once a second while broadcasting the
 * same progress. It then cancels the notification when the data is in and writes the artist and
 * title into the file's ID3 tag. The running counter is raised in onStartCommand and lowered in
 * onPostExecute, both on the main thread, and the service stops itself when it reaches zero.
 */
package com.norvetro.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.graphics.Palette;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvetro.player.models.Download;
import com.norvetro.player.utils.NavigationUtils;
import com.norvetro.player.utils.PlayerUtils;
import com.norvetro.player.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class DownloadService extends Service {

    /**
     * On Android 8.0 and later this channel is created with low importance, so progress updates
     * make no sound.
     */
    public static final String CHANNEL_ID = "norvetro_channel_02";

    private SharedPreferences preferences;
    private NotificationManagerCompat notificationManager;

    /**
     * Set when the first download of this service instance starts, then reused as the time of
     * every later download notification.
     */
    private long mNotificationPostTime = 0;

    private String cookie;

    // Downloads started and not yet finished; the service stops itself when the last one ends.
    private int running;

    // The notification ids of the downloads started here.
    private final Set<Integer> notificationIds = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = NotificationManagerCompat.from(this);
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0, so older versions skip this.
        if (PlayerUtils.isOreo()) {
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "TMP", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // An ad may be shown at each start, depending on App.isShowAd.
        App.getInstance().showAds();

        String artist = intent.getStringExtra("artist");
        String name = intent.getStringExtra("name");
        String url = intent.getStringExtra("url");
        // Kept in a field only until the task constructor below copies it.
        cookie = intent.getStringExtra("cookie");

        DownloadTask downloadTask = new DownloadTask(this, artist, name, url);
        // Raised and later lowered on the main thread, so the counter needs no lock.
        running++;
        // THREAD_POOL_EXECUTOR lets several downloads run at the same time, where execute() would
        // run them one after another.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // If the process is killed while downloads run, their intents are delivered again and
        // those downloads start over.
        return START_REDELIVER_INTENT;
    }

    /**
     * One download: the notification is set up on the main thread, the transfer and tagging run in
     * the background, and the counter is lowered at the end.
     */
    public class DownloadTask extends AsyncTask<Void, Download, Boolean> {
        private Context context;
        private String artist, name, url, cookie;
        /**
         * folder/name.mp3; the name may contain path parts, which doInBackground checks before
         * writing.
         */
        File file;
        private File folder;
        private int id;

        private NotificationCompat.Builder builder;

        public DownloadTask(Context context, String artist, String name, String url) {
            this.artist = artist;
            this.name = name;
            this.url = url;
            // The cookie of this start command, before a later one replaces the service's.
            this.cookie = DownloadService.this.cookie;
            this.context = context;
            this.folder = Utils.getBaseFolder(context);
            this.file = new File(folder, name + ".mp3");
            // The task's hash code serves as its notification id, and the same id is used for
            // every progress update and for the cancel.
            id = hashCode();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Intent intent = NavigationUtils.getNowPlayingIntent(context);
            // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
            // reused and its extras are replaced.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Loaded synchronously on the main thread; the result may be null, which the colour
            // step below allows for.
            Bitmap icon = ImageLoader.getInstance().loadImageSync("drawable://" + R.mipmap.ic_launcher);

            if (mNotificationPostTime == 0) mNotificationPostTime = System.currentTimeMillis();
            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_download)
                    .setLargeIcon(icon)
                    .setContentIntent(pIntent)
                    .setContentTitle(name)
                    .setWhen(mNotificationPostTime);
            if (PlayerUtils.isJellyBeanMR1()) builder.setShowWhen(false);
            if (PlayerUtils.isLollipop()) builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            // Takes the vibrant colour of the launcher icon and falls back to the fixed colour
            // when the palette has no vibrant swatch.
            if (icon != null && PlayerUtils.isLollipop())
                builder.setColor(Palette.from(icon).generate().getVibrantColor(Color.parseColor("#403f4d")));
            if (PlayerUtils.isOreo()) builder.setColorized(true);

            Notification notification = builder.build();
            notificationManager.notify(id, notification);
            // Recorded so that onTaskRemoved can cancel it.
            notificationIds.add(id);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only the last task to finish stops the service.
            if (--running == 0) stopSelf();
        }

        @Override
        @SuppressLint("SetWorldReadable")
        protected Boolean doInBackground(Void... params) {
            InputStream input = null;
            OutputStream output = null;
            try {
                // Canonical paths resolve ".." and links, so a name such as "../x" that lands
                // outside the folder is rejected. The separator is appended so that a sibling
                // folder whose name only starts with the folder's name does not pass.
                String folderPath = folder.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                if (!filePath.startsWith(folderPath + File.separator)) {
                    throw new IOException("Invalid file name: " + name);
                }
                URL url = new URL(this.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (cookie != null) {
                    Log.e("tr", "cookie set");
                    connection.addRequestProperty("Cookie", cookie);
                }
                connection.setConnectTimeout(5000);
                connection.connect();

                int bytesRead;
                byte[] buffer = new byte[4096];

                // -1 when the server sends no length.
                long fileSize = connection.getContentLength();

                input = new BufferedInputStream(connection.getInputStream(), 8192);
                output = new FileOutputStream(file);

                long total = 0;

                // i counts seconds, and an update goes out once elapsed time passes 1000 * i ms.
                // If a read returns at 3,500 ms while i is 1, one update is sent and i becomes 2,
                // so the next read after 2,000 ms sends another.
                int i = 1;
                long startTime = System.currentTimeMillis();

                while ((bytesRead = input.read(buffer)) != -1) {
                    total += bytesRead;

                    // The total is truncated to whole MB (5,242,880 bytes gives 5, and -1 gives
                    // 0). The done part is rounded, so 2,621,440 bytes, which is 2.5 MB, gives 3.
                    int totalFileSize = ((int) (fileSize / Math.pow(1024, 2)));
                    double totalSize = Math.round(total / Math.pow(1024, 2));

                    // For example, 2,621,440 * 100 / 5,242,880 gives 50. getContentLength returns
                    // -1 when the server sends no length, and progress then stays 0.
                    int progress = fileSize > 0 ? (int) ((total * 100) / fileSize) : 0;

                    long currentTime = System.currentTimeMillis() - startTime;

                    // A fresh object on each read; only the ones that are sent get the current
                    // size and progress.
                    Download download = new Download();
                    download.setTotalFileSize(totalFileSize);

                    // update the notification about once a second
                    if (currentTime > 1000 * i) {
                        download.setCurrentFileSize((int) totalSize);
                        download.setProgress(progress);
                        sendNotification(download, id, builder);
                        i++;
                    }
                    output.write(buffer, 0, bytesRead);
                }

                // Broadcasts 100 % and removes the notification before the streams are closed and
                // the tag is written.
                onDownloadComplete(id);

                output.flush();
                output.close();
                input.close();

                // Reads the existing tags and merges in the artist and title. A tag write error is
                // only printed, and the task still returns true.
                MusicMetadataSet src_set = new MyID3().read(file);
                MusicMetadata metadata = new MusicMetadata("merged");
                metadata.setArtist(artist);
                metadata.setSongTitle(name);
                try {
                    new MyID3().update(file, src_set, metadata);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ID3WriteException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // Reached on a rejected path, a connection error or a failed read or write.
                e.printStackTrace();
                // A failed read or write still lets go of the connection and the file.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
                // onPostExecute ignores the result, so failure and success both just lower the
                // counter.
                return false;
            }
            return true;
        }
    }

    /**
     * Reuses the task's builder, so the title, icons and colour stay while the progress bar and
     * text change; the same progress also goes out as a broadcast.
     */
    private void sendNotification(Download download, int id, NotificationCompat.Builder builder) {
        sendIntent(download);
        builder.setProgress(100, download.getProgress(), false);
        // Shows the sizes computed above, for example "Загрузка 3/5 MB".
        builder.setContentText("Загрузка " + download.getCurrentFileSize() + "/" + download.getTotalFileSize() + " MB");
        notificationManager.notify(id, builder.build());
    }

    private void sendIntent(Download download) {
        // Receivers pick the update up by the action "message_progress" and read the Download from
        // the "download" extra.
        Intent intent = new Intent("message_progress");
        intent.putExtra("download", download);
        sendBroadcast(intent);
    }

    private void onDownloadComplete(int id) {
        // Carries only progress 100, with no sizes.
        Download download = new Download();
        download.setProgress(100);
        sendIntent(download);
        notificationManager.cancel(id);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The set is never shrunk, so this also cancels ids of downloads that already finished.
        for (int id : notificationIds) notificationManager.cancel(id);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }
}
