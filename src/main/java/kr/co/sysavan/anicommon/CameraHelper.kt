/*
 * Drives the legacy android.hardware.Camera. It picks a camera and shows a CameraPreviewView
 * inside a caller-supplied ViewGroup. It then takes a picture, crops and rotates it to the
 * preview's capture rectangle, and saves it as a JPEG in an app-private folder. The usual order is
 * init, then startCamera through relayOnResume, which opens the camera, sets the display
 * orientation and starts a rotation poll. capture then leads to takePictureReal and decodePicture,
 * which shows the raw shot, stops the camera, saves the file and calls the listener. currentState
 * gates startCamera, capture and switchCamera, and status changes go out through
 * CameraProxy.notifyCameraProxyState.
 */
package kr.co.sysavan.anicommon

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.Camera
import android.text.TextUtils
import android.util.Log
import android.view.Surface
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

internal class CameraHelper {
    private var preview: CameraPreviewView? = null
    private var camera: Camera? = null
    private var localFolder: File? = null
    /**
     * Private copy of the rectangle given to init; it is handed to each new CameraPreviewView.
     */
    private var rectFCamera:RectF? = null

    /** Number of cameras.  */
    private var numberOfCameras: Int = 0
    /** Number of currently chosen camera  */
    private var currentCameraId: Int = 0

    /** Current orientation of the device.  */
    private var cameraRotation = -1

    /** Current getDisplayOrientation of the preview. always 0 ~ 360  */
    private var displayOrientation: Int = 0

    /**
     * Container that hosts the preview; loadImage also takes its context from here, so it returns
     * null before init has run.
     */
    private var surfacePlaceHolder: ViewGroup? = null
    private var currentCameraInfo: Camera.CameraInfo? = null
    /**
     * Only init or an outside setCurrentState call sets this back to Previewing; after a capture
     * it stays DoneTakingPicture, which blocks startCamera, capture and switchCamera.
     */
    private var currentState = State.Previewing

    /**
     * Camera state.
     */
    internal enum class State {
        /** Camera is previewing or not apprehend yet.  */
        Previewing,
        /** Camera is taking a picture.  */
        TakingPicture,
        /** Camera has taken a picture.  */
        DoneTakingPicture,
        /** Saving a picture  */
        SavingPicture
    }

    /**
     * f is the file name passed to capture, and path is empty whenever bResult is false.
     */
    internal interface OnCameraHelperListener {
        fun onCaptureComplete(f: String, bResult: Boolean, path: String)
    }
    private var cameraHelperListener: OnCameraHelperListener? = null

    /**
     * Picks the first camera whose facing matches favoriteFront and otherwise keeps id 0. For
     * example, with cameras [back, front] and favoriteFront true, the loop checks id 0, skips it,
     * and selects id 1.
     */
    fun init(vg: ViewGroup, rectF:RectF?, favoriteFront:Boolean, listener: OnCameraHelperListener) {
        surfacePlaceHolder = vg
        cameraHelperListener = listener
        rectFCamera = RectF(rectF)

        numberOfCameras = Camera.getNumberOfCameras()
        currentCameraId = 0

        if (numberOfCameras > 0) {
            var loopCount = 0
            while (loopCount < numberOfCameras) {
                loopCount++
                val camInfo = Camera.CameraInfo()
                Camera.getCameraInfo(loopCount - 1, camInfo)
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && favoriteFront) {
                    currentCameraId = loopCount - 1
                    break
                }
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !favoriteFront) {
                    currentCameraId = loopCount - 1
                    break
                }
            }
        }

        setCurrentState(State.Previewing)

        val context = vg.context
        // Captured JPEGs are written under filesDir/temp_camera; mkdirs does nothing more if the
        // folder already exists.
        localFolder = File(context.filesDir, "temp_camera")
        localFolder!!.mkdirs()
    }

    fun setCurrentState(state: State) {
        currentState = state
    }

    /**
     * A second call before the state returns to Previewing is dropped, and an empty name falls
     * back to the default file name.
     */
    fun capture(fileName: String) {
        if (currentState != State.Previewing) return

        CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_WAITING_CAPTURE)

        setCurrentState(State.TakingPicture)

        takePictureReal(if (TextUtils.isEmpty(fileName)) "tempSavedCamera.jpg" else fileName)
    }

    fun relayOnResume() {
        Log.i(TAG, "onResume()")
        startCamera()
    }

    fun relayOnPause() {
        stopCamera()
    }

    fun release() {
        preview?.setImagePreview(null)
    }

    /**
     * Retries on OutOfMemoryError with inSampleSize raised by one each time. BitmapFactory rounds
     * a sample size down to a power of two, so 3 decodes like 2. The stream is reopened on every
     * pass because the finally block closes it.
     */
    fun loadImage(fromAsset: Boolean, path: String?): Bitmap? {

        if (path == null) return null

        var bitmap: Bitmap? = null
        var sampleSize = 1

        while (true) {
            val options = BitmapFactory.Options()
            options.inSampleSize = sampleSize
            val stream: InputStream?

            val placeHolder = surfacePlaceHolder ?: break

            stream = try {
                if (fromAsset)
                    placeHolder.context.assets.open(path)
                else
                    FileInputStream(path)
            } catch (e: IOException) {
                Log.e(TAG, "", e)
                // An open failure ends the loop with bitmap still null.
                break
            }

            try {
                bitmap = BitmapFactory.decodeStream(stream, null, options)
                // decodeStream can return null for data it cannot read, and that null is returned
                // as is.
                break
            } catch (e: OutOfMemoryError) {
                sampleSize = sampleSize + 1
            } finally {
                try {
                    stream.close()
                } catch (e2: IOException) {
                }

            }
        }

        return bitmap
    }

    /**
     * Rebuilds the preview on every start, but only when both the app context and the rectangle
     * exist; otherwise the old preview is added again.
     */
    fun startCamera() {
        if (currentState != State.Previewing) return

        if (preview != null)    // temporary release any preview image
            preview!!.setImagePreview(null)

        val context = CameraProxy.gAppContext
        val rect = rectFCamera
        if (context != null && rect != null) {
            preview = CameraPreviewView(context, rect)
        }
        surfacePlaceHolder?.let {
            it.removeAllViews()
            it.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_WAITING_START)
        }

        try {
            // Camera.open throws if the camera is busy or not permitted; the catch below reports a
            // permission denial separately from any other error.
            camera = Camera.open(currentCameraId)

            currentCameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(currentCameraId, currentCameraInfo!!)

            // Must run after currentCameraInfo is filled, because the orientation math reads its
            // facing and orientation.
            setRotation()   // include initialization related to captured bitmap.

            if (preview != null) {
                preview!!.setCamera(camera!!, displayOrientation)
            }

            CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_READY)

            // Starts the rotation poll; each restart of the camera posts it again.
            CameraProxy.gHandler.post(mCheckRotation)
        } catch (e: Exception) {
            CameraProxy.notifyCameraProxyState(
                when {
                    ContextCompat.checkSelfPermission(CameraProxy.gAppContext!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED -> CameraProxy.CAMERAPROXY_STATE_ERROR_ANDROID_PERMISSION_DENIED
                    else -> CameraProxy.CAMERAPROXY_STATE_ERROR_UNKNOWN
                }
            )
        }

    }

    /**
     * Reports NONE even when no camera is open. The preview is detached before stopPreview and
     * release so that it never holds a released camera.
     */
    fun stopCamera() {
        CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_NONE)

        if (camera != null) {
            if (preview != null) {
                preview!!.setCamera(null, 0)
            }
            camera!!.stopPreview()
            camera!!.release()
        }
        camera = null
    }

    fun switchCamera() {
        if (numberOfCameras == 1) return

        if (currentState == State.Previewing) {
            stopCamera()
            // Cycles through ids, e.g. with 3 cameras, id 2 becomes 0.
            currentCameraId = (currentCameraId + 1) % numberOfCameras
            startCamera()
        }
    }

    // checks orientation.
    private val mCheckRotation = object : Runnable {
        // Polls every 300 ms. When the display rotation differs from the one setRotation recorded,
        // it restarts the camera so the orientation is recomputed, and that restart posts the poll
        // again. The poll ends once the state leaves Previewing or the camera is closed.
        override fun run() {
            if (currentState == State.Previewing && camera != null) {
                val wm = CameraProxy.gAppContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val ori = wm.defaultDisplay.rotation
                if (ori != cameraRotation) {
                    stopCamera()
                    startCamera()
                } else {
                    CameraProxy.gHandler.postDelayed(this, 300)
                }
            }
        }
    }

    /**
     * Computes the display orientation from the sensor mount angle and the screen rotation. Back
     * camera with orientation 90 at ROTATION_90 gives (90-90+360)%360 = 0. Front camera with
     * orientation 270 at ROTATION_0 gives 270, then (360-270)%360 = 90, which offsets the mirrored
     * front preview.
     */
    private fun setRotation() {
        if (camera == null) return

        val wm = CameraProxy.gAppContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = wm.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        if (currentCameraInfo != null) {
            var result: Int
            if (currentCameraInfo!!.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (currentCameraInfo!!.orientation + degrees) % 360
                result = (360 - result) % 360
            } else {
                result = (currentCameraInfo!!.orientation - degrees + 360) % 360
            }
            camera?.setDisplayOrientation(result)
            // Stored for the poll's comparison; displayOrientation is read later by decodePicture
            // to rotate the shot.
            cameraRotation = rotation
            displayOrientation = result
        }
    }

    /**
     * If no camera is open nothing is taken, the state stays TakingPicture and the listener is not
     * called.
     */
    private fun takePictureReal(fileName: String) {
        // remove previous file if exists.
        val file = File(localFolder, fileName)
        file.delete()

        // if our camera is acquired, take the picture.
        if (camera != null)
            camera!!.takePicture(
                { CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_SHUTTERED) },
                null
            ) { data, _ ->
                runBlocking {
                    // runBlocking keeps this on the camera callback's thread, so the listener is
                    // called only after the file has been saved or has failed.
                    val localFullPath: String = async { decodePicture(data) }.await()
                    setCurrentState(State.DoneTakingPicture)
                    val bOK = localFullPath.isNotEmpty()
                    cameraHelperListener?.onCaptureComplete(fileName, bOK, if (!bOK) "" else localFullPath)
                }
            }
    }

    /**
     * Returns the saved file's absolute path, or an empty string on any failure.
     */
    private fun decodePicture(data: ByteArray?): String {
        if (data != null) {
            Log.d(TAG, "onPictureTaken datalen=" + data.size)
        }

        // capture size equal to preview size.
        val rtDisplayCapture = RectF(preview?.captureRateRt)
        // The capture rectangle holds fractions of the full frame: its width and height scale the
        // image size, and its left and top scale the crop offset below.
        var captureRatioWidth = rtDisplayCapture.width()
        var captureRatioHeight = rtDisplayCapture.height()

        val bRotated = displayOrientation == 90 || displayOrientation == 270
        if (bRotated) {
            // At 90 or 270 degrees the sensor's axes are the display's axes swapped, so the
            // fractions are swapped to match the raw image.
            val tmp = captureRatioHeight; captureRatioHeight = captureRatioWidth; captureRatioWidth = tmp
        }

        var raw: Bitmap? = null
        var resultBitmap: Bitmap? = null
        if (data != null) {
            // calculate sampling size
            var sampleSize = 1
            try {
                val optionsForSizeCalc = BitmapFactory.Options()
                optionsForSizeCalc.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(data, 0, data.size, optionsForSizeCalc)
                if (optionsForSizeCalc.outWidth > 0) {
                    val w = optionsForSizeCalc.outWidth * captureRatioWidth
                    val h = optionsForSizeCalc.outHeight * captureRatioHeight
                    // Rounds the smaller cropped side up to whole units of 1024. For example, a
                    // 4000x3000 frame with fractions 1.0x0.75 gives min(4000, 2250) = 2250, and
                    // (2250+1023)/1024 = 3.
                    var saved = Math.min(w.toInt(), h.toInt())
                    saved += 1024 - 1
                    sampleSize = saved / 1024
                    sampleSize = Math.max(1, sampleSize)
                }
            } catch (ignore: Exception) {
                // done with sampleSize 1
            }

            while (true) {
                // create compressed bitmap
                try {
                    val options = BitmapFactory.Options()
                    options.inSampleSize = sampleSize
                    options.inPurgeable = false
                    raw = null
                    resultBitmap = null
                    // Drops references from a failed pass and hints a collection before the next,
                    // smaller decode.
                    System.gc()
                    raw = BitmapFactory.decodeByteArray(data, 0, data.size, options)

                    if (raw != null) {
                        var xx = (raw.width * captureRatioWidth).toInt()
                        var yy = (raw.height * captureRatioHeight).toInt()
                        if (bRotated) {
                            // The result takes the final upright shape, so its width and height
                            // are swapped when the shot will be rotated.
                            resultBitmap = Bitmap.createBitmap(yy, xx, Bitmap.Config.RGB_565)
                        } else {
                            resultBitmap = Bitmap.createBitmap(xx, yy, Bitmap.Config.RGB_565)
                        }

                        Log.d(TAG, String.format("crop = %d %d", xx, yy))
                    }
                    break
                } catch (e: OutOfMemoryError) {
                    // Each OutOfMemoryError retries with a larger sample size after freeing
                    // whatever was already allocated.
                    sampleSize++
                    raw?.recycle()
                    resultBitmap?.recycle()
                } catch (ignore: Exception) {
                    // done with raw
                    break
                }
            }
        }

        // display final result
        val showBitmap = raw
        // Runs on CameraProxy.gHandler: the raw frame becomes the preview image and the camera is
        // released.
        CameraProxy.gHandler.post { showBitmapAndStop(showBitmap) }

        if (resultBitmap != null && raw != null) {
            val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG or Paint.ANTI_ALIAS_FLAG)
            val canvas = Canvas(resultBitmap)
            var xx = raw.width
            var yy = raw.height
            if (bRotated) {
                val tmp = xx; xx = yy; yy = tmp
            }
            // Crop window in rotated raw coordinates, offset by the fractional left/top. Its size
            // equals the result bitmap, so setRectToRect only shifts that window to the origin.
            val rectRaw =
                RectF((xx * rtDisplayCapture.left).toInt().toFloat(), (yy * rtDisplayCapture.top).toInt().toFloat(), (xx * rtDisplayCapture.left).toInt() + resultBitmap.width.toFloat(), (yy * rtDisplayCapture.top).toInt() + resultBitmap.height.toFloat())
            val rectWindow = RectF(0f, 0f, resultBitmap.width.toFloat(), resultBitmap.height.toFloat())

            val matrix = Matrix()
            // Pre-calls apply to the source first, in this order: optional mirror, move the raw
            // center to the origin, rotate by displayOrientation, move to the rotated frame's
            // center, then apply the crop shift.
            matrix.setRectToRect(rectRaw, rectWindow, Matrix.ScaleToFit.FILL)
            matrix.preTranslate((xx / 2).toFloat(), (yy / 2).toFloat())
            matrix.preRotate(displayOrientation.toFloat())
            matrix.preTranslate((-raw.width / 2).toFloat(), (-raw.height / 2).toFloat())
            if (currentCameraInfo != null && currentCameraInfo!!.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                // Front-camera shots are flipped horizontally about the raw image's vertical
                // center line before the rotation.
                matrix.preScale(-1f, 1f, raw.width / 2f, 0f)
            canvas.drawBitmap(raw, matrix, paint)
        }

        // Saved under a timestamp name, not the name given to capture.
        val fName = java.lang.String.format("aniphoto_%d.jpg", System.currentTimeMillis())
        val file = File(localFolder, fName)
        val path = file.absolutePath

        val saved = resultBitmap != null && saveBitmapFile(resultBitmap, path)

        resultBitmap?.recycle()
        System.gc()

        // The empty string becomes bOK false in takePictureReal.
        return if (saved) path else ""
    }

    /**
     * Shows the captured frame in place of the live preview, then releases the camera.
     */
    private fun showBitmapAndStop(bitmap: Bitmap?) {
        preview?.setImagePreview(bitmap)
        stopCamera()
    }

    companion object {
        const val TAG = "CameraHelper"

        /** save bitmap to file.  */
        private fun saveBitmapFile(bm: Bitmap?, fullPath: String): Boolean {
            var os: OutputStream? = null
            var bRet = false

            Log.d(TAG, "saveBitmapFile :$fullPath")
            try {
                os = BufferedOutputStream(FileOutputStream(fullPath))
                // The format follows the path's suffix, so the .jpg names used here give JPEG at
                // quality 85.
                bm?.compress(
                    if (fullPath.endsWith("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    85, os
                )
                bRet = true

            } catch (e: Exception) {
                Log.e(TAG, "", e)
            } finally {
                try {
                    os?.close()
                } catch (e: IOException) {
                    // A failed close may leave a partly written file, so it counts as failure.
                    bRet = false
                }

            }

            Log.d(TAG, "saveBitmapFile finish")
            if (!bRet) {
                // Removes whatever file a failed write left behind.
                File(fullPath).delete()
            }

            return bRet
        }
    }
}
