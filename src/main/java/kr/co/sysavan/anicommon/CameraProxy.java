/*
 * Connects native code to the Android camera and photo-album features through static methods.
 * startCamera, endCamera, switchFace and capture are posted to the main thread and act on one
 * shared CameraHelper, which startCamera creates and endCamera clears. setPlaceHolder supplies the
 * parent view and application context, setQueueMessage the queue back to native code, and
 * initCamera the rectangle that startCamera passes on. States and results return through
 * queueMessage to the native notify methods and are dropped when no queue is set.
 * registerToPhotoAlbum saves an image to the shared photo collection on the calling thread and
 * reports the outcome the same way.
 */
package kr.co.sysavan.anicommon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSFileHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public final class CameraProxy {

    public static final String TAG = "CameraProxy";
    public static final CameraProxy INSTANCE = new CameraProxy();
    public static final int CAMERAPROXY_STATE_NONE = 1;
    public static final int CAMERAPROXY_STATE_WAITING_START = 2;
    public static final int CAMERAPROXY_STATE_READY = 3;
    public static final int CAMERAPROXY_STATE_WAITING_CAPTURE = 4;
    public static final int CAMERAPROXY_STATE_SHUTTERED = 5;
    public static final int CAMERAPROXY_STATE_ERROR_IOS_PERMISSION_DENIED = 6;
    public static final int CAMERAPROXY_STATE_ERROR_UNKNOWN = 7;
    public static final int CAMERAPROXY_STATE_ERROR_ANDROID_PERMISSION_DENIED = 8;
    /**
     * registerToPhotoAlbum reports SUCCESS or, for any failure, ERROR_UNKNOWN.
     */
    public static final int CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_SUCCESS = 0;
    public static final int CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_ACCESS_DENIED_IOS = 1;
    public static final int CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN = 2;
    /**
     * Main-thread handler that receives every camera request and the media scan used below API 29.
     */
    public static Handler gHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak, so this static does not keep the view group alive; once it is gone, initCamera and
     * startCamera do nothing.
     */
    private static WeakReference<ViewGroup> placeHolder = new WeakReference(null);
    private static CommonGLQueueMessage queueMessage;
    /**
     * There is at most one helper: startCamera refuses to create a second, and endCamera clears
     * it.
     */
    private static CameraHelper cameraHelper;
    /**
     * Camera area in placeholder pixels, set by initCamera and passed to the helper by
     * startCamera; null until initCamera runs with a placeholder.
     */
    public static RectF gCameraRect;
    public static boolean gStartFaceCameraStart;
    /**
     * Application context from setPlaceHolder, used by registerToPhotoAlbum; null until
     * setPlaceHolder runs.
     */
    public static Context gAppContext;

    private CameraProxy() {
    }

    /**
     * Forwards state unchanged to native code through the queue; without a queue the call is
     * dropped.
     */
    public static final void notifyCameraProxyState(final int state) {
        if (queueMessage != null) {
            CommonGLQueueMessage glQueue = queueMessage;
            glQueue.run((Runnable) (new Runnable() {
                public final void run() {
                    CameraProxy.nativeNotifyOnCameraProxyState(state);
                }
            }));
        }

    }

    public static final native void nativeNotifyOnCameraProxyState(int state);

    public static final native void nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(
            String path, int result);

    public static final native void nativeNotifyOnCameraProxyCaptureComplete(
            String jpgFileName, boolean success, String savedPath);

    /**
     * vg must not be null because its context is read at once. Only the application context is
     * kept in gAppContext, not the view's own context.
     */
    public static final void setPlaceHolder(ViewGroup vg) {
        placeHolder = new WeakReference(vg);
        Context context = vg.getContext();
        gAppContext = context.getApplicationContext();
    }

    public static final void setQueueMessage(CommonGLQueueMessage glQueue) {
        queueMessage = glQueue;
    }

    /**
     * Runs on the main thread and switches the GL surface to translucent first, even when no
     * placeholder is set. A second call without endCamera in between throws IllegalStateException
     * on the main thread.
     */
    public static final void startCamera() {
        gHandler.post(
                (Runnable) (new Runnable() {
                    public final void run() {
                        Cocos2dxGLSurfaceView.setFormatTranslucent();
                        ViewGroup vg = (ViewGroup) CameraProxy.placeHolder.get();
                        if (vg != null) {
                            boolean noHelper = cameraHelper == null;

                            if (!noHelper) {
                                throw new IllegalStateException("Check failed.");
                            } else {
                                cameraHelper = new CameraHelper();
                                CameraHelper helper = cameraHelper;
                                if (helper != null) {
                                    helper.init(vg, CameraProxy.gCameraRect,
                                              CameraProxy.gStartFaceCameraStart, (
                                                      new CameraHelper.OnCameraHelperListener() {
                                                          // Relays each capture result to native code on the
                                                          // queue, unchanged; a result that arrives while no
                                                          // queue is set is lost.
                                                          @Override
                                                          public void onCaptureComplete(
                                                                  final String jpgFileName,
                                                                  final boolean success,
                                                                  final String savedPath) {
                                                              CommonGLQueueMessage glQueue =
                                                                      CameraProxy.queueMessage;
                                                              if (glQueue != null) {
                                                                  Runnable notifyTask =
                                                                          (Runnable) (new Runnable() {
                                                                              public final void run() {
                                                                                  CameraProxy.nativeNotifyOnCameraProxyCaptureComplete(
                                                                                          jpgFileName,
                                                                                          success,
                                                                                          savedPath);
                                                                              }
                                                                          });
                                                                  glQueue.run(notifyTask);
                                                              }

                                                          }
                                                      }));
                                }

                                // The helper is resumed right after init with the same call that
                                // the static relayOnResume makes.
                                helper = cameraHelper;
                                if (helper != null) {
                                    helper.relayOnResume();
                                }

                            }
                        }
                    }
                }));
    }

    /**
     * Converts fractions of the placeholder into pixels. For example, a 1080x1920 placeholder with
     * 0.1, 0.2, 0.8, 0.5 gives (108, 384, 972, 1344). Before the placeholder is laid out its size
     * is 0 and the rectangle is all zeros. Without a placeholder, the earlier rectangle and flag
     * stay as they were.
     */
    public static final void initCamera(float rateLeft, float rateTop, float rateWidth,
            float rateHeight, boolean startFaceCamera) {
        ViewGroup vg = (ViewGroup) placeHolder.get();
        if (vg != null) {
            RectF rect = new RectF((float) vg.getWidth() * rateLeft, (float) vg.getHeight() * rateTop,
                                   (float) vg.getWidth() * (rateLeft + rateWidth),
                                   (float) vg.getHeight() * (rateTop + rateHeight));
            gCameraRect = rect;
            gStartFaceCameraStart = startFaceCamera;
        }

    }

    /**
     * Makes the GL surface opaque, stops and releases the helper, then clears it so that
     * startCamera may run again. It also removes every child view from the placeholder, not only
     * the camera's.
     */
    public static final void endCamera() {
        gHandler.post((Runnable) (new Runnable() {
            public final void run() {
                Cocos2dxGLSurfaceView.setFormatOpaque();
                CameraHelper helper = CameraProxy.cameraHelper;
                if (helper != null) {
                    helper.stopCamera();
                    helper.release();
                }

                CameraProxy.cameraHelper = null;
                ViewGroup vg = (ViewGroup) CameraProxy.placeHolder.get();
                if (vg != null) {
                    vg.removeAllViews();
                }

            }
        }));
    }

    /**
     * Does nothing when no camera is started.
     */
    public static final void switchFace() {
        gHandler.post((Runnable) (new Runnable() {
            public final void run() {
                CameraHelper helper = CameraProxy.cameraHelper;
                if (helper != null) {
                    helper.switchCamera();
                }

            }
        }));
    }

    /**
     * Passes jpgFileName to the helper as given; does nothing when no camera is started.
     */
    public static final void capture(final String jpgFileName) {
        gHandler.post((Runnable) (new Runnable() {
            public final void run() {
                CameraHelper helper = CameraProxy.cameraHelper;
                if (helper != null) {
                    helper.capture(jpgFileName);
                }

            }
        }));
    }

    /**
     * Adds the image at path to the shared photo collection under folderName, named from the
     * current milliseconds and the original file name, e.g. <millis>_shot.jpg. Runs on the calling
     * thread. An IOException from the output stream goes to the caller with no notification.
     */
    public static final void registerToPhotoAlbum(String path, String folderName) throws IOException {
        File file = new File(path);
        String fileName = file.getName();
        String displayName = System.currentTimeMillis() + "_" + fileName;
        Bitmap bmp = BitmapFactory.decodeFile(path);
        // From API 29 the file is decoded and re-encoded at JPEG quality 100 into a MediaStore
        // entry under Pictures/folderName, so the stored image is a new encoding. Without
        // gAppContext, nothing is written or reported.
        if (Build.VERSION.SDK_INT >= 29) {
            Context context = gAppContext;
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("_display_name", displayName);
                values.put("mime_type", "image/jpeg");
                values.put("relative_path", Environment.DIRECTORY_PICTURES + File.separator + folderName);

                // A file that doesn't decode adds no entry and reports 2.
                Uri itemUri = bmp == null ? null :
                        resolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), values);
                if (itemUri != null) {
                    OutputStream os = resolver.openOutputStream(itemUri);
                    if (os != null) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        os.flush();
                        os.close();
                    }
                }

                // Reports the original path with SUCCESS whenever an entry was inserted, even if
                // no output stream opened.
                if (queueMessage != null) {
                    CommonGLQueueMessage glQueue = queueMessage;
                    glQueue.run((Runnable) (new Runnable() {
                        public final void run() {
                            CameraProxy.nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(
                                    path, itemUri != null ? CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_SUCCESS : CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN);
                        }
                    }));
                }
            }
        } else {
            // Below API 29 the file is copied with SSFileHelper.copyFile into DCIM/folderName and
            // then handed to the media scanner.
            File rootFolder = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folderName);
            rootFolder.mkdirs();
            fileName = (new File(path)).getName();
            displayName = System.currentTimeMillis() + "_" + fileName;
            File newFile = new File(rootFolder, displayName);
            boolean isOK = SSFileHelper.copyFile(newFile, new File(path));
            if (isOK) {
                // Starts the scan on the main thread. Its result decides the reported code, and
                // the reported path is the scanned copy's, not the original.
                gHandler.post((Runnable) (new Runnable() {
                    public final void run() {
                        MediaScannerConnection.scanFile(
                                CameraProxy.gAppContext, new String[] {newFile.getAbsolutePath()}, (String[]) null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public final void onScanCompleted(String scannedPath, Uri uri) {
                                        boolean scanned = uri != null;
                                        if (CameraProxy.queueMessage != null) {
                                            CommonGLQueueMessage glQueue =
                                                    CameraProxy.queueMessage;
                                            glQueue.run((Runnable) (new Runnable() {
                                                public final void run() {
                                                    CameraProxy.nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(
                                                            scannedPath, scanned ? CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_SUCCESS : CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN);
                                                }
                                            }));
                                        }

                                    }
                                });
                    }
                }));
            } else {
                // A failed copy reports the original path with ERROR_UNKNOWN.
                CommonGLQueueMessage glQueue = queueMessage;
                if (glQueue != null) {
                    glQueue.run((Runnable) (new Runnable() {
                        public final void run() {
                            CameraProxy.nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(
                                    path, CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN);
                        }
                    }));
                }
            }
        }

    }

    /**
     * Pause and resume are forwarded only while a camera is started.
     */
    public static final void relayOnPause() {
        CameraHelper helper = cameraHelper;
        if (helper != null) {
            helper.relayOnPause();
        }

    }

    public static final void relayOnResume() {
        CameraHelper helper = cameraHelper;
        if (helper != null) {
            // Restores the translucent format that startCamera set; this happens only when a
            // helper exists.
            Cocos2dxGLSurfaceView.setFormatTranslucent();
            helper.relayOnResume();
        }

    }
}
