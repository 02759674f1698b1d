package kr.co.sysavan.ssmovieplayer;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows a movie: its SurfaceView with a still-image ImageView above it on the same rectangle. Once
 * the video size is known the rectangle keeps the video's aspect, centred: view mode 0 fits the
 * whole video inside the view, any other mode fills the view and crops the overflow.
 */
public final class PlayerView extends ViewGroup {
    private final SurfaceView surfaceView;
    private final ImageView imageView;
    private int viewMode;
    private int videoWidth;
    private int videoHeight;

    public PlayerView(Context context) {
        super(context);
        // The surface stays child 0 and the image child 1, so the image draws above the movie.
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setViewMode(int mode) {
        viewMode = mode;
        requestLayout();
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    /** The children's size for a view of w x h: the view itself until the video size is known. */
    private int[] contentSize(int w, int h) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return new int[] {w, h};
        }
        float rateX = (float) w / videoWidth;
        float rateY = (float) h / videoHeight;
        float rate = viewMode == 0 ? Math.min(rateX, rateY) : Math.max(rateX, rateY);
        return new int[] {Math.round(videoWidth * rate), Math.round(videoHeight * rate)};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        int[] size = contentSize(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int[] size = contentSize(r - l, b - t);
        int x = (r - l - size[0]) / 2;
        int y = (b - t - size[1]) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + size[0], y + size[1]);
        }
    }
}
