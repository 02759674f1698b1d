/*
 * Exercises CameraProxy's entries under Robolectric with a custom Camera shadow: starting,
 * capturing a cropped photo, the permission-denied state, saving a file to MediaStore, and sizing
 * CameraPreviewView. DeviceCamera replaces Camera.open and takePicture, so opening fails without
 * the CAMERA permission and every picture is the JPEG built by frame(). backCamera registers one
 * back-facing camera before each test, and endCamera ends the camera after each test so no test
 * inherits an open one. Outcomes are read from the game callback lines that awaitGame returns.
 */
package kr.co.sysavan.anicommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.hardware.Camera;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import kr.co.sysavan.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;

/** J19: camera photo and photo album, from the game's entries. */
@Config(shadows = CameraProxyTest.DeviceCamera.class)
public class CameraProxyTest extends AppTestBase {
    /**
     * The device's camera: its service refuses an app without the camera permission, and a picture
     * is a 400x300 frame, red left of x=200 and blue right of it.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int id) {
            // The permission is checked on the running application, so a test grants it with
            // grantPermissions before start.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter callback runs first, then the JPEG is handed over at once on the calling
            // thread. raw is never called, and a null shutter would throw.
            shutter.onShutter();
            jpeg.onPictureTaken(frame(), null);
        }
    }

    static byte[] frame() {
        int[] pixels = new int[400 * 300];
        // i % 400 is the column in a row-major image 400 pixels wide, so column 199 is red and
        // column 200 is blue in every row.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 400 < 200 ? 0xffff0000 : 0xff0000ff;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting, keeping the encoded frame as close to the
        // pixels as the format allows.
        Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing, so the device has exactly one camera.
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void endCamera() {
        CameraProxy.endCamera();
        settle();
    }

    private List<String> start() {
        CameraProxy.initCamera(0.25f, 0.25f, 0.5f, 0.5f, false);
        CameraProxy.startCamera();
        // Each start is expected to give two state callbacks: 2 then 3 with the permission, 2 then
        // 8 without it.
        return awaitGame("CameraProxy.nativeNotifyOnCameraProxyState", 2);
    }

    @Test
    public void captureWritesTheRequestedRectangle() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(List.of("[game] CameraProxy.nativeNotifyOnCameraProxyState(2)", "[game] CameraProxy.nativeNotifyOnCameraProxyState(3)"), start());
        // Advances the main looper 100 ms so work posted after start has run before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        CameraProxy.capture("shot.jpg");
        String done = awaitGame("CameraProxy.nativeNotifyOnCameraProxyCaptureComplete", 1).get(0);
        assertTrue(done, done.startsWith("[game] CameraProxy.nativeNotifyOnCameraProxyCaptureComplete(shot.jpg, true, /"));
        // The callback line ends in ", <path>)", so the path is the text after the last ", " up to
        // the closing parenthesis.
        Bitmap photo = BitmapFactory.decodeFile(done.substring(done.lastIndexOf(", ") + 2, done.length() - 1));
        // The preview covers the rectangle, so the photo is the part of the frame it shows: the
        // rectangle's shape, one side whole.
        RectF rect = CameraProxy.gCameraRect;
        // For example, a 2:1 rectangle cropped from the 400x300 frame keeps the full 400 width and
        // 200 of the height. The XOR below requires exactly one side to be whole.
        assertEquals(rect.width() / rect.height(), (float) photo.getWidth() / photo.getHeight(), 0.01f);
        assertTrue(photo.getWidth() + "x" + photo.getHeight(), photo.getWidth() == 400 ^ photo.getHeight() == 300);
    }

    @Test
    public void withoutThePermissionTheStateIsPermissionDenied() {
        // Without the grant, DeviceCamera.open throws, and the proxy reports state 8 after 2.
        assertEquals(List.of("[game] CameraProxy.nativeNotifyOnCameraProxyState(2)", "[game] CameraProxy.nativeNotifyOnCameraProxyState(8)"), start());
    }

    @Test
    public void registerToPhotoAlbumAddsThePhoto() throws IOException {
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(frame());
        }
        Uri images = MediaStore.Images.Media.getContentUri("external_primary");
        // The photo's bytes, which the album's first row takes, are kept here.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Robolectric's resolver sends writes for content id 1 into bytes, so the photo is
        // expected to become row 1 of the collection.
        shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(images, 1), bytes);
        CameraProxy.registerToPhotoAlbum(photo.getPath(), "Album");
        // Code 0 is the success result; the non-image case below reports 2.
        assertEquals(List.of("[game] CameraProxy.nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(" + photo.getPath() + ", 0)"),
                awaitGame("CameraProxy.nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete", 1));
        try (Cursor album = activity.getContentResolver().query(images, null, null, null, null)) {
            assertTrue(album.moveToFirst());
            // relative_path starts with Pictures/ followed by the album name that was passed in.
            assertTrue(album.getString(album.getColumnIndexOrThrow("relative_path")).startsWith("Pictures/Album"));
            assertEquals(1, album.getLong(album.getColumnIndexOrThrow("_id")));
        }
        Bitmap added = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        // Only the pixel count is compared, so the image passes whether it is stored as 400x300 or
        // turned to 300x400.
        assertEquals(400 * 300, added.getWidth() * added.getHeight());
    }

    @Test
    public void aFileThatIsNoImageAddsNothingAndReportsTheFailure() throws IOException {
        // the device's decoder gives no bitmap for a file that is no image
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File note = new File(activity.getFilesDir(), "note.jpg");
        try (FileOutputStream out = new FileOutputStream(note)) {
            out.write("not a picture".getBytes(StandardCharsets.UTF_8));
        }
        CameraProxy.registerToPhotoAlbum(note.getPath(), "Album");
        assertEquals(List.of("[game] CameraProxy.nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(" + note.getPath() + ", 2)"),
                awaitGame("CameraProxy.nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete", 1));
        try (Cursor album = activity.getContentResolver().query(MediaStore.Images.Media.getContentUri("external_primary"), null, null, null, null)) {
            // No row was added to the images collection.
            assertFalse(album.moveToFirst());
        }
    }

    @Test
    public void previewSizesFromTheCameraAreLaidOutAtUnchangedBounds() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The view is measured and laid out at 300x300 before and after setCamera. The second pass
        // uses the preview size taken from the camera.
        CameraPreviewView preview = new CameraPreviewView(activity, new RectF(0, 0, 300, 300));
        int exactly = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        preview.measure(exactly, exactly);
        preview.layout(0, 0, 300, 300);
        Camera camera = Camera.open(0);
        preview.setCamera(camera, 0);
        preview.measure(exactly, exactly);
        preview.layout(0, 0, 300, 300);
        View surface = preview.getChildAt(0);
        // The child surface must keep the preview size's aspect ratio inside the unchanged 300x300
        // bounds.
        assertEquals((float) preview.previewSize.width / preview.previewSize.height, (float) surface.getWidth() / surface.getHeight(), 0.01f);
        camera.release();
    }
}
