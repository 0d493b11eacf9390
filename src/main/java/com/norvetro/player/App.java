/*
 * Sets up process-wide services once when the application starts: analytics, the image loader, the
 * permissions helper, the Realm database, the dark theme, and an HTTP stack that other code
 * reaches through static getters. onCreate stores the instance first and then builds the network
 * pieces as a chain in which each step reads the static field the previous step wrote: disk cache,
 * OkHttp client, Retrofit, then the API proxy. Until onCreate has run, getInstance and
 * getRetrofitApi both return null. A boolean in the default shared preferences decides whether
 * showAds displays an ad.
 */
package com.norvetro.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.afollestad.appthemeengine.ATE;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.norvetro.player.permissions.PermissionsHelper;
import com.norvetro.player.rest.RetrofitApi;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class App extends MultiDexApplication {

    /**
     * Assigned in onCreate and static, so it stays reachable for the life of the process.
     */
    private static App mInstance;

    private SharedPreferences preferences;

    private static OkHttpClient mOkHttpClient;
    private static Cache mCache;
    private static Retrofit mRetrofit;
    private static RetrofitApi mRetrofitApi;

    public static synchronized App getInstance() {
        return mInstance;
    }

    public boolean isShowAd() {
        // An absent key reads as true, so ads are shown until setShowAd(false) has been stored.
        return preferences.getBoolean("showAdd", true);
    }

    public void setShowAd(boolean isShowAd) {
        // apply writes to disk asynchronously, but the in-memory value is visible to isShowAd at
        // once.
        preferences.edit().putBoolean("showAdd", isShowAd).apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup so that getInstance returns this object to code reached
        // from the steps below.
        mInstance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex)).build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);

        initImageLoader(this);

        L.writeLogs(false);
        L.disableLogging();
        L.writeDebugLogs(false);

        PermissionsHelper.init(this);
        // Realm.init has to run before a RealmConfiguration is built.
        Realm.init(this);
        // When the stored schema no longer matches the model classes, the database file is deleted
        // and recreated empty instead of being migrated, so the records it held are lost.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(realmConfiguration);

        ATE.config(this, "dark_theme")
                .activityTheme(R.style.AppThemeDark)
                .coloredActionBar(false)
                .primaryColorRes(R.color.colorPrimaryDarkTheme)
                .primaryColorDarkRes(R.color.colorPrimaryDarkDarkTheme)
                .accentColorRes(R.color.colorAccentDarkTheme)
                .coloredNavigationBar(true)
                .usingMaterialDialogs(true)
                .commit();

        // Order matters: each call reads the static field set by the call before it, and
        // reordering would pass null along the chain.
        provideHttpCache();
        provideOkhttpClient();
        provideRetrofit();
        provideRetrofitApi();
    }

    public void showAds() {
        if (isShowAd()) StartAppAd.showAd(this);
    }

    public static void initImageLoader(Context context) {
        // RGB_565 stores 2 bytes per pixel instead of the 4 that ARGB_8888 uses, and it drops
        // transparency; the stub image is shown while loading, and resetting the view clears an
        // old image from a reused view.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showStubImage(R.mipmap.music_note_white)
                .resetViewBeforeLoading()
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Thread priority is NORM_PRIORITY - 2, which is 3. LIFO loads the newest requests first,
        // and only one size of each image is kept in the memory cache. Disk files are named by the
        // MD5 hash of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    private void provideHttpCache() {
        // 10 * 1024 * 1024 = 10,485,760 bytes in the app's cache directory, which the system may
        // clear.
        mCache = new Cache(getApplicationContext().getCacheDir(),
                10 * 1024 * 1024);
    }

    private void provideOkhttpClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Requests are logged only in a debug build.
        loggingInterceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cache(mCache);
        builder.addInterceptor(loggingInterceptor);
        // Redirects are not followed, so a 3xx response reaches the caller as it is.
        builder.followRedirects(false);

        mOkHttpClient = builder.build();
    }

    private void provideRetrofit() {
        // Retrofit asks converter factories in the order they were added, so String and primitive
        // bodies are taken by the scalars converter as raw text, and every other type goes to
        // Gson.
        mRetrofit = new Retrofit.Builder()
                .baseUrl("https://muzofond.fm")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(mOkHttpClient)
                .build();
    }

    /**
     * Reads mRetrofit, so it must run after provideRetrofit.
     */
    private static void provideRetrofitApi() {
        mRetrofitApi = mRetrofit.create(RetrofitApi.class);
    }

    public static RetrofitApi getRetrofitApi() {
        return mRetrofitApi;
    }
}
