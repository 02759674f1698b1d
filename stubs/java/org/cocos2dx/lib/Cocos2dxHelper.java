package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x engine's helper (the engine's audio is not rebuilt): it keeps the
 * volumes the host sets.
 */
public class Cocos2dxHelper {
    private static float effectsVolume = 1f;
    private static float backgroundMusicVolume = 1f;

    public static void setEffectsVolume(float volume) {
        effectsVolume = volume;
    }

    public static void setBackgroundMusicVolume(float volume) {
        backgroundMusicVolume = volume;
    }
}
