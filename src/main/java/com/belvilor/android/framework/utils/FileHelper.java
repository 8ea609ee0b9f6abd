package com.belvilor.android.framework.utils;

import android.content.Context;
import android.os.StatFs;

import com.belvilor.android.framework.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's storage layout. A video is the segment files "<wid>.<i>" (i = 0..n-1) in one
 * directory; a segment being downloaded is "<wid>.<i>.downloading". Every directory getter returns
 * an absolute path ending in "/" and creates the directory when it is missing.
 */
public class FileHelper {

	/**
	 * Suffix of a segment still being written. The file is renamed to "<wid>.<i>" once it is
	 * complete.
	 */
	private static final String PARTIAL = ".downloading";

	public static String getRootDirectory(Context context) {
		// Null while external storage is unavailable. The root can therefore switch volumes
		// between calls.
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		return root.getAbsolutePath() + "/";
	}

	private static String dir(String name) {
		File f = new File(getRootDirectory(Application.getInstance()) + name);
		if (!f.exists()) {
			// A failed mkdirs goes unnoticed, and the path is returned anyway.
			f.mkdirs();
		}
		return f.getAbsolutePath() + "/";
	}

	public static String getOfflineDir() {
		return dir("offline");
	}

	public static String getRealDownloadsDir() {
		return dir("downloads");
	}

	public static String getKuaiChuanDir() {
		return dir("kuaichuan");
	}

	public static String getDownloadingDir() {
		return dir("downloading");
	}

	public static String getImagesDir() {
		return dir("images");
	}

	public static String getPreviewDir() {
		return dir("preview");
	}

	/** Segment index of a file of this wid, or -1 when the name is not "<wid>.<i>[.downloading]". */
	private static int segmentIndex(String name, String wid, boolean withPartial) {
		// The "." keeps wid "ab" from matching the files of "abc".
		if (!name.startsWith(wid + ".")) {
			return -1;
		}
		String rest = name.substring(wid.length() + 1);
		if (withPartial && rest.endsWith(PARTIAL)) {
			rest = rest.substring(0, rest.length() - PARTIAL.length());
		}
		// At most 9 digits, so parseInt cannot overflow (999,999,999 < 2,147,483,647). An empty
		// index, as in "ab.", is rejected.
		if (rest.length() == 0 || rest.length() > 9) {
			return -1;
		}
		for (int i = 0; i < rest.length(); i++) {
			if (!Character.isDigit(rest.charAt(i))) {
				return -1;
			}
		}
		// Leading zeros are accepted: "007" gives 7.
		return Integer.parseInt(rest);
	}

	private static List<File> segments(final String wid, String dir, final boolean withPartial) {
		List<File> list = new ArrayList<File>();
		File[] files = dir == null ? null : new File(dir).listFiles();
		if (files != null && wid != null) {
			for (File f : files) {
				// Subdirectories are never taken as segments.
				if (f.isFile() && segmentIndex(f.getName(), wid, withPartial) >= 0) {
					list.add(f);
				}
			}
		}
		return list;
	}

	/**
	 * The complete segment files of wid in dir, sorted by index; never null.
	 */
	public static List<File> getVideoSegments(final String wid, String dir) {
		List<File> list = segments(wid, dir, false);
		Collections.sort(list, new Comparator<File>() {
			public int compare(File a, File b) {
				// Sorts by number, not by name, so "w.2" comes before "w.10". Indices are at most
				// 9 digits, so the subtraction cannot overflow.
				return segmentIndex(a.getName(), wid, false) - segmentIndex(b.getName(), wid, false);
			}
		});
		return list;
	}

	public static boolean downloadVideo(String wid) {
		// Checked in the order offline, downloads, kuaichuan, stopping at the first hit.
		return downloadOfflineVideo(wid) || downloadRealDownVideo(wid) || downloadKuaichuanVideo(wid);
	}

	private static boolean exists(String dir, String wid) {
		// A video counts as present once segment 0 is complete. Later segments are not checked.
		return new File(dir + wid + ".0").exists();
	}

	public static boolean downloadOfflineVideo(String wid) {
		return exists(getOfflineDir(), wid);
	}

	public static boolean downloadRealDownVideo(String wid) {
		return exists(getRealDownloadsDir(), wid);
	}

	public static boolean downloadKuaichuanVideo(String wid) {
		return exists(getKuaiChuanDir(), wid);
	}

	public static boolean downloadPreviewVideo(String wid) {
		// A preview is one file named by the bare wid, with no index.
		return new File(getPreviewDir() + wid).exists();
	}

	/**
	 * The directory (offline, downloads or kuaichuan) that holds the video, or null.
	 */
	public static String getVideoExistsDir(String wid) {
		// Same order as downloadVideo. If the video is in several directories, the first one wins.
		String[] dirs = { getOfflineDir(), getRealDownloadsDir(), getKuaiChuanDir() };
		for (String d : dirs) {
			if (exists(d, wid)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Copies, or moves when deleteSrc, the complete segments of wid; ".downloading" files stay.
	 */
	public static boolean copyVideoFile(String srcDir, String destDir, String wid, boolean deleteSrc) {
		List<File> files = getVideoSegments(wid, srcDir);
		if (files.isEmpty()) {
			return false;
		}
		new File(destDir).mkdirs();
		boolean ok = true;
		for (File f : files) {
			// &= does not short-circuit, so every segment is tried even after a failure. The
			// result is false if any segment failed.
			ok &= copyFile(f, new File(destDir, f.getName()), deleteSrc);
		}
		return ok;
	}

	private static boolean copyFile(File src, File dest, boolean move) {
		// Opening the same path for output would truncate the source, so this case is skipped.
		if (src.getAbsolutePath().equals(dest.getAbsolutePath())) {
			return true;
		}
		// Rename is tried first. If it fails, e.g. across volumes, the file is copied and then
		// deleted.
		if (move && src.renameTo(dest)) {
			return true;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			LogUtil.e(e);
			// The half-written copy is removed so it cannot pass for a complete segment.
			dest.delete();
			return false;
		} finally {
			close(in);
			close(out);
		}
		if (move) {
			// The source is deleted only after a full copy. A failed delete is ignored.
			src.delete();
		}
		return true;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Deletes the wid's segment files in dir, partial ones included.
	 */
	public static void deleteVideoForDir(String wid, String dir) {
		// Partial ".downloading" files are deleted as well.
		for (File f : segments(wid, dir, true)) {
			f.delete();
		}
	}

	/**
	 * Total bytes of the video in the directory that holds it; 0 when it is absent.
	 */
	public static long getVideoLength(String wid) {
		String dir = getVideoExistsDir(wid);
		// Only the first directory that holds the video is counted.
		return dir == null ? 0 : getVideoLength(wid, dir);
	}

	/**
	 * Total bytes of the wid's files in dir, ".downloading" partials included.
	 */
	public static long getVideoLength(String wid, String dir) {
		long len = 0;
		for (File f : segments(wid, dir, true)) {
			len += f.length();
		}
		return len;
	}

	public static long getDirSize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (dir.isFile()) {
			return dir.length();
		}
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getDirSize(f);
			}
		}
		return size;
	}

	/**
	 * Free bytes on the volume that holds the app's directories.
	 */
	public static long getAvailableDiskCount() {
		try {
			StatFs sf = new StatFs(getRootDirectory(Application.getInstance()));
			// The cast comes before the multiply. For example, 1,000,000 blocks × 4096 bytes =
			// 4,096,000,000, which would overflow an int.
			return (long) sf.getAvailableBlocks() * sf.getBlockSize();
		} catch (IllegalArgumentException e) {
			LogUtil.e(e);
			// A path that cannot be stat'ed reports 0 free bytes.
			return 0;
		}
	}

	public static String formatFileSize(long size) {
		return formatFileSize(size, "0.0");
	}

	/**
	 * The size with DecimalFormat(pattern) and a one-letter unit at the end (B, K, M or G).
	 */
	public static String formatFileSize(long size, String pattern) {
		DecimalFormat df = new DecimalFormat(pattern);
		// 512 gives "512B" unformatted. 1536 gives "1.5K" with the default pattern. Each step is
		// 1024.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024d) + "K";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024d * 1024)) + "M";
		}
		// G is the largest unit: 2 TiB gives "2048.0G".
		return df.format(size / (1024d * 1024 * 1024)) + "G";
	}

	/**
	 * Deletes everything inside dir; the directory itself stays.
	 */
	public static void deleteDir(String dir) {
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// A directory is emptied first, since File.delete fails on a non-empty
					// directory.
					deleteDir(f.getAbsolutePath());
				}
				// Delete failures are ignored.
				f.delete();
			}
		}
	}

	/**
	 * Recursive copy, or move when deleteSrc; a missing source does nothing.
	 */
	public static void copyDir(String src, String dest, boolean deleteSrc) {
		File s = new File(src);
		File[] files = s.listFiles();
		// listFiles is null for a missing path or a plain file.
		if (files == null) {
			return;
		}
		File d = new File(dest);
		d.mkdirs();
		for (File f : files) {
			File t = new File(d, f.getName());
			if (f.isDirectory()) {
				copyDir(f.getAbsolutePath(), t.getAbsolutePath(), deleteSrc);
			} else {
				copyFile(f, t, deleteSrc);
			}
		}
		if (deleteSrc) {
			// The source directory goes away only if it is empty, i.e. every child was moved.
			s.delete();
		}
	}
}
