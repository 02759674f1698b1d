/*
 * Stand-in for the native Cocos2d-x game library "cocos2dcpp" (the game itself is not in this repo).
 * It implements every native callback the Java/Kotlin bridges declare by printing one line,
 * "[game] Class.method(args)", through Java's System.out, so runs and tests can read what the app
 * sends the game. SSGamePatcher.onCheckToBeUpdatedFile returns the list it is given.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>

static void say(JNIEnv *env, const char *line) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jfieldID outId = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, sys, outId);
    jclass ps = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, s);
}

/* Appends obj.toString() (or "null") to buf. */
static void add(JNIEnv *env, char *buf, size_t cap, jobject obj) {
    size_t n = strlen(buf);
    if (n > 0 && buf[n - 1] != '(') strncat(buf, ", ", cap - n - 1);
    if (obj == NULL) { strncat(buf, "null", cap - strlen(buf) - 1); return; }
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jstring s = (*env)->IsInstanceOf(env, obj, c) ? (jstring) obj : NULL;
    if (s == NULL) {
        jmethodID ts = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString", "()Ljava/lang/String;");
        s = (jstring) (*env)->CallObjectMethod(env, obj, ts);
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    strncat(buf, chars, cap - strlen(buf) - 1);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void addf(char *buf, size_t cap, const char *fmt, long long v) {
    size_t n = strlen(buf);
    char tmp[64];
    if (n > 0 && buf[n - 1] != '(') strncat(buf, ", ", cap - n - 1);
    snprintf(tmp, sizeof tmp, fmt, v);
    strncat(buf, tmp, cap - strlen(buf) - 1);
}

#define CAP 65536
#define BEGIN(name) char *b = malloc(CAP); snprintf(b, CAP, "[game] %s(", name)
#define STR(x) add(env, b, CAP, x)
#define INT(x) addf(b, CAP, "%lld", (long long) (x))
#define BOOL(x) addf(b, CAP, (x) ? "true" : "false", 0)
#define END() strncat(b, ")", CAP - strlen(b) - 1); say(env, b); free(b)

#define F(cls, m) Java_kr_co_sysavan_##cls##_##m

/* SSGameBoard, SSGameCoupon */
JNIEXPORT void JNICALL F(SSGameBoard, onSSGameBoardViewClose)(JNIEnv *env, jobject o) { BEGIN("SSGameBoard.onSSGameBoardViewClose"); END(); }
JNIEXPORT void JNICALL F(SSGameCoupon, onSSGameCouponRegister)(JNIEnv *env, jobject o, jboolean r, jstring id) { BEGIN("SSGameCoupon.onSSGameCouponRegister"); BOOL(r); STR(id); END(); }

/* SSGameContentProxy */
JNIEXPORT void JNICALL F(SSGameContentProxy, onSSGameContentProxyDownloadState)(JNIEnv *env, jobject o, jstring url, jlong got, jlong total, jint state) {
    BEGIN("SSGameContentProxy.onSSGameContentProxyDownloadState"); STR(url); INT(got); INT(total); INT(state); END();
}

/* SSGameIAP (underscores escape as _1) */
JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIAP_SSGameIAP_1PurchaseProductResult(JNIEnv *env, jobject o, jstring id, jint r) { BEGIN("SSGameIAP.SSGameIAP_PurchaseProductResult"); STR(id); INT(r); END(); }
JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIAP_SSGameIAP_1ProductInfoResult(JNIEnv *env, jobject o, jstring a, jstring b1, jstring c, jstring d, jstring e, jstring f) {
    BEGIN("SSGameIAP.SSGameIAP_ProductInfoResult"); STR(a); STR(b1); STR(c); STR(d); STR(e); STR(f); END();
}
JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIAP_SSGameIAP_1RestoreProductResult(JNIEnv *env, jobject o, jstring json, jint r) { BEGIN("SSGameIAP.SSGameIAP_RestoreProductResult"); STR(json); INT(r); END(); }

/* SSGameIServiceAPI */
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onEventList)(JNIEnv *env, jobject o, jboolean s, jstring d) { BEGIN("SSGameIServiceAPI.onEventList"); BOOL(s); STR(d); END(); }
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onCounter)(JNIEnv *env, jobject o, jboolean s, jstring k, jint c) { BEGIN("SSGameIServiceAPI.onCounter"); BOOL(s); STR(k); INT(c); END(); }
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onEventApply)(JNIEnv *env, jobject o, jboolean s, jint id, jint r) { BEGIN("SSGameIServiceAPI.onEventApply"); BOOL(s); INT(id); INT(r); END(); }
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onPlayerRegisterToRealm)(JNIEnv *env, jobject o, jboolean s, jboolean on) { BEGIN("SSGameIServiceAPI.onPlayerRegisterToRealm"); BOOL(s); BOOL(on); END(); }
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onPlayerRegisterToFacebook)(JNIEnv *env, jobject o, jboolean s, jboolean on) { BEGIN("SSGameIServiceAPI.onPlayerRegisterToFacebook"); BOOL(s); BOOL(on); END(); }
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onPlayerRegisterToKakao)(JNIEnv *env, jobject o, jboolean s, jboolean on) { BEGIN("SSGameIServiceAPI.onPlayerRegisterToKakao"); BOOL(s); BOOL(on); END(); }
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onPlayerGetMetaByKey)(JNIEnv *env, jobject o, jboolean s, jstring d) { BEGIN("SSGameIServiceAPI.onPlayerGetMetaByKey"); BOOL(s); STR(d); END(); }
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onPlayerGetMetaByFacebookId)(JNIEnv *env, jobject o, jboolean s, jstring d, jstring t) { BEGIN("SSGameIServiceAPI.onPlayerGetMetaByFacebookId"); BOOL(s); STR(d); STR(t); END(); }
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onPlayerGetMetaByKakaoId)(JNIEnv *env, jobject o, jboolean s, jstring d, jstring t) { BEGIN("SSGameIServiceAPI.onPlayerGetMetaByKakaoId"); BOOL(s); STR(d); STR(t); END(); }
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onPlayerSetMetaByKey)(JNIEnv *env, jobject o, jboolean s) { BEGIN("SSGameIServiceAPI.onPlayerSetMetaByKey"); BOOL(s); END(); }
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onPlayerClearMetaByKey)(JNIEnv *env, jobject o, jboolean s, jstring t) { BEGIN("SSGameIServiceAPI.onPlayerClearMetaByKey"); BOOL(s); STR(t); END(); }
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onPlayerSetMetaExtensionByKey)(JNIEnv *env, jobject o, jboolean s, jstring d, jstring t) { BEGIN("SSGameIServiceAPI.onPlayerSetMetaExtensionByKey"); BOOL(s); STR(d); STR(t); END(); }
JNIEXPORT void JNICALL F(SSGameIServiceAPI, onSendPaymentToKakao)(JNIEnv *env, jobject o, jboolean s) { BEGIN("SSGameIServiceAPI.onSendPaymentToKakao"); BOOL(s); END(); }

/* SSGameImagePicker, SSGameMediaPlayer, SSGameMsgBox */
JNIEXPORT void JNICALL F(SSGameImagePicker, onSSGameImagePickerResult)(JNIEnv *env, jobject o, jstring p) { BEGIN("SSGameImagePicker.onSSGameImagePickerResult"); STR(p); END(); }
JNIEXPORT void JNICALL F(SSGameMediaPlayer, onSSGameMediaPlayerPlayState)(JNIEnv *env, jobject o, jint s) { BEGIN("SSGameMediaPlayer.onSSGameMediaPlayerPlayState"); INT(s); END(); }
JNIEXPORT void JNICALL F(SSGameMsgBox, onSSGameMsgBoxResult)(JNIEnv *env, jobject o, jint seq, jint idx) { BEGIN("SSGameMsgBox.onSSGameMsgBoxResult"); INT(seq); INT(idx); END(); }
JNIEXPORT void JNICALL F(SSGameMsgBox, onSSGameMsgInputBoxResult)(JNIEnv *env, jobject o, jint seq, jint idx, jstring in) { BEGIN("SSGameMsgBox.onSSGameMsgInputBoxResult"); INT(seq); INT(idx); STR(in); END(); }

/* SSGamePatcher */
JNIEXPORT jstring JNICALL F(SSGamePatcher, onCheckToBeUpdatedFile)(JNIEnv *env, jobject o, jstring json) { BEGIN("SSGamePatcher.onCheckToBeUpdatedFile"); STR(json); END(); return json; }
JNIEXPORT void JNICALL F(SSGamePatcher, onEventPopupClosed)(JNIEnv *env, jobject o, jboolean c) { BEGIN("SSGamePatcher.onEventPopupClosed"); BOOL(c); END(); }
JNIEXPORT void JNICALL F(SSGamePatcher, onFirstTimeAppInstall)(JNIEnv *env, jobject o) { BEGIN("SSGamePatcher.onFirstTimeAppInstall"); END(); }
JNIEXPORT void JNICALL F(SSGamePatcher, onNotiDownloadStatus)(JNIEnv *env, jobject o, jint s, jint p) { BEGIN("SSGamePatcher.onNotiDownloadStatus"); INT(s); INT(p); END(); }
JNIEXPORT void JNICALL F(SSGamePatcher, onPatchComplete)(JNIEnv *env, jobject o) { BEGIN("SSGamePatcher.onPatchComplete"); END(); }

/* anicommon proxies */
JNIEXPORT void JNICALL F(anicommon_HostClientProxy, nativeSendMessageToClient)(JNIEnv *env, jobject o, jstring k, jstring m) { BEGIN("HostClientProxy.nativeSendMessageToClient"); STR(k); STR(m); END(); }
JNIEXPORT void JNICALL F(anicommon_MoviePlayerProxy, nativeNotifyOnMoviePlayerComplete)(JNIEnv *env, jobject o) { BEGIN("MoviePlayerProxy.nativeNotifyOnMoviePlayerComplete"); END(); }
JNIEXPORT void JNICALL F(anicommon_MoviePlayerProxy, nativeNotifyOnMoviePlayerError)(JNIEnv *env, jobject o) { BEGIN("MoviePlayerProxy.nativeNotifyOnMoviePlayerError"); END(); }
JNIEXPORT void JNICALL F(anicommon_MoviePlayerProxy, nativeNotifyOnPlayingInfo)(JNIEnv *env, jobject o, jboolean p, jint pos, jint d) { BEGIN("MoviePlayerProxy.nativeNotifyOnPlayingInfo"); BOOL(p); INT(pos); INT(d); END(); }
JNIEXPORT void JNICALL F(anicommon_MoviePlayerProxy, nativeNotifyOnPrepareComplete)(JNIEnv *env, jobject o, jboolean h, jint pos, jint d) { BEGIN("MoviePlayerProxy.nativeNotifyOnPrepareComplete"); BOOL(h); INT(pos); INT(d); END(); }
JNIEXPORT void JNICALL F(anicommon_MoviePlayerProxy, nativeNotifyOnScreenShotReceived)(JNIEnv *env, jobject o, jbyteArray data) {
    BEGIN("MoviePlayerProxy.nativeNotifyOnScreenShotReceived"); INT(data == NULL ? -1 : (*env)->GetArrayLength(env, data)); END();
}
JNIEXPORT void JNICALL F(anicommon_MembershipProxy, nativeSendMembershipResult)(JNIEnv *env, jobject o, jint t, jstring r) { BEGIN("MembershipProxy.nativeSendMembershipResult"); INT(t); STR(r); END(); }
JNIEXPORT void JNICALL F(anicommon_MembershipProxy, nativeSendOwnedItems)(JNIEnv *env, jobject o, jint t, jobject items) { BEGIN("MembershipProxy.nativeSendOwnedItems"); INT(t); STR(items); END(); }
JNIEXPORT void JNICALL F(anicommon_KidsLockProxy, nativeSendKidsLockResult)(JNIEnv *env, jobject o, jboolean s, jstring from) { BEGIN("KidsLockProxy.nativeSendKidsLockResult"); BOOL(s); STR(from); END(); }
JNIEXPORT void JNICALL F(anicommon_CameraProxy, nativeNotifyOnCameraProxyState)(JNIEnv *env, jobject o, jint s) { BEGIN("CameraProxy.nativeNotifyOnCameraProxyState"); INT(s); END(); }
JNIEXPORT void JNICALL F(anicommon_CameraProxy, nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete)(JNIEnv *env, jobject o, jstring p, jint r) { BEGIN("CameraProxy.nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete"); STR(p); INT(r); END(); }
JNIEXPORT void JNICALL F(anicommon_CameraProxy, nativeNotifyOnCameraProxyCaptureComplete)(JNIEnv *env, jobject o, jstring n, jboolean s, jstring p) { BEGIN("CameraProxy.nativeNotifyOnCameraProxyCaptureComplete"); STR(n); BOOL(s); STR(p); END(); }
