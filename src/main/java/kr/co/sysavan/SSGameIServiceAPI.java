/*
 * Most request methods hand their arguments and an anonymous listener to the
 * PatcherSettingsProvider singleton. When the listener fires, the result is wrapped in a Runnable
 * and passed to queueMessage, and the matching native on* method runs inside that Runnable. While
 * setQueueMessage has not supplied a queue, results are dropped. setActivity passes the Activity's
 * Application to the provider. Successful meta reads and meta-extension writes also store the
 * returned text, encrypted with defaultSeed, in one of two shared tables. playerGetLocalMetaByKey
 * reads that text back from info without asking the provider again.
 */
package kr.co.sysavan;

import android.app.Activity;

import java.util.Hashtable;

import kr.co.sysavan.common.AppInitializer;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.PatcherConfig;
import kr.co.sysavan.sspatcher.PropertyCrypto;

import org.json.JSONObject;

// Forwards native calls to the patcher API and posts the results back to native code through the queue message.

public final class SSGameIServiceAPI
{
	/**
	 * All state is static, so INSTANCE is needed only to reach the one instance method,
	 * clearLocalMeta.
	 */
	public static final SSGameIServiceAPI INSTANCE = new SSGameIServiceAPI();

	private SSGameIServiceAPI() {}

	/**
	 * Every listener below reads this field when its result arrives, not when the request is made;
	 * if it is null at that moment, the result is discarded.
	 */
	static private CommonGLQueueMessage queueMessage = null;
	static public void setQueueMessage(CommonGLQueueMessage in_queueMessage)
	{
		queueMessage = in_queueMessage;
	}
	public interface SSGameIServiceAPIQueueMessage extends CommonGLQueueMessage {}

	/**
	 * in_activity must not be null, because getApplication is called on it.
	 */
	static public void setActivity(Activity in_activity)
	{
		activity = in_activity;
		PatcherConfig.PatcherSettingsProvider.getInstance().setApplication(in_activity.getApplication());
	}

	static private Activity activity = null;

	/**
	 * The same seed goes to both encrypt and decrypt, so entries written by setEncryptVal
	 * round-trip through getDecryptVal.
	 */
	static private final String defaultSeed = "PLACEHOLDER_SEED";
	/**
	 * Filled by playerGetMetaByKey (under key) and playerSetMetaExtensionByKey (under getKey),
	 * read by playerGetLocalMetaByKey, and emptied by clearLocalMeta; Hashtable synchronizes each
	 * put and get.
	 */
	static private final Hashtable<String, Object> info = new Hashtable<>();
	/**
	 * Filled by playerGetMetaByFacebookId and playerGetMetaByKakaoId under their key argument, so
	 * the two share entries and a later result overwrites an earlier one for the same key.
	 */
	static private final Hashtable<String, Object> kakaoInfo = new Hashtable<>();

	static public void setEncryptVal(String k, String v, Hashtable<String, Object> info)
	{
		// If encrypt throws, the stack trace is printed and the empty string is stored, so k still
		// gets an entry; k must not be null, since Hashtable rejects null keys.
		String encstr = "";
		try {
			encstr = PropertyCrypto.KeyDigester.encrypt(SSGameIServiceAPI.defaultSeed, v);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		info.put(k, encstr);
	}

	/**
	 * Returns the empty string when k has no entry or when decrypt throws; otherwise returns
	 * whatever decrypt gives for the stored text.
	 */
	static public String getDecryptVal(String k, Hashtable<String, Object> info)
	{
		String ret = "";
		Object obj = info.get(k);
		if (obj != null) {
			String str = obj.toString();
			try {
				ret = PropertyCrypto.KeyDigester.decrypt(SSGameIServiceAPI.defaultSeed, str);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	static public void eventList(boolean addSuspended)
	{
		PatcherConfig.PatcherSettingsProvider.getInstance().getEventList(addSuspended, new PatcherConfig.EventListListener() {
			public void onSSApiEventList(boolean success, Object data)
			{
				// Null data, or data whose toString is null, becomes "{}", so native code never
				// receives null.
				final String fObj = data != null && data.toString() != null ? data.toString() : "{}";
				if (queueMessage != null) {
					queueMessage.run(new Runnable() {
						public void run()
						{
							onEventList(success, fObj);
						}
					});
				}

			}
		});

	}

	static native public void onEventList(boolean success, String data);

	static public native void onCounter(boolean success, String key, int count);

	/**
	 * Passing true adds 1 through setCounterDetail, with the two empty strings passed as is;
	 * passing false only reads the counter. Both paths finish in processCounter with the key the
	 * listener reports.
	 */
	static public void counter(String key, boolean increased)
	{
		if (increased) {
			PatcherConfig.PatcherSettingsProvider.getInstance().setCounterDetail(key, 1, "", "", new PatcherConfig.CounterSetListener() {
				public void onSSApiCounterDetailSet(boolean success, String key, Object data)
				{
					SSGameIServiceAPI.processCounter(success, key, data);
				}
			});
		}
		else {
			PatcherConfig.PatcherSettingsProvider.getInstance().getCounterDetail(key, new PatcherConfig.CounterGetListener() {
				public void onSSApiCounterDetailGet(boolean success, String key, Object data)
				{
					SSGameIServiceAPI.processCounter(success, key, data);
				}
			});
		}

	}
	
	/**
	 * ok needs both the patcher's success flag and a payload that parsed.
	 */
	static private void processCounter(boolean success, final String key, Object data)
    {
		// String.valueOf turns null data into the text "null", which JSONObject rejects, so
		// onCounter then gets ok false and count 0.
		final String fObj = String.valueOf(data);
		
		if (queueMessage != null)
        {
			queueMessage.run(new Runnable() {
                public void run()
                {
					int count = 0;
					boolean ok = false;
					try
                    {
						// Example: {"value":3} gives count 3 and ok true. {} gives count 0 but
						// still ok true when the call succeeded.
						count = (new JSONObject(fObj)).optInt("value", 0);
						// This runs only after parsing succeeds, so any throw leaves ok false.
						ok = success;
					}
					catch (Exception e) {}

					SSGameIServiceAPI.onCounter(ok, key, count);
				}
			});
		}
    }

	static native public void onEventApply(boolean success, int eventId, int result);

	static public void eventApply(int id)
	{
		// The copy lets the callback report which event the result code ret belongs to; ret is
		// passed on unchanged.
		final int eventId = id;
		PatcherConfig.PatcherSettingsProvider.getInstance().applyEvent(id, new PatcherConfig.EventAppliedListener() {
			public void onSSApiEventApplied(boolean success, int ret)
			{
				if (queueMessage != null) {
					final int fRet = ret;
					queueMessage.run(new Runnable() {
						public void run()
						{
							SSGameIServiceAPI.onEventApply(success, eventId, fRet);
						}
					});
				}

			}
		});
	}

	/**
	 * Empties info, after which playerGetLocalMetaByKey returns "" for every key until a fetch
	 * succeeds again.
	 */
	public void clearLocalMeta()
	{
		info.clear();
	}

	/**
	 * The three register methods share this shape and differ only in the provider call and the
	 * native callback; success and isOnline pass through as the listener gives them.
	 */
	static public void playerRegisterToRealm(final String realm)
	{
		PatcherConfig.PatcherSettingsProvider.getInstance().registerToRealm(realm, new PatcherConfig.RegisteredListener() {
			public void onSSApiPlayerRegistered(boolean success, boolean isOnline)
			{
				if (queueMessage != null) {
					queueMessage.run(new Runnable() {
						public void run()
						{
							SSGameIServiceAPI.onPlayerRegisterToRealm(success, isOnline);
						}
					});
				}

			}
		});
	}

	static native public void onPlayerRegisterToRealm(boolean success, boolean isOnline);

	static public boolean isLoggedIn()
	{
		// Logged in means the provider holds a player id that AppInitializer.isEmpty does not
		// treat as empty.
		return !AppInitializer.isEmpty(PatcherConfig.PatcherSettingsProvider.getInstance().getPlayerId());
	}

	static public void playerRegisterToFacebook(String realm, String userId, String accToken, String clientId)
	{
		PatcherConfig.PatcherSettingsProvider.getInstance().registerToFacebook(realm, userId, accToken, clientId, new PatcherConfig.RegisteredListener() {
			public void onSSApiPlayerRegistered(boolean success, boolean isOnline)
			{
				if (queueMessage != null) {
					queueMessage.run(new Runnable() {
						public void run()
						{
							SSGameIServiceAPI.onPlayerRegisterToFacebook(success, isOnline);
						}
					});
				}

			}
		});
	}

	static native public void onPlayerRegisterToFacebook(boolean success, boolean isOnline);

	static public void playerRegisterToKakao(String realm, String userId, String accToken, String clientId, String sdkVer)
	{
		PatcherConfig.PatcherSettingsProvider.getInstance().registerToKakao(realm, userId, accToken, clientId, sdkVer, new PatcherConfig.RegisteredListener() {
			public void onSSApiPlayerRegistered(boolean success, boolean isOnline)
			{
				if (queueMessage != null) {
					queueMessage.run(new Runnable() {
						public void run()
						{
							SSGameIServiceAPI.onPlayerRegisterToKakao(success, isOnline);
						}
					});
				}

			}
		});
	}

	static native public void onPlayerRegisterToKakao(boolean success, boolean isOnline);

	/**
	 * On success, the text (or "{}") is encrypted into info before the native callback runs in the
	 * same Runnable, so the callback can already read it with playerGetLocalMetaByKey(key). A
	 * failed read leaves any older cached value in place.
	 */
	static public void playerGetMetaByKey(final String key)
	{
		PatcherConfig.PatcherSettingsProvider.getInstance().getMeta(key, new PatcherConfig.MetaGetListener() {
			public void onSSApiPlayerGetMeta(boolean success, Object obj)
			{
				final String fObj = obj != null && obj.toString() != null ? obj.toString() : "{}";
				if (queueMessage != null) {
					queueMessage.run(new Runnable() {
						public void run()
						{
							if (success) {
								SSGameIServiceAPI.setEncryptVal(key, fObj, SSGameIServiceAPI.info);
							}

							SSGameIServiceAPI.onPlayerGetMetaByKey(success, fObj);
						}
					});
				}

			}
		});
	}

	static native public void onPlayerGetMetaByKey(boolean success, String data);

	/**
	 * Reads only the local cache, returning "" for keys never fetched successfully or cleared by
	 * clearLocalMeta.
	 */
	static public String playerGetLocalMetaByKey(String key)
	{
		return getDecryptVal(key, info);
	}

	/**
	 * Results are cached in kakaoInfo, not info, so playerGetLocalMetaByKey does not see them. The
	 * listener's own getKey parameter shadows the argument, so the tag native code gets is the one
	 * the provider reports.
	 */
	static public void playerGetMetaByFacebookId(final String id, String accToken, final String key, final String getKey)
	{
		PatcherConfig.PatcherSettingsProvider.getInstance().getMetaByFacebookId(id, accToken, key, getKey, new PatcherConfig.ConnectMetaListener() {
			public void onSSApiPlayerGetMetaByConnectId(boolean success, Object obj, String getKey)
			{
				final String fObj = obj != null && obj.toString() != null ? obj.toString() : "{}";
				if (queueMessage != null) {
					queueMessage.run(new Runnable() {
						public void run()
						{
							if (success) {
								SSGameIServiceAPI.setEncryptVal(key, fObj, SSGameIServiceAPI.kakaoInfo);
							}

							SSGameIServiceAPI.onPlayerGetMetaByFacebookId(success, fObj, getKey);
						}
					});
				}

			}
		});
	}

	static native public void onPlayerGetMetaByFacebookId(boolean success, String data, String tag);

	/**
	 * Same flow as playerGetMetaByFacebookId, writing to the same kakaoInfo table.
	 */
	static public void playerGetMetaByKakaoId(final String id, String accToken, final String key, final String getKey)
	{
		PatcherConfig.PatcherSettingsProvider.getInstance().getMetaByKakaoId(id, accToken, key, getKey, new PatcherConfig.ConnectMetaListener() {
			public void onSSApiPlayerGetMetaByConnectId(boolean success, Object obj, String getKey)
			{
				final String fObj = obj != null && obj.toString() != null ? obj.toString() : "{}";
				if (queueMessage != null) {
					queueMessage.run(new Runnable() {
						public void run()
						{
							if (success) {
								SSGameIServiceAPI.setEncryptVal(key, fObj, SSGameIServiceAPI.kakaoInfo);
							}

							SSGameIServiceAPI.onPlayerGetMetaByKakaoId(success, fObj, getKey);
						}
					});
				}

			}
		});
	}

	static native public void onPlayerGetMetaByKakaoId(boolean success, String data, String tag);

	/**
	 * info is not updated here, so after a successful write the cached value for key stays as last
	 * fetched until playerGetMetaByKey runs again.
	 */
	static public void playerSetMetaByKey(String key, String value)
	{
		PatcherConfig.PatcherSettingsProvider.getInstance().setMeta(key, value, new PatcherConfig.MetaSetListener() {
			public void onSSApiPlayerSetMeta(boolean success)
			{
				if (queueMessage != null) {
					queueMessage.run(new Runnable() {
						public void run()
						{
							SSGameIServiceAPI.onPlayerSetMetaByKey(success);
						}
					});
				}

			}
		});
	}

	static native public void onPlayerSetMetaByKey(boolean success);

	/**
	 * As in the connected-id lookups, the listener's getKey shadows the argument; info is left
	 * untouched.
	 */
	static public void playerClearMetaByKey(String key, final String getKey)
	{
		PatcherConfig.PatcherSettingsProvider.getInstance().clearMeta(key, getKey, new PatcherConfig.ClearMetaListener() {
			public void onSSApiPlayerClearMeta(boolean success, String getKey)
			{
				if (queueMessage != null) {
					queueMessage.run(new Runnable() {
						public void run()
						{
							SSGameIServiceAPI.onPlayerClearMetaByKey(success, getKey);
						}
					});
				}

			}
		});
	}

	static native public void onPlayerClearMetaByKey(boolean success, String tag);

	/**
	 * On success the response is cached under getKey, not key. The listener's tag parameter
	 * shadows the tag argument, so native code receives the tag the provider reports.
	 */
	static public void playerSetMetaExtensionByKey(String key, String value, String tag, final String getKey, String oper)
	{
		PatcherConfig.PatcherSettingsProvider.getInstance().setMetaExtension(key, value, tag, getKey, oper, new PatcherConfig.MetaExtensionListener() {
			public void onSSApiPlayerSetMetaExtension(boolean success, Object obj, String tag)
			{
				final String fObj = obj != null && obj.toString() != null ? obj.toString() : "{}";
				if (queueMessage != null) {
					queueMessage.run(new Runnable() {
						public void run()
						{
							if (success) {
								SSGameIServiceAPI.setEncryptVal(getKey, fObj, SSGameIServiceAPI.info);
							}

							SSGameIServiceAPI.onPlayerSetMetaExtensionByKey(success, fObj, tag);
						}
					});
				}

			}
		});
	}

	static native public void onPlayerSetMetaExtensionByKey(boolean success, String data, String tag);

	/**
	 * This only forwards to the provider; info and kakaoInfo keep their entries.
	 */
	static public void playerLogout()
	{
		PatcherConfig.PatcherSettingsProvider.getInstance().logout();
	}

	static public String getPlayerName()
	{
		return PatcherConfig.PatcherSettingsProvider.getInstance().getPlayerName();
	}

	static public void sendPaymentToKakao(String userId, String clientId, String platform, String os, String price, String currency, String countryIso)
	{
		// price and the other values go to the provider as strings, unchanged; only the success
		// flag comes back to native code.
		PatcherConfig.PatcherSettingsProvider.getInstance().sendPaymentToKakao(userId, clientId, platform, os, price, currency, countryIso, new PatcherConfig.SendPaymentListener() {
			public void onSSApiConnectkakaoSendPayment(boolean success)
			{
				if (queueMessage != null) {
					queueMessage.run(new Runnable() {
						public void run()
						{
							SSGameIServiceAPI.onSendPaymentToKakao(success);
						}
					});
				}

			}
		});
	}

	static native public void onSendPaymentToKakao(boolean success);
}
