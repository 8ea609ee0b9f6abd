/*
 * Tests FileHelper's segment layout and directories. getVideoSegments picks wid.N files in numeric
 * order and ignores partial files, other wids and non-numeric suffixes. getVideoLength adds up
 * file sizes, including partial files, when given a directory. copyVideoFile moves or copies only
 * complete segments. The app's directories must be absolute, must exist, must be distinct and must
 * end with a slash.
 */
package com.belvilor.android.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The segment layout: a video is "<wid>.<i>" files in one directory, "<wid>.<i>.downloading"
 * while a segment is fetched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.belvilor.android.framework.Application.class)
public class FileHelperTest {

	private static void write(String dir, String name, int bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(dir + name);
		out.write(new byte[bytes]);
		out.close();
	}

	private static List<String> names(List<File> files) {
		List<String> names = new ArrayList<String>();
		for (File f : files) {
			names.add(f.getName());
		}
		return names;
	}

	@Test
	public void segmentsAreTheWidsIndexedFilesInNumericOrder() throws IOException {
		String dir = FileHelper.getOfflineDir();
		// w1.10 must sort after w1.2, which requires numeric order, not text order.
		// w1.3.downloading, w1.x and w12.0 are not segments of w1.
		for (String name : new String[] { "w1.10", "w1.2", "w1.0", "w1.3.downloading", "w12.0", "w1.x" }) {
			write(dir, name, 1);
		}
		assertEquals(Arrays.asList("w1.0", "w1.2", "w1.10"), names(FileHelper.getVideoSegments("w1", dir)));
		assertTrue(FileHelper.downloadOfflineVideo("w1"));
		// w is a prefix of w1, but no file is named w.N, so no offline video is found for it.
		assertFalse(FileHelper.downloadOfflineVideo("w"));
	}

	@Test
	public void moveTakesCompleteSegmentsOnlyAndLengthsCountPartials() throws IOException {
		String downloading = FileHelper.getDownloadingDir();
		write(downloading, "v.0", 10);
		write(downloading, "v.1", 5);
		write(downloading, "v.2.downloading", 3);
		// 10 + 5 + 3 = 18: with a directory given, the partial segment's bytes count too.
		assertEquals(18, FileHelper.getVideoLength("v", downloading));

		String real = FileHelper.getRealDownloadsDir();
		// With true the complete segments leave the source directory, as the listing below shows,
		// while the .downloading part stays behind.
		FileHelper.copyVideoFile(downloading, real, "v", true);
		assertEquals(Arrays.asList("v.0", "v.1"), names(FileHelper.getVideoSegments("v", real)));
		assertEquals(Arrays.asList("v.2.downloading"), Arrays.asList(new File(downloading).list()));
		assertEquals(real, FileHelper.getVideoExistsDir("v"));
		// Without a directory the length is read where the video now exists, the real downloads
		// directory: 10 + 5 = 15.
		assertEquals(15, FileHelper.getVideoLength("v"));

		String offline = FileHelper.getOfflineDir();
		// With false the files are copied, so the source keeps both segments.
		FileHelper.copyVideoFile(real, offline, "v", false);
		assertEquals(2, FileHelper.getVideoSegments("v", real).size());
		assertEquals(15, FileHelper.getVideoLength("v", offline));
	}

	@Test
	public void directoriesAreDistinctAbsoluteAndEndWithSlash() {
		String[] dirs = { FileHelper.getOfflineDir(), FileHelper.getRealDownloadsDir(), FileHelper.getKuaiChuanDir(),
				FileHelper.getDownloadingDir(), FileHelper.getImagesDir(), FileHelper.getPreviewDir() };
		for (String dir : dirs) {
			// The trailing slash matters because callers build paths as dir + name, as write and
			// segmentIn do.
			assertTrue(dir, dir.endsWith("/") && new File(dir).isAbsolute() && new File(dir).isDirectory());
		}
		assertEquals(dirs.length, new HashSet<String>(Arrays.asList(dirs)).size());
	}
}
