/*
 * Each setter stores a value under a tag, and each getter takes a default for the caller to fall
 * back on.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local;

/**
 * Typed key-value storage that outlives the process.
 */
public interface Storage {
    void setLong(String tag, long value);

    void setString(String tag, String value);

    void setBoolean(String tag, boolean value);

    long getLong(String tag, long defaultValue);

    String getString(String tag, String defaultValue);

    boolean getBoolean(String tag, boolean defaultValue);
}
