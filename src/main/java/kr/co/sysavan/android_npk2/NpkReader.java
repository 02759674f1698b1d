/*
 * Opens packages through SSNPK rather than NPK, passing only block size and sample interval. The
 * packages go into the same openPackages map and come back as the same NpkPackage and Entity types
 * as NpkLoader's.
 */
package kr.co.sysavan.android_npk2;

import java.io.File;

public final class NpkReader extends NpkLoader {
	public static final NpkReader instance = new NpkReader();

	private NpkReader() {
	}

	public static final Entity openEntity(String npkPath, String path) {
		return NpkReader.openEntity(npkPath, path, 0, 0);
	}
	
	public static final Entity openEntity(String npkPath, String path, int blockSize, int sampleInterval) {
		NpkPackage pak = instance.openPackage(npkPath, blockSize, sampleInterval);
		if (pak == null) {
			return null;
		}
		return pak.openEntity(path);
	}
	
	// for using SSNPK
	public final NpkPackage openPackage(String npkPath, int blockSize, int sampleInterval) {
		File npk = new File(npkPath);
		synchronized (openPackages) {
			NpkPackage pak = null;			
			if (npk.isFile() && npk.exists()) {
				String absPath = npk.getAbsolutePath();
				// A path opened earlier by either opener is reused here, even if it was opened
				// through NPK rather than SSNPK.
				pak = openPackages.get(absPath);
				if (pak == null) {					
					long handle = SSNPK.openNPKPackage(absPath, blockSize, sampleInterval);
					if (handle != 0) {
						pak = new NpkPackage(handle);
						openPackages.put(absPath, pak);
					}
				}
			}
			return pak;
		}
	}
}
