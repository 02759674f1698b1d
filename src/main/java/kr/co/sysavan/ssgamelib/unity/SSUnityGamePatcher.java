/*
 * A Unity-facing singleton that passes calls straight to the static SSGamePatcher API. It also
 * turns patcher events into named callbacks for the Unity side. initHandler switches the patcher
 * to Unity mode and registers a handler. The handler forwards each event, with its payload reduced
 * to a string, through unityCBHandler under the name stored in unityListener. Both should be set
 * before any patcher event arrives, since every forwarded callback dereferences unityCBHandler.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGamePatcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class SSUnityGamePatcher {
    /**
     * Passed as the first argument of every callFunc; it stays empty until setUnityListener is
     * called.
     */
    private String unityListener = "";
    private SSUnityCBHandler unityCBHandler;
    public static final SSUnityGamePatcher.Companion Companion = new SSUnityGamePatcher.Companion();
    private static SSUnityGamePatcher instance;

    public final String calcMD5(String path) {
        return SSGamePatcher.calcMD5(path);
    }

    public final String getListConfig() {
        return SSGamePatcher.getListConfig();
    }

    public final String getPatchFilePath(String url) {
        return SSGamePatcher.getPatchFilePath(url);
    }

    public final String getTextDataFromUrl(String url) {
        return SSGamePatcher.getTextDataFromUrl(url);
    }

    public final void initHandler() {
        SSGamePatcher.setUnityMode(true);
        SSGamePatcher.setUnityHandler(new SSGamePatcher.SSGamePatcherUnityHandler() {
            @Override
            public void onUnityPatchComplete() {
                // A completed patch also reports a full "100" progress before the completion
                // event, so the Unity side sees the bar finish.
                unityCBHandler.callFunc(unityListener, "onSSPatcherDownloadStatus", "100");
                unityCBHandler.callFunc(unityListener, "onSSPatcherPatchComplete", "");
            }

            @Override
            public void onUnityFirstTimeAppInstall() {
                unityCBHandler.callFunc(unityListener, "onSSPatcherFirstTimeAppInstall", "");
            }

            @Override
            public void onUnityCheckToBeUpdatedFileUnity(String jsonData) {
                unityCBHandler.callFunc(unityListener, "onSSPatcherCheckToBeUpdatedFileUnity", jsonData);
            }

            @Override
            public void onUnityEventPopupClosed(boolean isUpdateComplete) {
                // The boolean is sent as "1" for true and "0" for false.
                String value = "0";
                if (isUpdateComplete) {
                    value = "1";
                }

                unityCBHandler.callFunc(unityListener, "onSSPatcherEventPopupClosed", value);
            }

            @Override
            public void onUnityNotiDownloadStatus(int progress, int total) {
                // An unknown total (0) sends "0.0", which also keeps clear of a division by zero.
                // For example, progress 50 of total 200 sends "25.0".
                float value = total <= 0 ? 0.0F : (float)progress / (float)total * 100.0F;
                unityCBHandler.callFunc(unityListener, "onSSPatcherDownloadStatus", String.valueOf(value));
            }
        });
    }

    /**
     * Expects a JSON object such as {"cmsId":"a","appId":"b"}. A missing key is passed as "", and
     * Unity mode is switched on after the patcher is initialised.
     */
    public final void initPatcher(String param) {
        try {
            JSONObject jo = new JSONObject(param);
            String cmsId = jo.optString("cmsId", "");
            String appId = jo.optString("appId", "");
            SSGamePatcher.initPatcher(cmsId, appId);
            SSGamePatcher.setUnityMode(true);
        } catch (JSONException e) {
            // malformed parameters are ignored
        }

    }

    public final boolean isPatchFileExist(String url) {
        return SSGamePatcher.isPatchFileExist(url);
    }

    public final void resumeCheckToBeUpdatedFile(String jsonToBeFiltered) {
        SSGamePatcher.resumeCheckToBeUpdatedFile(jsonToBeFiltered);
    }

    public final void setUnityCBHandler(SSUnityGamePatcher.SSUnityCBHandler h) {
        this.unityCBHandler = h;
    }

    public final void setUnityListener(String l) {
        this.unityListener = l;
    }

    public final void setUnityMode(boolean bUse) {
        SSGamePatcher.setUnityMode(bUse);
    }

    public final void showEvents() {
        SSGamePatcher.showEvents();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The instance is created on the first call and the same one is returned afterwards.
         */
        public final SSUnityGamePatcher sharedInstance() {
            if(SSUnityGamePatcher.instance == null) {
                SSUnityGamePatcher.instance = new SSUnityGamePatcher();
            }

            return SSUnityGamePatcher.instance;
        }
    }
    public interface SSUnityCBHandler {
        /**
         * Receives the listener name, the event name, and a string payload that may be empty, a
         * number or JSON text.
         */
        void callFunc(String listener, String fucName, String jsonParam);
    }
}
