package com.belvilor.android.framework.transport;

import android.graphics.Bitmap;

/**
 * Metadata of one transferred video. On the wire (see FileTransportClient) the strings and numbers
 * go first, then the cover as PNG bytes, then the segments.
 */
public class TransportEntity {

	/**
	 * Names the segment files <wid>.<i> and the preview file on both sides.
	 */
	public String mWid;

	public String mFileTitle;

	public String mUrl;

	public String mImgUrl;

	public String mTags;

	public String mDownloadUrl;

	/**
	 * Path of the received preview clip, set by the receiving side.
	 */
	public String mPreviewPath;

	/**
	 * Seconds.
	 */
	public long mDuration;

	public float mImdbScore;

	/**
	 * Total bytes of all segments.
	 */
	public long mFileLength;

	/**
	 * Segment bytes moved so far; starts at 0 for each transfer.
	 */
	public long mCurrentTransLength;

	/**
	 * '|'-separated absolute segment paths, in segment order.
	 */
	public String mFileSegments;

	/**
	 * '|'-separated segment sizes.
	 */
	public String mFileSegmentSizes;

	/**
	 * Cover image; sent as PNG and rebuilt from those bytes by the receiver.
	 */
	public Bitmap mBmp;
}
