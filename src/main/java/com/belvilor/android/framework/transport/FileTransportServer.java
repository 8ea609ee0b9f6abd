/*
 * Receives one video per instance: startServer binds the port and starts a thread whose accept
 * reads the header, checks free disk space against the announced total, answers true or false,
 * then streams each segment and an optional preview into files before saving the row and sending a
 * final acknowledgement. Progress and results go through TransportHandler to the listener on the
 * main thread. stopServer sets mStopped and closes both sockets, which makes a blocking accept or
 * read throw; that exception is then not reported as an error.
 */
package com.belvilor.android.framework.transport;

import android.graphics.BitmapFactory;

import com.belvilor.android.framework.store.dao.TransportDao;
import com.belvilor.android.framework.store.model.TransportVideo;
import com.belvilor.android.framework.utils.FileHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Receiver side: accepts one sender on a background thread, reads the format written by
 * FileTransportClient, stores the segments as &lt;wid&gt;.&lt;i&gt; in the kuaichuan directory and
 * saves a TransportVideo row.
 */
public class FileTransportServer {

	private final int mPort;
	private final TransportHandler mHandler = new TransportHandler();
	private volatile boolean mStopped;
	private volatile ServerSocket mServerSocket;
	private volatile Socket mSocket;

	public FileTransportServer(int port) {
		mPort = port;
	}

	public void setTransportListener(TransportListener listener) {
		mHandler.setListener(listener);
	}

	/**
	 * Binds the port at once and accepts on a background thread.
	 */
	public void startServer() {
		try {
			ServerSocket serverSocket = new ServerSocket();
			// Reuse lets a new server bind this port right after an earlier one closed, while the
			// old connection may still linger in TIME_WAIT.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(mPort));
			mServerSocket = serverSocket;
		} catch (IOException e) {
			mHandler.send(TransportHandler.ERROR, e);
			return;
		}
		new Thread("FileTransportServer") {
			@Override
			public void run() {
				accept();
			}
		}.start();
	}

	public void stopServer() {
		mStopped = true;
		FileTransportClient.closeQuietly(mServerSocket);
		FileTransportClient.closeQuietly(mSocket);
	}

	private void accept() {
		TransportEntity entity = null;
		boolean stored = false;
		try {
			// Blocks until a sender connects or stopServer closes the server socket, which throws
			// and ends in the catch below.
			mSocket = mServerSocket.accept();
			// one transfer per server; freeing the port lets a new server start
			FileTransportClient.closeQuietly(mServerSocket);
			DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
			DataOutputStream out = new DataOutputStream(mSocket.getOutputStream());
			entity = new TransportEntity();
			entity.mWid = in.readUTF();
			entity.mFileTitle = in.readUTF();
			entity.mUrl = in.readUTF();
			entity.mImgUrl = in.readUTF();
			entity.mTags = in.readUTF();
			entity.mDownloadUrl = in.readUTF();
			entity.mDuration = in.readLong();
			entity.mImdbScore = in.readFloat();
			entity.mFileLength = in.readLong();
			// The cover's length comes first; a length of 0 gives an empty array, readFully reads
			// nothing and no bitmap is decoded.
			byte[] cover = new byte[in.readInt()];
			in.readFully(cover);
			if (cover.length > 0) {
				entity.mBmp = BitmapFactory.decodeByteArray(cover, 0, cover.length);
			}
			mHandler.send(TransportHandler.MESSAGE, entity);
			// The announced mFileLength is the sender's total of all segments; the preview clip is
			// not part of this comparison.
			if (FileHelper.getAvailableDiskCount() < entity.mFileLength) {
				out.writeBoolean(false);
				out.flush();
				mHandler.send(TransportHandler.NO_SPACE, entity);
				return;
			}
			out.writeBoolean(true);
			out.flush();
			String dir = FileHelper.getKuaiChuanDir();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				// in.readLong() is evaluated as an argument before receiveFile runs, so each
				// segment's length prefix is consumed first; segment i goes to dir + wid + "." +
				// i, e.g. wid abc, second segment, gives abc.1.
				receiveFile(in, new File(dir + entity.mWid + "." + i), in.readLong(), entity);
			}
			long previewLength = in.readLong();
			if (previewLength > 0) {
				File preview = new File(FileHelper.getPreviewDir() + entity.mWid);
				receiveFile(in, preview, previewLength, null);
				entity.mPreviewPath = preview.getAbsolutePath();
			}
			// The row is saved before the final true is written, so a sender that reads that true
			// knows the video was stored.
			TransportDao.getInstance().saveOrUpdate(new TransportVideo(entity));
			stored = true;
			out.writeBoolean(true);
			out.flush();
			mHandler.send(TransportHandler.FINISH, entity);
		} catch (Exception e) {
			// A failure after the header was read but before the row was saved asks FileHelper to
			// delete this wid's video from the kuaichuan directory.
			if (entity != null && !stored) {
				FileHelper.deleteVideoForDir(entity.mWid, FileHelper.getKuaiChuanDir());
			}
			if (!mStopped) {
				mHandler.send(TransportHandler.ERROR, e);
			}
		} finally {
			FileTransportClient.closeQuietly(mSocket);
			// Closing again does no harm if accept already closed it, and covers failures that
			// happen before that point.
			FileTransportClient.closeQuietly(mServerSocket);
		}
	}

	/**
	 * Copies length bytes into file; a segment (entity not null) counts towards progress.
	 */
	private void receiveFile(DataInputStream in, File file, long length, TransportEntity entity) throws IOException {
		long remain = length;
		OutputStream output = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			while (remain > 0) {
				// Never asks for more than the bytes left, so the next field of the stream is not
				// consumed; e.g. a 20000-byte segment is read as 8192, 8192 and 3616.
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, remain));
				if (read == -1) {
					throw new EOFException(file.getPath());
				}
				output.write(buffer, 0, read);
				remain -= read;
				if (entity != null) {
					entity.mCurrentTransLength += read;
					mHandler.progress(entity);
				}
			}
		} finally {
			output.close();
		}
	}
}
