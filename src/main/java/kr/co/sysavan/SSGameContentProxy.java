/*
 * Downloads content files into an app-specific folder and reports progress and results to native
 * code through a shared message queue. Each URL is mapped to a local path by
 * SSGamePatcher.convertUrlToLocalPath. The same string is the key of the running-task table, so
 * download, cancelDownload and the file queries all agree on one name per URL. setApplication must
 * be called first: without an Application the root path is empty and download starts no task.
 * Every state report passes a DownloadState ordinal to the native
 * onSSGameContentProxyDownloadState.
 */
package kr.co.sysavan;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSDownloadTask;
import kr.co.sysavan.sspatcher.Patcher;
import kr.co.sysavan.sspatcher.SSFileHelper;

public final class SSGameContentProxy {

    public static final SSGameContentProxy INSTANCE = new SSGameContentProxy();

    private SSGameContentProxy() {
    }

    /*
     *
     * 컨텐츠를 다운로드 폴더관련.
     *
     */

    // 앱 전용 외부 다운로드 폴더를 쓰고, 없으면 내부 폴더를 쓴다.
    public final static String makeRootPath() {

        // Prefers the external Downloads folder, falls back to internal files when external
        // storage is unavailable, and returns an empty string when no Application is set.
        File baseFolder = app != null ? app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) : null;
        if (baseFolder == null) {
            baseFolder = app != null ? app.getFilesDir() : null;
        }
        return baseFolder != null ? baseFolder.getAbsolutePath() : "";
    }

    private static Application app;

    public static final void setApplication(Application application) {
        app = application;
    }

    public final void setApp(Application application) {
        app = application;
    }

    public final Application getApp() {
        return app;
    }

    public final static boolean checkFreeSpace(long needSize) {

        // The free space must be strictly greater than the need, so 500 bytes free against a need
        // of 500 gives false.
        long freeSize = getFreeSpace() - needSize;
        return freeSize > 0;
    }

    public final static long getFreeSpace() {

        File path = new File(makeRootPath());
        return SSFileHelper.getUsableSpace(path);
    }

    /**
     *
     * 파일의 경로 관련
     *
     */
    public final static String getFilePathFromUrl(String url) {

        var basePath = makeRootPath();
        // The join adds a slash and the replace below collapses doubles; for example, root /r with
        // local path /a/b first gives /r//a/b, then /r/a/b.
        basePath = basePath + "/";
        basePath = basePath + SSGamePatcher.convertUrlToLocalPath(url);

        // 슬러쉬가 두개 들어간 경우를 하나로 바꾼다.
        basePath = basePath.replace("//", "/");

        return basePath;
    }

    public final static int getDonwloadedSize(String url) {

        var filepath = getFilePathFromUrl(url);
        File f = new File(filepath);
        // Returns 0 when nothing, or a directory, sits at the mapped path; the long length is
        // narrowed to int.
        if (f.isFile() && f.exists()) {
            return (int) f.length();
        }

        return 0;
    }

    /**
     * Passed to each new task as its progress maximum; it is 100 unless changed.
     */
    private static int callbackFrequency = 100;
    public static final void setHandlerCallbackFrequency(int frequency)
    {
        callbackFrequency = frequency;
    }
    public final int getCallbackFrequency()
    {
        return callbackFrequency;
    }
    public final void setCallbackFrequency(int frequency)
    {
        callbackFrequency = frequency;
    }

    private static CommonGLQueueMessage commonQueueMessage;

    public interface SSGameContentProxyQueueMessage extends CommonGLQueueMessage {
    }

    public static final void setQueueMessage(CommonGLQueueMessage q) {
        commonQueueMessage = q;
    }

    public final CommonGLQueueMessage getCommonQueueMessage()
    {
        return commonQueueMessage;
    }

    public final void setCommonQueueMessage(CommonGLQueueMessage q)
    {
        commonQueueMessage = q;
    }

    public final static int getContentSize(String url) {

        String filepath = getFilePathFromUrl(url);
        File f = new File(filepath);
        if (f.isFile() && f.exists()) {
            return (int) f.length();
        }
        return 0;
    }

    public final static boolean deleteFile(String url) {

        String filepath = getFilePathFromUrl(url);
        File file = new File(filepath);
        if (file.exists()) {
            return file.delete();
        }

        return false;
    }

    /**
     * Entries are added just before exec and removed by the receiver once a report is anything
     * other than downloading.
     */
    private static Hashtable<String, SSDownloadTask> mapDownloadTasks = new Hashtable<>();
    public final Hashtable<String, SSDownloadTask> getMapDownloadTasks() {
        return mapDownloadTasks;
    }

    public final void setMapDownloadTasks(Hashtable<String, SSDownloadTask> tasks) {
        mapDownloadTasks = tasks;
    }

    public final static String makeKeyFromUrl(String url) {
        return SSGamePatcher.convertUrlToLocalPath(url);
    }

    /*
     *
     * 파일다운로드 관련.
     *
     */
    public final static boolean download(String url, String checksum, boolean checkFile) {

        var localPath = SSGamePatcher.convertUrlToLocalPath(url);
        var key = makeKeyFromUrl(url);
        var rootPath = makeRootPath();

        // Network가 연결되지 않았을 경우 콜백을 호출함.
        if ( ! Patcher.Companion.getInstance().isNetworkConnected()) {
            final CommonGLQueueMessage q = commonQueueMessage;
            if (q != null) {
                q.run(() -> {
                    // The sizes 1 and 1 are fixed here, and true is returned even though no task
                    // starts.
                    INSTANCE.onSSGameContentProxyDownloadState(url, 1, 1, DownloadState.DownloadStateError.ordinal());
                });
            }
            return true;
        }

        final Application application = app;
        // With no Application set, nothing is started or reported, and the method still returns
        // true.
        if (application != null) {
            Context context = application.getApplicationContext();
            SSDownloadTask task = new SSDownloadTask(context, key, url, localPath, checksum);
            task.setRootPath(rootPath);
            task.setProgressMax(INSTANCE.getCallbackFrequency());

            // 이미 받아 둔 파일이면 다운로드하지 않고 완료로 알린다.
            if (checkFile ? task.checkValidFile() : task.isFileDownloadComplete()) {
                final CommonGLQueueMessage q = INSTANCE.getCommonQueueMessage();
                if (q != null) {
                    q.run(() -> {
                        INSTANCE.onSSGameContentProxyDownloadState(url, 1, 1, DownloadState.DownloadStateAlreadyFinished.ordinal());
                    });
                }
                return true;
            }

            task.setDownloadTaskReceiver(new SSDownloadTask.IOnDownloadTaskReceiver() {
                @Override
                public void onDownloadTaskStatusChanged(SSDownloadTask downloadTask, SSDownloadTask.DownloadStatus status,
                        long receivedSize, long totalSize) {
                    // Statuses missing from the table are reported as errors, so a new
                    // DownloadStatus value needs an entry there to be reported as anything else.
                    DownloadState state = downloadStatus2DownloadState.get(status);
                    if (state == null) {
                        state = DownloadState.DownloadStateError;
                    }
                    // 체크섬 확인을 요청한 경우 받은 파일을 검사한다.
                    if (state == DownloadState.DownloadStateFinished && checkFile && !downloadTask.checkValidFile()) {
                        state = DownloadState.DownloadStateFinishedButInvalidChecksum;
                    }
                    // Every final state, including cancel and error, drops the task from the
                    // table, so cancelDownload and cancelAllDownloads no longer reach it.
                    if (state != DownloadState.DownloadStateDownloading) {
                        mapDownloadTasks.remove(makeKeyFromUrl(url));
                    }
                    final int stateValue = state.ordinal();
                    final CommonGLQueueMessage q = commonQueueMessage;
                    if (q != null) {
                        q.run(() -> {
                            INSTANCE.onSSGameContentProxyDownloadState(url, receivedSize, totalSize, stateValue);
                        });
                    }
                }
            });
            // Registered before exec so that a cancel issued right after download returns can find
            // the task; an earlier task under the same key is replaced in the table.
            INSTANCE.getMapDownloadTasks().put(key, task);
            task.exec();
        }

        return true;
    }

    public final static boolean cancelDownload(String url) {
        var key = makeKeyFromUrl(url);
        // Unknown URLs and tasks already cancelled are ignored, and the result is false in every
        // case.
        if (mapDownloadTasks.containsKey(key)) {
            SSDownloadTask task = mapDownloadTasks.get(key);
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
        }
        return false;
    }

    /**
     * state is a DownloadState ordinal, so the enum order below is part of the contract with
     * native code.
     */
    public final native void onSSGameContentProxyDownloadState(String url, long downloadSize, long totalSize, int state);

    public final static boolean cancelAllDownloads() {

        Collection<SSDownloadTask> tasks = mapDownloadTasks.values();
        // Cancels without removing anything; entries are removed only by the receiver set up in
        // download.
        for (SSDownloadTask task : tasks) {
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
        }

        return false;
    }

    /**
     * Reordering or inserting constants changes the numbers that native code receives.
     */
    public static enum DownloadState {
        DownloadStateNone,
        DownloadStateDownloading,
        DownloadStateFinished,
        DownloadStateAlreadyFinished,
        DownloadStateCanceled,
        DownloadStateError,
        DownloadStateFinishedButInvalidChecksum;
    }
    static final Hashtable<SSDownloadTask.DownloadStatus, DownloadState> downloadStatus2DownloadState;
    static final HashMap<String, Long> url2LastReceivedSize;
    static {
        downloadStatus2DownloadState = new Hashtable<SSDownloadTask.DownloadStatus, DownloadState>();
        url2LastReceivedSize = new HashMap<>();
        // Pending, size discovery and active transfer all count as downloading, so these statuses
        // keep the task in the table.
        downloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.None, DownloadState.DownloadStateNone);
        downloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Pending, DownloadState.DownloadStateDownloading);
        downloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.DoneGetfileSize, DownloadState.DownloadStateDownloading);
        downloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.DownloadingNow, DownloadState.DownloadStateDownloading);
        downloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Done, DownloadState.DownloadStateFinished);
        downloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Canceled, DownloadState.DownloadStateCanceled);
    }
}
