/*
 * Concrete game activity: it turns on immersive mode before super.onCreate, keeps the screen on
 * after it, then wires the host proxies. New intents are handled by the base class and then
 * stored. getEnvJson reports the CMS id, package name and store name.
 */
package kr.co.sysavan.whoamianimals;

import android.content.Intent;
import android.os.Bundle;

import kr.co.sysavan.sspatcher.MarketLauncher;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameActivity extends BaseGameActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        useImmersiveMode();

        super.onCreate(savedInstanceState);

        useKeepScreenOn();

        initHostProxies();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The base class acts on purchaseopen first; setIntent then makes later getIntent calls
        // return this newest intent.
        setIntent(intent);
    }

    @Override
    protected JSONObject getEnvJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmsid", AppSetup.CMSID);
            obj.put("marketid", AppSetup.INSTANCE.getPackageName());
            obj.put("publishstore", MarketLauncher.marketName(MarketLauncher.findMarket(AppSetup.CMSID)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

}
