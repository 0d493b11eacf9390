// Stand-in for io.realm.Realm (Realm Java, io.realm:realm-android-library), whose native library
// and bytecode transformer do not run on this JVM. Only the members the app uses. The objects live
// in memory, shared by every instance, and are written as JSON to the configuration's file on each
// commit, after which the change listeners of all open instances are called.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    // Objects by class name; null until the first instance of the default configuration opens.
    private static Map<String, List<RealmModel>> store;
    private static final List<Realm> openInstances = new ArrayList<>();
    private static final Gson gson = new Gson();

    private final List<RealmChangeListener<Realm>> listeners = new ArrayList<>();

    private Realm() {
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
        store = null;
        openInstances.clear();
    }

    public static synchronized Realm getDefaultInstance() {
        if (store == null)
            store = load(defaultConfiguration);
        Realm realm = new Realm();
        openInstances.add(realm);
        return realm;
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        listeners.remove(listener);
    }

    public void close() {
        synchronized (Realm.class) {
            openInstances.remove(this);
        }
    }

    // Objects are changed in place; the transaction is made durable by commitTransaction.
    public void beginTransaction() {
    }

    /**
     * There is no check that a transaction is open, where Realm throws IllegalStateException; each
     * commit here rewrites the whole file from every stored object.
     */
    public void commitTransaction() {
        List<Realm> instances;
        synchronized (Realm.class) {
            save(defaultConfiguration);
            instances = new ArrayList<>(openInstances);
        }
        for (Realm realm : instances)
            for (RealmChangeListener<Realm> listener : new ArrayList<>(realm.listeners))
                listener.onChange(realm);
    }

    /**
     * There is no check for an open write transaction, unlike Realm, whose createObject throws
     * IllegalStateException outside one.
     */
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        try {
            E object = clazz.newInstance();
            table(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, table(clazz));
    }

    static synchronized List<RealmModel> table(Class<?> clazz) {
        List<RealmModel> table = store.get(clazz.getName());
        if (table == null) {
            table = new ArrayList<>();
            store.put(clazz.getName(), table);
        }
        return table;
    }

    private static Map<String, List<RealmModel>> load(RealmConfiguration configuration) {
        Map<String, List<RealmModel>> objects = new LinkedHashMap<>();
        if (!configuration.file.exists())
            return objects;
        try (Reader reader = new InputStreamReader(new FileInputStream(configuration.file), "UTF-8")) {
            JsonObject json = gson.fromJson(reader, JsonObject.class);
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                Class<?> clazz = Class.forName(entry.getKey());
                List<RealmModel> table = new ArrayList<>();
                for (JsonElement element : entry.getValue().getAsJsonArray())
                    table.add((RealmModel) gson.fromJson(element, clazz));
                objects.put(entry.getKey(), table);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return objects;
    }

    private static void save(RealmConfiguration configuration) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, List<RealmModel>> entry : store.entrySet())
            json.add(entry.getKey(), gson.toJsonTree(entry.getValue()));
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(configuration.file), "UTF-8")) {
            gson.toJson(json, writer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
