package com.norvetro.player.utils;

import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.norvetro.player.BuildConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {

    /**
     * The folder downloads are saved in; it is created when missing.
     */
    public static File getBaseFolder(Context context) {
        File folder = new File(Environment.getExternalStorageDirectory(), "TMP");
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    /**
     * The file DownloadService writes for this name: "<title>.mp3" in the base folder.
     */
    public static File getTrackFile(Context context, String title) {
        return new File(getBaseFolder(context), title + ".mp3");
    }

    public static boolean isVk(Context context) {
        return BuildConfig.FLAVOR.contains("vk");
    }

    public static boolean isMinus(Context context) {
        return BuildConfig.FLAVOR.contains("minus");
    }

    /**
     * The first non-loopback IPv4 address of this device, "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr.getHostAddress().indexOf(':') < 0) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Image options that show the given stub while loading, for an empty url and on failure.
     */
    public static DisplayImageOptions getOptions(int stubRes) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(stubRes)
                .showImageForEmptyUri(stubRes)
                .showImageOnFail(stubRes)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();
    }
}
