package kr.co.sysavan.pinkfongid.membership.data.source.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage backed by one private SharedPreferences file. Writes use apply(), so they
 * reach disk asynchronously, while a read right after a write already sees the new value in
 * memory.
 */
public final class PreferenceStorage implements Storage {
    private static final String STORAGE_NAME = "awesome_membership_storage";
    private final Context context;
    private final SharedPreferences pref;

    public PreferenceStorage(Context context) {
        this.context = context;
        // The application context keeps this object from holding an Activity.
        this.pref = context.getApplicationContext().getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void setLong(String tag, long value) {
        this.pref.edit().putLong(tag, value).apply();
    }

    @Override
    public void setString(String tag, String value) {
        // Passing null as the value removes the key, so a later getString returns the default.
        this.pref.edit().putString(tag, value).apply();
    }

    @Override
    public void setBoolean(String tag, boolean value) {
        this.pref.edit().putBoolean(tag, value).apply();
    }

    @Override
    public long getLong(String tag, long defaultValue) {
        return this.pref.getLong(tag, defaultValue);
    }

    @Override
    public String getString(String tag, String defaultValue) {
        return this.pref.getString(tag, defaultValue);
    }

    @Override
    public boolean getBoolean(String tag, boolean defaultValue) {
        return this.pref.getBoolean(tag, defaultValue);
    }
}
