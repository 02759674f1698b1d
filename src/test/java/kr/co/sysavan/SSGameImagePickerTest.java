/*
 * Runs two picks through SSGameImagePicker: one that comes back OK and one that is cancelled. The
 * picker starts an ACTION_PICK intent for result, carrying an EXTRA_OUTPUT content Uri under the
 * temporary folder set with setTemporaryPath. The test writes bytes where that Uri points and
 * returns the result. The game must then be told the destination path, and the destination file
 * must hold those bytes. A cancel reports an empty path and leaves the earlier file untouched.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SSGameImagePickerTest extends AppTestBase {
    @Test
    public void aCroppedPickEndsAsTheFileAndACancelledOneAsEmpty() throws Exception {
        File dst = new File(activity.getFilesDir(), "photo.jpg");
        // The temporary folder sits under the app's files directory, as the file written below
        // shows.
        SSGameImagePicker.INSTANCE.setTemporaryPath("pick");
        SSGameImagePicker.INSTANCE.pickImageToFile(dst.getPath(), 128);
        settle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // the gallery's crop step writes the image to the file behind the EXTRA_OUTPUT content Uri
        Uri out = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://kr.co.sysavan.whoamianimals.fileprovider/files/pick/__temp__image__.jpg", out.toString());
        // The test plays the crop step by writing the file that the Uri maps to through the file
        // provider's files path.
        Files.write(new File(activity.getFilesDir(), "pick/__temp__image__.jpg").toPath(), new byte[]{1, 2, 3});
        // The returned intent carries no data, so the bytes that reach dst can only come from the
        // temporary file.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals(List.of("[game] SSGameImagePicker.onSSGameImagePickerResult(" + dst.getPath() + ")"),
                awaitGame("SSGameImagePicker.onSSGameImagePickerResult", 1));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(dst.toPath()));

        SSGameImagePicker.INSTANCE.pickImageToFile(dst.getPath(), 128);
        settle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // get(1) is the second result, the cancel, and its parentheses are empty.
        assertEquals("[game] SSGameImagePicker.onSSGameImagePickerResult()", awaitGame("SSGameImagePicker.onSSGameImagePickerResult", 2).get(1));
        // the cancelled pick leaves the earlier image as it was
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(dst.toPath()));
    }
}
