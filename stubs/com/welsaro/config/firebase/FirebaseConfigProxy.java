/*
 * Stand-in for the Firebase Remote Config proxy (the Firebase Remote Config service is not
 * served). It serves the values of a local JSON file, <files dir>/remote_config.json, an object
 * of key to number or string; a key missing there gives the caller's default.
 */
package com.welsaro.config.firebase;

import android.content.Context;
import android.os.Bundle;

import com.welsaro.base.config.ConfigListener;
import com.welsaro.base.config.ConfigProxy;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseConfigProxy implements ConfigProxy {
    public static final String FILE_NAME = "remote_config.json";

    private final List<ConfigListener> listeners = new CopyOnWriteArrayList<>();
    private File file;
    private JSONObject values = new JSONObject();

    @Override
    public void init(Context context, Bundle extras) {
        file = new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
        load();
    }

    @Override
    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Long getLong(String key) {
        Object value = values.opt(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return null;
    }

    @Override
    public String getString(String key) {
        return values.has(key) ? values.optString(key) : null;
    }

    /** A fetch: the file is read again and the listeners are told. */
    @Override
    public void setFetchInterval(long foregroundInterval, long backgroundInterval) {
        load();
        for (ConfigListener listener : listeners) {
            listener.onConfigChanged();
        }
    }

    @Override
    public void release() {
        listeners.clear();
    }

    private void load() {
        try {
            values = file.exists()
                    ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    : new JSONObject();
        } catch (IOException | JSONException e) {
            values = new JSONObject();
        }
    }
}
