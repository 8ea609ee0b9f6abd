package com.belvilor.android.framework.transport;

import android.graphics.Bitmap;

import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.StringUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Sender side. Wire format (DataOutputStream): the strings wid, title, url, imgUrl, tags and
 * downloadUrl (writeUTF), duration (long), imdbScore (float), fileLength (long), the cover as PNG
 * (int length, bytes; 0 = none); the receiver answers a boolean (false = no space); then the
 * segment count (int) and each segment (long length, bytes), the preview clip (long length, bytes;
 * 0 = none); the receiver answers true once the video is stored.
 */
public class FileTransportClient {

	/**
	 * Ten seconds for the TCP connect only; reads and writes have no timeout.
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;

	private final TransportHandler mHandler = new TransportHandler();
	private int mPort;
	private String mIp;
	/**
	 * Volatile: written by send and closed by cancelSend, which may run on another thread.
	 */
	private volatile Socket mSocket;
	private volatile boolean mCancelled;

	public void setTransportListener(TransportListener listener) {
		mHandler.setListener(listener);
	}

	/**
	 * Only stores the target; the connection is made by send on its own thread.
	 */
	public void connect(int port, String ip) {
		mPort = port;
		mIp = ip;
	}

	/**
	 * The socket is created here, before the worker starts, so cancelSend can close it even while
	 * connect is pending.
	 */
	public void send(final TransportEntity entity) {
		mCancelled = false;
		mSocket = new Socket();
		new Thread("FileTransportClient") {
			@Override
			public void run() {
				doSend(mSocket, entity);
			}
		}.start();
	}

	public void cancelSend() {
		// Set before closing so the exception this causes in doSend is not reported as ERROR.
		mCancelled = true;
		closeQuietly(mSocket);
	}

	private void doSend(Socket socket, TransportEntity entity) {
		try {
			socket.connect(new InetSocketAddress(mIp, mPort), CONNECT_TIMEOUT);
			// Progress restarts at zero on every send of the same entity.
			entity.mCurrentTransLength = 0;
			mHandler.send(TransportHandler.MESSAGE, entity);
			// Buffered: nothing leaves until flush, so each flush before a readBoolean is required
			// or both sides wait.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// writeUTF cannot take null, so null fields go out as empty strings; each string may
			// be at most 65535 encoded bytes.
			out.writeUTF(nonNull(entity.mWid));
			out.writeUTF(nonNull(entity.mFileTitle));
			out.writeUTF(nonNull(entity.mUrl));
			out.writeUTF(nonNull(entity.mImgUrl));
			out.writeUTF(nonNull(entity.mTags));
			out.writeUTF(nonNull(entity.mDownloadUrl));
			out.writeLong(entity.mDuration);
			out.writeFloat(entity.mImdbScore);
			out.writeLong(entity.mFileLength);
			// An empty array writes length 0, which the receiver reads as no cover.
			byte[] cover = new byte[0];
			if (entity.mBmp != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG ignores the quality argument; the cover is sent lossless.
				entity.mBmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
				cover = bos.toByteArray();
			}
			out.writeInt(cover.length);
			out.write(cover);
			// The receiver answers only after reading the whole header.
			out.flush();
			// false: the receiver has less free space than fileLength; nothing more is sent.
			if (!in.readBoolean()) {
				mHandler.send(TransportHandler.NO_SPACE, entity);
				return;
			}
			List<File> segments = new ArrayList<File>();
			// No segment paths sends a count of 0.
			if (!StringUtil.isNull(entity.mFileSegments)) {
				// split takes a regex, hence the escaped pipe. This order sets the receiver's .0,
				// .1, ... file suffixes.
				for (String path : entity.mFileSegments.split("\\|")) {
					segments.add(new File(path));
				}
			}
			out.writeInt(segments.size());
			for (File segment : segments) {
				sendFile(out, segment, entity);
			}
			// The preview is found by wid in the preview directory.
			File preview = new File(FileHelper.getPreviewDir() + entity.mWid);
			if (preview.isFile()) {
				sendFile(out, preview, null);
			} else {
				// Length 0 tells the receiver there is no preview.
				out.writeLong(0);
			}
			out.flush();
			// Waits until the receiver has saved its row; the value is not checked, but a closed
			// stream raises EOFException.
			in.readBoolean();
			mHandler.send(TransportHandler.FINISH, entity);
		} catch (Exception e) {
			// After cancelSend the closed socket's exception is expected and stays silent.
			if (!mCancelled) {
				mHandler.send(TransportHandler.ERROR, e);
			}
		} finally {
			closeQuietly(socket);
		}
	}

	/**
	 * Writes the file's length and bytes; a segment (entity not null) counts towards progress.
	 */
	private void sendFile(DataOutputStream out, File file, TransportEntity entity) throws IOException {
		// The length is fixed before reading: a file that shrinks meanwhile ends in EOFException
		// rather than a short body.
		long remain = file.length();
		out.writeLong(remain);
		InputStream input = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			while (remain > 0) {
				// Never reads more than remain, so exactly the announced length is sent even if
				// the file grew.
				int length = input.read(buffer, 0, (int) Math.min(buffer.length, remain));
				if (length == -1) {
					throw new EOFException(file.getPath());
				}
				out.write(buffer, 0, length);
				remain -= length;
				if (entity != null) {
					// Only segment bytes count, matching mFileLength as the 100% mark.
					entity.mCurrentTransLength += length;
					mHandler.progress(entity);
				}
			}
		} finally {
			input.close();
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Ignores null and drops close errors; shared by both sides for teardown.
	 */
	static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}
}
