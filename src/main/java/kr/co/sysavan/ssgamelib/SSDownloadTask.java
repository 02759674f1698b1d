/*
 * Downloads one URL on a thread pool shared by all tasks into a file under rootPath, writing a
 * ".part" file beside it and renaming it into place. The task callbacks report in this order:
 * Pending, then DoneGetfileSize once the size is known, then DownloadingNow at progress steps,
 * then Done, Canceled or Error. The received and total fields carry the byte counts for each
 * report. Callers set rootPath, progressMax and the receiver before calling exec.
 */
package kr.co.sysavan.ssgamelib;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.sysavan.sspatcher.HttpClientHolder;
import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.ThreadPool;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file to rootPath/localPath, reporting its status to the receiver on the main
 * thread. The bytes go to a ".part" file that becomes the file only when complete.
 */
public class SSDownloadTask extends SSAsyncTask<Void, Long, SSDownloadTask.DownloadStatus> {

    public enum DownloadStatus {
        None, Pending, DoneGetfileSize, DownloadingNow, Done, Canceled, Error
    }

    public interface IOnDownloadTaskReceiver {
        void onDownloadTaskStatusChanged(SSDownloadTask task, DownloadStatus status, long receivedSize, long totalSize);
    }

    /**
     * exec runs every task on this one pool.
     */
    private static final ThreadPool executor = new ThreadPool();

    private final Context context;
    private final String key;
    private final String url;
    private final String localPath;
    private final String checksum;
    private String rootPath = "";
    private int progressMax = 100;
    private IOnDownloadTaskReceiver receiver;
    /**
     * Byte counts for the latest report, updated by each progress update and by doInBackground
     * just before it returns.
     */
    private long received;
    private long total;

    public SSDownloadTask(Context context, String key, String url, String localPath, String checksum) {
        this.context = context;
        this.key = key;
        this.url = url;
        this.localPath = localPath;
        this.checksum = checksum;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    /** At most this many progress reports per download. */
    public void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
    }

    public void setDownloadTaskReceiver(IOnDownloadTaskReceiver receiver) {
        this.receiver = receiver;
    }

    private File getFile() {
        return new File(SSFileHelper.joinPath(rootPath, localPath));
    }

    /** The file is there and its MD5 is the checksum. */
    public boolean checkValidFile() {
        // Compares hex without regard to case, so an upper-case or lower-case checksum both match.
        return SSFileHelper.getMD5(getFile()).equalsIgnoreCase(checksum);
    }

    public boolean isFileDownloadComplete() {
        // Only the renamed file counts; a leftover ".part" file does not.
        return getFile().isFile();
    }

    public void exec() {
        executeOnExecutor(executor);
    }

    private void report(DownloadStatus status) {
        if (receiver != null) receiver.onDownloadTaskStatusChanged(this, status, received, total);
    }

    @Override
    protected void onPreExecute() {
        report(DownloadStatus.Pending);
    }

    @Override
    protected DownloadStatus doInBackground(Void... params) {
        File file = getFile();
        // For example, a/b.png downloads into a/b.png.part, so a half-written download is never
        // taken as complete.
        File part = new File(file.getPath() + ".part");
        Request request = new Request.Builder().url(url).build();
        try (Response response = HttpClientHolder.getHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // An HTTP error status or a missing body ends as Error before anything is written.
            if (!response.isSuccessful() || body == null) return DownloadStatus.Error;
            // OkHttp gives -1 here when the server sends no length.
            long size = body.contentLength();
            // This first report carries 0 bytes, which onProgressUpdate turns into
            // DoneGetfileSize.
            publishProgress(0L, size);
            File parent = part.getParentFile();
            if (parent != null) parent.mkdirs();
            long got = 0;
            // For example, a size of 1,000,000 with progressMax 100 gives a step of 10,000, about
            // 100 reports. An unknown size of -1, or a file smaller than progressMax, gives a step
            // of 1, so there is a report after every read.
            long step = Math.max(1, size / Math.max(1, progressMax));
            long nextReport = step;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Cancellation is checked before each write, so at most one buffer is dropped.
                    if (isCancelled()) break;
                    out.write(buf, 0, n);
                    got += n;
                    if (got >= nextReport) {
                        publishProgress(got, size);
                        // The next threshold counts from got, so a read larger than step brings
                        // one report, not several catch-up reports.
                        nextReport = got + step;
                    }
                }
            }
            // On a cancel the partial file is removed once the streams are closed.
            if (isCancelled()) {
                part.delete();
                return DownloadStatus.Canceled;
            }
            received = got;
            // With an unknown length, the final total is the number of bytes actually received.
            total = size < 0 ? got : size;
            // A failed rename returns Error.
            return part.renameTo(file) ? DownloadStatus.Done : DownloadStatus.Error;
        } catch (Exception e) {
            // Any network or IO failure deletes the partial file.
            part.delete();
            return DownloadStatus.Error;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Progress queued before a cancel is dropped, so no progress report follows Canceled.
        if (isCancelled()) return;
        received = values[0];
        total = values[1];
        // Only the size report carries 0, since every later report has got of at least step, which
        // is at least 1.
        report(received == 0 ? DownloadStatus.DoneGetfileSize : DownloadStatus.DownloadingNow);
    }

    @Override
    protected void onPostExecute(DownloadStatus status) {
        report(status);
    }

    @Override
    protected void onCancelled() {
        // The counts are those of the last progress report.
        report(DownloadStatus.Canceled);
    }
}
