package kr.co.sysavan.android_npk2;

/**
 * Stand-in for the native package library's second opener (not in this repo): a package opened
 * here is read through NPK like any other, a zip file read as the package.
 */
public final class SSNPK {
    private SSNPK() {
    }

    public static long openNPKPackage(String path, int blockSize, int sampleInterval) {
        return NPK.openNPKPackage(path, blockSize, sampleInterval, 0, 0);
    }
}
