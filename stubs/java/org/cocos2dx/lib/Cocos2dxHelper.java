package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x engine's helper. The engine's audio is not rebuilt, so the volumes
 * the host sets go nowhere.
 */
public class Cocos2dxHelper {
    public static void setEffectsVolume(float volume) {
    }

    public static void setBackgroundMusicVolume(float volume) {
    }
}
