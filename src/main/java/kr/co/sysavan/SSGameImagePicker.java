/*
 * Lets native code pick a square, cropped gallery image and receive it as a file path.
 * pickImageToFile(String,int) packs the destination and crop size into a Message for handler. The
 * handler's callback runs on the main looper by default: it recreates an empty temp file, launches
 * an ACTION_PICK intent whose output Uri points at that file, and records the destination path.
 * The host activity forwards results to onSSGameImagePickerActivityResult, which copies the temp
 * file to the destination and posts the path, or "", to native code through queueMessage.
 * setActivity must come first, since with no activity no picker is launched.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSFileHelper;

public final class SSGameImagePicker
{
    public static final SSGameImagePicker INSTANCE = new SSGameImagePicker();

    private SSGameImagePicker() {}

    /**
     * Static, so setting it through INSTANCE affects every caller; while it is null, picker
     * results are dropped.
     */
    static private CommonGLQueueMessage queueMessage = null;

    public void setQueueMessage(CommonGLQueueMessage in_queueMesssage)
    {
        queueMessage = in_queueMesssage;
    }

    public interface SSGameImagePickerQueueMessage extends CommonGLQueueMessage {}

    /**
     * Defaults to the main looper. pickImageToFile posts to whichever handler is set at call time;
     * this one opens the picker with the message's data.
     */
    static private Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        INSTANCE.pickImageToFile(msg.getData());
        return true;
    });

    public Handler getHandler()
    {
        return handler;
    }

    /**
     * The replacement handler takes over the default callback, so it has to call
     * pickImageToFile(Bundle) itself or picks stop opening.
     */
    public void setHandler(Handler in_handler)
    {
        handler = in_handler;
    }

    static native public void onSSGameImagePickerResult(String filePath);

    static private Activity act = null;

    public enum Msg
    {
        ShowMsgBox,
        MsgBoxMessage
    }

    static private final String prevData = "";

    static private final int tag = -1;

    private static final ArrayList<String> arrBtns = new ArrayList<>();

    public void setActivity(Activity in_activity)
    {
        act = in_activity;
    }

    /**
     * Used both for startActivityForResult and for matching the result; changing it while a pick
     * is open means that result is no longer recognized.
     */
    static private int REQCODE_IMAGEPICKER = 1682023;
    public int getREQCODE_IMAGEPICKER()
    {
        return REQCODE_IMAGEPICKER;
    }

    public void setREQCODE_IMAGEPICKER(int reqcode)
    {
        REQCODE_IMAGEPICKER = reqcode;
    }

    /**
     * tempFilePath and dstFilePath are written by pickImageToFile(Bundle) and read when the result
     * arrives, so a second pick started before the first returns overwrites them.
     */
    static private String tempPath = "";
    static private String tempFilePath = "";
    static private String dstFilePath = "";

    public void setTemporaryPath(String in_path)
    {
        tempPath = in_path;
        // The directory is created under internal storage so the temp image can be created inside
        // it.
        SSFileHelper.getInternalFile(tempPath).mkdirs();
    }

    private void copy(File src, File dst) throws IOException
    {
        // try-with-resources closes both streams even when read or write throws; the IOException
        // still reaches the caller.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        }
    }

    /**
     * Returns true for the picker's request code whatever resultCode is, and false for any other
     * code, so the caller knows whether the result was consumed.
     */
    public boolean onSSGameImagePickerActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQCODE_IMAGEPICKER)
        {
            // The copy runs only on RESULT_OK, and native code gets the path only when it was
            // copied; a cancel or a failed copy reports an empty string.
            File srcFile = new File(tempFilePath);
            boolean copied = false;
            if (resultCode == Activity.RESULT_OK) {
                try {
                    File dstFile = new File(dstFilePath);
                    if (dstFile.exists())
                        dstFile.delete();

                    copy(srcFile, dstFile);
                    // The temp file is deleted only after a successful copy; after a cancel or
                    // failure it stays until the next pick deletes it.
                    srcFile.delete();
                    copied = true;
                } catch (IOException ex) {
                    // a failed copy reports an empty path below
                }
            }

            final boolean fCopied = copied;
            if(queueMessage != null) {
                queueMessage.run(new Runnable() {
                    public void run() {
                        SSGameImagePicker.onSSGameImagePickerResult(fCopied ? dstFilePath : "");
                    }
                });
            }

            return true;
        }

        return false;
    }

    /**
     * Safe to call from any thread, since only the message is sent here. Example: ("a.jpg", 256)
     * sends a Bundle with dstFilename "a.jpg" and cropSize 256.
     */
    public void pickImageToFile(final String dstFilename, final int cropSize)
    {
        Message msg = new Message();
        msg.what = 0;

        Bundle data = new Bundle();
        data.putString("dstFilename", dstFilename);
        data.putInt("cropSize", cropSize);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    public void pickImageToFile(Bundle data)
    {
        tempFilePath = SSFileHelper.getInternalFile(SSFileHelper.joinPath(tempPath, "__temp__image__.jpg")).getAbsolutePath();
        // getInt gives 0 when cropSize is absent from the Bundle.
        int cropSize = data.getInt("cropSize");

        File file = new File(tempFilePath);
        if (file.exists())
            file.delete();
        try {
            // A failure here is ignored, and the picker is still launched.
            file.createNewFile();
        } catch (IOException e) {
        }

        // Crop and resize
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");

        // Set Crop-View
        intent.putExtra("crop", "true");

        // Give file Uri (a content Uri: a file Uri throws on API 24+), writable by the picker
        if (act != null) {
            // The authority must match a FileProvider whose paths cover this file, otherwise
            // getUriForFile throws IllegalArgumentException.
            Uri out = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
            // Putting the Uri in ClipData lets the read and write grant flags below reach the
            // picker.
            intent.setClipData(ClipData.newRawUri("", out));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // Resize to cropSize x cropSize
        intent.putExtra("outputX", cropSize);
        intent.putExtra("outputY", cropSize);

        // Set 1:1 aspect ratio
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // Resize
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        if(act != null)
            act.startActivityForResult(intent, REQCODE_IMAGEPICKER);

        dstFilePath = data.getString("dstFilename");
        // A missing dstFilename is stored as "" rather than null.
        if(dstFilePath == null)
            dstFilePath = "";
    }
}
