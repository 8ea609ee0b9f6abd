package com.belvilor.android.framework.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.image.ImageCache;
import com.belvilor.android.framework.store.model.Video;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image loading through the memory cache and the disk cache of ImageCache; images are fetched
 * through the network service.
 */
public class ImageUtil {

	private static final String THUMBNAIL_HOST = "http://img.media-app.example/";

	private static final ImageCache CACHE = new ImageCache();

	/**
	 * At most three loads run at once. Further requests queue up.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	/**
	 * Results go back to the main thread, the only thread that may touch the ImageView.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	/**
	 * Shows the image of url in the view; the view's tag holds the url it waits for, so a reused
	 * view shows only its latest image.
	 */
	public static void loadImage(final String url, final ImageView view) {
		// The tag is set before the null check, so an empty url still cancels any image pending
		// for this view.
		view.setTag(url);
		if (StringUtil.isNull(url)) {
			return;
		}
		Bitmap bmp = CACHE.getFromMemory(url);
		if (bmp != null) {
			// A memory hit is applied at once, on the caller's thread.
			view.setImageBitmap(bmp);
			return;
		}
		EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap bmp = load(url);
				if (bmp == null) {
					return;
				}
				MAIN.post(new Runnable() {
					public void run() {
						// Drops the result if the view has since been given another url.
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	public static void loadVideoImg(Video video, ImageView view) {
		loadImage(getImgUrl(video), view);
	}

	/**
	 * The cover URL: bigImgUrl, else imgUrl, else the thumbnail built from the wid
	 * (thumbnails/ab/cd/efg/abcdefgh.jpg for wid "abcdefgh"; null for a wid under 7 characters).
	 */
	public static String getImgUrl(Video video) {
		if (!StringUtil.isNull(video.bigImgUrl)) {
			return video.bigImgUrl;
		}
		if (!StringUtil.isNull(video.imgUrl)) {
			return video.imgUrl;
		}
		String wid = video.wid;
		// All three path pieces need the first 7 characters.
		if (wid == null || wid.length() < 7) {
			return null;
		}
		return THUMBNAIL_HOST + "thumbnails/" + wid.substring(0, 2) + "/" + wid.substring(2, 4) + "/"
				+ wid.substring(4, 7) + "/" + wid + ".jpg";
	}

	/**
	 * Blocking: puts the cover in the disk cache unless it is there already.
	 */
	public static void syncLoadVideoImg(Video video) {
		String url = getImgUrl(video);
		if (!StringUtil.isNull(url)) {
			fetchToDisk(url);
		}
	}

	private static Bitmap load(String url) {
		File f = fetchToDisk(url);
		if (f == null) {
			return null;
		}
		// On a failed decode, nothing goes into the memory cache. The disk file stays.
		Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
		if (bmp != null) {
			CACHE.putInMemory(url, bmp);
		}
		return bmp;
	}

	/** The disk cache file of url, fetched when missing; null when the fetch fails. */
	private static File fetchToDisk(String url) {
		File f = CACHE.getDiskFile(url);
		if (f.exists()) {
			return f;
		}
		// a fetch that loses the rename to another thread's still finds the file there
		ServiceManager.getNetworkService().download(url, f, null);
		// File existence is the only success signal from the download.
		return f.exists() ? f : null;
	}
}
