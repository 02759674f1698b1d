/*
 * Resolves app-internal, app-external and shared-storage paths under a base directory and does
 * byte, text, MD5 and copy I/O on them, plus storage permission and mount checks. Each path getter
 * funnels through resolveChild, which refuses relative paths that climb out of their base. Read
 * and write helpers report failure as null, false or an empty string and log the exception, except
 * that charset errors surface as IllegalStateException. The two cached directories are the only
 * mutable state, filled on first use from the shared application context.
 */
package kr.co.sysavan.sspatcher

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

object SSFileHelper {

    private val sharedContext = SharedAppContext.getSharedInstance()

    /**
     * Filled lazily by the first getInternalFile call and reused afterwards.
     */
    private var internalDir: File? = null
    /**
     * Filled lazily by getExternalAppFile, and looked up again on each call while it stays null.
     */
    private var externalAppDir: File? = null

    @JvmStatic
    fun getInternalFile(relPath:String): File{
        if(internalDir == null)
            internalDir = sharedContext.filesDir
        return resolveChild(internalDir, relPath)
    }

    @JvmStatic
    fun getExternalAppFile(relPath:String): File{
        if(externalAppDir == null)
            externalAppDir = sharedContext.getExternalFilesDir(null)
        if(externalAppDir != null){
            return resolveChild(externalAppDir!!, relPath)
        }
        // With no external app directory available, a File with an empty path comes back instead
        // of null or an exception.
        return File("")
    }

    @JvmStatic
    fun getExternalStorageFile(relPath: String): File {
        val rootDir: File = Environment.getExternalStorageDirectory()
        return resolveChild(rootDir, relPath)
    }

    /**
     * A single leading slash is dropped so the path stays relative to parent; "/a/b" under the
     * files directory resolves to files/a/b. Canonical paths are then compared, so "../x" under
     * /data/files becomes /data/x, fails the prefix test and throws.
     */
    @JvmStatic
    private fun resolveChild(parent: File?, relPath: String):File {
        val path = if (relPath.startsWith("/")) {
            relPath.substring(1)
        } else {
            relPath
        }
        val child = File(parent, path)
        if (parent != null) {
            val basePath = parent.canonicalPath
            val childPath = child.canonicalPath
            // The separator is appended so a sibling such as /data/files2 does not pass as a child
            // of /data/files.
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            if (childPath != basePath && !childPath.startsWith(prefix)) {
                throw IllegalArgumentException("Path is outside of the base directory : $relPath")
            }
        }
        return child
    }

    @JvmStatic
    fun getUsableSpace(file: File?): Long {
        // -1 stands for a null file, so callers can tell it apart from a full disk reporting 0.
        return file?.usableSpace ?: -1
    }

    @JvmStatic
    fun getTotalSpace(file: File?): Long {
        return file?.totalSpace ?: -1
    }

    /**
     * A directory that cannot be created is only logged; the write is still attempted and any
     * failure there, including a null array rejected by the stream, is caught and returned as
     * false.
     */
    @JvmStatic
    fun writeBytes(file: File, data: ByteArray?): Boolean {
        // ensure folders
        file.getParentFile()?.let { parent->
            if (!parent.mkdirs() && !parent.isDirectory) {
                Log.e("sspatcher_ssfilehelper", "Failed to create the directory : ${parent.absolutePath}")
            }
        }

        try {
            file.outputStream().use {
                it.write(data)
                return true
            }
        } catch (e: Exception) {
            Log.e("sspatcher_ssfilehelper", "", e)
        }
        return false
    }

    @JvmStatic
    private fun readBytes(file: File): ByteArray? {
        val length = file.length().toInt()
        // An empty or missing file yields null rather than an empty array, so readText also
        // returns null for it.
        if (length <= 0) {
            return null
        }
        val data = ByteArray(length)
        var input: FileInputStream? = null
        try {
            input = file.inputStream()
            // A file that ends before length bytes throws instead of leaving zeros behind.
            DataInputStream(input).readFully(data)
            return data
        } catch (e: Exception) {
            Log.e("sspatcher_ssfilehelper", "", e)
        } finally {
            try {
                input?.close()
            } catch (e: IOException) {
                // close errors are ignored
            }
        }
        return null
    }

    @JvmStatic
    @JvmOverloads
    fun writeText(file: File, text: String, charsetName: String = "UTF-8"): Boolean {
        try {
            val data = text.toByteArray(Charset.forName(charsetName))
            return writeBytes(file, data)
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    @JvmStatic
    fun readText(file: File, charsetName: String): String? {
        // Null from readBytes covers a missing, empty or unreadable file.
        val data = readBytes(file) ?: return null
        try {
            return String(data, Charset.forName(charsetName))
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    @JvmStatic
    fun readTextUtf8(file: File) = readText(file, "UTF-8")

    @JvmStatic
    fun getMD5(file: File): String {
        // Blocks the calling thread until the child coroutine finishes, so md5 is read only after
        // it has been set.
        return runBlocking {
            var md5 = ""
            // the digest is computed in a child coroutine and awaited
            val deferred = async {
                try {
                    if (file.exists()) {
                        val input = file.inputStream()
                        val digest = MessageDigest.getInstance("MD5")
                        val dis = DigestInputStream(input, digest)
                        val buf = ByteArray(8192)
                        try {
                            // Reading through the DigestInputStream feeds every byte into the
                            // digest; the buffer contents are not used.
                            while (dis.read(buf) != -1) {
                            }
                        } finally {
                            input.close()
                        }
                        val hashBytes = digest.digest()
                        // BigInteger drops leading zero bytes, so the zero-padded 32-digit width
                        // keeps hashes such as 0a3f... full length. A missing file or read error
                        // leaves the empty string.
                        md5 = String.format("%032x", BigInteger(1, hashBytes))
                    }
                } catch (e: Exception) {
                    Log.e("sspatcher_ssfilehelper", "", e)
                }
            }
            deferred.await()
            md5
        }
    }

    @JvmStatic
    fun joinPath(base: String, path: String): String {
        // Collapses the doubled slash from a trailing separator on base, so "dir/" and "f" give
        // "dir/f".
        return "$base/$path".replace("//", "/")
    }

    /**
     * Below API 23 both storage permissions are checked; a failing check is treated as granted.
     */
    @JvmStatic
    fun hasStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            var writePermission = PackageManager.PERMISSION_GRANTED
            var readPermission = PackageManager.PERMISSION_GRANTED
            try {
                writePermission = sharedContext.checkPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Process.myPid(), Process.myUid()
                )
                readPermission = sharedContext.checkPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Process.myPid(), Process.myUid()
                )
            } catch (e: Exception) {
                Logger.error("sspatcher_ssfilehelper", "", e)
            }
            return writePermission == PackageManager.PERMISSION_GRANTED &&
                    readPermission == PackageManager.PERMISSION_GRANTED
        } else {
            // From API 23 on, only the write permission is checked.
            return (sharedContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        }
    }

    @JvmStatic
    fun isExternalStorageMounted(): Boolean {
        val externalState = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == externalState
    }

    @JvmStatic
    fun isExternalWritable(): Boolean {
        // Both the permission and a mounted medium are required; either alone returns false.
        return hasStoragePermission() && isExternalStorageMounted()
    }

    @JvmStatic
    fun getMimeType(path:String): String? {
        if (path.isEmpty()) return null
        val lastDotIndex = path.lastIndexOf('.')
        // A path with no dot is passed whole as the extension, while "a/b.png" looks up "png".
        val extension = if (lastDotIndex >= 0) {
            path.substring(lastDotIndex + 1)
        } else path
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    @JvmStatic
    fun copyFile(dstFile: File, srcFile: File): Boolean {
        if (!srcFile.exists()) return false
        // Unlike writeBytes, the destination directory is never created here; a missing parent
        // returns false before anything is opened.
        val parentFile = dstFile.parentFile ?: return false
        if (!parentFile.exists()) {
            Log.e("sspatcher_ssfilehelper", "coptFile : not exist parent directory : ${parentFile.path}")
            return false
        }
        var inChannel: FileChannel? = null
        var outChannel: FileChannel? = null
        try {
            inChannel = FileInputStream(srcFile).channel
            outChannel = FileOutputStream(dstFile).channel
            // One transferTo call covers the whole source size as measured when the channel is
            // opened, and an exception anywhere ends in false.
            inChannel.transferTo(0, inChannel.size(), outChannel)
            return true
        } catch (e: Exception) {
            Log.e("sspatcher_ssfilehelper", "", e)
        } finally {
            // Each channel is closed in its own try so a failing close on one does not stop the
            // other from being closed.
            try {
                inChannel?.close()
            } catch (e: Exception) {
                // close errors are ignored
            }
            try {
                outChannel?.close()
            } catch (e: Exception) {
                // close errors are ignored
            }
        }
        return false
    }
}
