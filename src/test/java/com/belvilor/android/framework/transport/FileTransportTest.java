/*
 * Sends one video of two segment files from a FileTransportClient to a FileTransportServer over a
 * local socket, with a Recorder listening on each side. The receiver's free space comes from
 * ShadowStatFs stats registered for the app's root directory. With room, both sides must finish,
 * the segments must arrive byte-equal in the kuaichuan directory, and a TransportVideo row with
 * the total size must be saved. Without room, both sides must report noSpace.
 */
package com.belvilor.android.framework.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.store.dao.TransportDao;
import com.belvilor.android.framework.store.model.TransportVideo;
import com.belvilor.android.framework.utils.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * A sender and a receiver on this machine: the segments listed in mFileSegments arrive whole as
 * "<wid>.<i>" in the kuaichuan directory, or nothing is written when the receiver lacks space.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.belvilor.android.framework.Application.class)
public class FileTransportTest {

	private static class Recorder implements TransportListener {
		/**
		 * The fields are volatile so the polling test thread sees writes made by listener calls on
		 * other threads.
		 */
		volatile boolean finished, noSpace;
		volatile Throwable error;

		public void transportMessage(TransportEntity entity) {
		}

		public void updateMessage(TransportEntity entity) {
		}

		public void transportFinish(TransportEntity entity) {
			finished = true;
		}

		public void noSpace(TransportEntity entity) {
			noSpace = true;
		}

		public void transportError(Throwable ex) {
			error = ex;
		}

		boolean done() {
			// True once any final callback has come, whether success, no space or error, so the
			// wait loop also ends on failure.
			return finished || noSpace || error != null;
		}
	}

	private static byte[] bytes(int length, int seed) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			// The seed makes the two segments differ. Adding i / 251 breaks the 256-byte period of
			// i * seed, so a shifted or truncated copy fails the byte comparison.
			b[i] = (byte) (i * seed + i / 251);
		}
		return b;
	}

	private static String write(File dir, String name, byte[] content) throws IOException {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		return f.getAbsolutePath();
	}

	/**
	 * Sends wid "tw1" with two segments and runs the main looper until both sides are done.
	 */
	private Recorder[] transfer(byte[] seg0, byte[] seg1) throws Exception {
		File src = Files.createTempDirectory("send").toFile();
		TransportEntity entity = new TransportEntity();
		entity.mWid = "tw1";
		entity.mFileTitle = "title";
		entity.mFileLength = seg0.length + seg1.length;
		// mFileSegments holds the absolute segment paths in order, joined by "|".
		entity.mFileSegments = write(src, "tw1.0", seg0) + "|" + write(src, "tw1.1", seg1);

		// Binding port 0 and closing the socket finds a port the server can take next.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		Recorder receiver = new Recorder();
		Recorder sender = new Recorder();
		FileTransportServer server = new FileTransportServer(port);
		server.setTransportListener(receiver);
		server.startServer();
		FileTransportClient client = new FileTransportClient();
		client.setTransportListener(sender);
		client.connect(port, "localhost");
		client.send(entity);
		// Waits up to 20 s, idling the main looper in case listener calls are posted to it. Both
		// sides must be done before the loop ends.
		long end = System.currentTimeMillis() + 20000;
		while (!(receiver.done() && sender.done()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		server.stopServer();
		return new Recorder[] { receiver, sender };
	}

	@Test
	public void segmentsArriveWholeAndTheVideoIsSaved() throws Exception {
		// 100000 free and available blocks give the receiver room for the 82345 bytes sent.
		ShadowStatFs.registerStats(FileHelper.getRootDirectory(Application.getInstance()), 100000, 100000, 100000);
		byte[] seg0 = bytes(70000, 7);
		byte[] seg1 = bytes(12345, 13);
		Recorder[] r = transfer(seg0, seg1);
		assertTrue(r[0].finished && r[1].finished);
		String dir = FileHelper.getKuaiChuanDir();
		assertArrayEquals(seg0, Files.readAllBytes(new File(dir + "tw1.0").toPath()));
		assertArrayEquals(seg1, Files.readAllBytes(new File(dir + "tw1.1").toPath()));
		TransportVideo saved = TransportDao.getInstance().getForEq(TransportVideo.class, "wid", "tw1");
		assertNotNull(saved);
		assertEquals(seg0.length + seg1.length, saved.fileSize);
	}

	@Test
	public void receiverWithoutSpaceRefusesAndWritesNothing() throws Exception {
		// A single free and available block leaves too little room for the 40000 bytes offered.
		ShadowStatFs.registerStats(FileHelper.getRootDirectory(Application.getInstance()), 100000, 1, 1);
		Recorder[] r = transfer(bytes(20000, 7), bytes(20000, 13));
		assertTrue(r[0].noSpace && r[1].noSpace);
		// After the refusal the kuaichuan directory must hold no tw1 video.
		assertFalse(FileHelper.downloadKuaichuanVideo("tw1"));
	}
}
