/*
 * Shows a camera preview behind an image overlay and fits both to a target rectangle. setCamera
 * stores the camera, its supported preview and picture sizes and the display rotation, then
 * requests a layout. onMeasure picks a preview and picture size pair from those lists. onLayout
 * scales both children to cover cameraRectF and records in captureRateRt which part of them that
 * rectangle shows. The SurfaceHolder callbacks bind the camera to the surface, push the chosen
 * sizes, focus mode and JPEG quality to it, and start or stop the preview, while setImagePreview
 * swaps the overlay bitmap and recycles the one it replaces.
 */
package kr.co.sysavan.anicommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class CameraPreviewView extends ViewGroup implements SurfaceHolder.Callback {

    public static final String TAG = "CameraProxy";

    public SurfaceView surfaceView;
    public ImageView imageView;
    public SurfaceHolder holder;
    public Camera camera;
    /**
     * Rotation in degrees; 90 and 270 make onLayout swap the preview's width and height.
     */
    public int displayOrientation;
    public List<? extends Camera.Size> supportedPreviewSizes;
    public List<? extends Camera.Size> supportedPicSizes;
    /**
     * Set by onMeasure from the chosen pair and read by onLayout and surfaceChanged; null until
     * both size lists are known.
     */
    public Camera.Size previewSize;
    public Camera.Size picSize;
    /**
     * Area in this view's coordinates that the preview must cover, centred on it.
     */
    public RectF cameraRectF;
    /**
     * The cameraRectF area as fractions of the laid-out children, e.g. left 0, top 0.21875, right
     * 1, bottom 0.78125; null until a layout runs with cameraRectF set.
     */
    public RectF captureRateRt;
    /**
     * Bitmap the overlay currently shows; setImagePreview recycles it when it is replaced.
     */
    public Bitmap imageViewBmp;

    public CameraPreviewView(Context context, RectF cameraRt) {
        super(context);
        // The surface is added first and the overlay second, so onLayout finds them at
        // getChildAt(0) and getChildAt(1), and the overlay comes later in drawing order.
        surfaceView = new SurfaceView(context);
        this.addView(this.surfaceView);
        this.imageView = new ImageView(context);
        // A software layer, so this overlay draws without a hardware layer.
        this.imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(this.imageView);
        SurfaceHolder surfaceHolder = this.surfaceView.getHolder();
        this.holder = surfaceHolder;
        this.holder.addCallback(this);
        // Later platform versions ignore this call and set the type themselves.
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.cameraRectF = cameraRt;
    }

    /**
     * Returns {preview, picture} for the pair whose width-to-height ratios differ least. Both
     * lists are sorted by area ascending, and every picture is tried against every preview. A
     * strictly smaller difference always wins, but an equal one replaces the pick only if the
     * picture's longer side is at most 2048. Example: for pictures 1600x1200 and 4000x3000 and
     * previews 640x480 and 1280x720, the pair 640x480 with 1600x1200 gives difference 0 first, and
     * 640x480 with 4000x3000 ties but is skipped because 4000 > 2048.
     */
    private final Camera.Size[] getOptimalPreviewSizeAndPicSize(
            List<? extends Camera.Size> supportedPreviewSizes, List<? extends Camera.Size> supportedPicSizes,
            int w, int h) {
        Camera.Size[] ret = new Camera.Size[2];
        // These are sorted copies, so the camera's own lists keep their order.
        List<Camera.Size> previewList = new ArrayList<>(supportedPreviewSizes);
        List<Camera.Size> picList = new ArrayList<>(supportedPicSizes);
        Comparator<Camera.Size> comp = CameraPreviewView::compareSizes;
        Collections.sort(previewList, comp);
        Collections.sort(picList, comp);
        // Starts above any ratio difference that real sizes give, so the first pair tried is
        // always taken.
        float minDelta = 999999.0F;
        Iterator<Camera.Size> picIterator = picList.iterator();

        while (picIterator.hasNext()) {
            Camera.Size pic = picIterator.next();
            float picRatio = (float) pic.width / (float) pic.height;
            Iterator<Camera.Size> previewIterator = previewList.iterator();

            while (previewIterator.hasNext()) {
                Camera.Size preview = previewIterator.next();
                float ratio = (float) preview.width / (float) preview.height;
                float delta = Math.abs(picRatio - ratio);
                // on an equal ratio difference, only pictures up to 2048 px replace the current pick
                if (delta <= minDelta && (delta != minDelta || Math.max(pic.width, pic.height) <= 2048)) {
                    minDelta = delta;
                    ret = new Camera.Size[] {preview, pic};
                }
            }
        }
        return ret;
    }

    /**
     * Orders sizes by area, and for equal areas by width, so 1920x1080 against 1080x1920 returns
     * 1. Sizes with equal width and height return 0.
     */
    private static final int compareSizes(Camera.Size a, Camera.Size b) {
        if (a.width == b.width && a.height == b.height) {
            return 0;
        } else {
            int areaA = a.width * a.height;
            int areaB = b.width * b.height;
            if (areaA < areaB) {
                return -1;
            } else {
                return areaA > areaB ? 1 : (a.width >= b.width ? 1 : -1);
            }
        }
    }

    /**
     * Sizes both children to cover cameraRectF while keeping the preview's aspect ratio, centred
     * on it and overflowing on one axis. Runs on every layout, so a layout requested for new
     * preview sizes applies them even when the bounds are unchanged.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (this.getChildCount() > 0) {
            View childView = this.getChildAt(0);
            View childImageView = this.getChildAt(1);
            // Without a preview size, the view's own bounds give the aspect ratio.
            int width = r - l;
            int height = b - t;
            Camera.Size cameraSize = this.previewSize;
            if (cameraSize != null) {
                int cameraWidth = cameraSize.width;
                int cameraHeight = cameraSize.height;
                // At 90 or 270 degrees the preview is shown upright, so a 1280x720 preview is laid
                // out as 720x1280.
                if (this.displayOrientation == 90 || this.displayOrientation == 270) {
                    width = cameraHeight;
                    height = cameraWidth;
                } else {
                    width = cameraWidth;
                    height = cameraHeight;
                }
            }

            RectF cameraRt = this.cameraRectF;
            if (cameraRt != null) {
                float rateX = cameraRt.width() / (float) width;
                float rateY = cameraRt.height() / (float) height;
                // The larger scale makes the children cover cameraRectF fully and overflow on the
                // other axis. Example: 720x1280 into a 1080x1080 rectangle gives rateX 1.5 and
                // rateY 0.84375, so the scale is 1.5 and the children are 1080x1920.
                float rate = Math.max(rateX, rateY);
                int scaledWidth = (int) ((float) width * rate);
                int scaledHeight = (int) ((float) height * rate);
                Log.i("CameraProxy", "onLayout ori=" + width + " " + height + " -> " + scaledWidth + " "
                                      + scaledHeight);
                // Centres the children on the rectangle. With the centre at (540, 540), this puts
                // them at x 0, y -420, partly outside the view.
                int x = (int) (cameraRt.centerX() - scaledWidth / 2);
                int y = (int) (cameraRt.centerY() - scaledHeight / 2);
                int right = x + scaledWidth;
                int bottom = y + scaledHeight;
                childView.layout(x, y, right, bottom);
                childImageView.layout(x, y, right, bottom);
                // Expresses cameraRectF relative to the children. In the example above, top is (0
                // - -420) / 1920 = 0.21875 and the height is 1080 / 1920 = 0.5625.
                float left = (cameraRt.left - (float) x) / (float) scaledWidth;
                float top = (cameraRt.top - (float) y) / (float) scaledHeight;
                float w = cameraRt.width() / (float) scaledWidth;
                float h = cameraRt.height() / (float) scaledHeight;
                this.captureRateRt = new RectF(left, top, left + w, top + h);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers; the children are placed in onLayout and are not
        // measured here.
        int w = resolveSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = resolveSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
        this.setMeasuredDimension(w, h);
        // Picks the sizes on every measure, so the layout that setCamera requests fills
        // previewSize before onLayout reads it.
        List<? extends Camera.Size> previewSizes = this.supportedPreviewSizes;
        if (previewSizes != null) {
            List<? extends Camera.Size> picSizes = this.supportedPicSizes;
            if (picSizes != null) {
                Camera.Size[] sizes = this.getOptimalPreviewSizeAndPicSize(previewSizes, picSizes, w, h);
                this.previewSize = sizes[0];
                this.picSize = sizes[1];
                Camera.Size preview = this.previewSize;
                Log.i("CameraProxy", "preview = " + widthMeasureSpec + " " + heightMeasureSpec
                                      + " " + preview.width + " " + preview.height);
                Camera.Size pic = this.picSize;
                Log.i("CameraProxy", "pic = " + pic.width + " " + pic.height);
            }
        }
    }

    /**
     * Stores the sizes before requesting a layout so that the next onMeasure chooses a pair. A
     * null camera clears camera but keeps the earlier sizes and orientation.
     */
    public final void setCamera(Camera camera, int displayOrientation) {
        this.camera = camera;
        if (camera != null) {
            this.supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
            this.supportedPicSizes = camera.getParameters().getSupportedPictureSizes();
            this.displayOrientation = displayOrientation;
            this.requestLayout();
        }
    }

    public final void setImagePreview(Bitmap imageViewBmp) {
        // The overlay lets go of the old bitmap before it is recycled. Passing the same bitmap
        // again leaves it unrecycled; passing null clears the overlay and recycles the old one.
        this.imageView.setImageBitmap(null);
        Bitmap oldBmp = this.imageViewBmp;
        if (oldBmp != null && !oldBmp.equals(imageViewBmp)) {
            if (!oldBmp.isRecycled()) {
                oldBmp.recycle();
            }
        }

        this.imageViewBmp = null;
        System.gc();
        this.imageViewBmp = imageViewBmp;
        this.imageView.setImageBitmap(imageViewBmp);
    }

    /**
     * Applies the sizes onMeasure chose, continuous-picture focus when the camera lists it, and
     * JPEG quality 80, then starts the preview. A rejected parameter set or a failed start is
     * dropped silently, and the preview start is still attempted after a rejected set.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Camera.Parameters params;
        Log.i("CameraProxy", "surfaceChanged " + w + " " + h);
        if (this.camera != null) {
            Camera currentCamera = this.camera;
            if (currentCamera == null) {
                params = (Camera.Parameters) null;
            } else {
                params = currentCamera.getParameters();
            }

            if (params != null) {
                Camera.Size size = this.previewSize;
                if (size != null) {
                    params.setPreviewSize(size.width, size.height);
                }

                size = this.picSize;
                if (size != null) {
                    params.setPictureSize(size.width, size.height);
                }

                HashSet<String> focusModeSet = new HashSet<>(params.getSupportedFocusModes());
                String targetFocusMode = null;
                if (!TextUtils.isEmpty("continuous-picture")
                        && focusModeSet.contains("continuous-picture")) {
                    targetFocusMode = "continuous-picture";
                    Log.d("CameraProxy", "setFocusMode = " + targetFocusMode);
                    params.setFocusMode(targetFocusMode);
                }

                params.setJpegQuality(80);

                try {
                    currentCamera = this.camera;
                    if (currentCamera != null) {
                        currentCamera.setParameters(params);
                    }
                } catch (Exception ignored) {
                }

                // Lays the children out again for the preview size just applied.
                this.requestLayout();

                try {
                    currentCamera = this.camera;
                    if (currentCamera != null) {
                        currentCamera.startPreview();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Binds only a camera that is already set at this point; setCamera does not bind one itself. A
     * failed binding is logged and nothing else happens.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("CameraProxy", "surfaceCreated");

        try {
            Camera currentCamera = this.camera;
            if (currentCamera != null) {
                currentCamera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Log.e("CameraProxy", "IOException caused by setPreviewDisplay()", exception);
        }
    }

    /**
     * Stops the preview but keeps the camera; it is not released here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("CameraProxy", "surfaceDestroyed");
        Camera currentCamera = this.camera;
        if (currentCamera != null) {
            currentCamera.stopPreview();
        }
    }
}
