/*
 * Puts a bitmap from a URL into an ImageView, trying a shared in-memory cache, then a file in the
 * app's cache directory, then the network. start runs on the calling thread: a memory hit is
 * applied at once; otherwise an AsyncTask decodes or downloads the file in the background and
 * applies the result on the UI thread. One name made from the URL by nameFromUrl serves as both
 * the file name and the memory-cache key. The view is held weakly, so a view that has been
 * collected receives nothing.
 */
package pl.meldabex.wsiiz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class ImageDownloader {
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	private static final int BITMAP_CACHE_CAPACITY = 20;

	private WeakReference<ImageView> mImageViewRef;
	private File mCacheDir;
	private String mFileName;
	private String mUrl;

	private Bitmap mBitmap;
	/**
	 * Shared by all instances and accessed under its own lock; built in access order (third
	 * argument true), so removeEldestEntry drops the least recently used bitmap once more than 20
	 * are held.
	 */
	private static final HashMap<String, Bitmap> sBitmapCache =
	            new LinkedHashMap<String, Bitmap>(10, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
	    protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
	        return size() > BITMAP_CACHE_CAPACITY;
	    }
	};
	
	public ImageDownloader(String url, ImageView imageView) {
		mUrl = url;
		// A weak reference, so a pending download does not keep the view alive.
		mImageViewRef = new WeakReference<ImageView>(imageView);
		mFileName = nameFromUrl(mUrl);
		// The cache directory comes from the view's context, which is read once at construction.
		mCacheDir = imageView.getContext().getCacheDir();
	}
	
	public void start() {
		mBitmap = getBitmapFromCache();
		
		if (mBitmap != null) {
			applyBitmap();
		} else {
			try {
				new ImageDownloaderTask().execute();
			} catch (RejectedExecutionException ex) {
				Log.e("wu","ImageDownloader: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
			}
		}
	}

	private class ImageDownloaderTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			loadBitmap();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			applyBitmap();
		}
	}
	
	private void download(File outputFile) throws MalformedURLException, IOException, Exception {
		Log.d("wu","ImageDownloader downloading: "+mUrl);
			URL imageUrl = new URL(mUrl);
			HttpURLConnection httpConn = (HttpURLConnection) imageUrl.openConnection();
			// Redirects are not followed automatically; only a 302 response is followed, once, to
			// its Location header, and any other status is read from the first connection.
			httpConn.setInstanceFollowRedirects(false);
			httpConn.setDoInput(true);
			httpConn.connect();
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				String location = httpConn.getHeaderField("Location");
				Log.d("wu","ImageDownloader redirected to: "+location);
				httpConn.disconnect();
				URL redirectUrl = new URL(location);
				httpConn = (HttpURLConnection) redirectUrl.openConnection();
				httpConn.setDoInput(true);
				httpConn.connect();
			}
	
			InputStream input = null;
			FileOutputStream output = null;
			try {
				input = httpConn.getInputStream();
				output = new FileOutputStream(outputFile);
				byte[] buffer = new byte[IO_BUFFER_SIZE];
			
				int read = -1;
				// Copies in 4 KiB chunks until read returns -1 at end of stream.
				while ((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);
				}
			} finally {
				// Streams are closed and the connection dropped whether or not the copy failed.
				if (input != null) input.close();
				if (output != null) output.close();
			
				httpConn.disconnect();
			}
	}
	
	/**
	 * Joins host, path segments and query with underscores; host "h", path "/img/a.png" and query
	 * "w=10&h=5" give "h_img_a.png_w_10_h_5". With no host the name starts at the first segment,
	 * without a leading underscore.
	 */
	private String nameFromUrl(String url) {
		Uri uri = Uri.parse(url);
		String name = uri.getHost() != null ? uri.getHost() : "";
		
		for (String part : uri.getPathSegments()) {
			if (name.length() > 0) {
				name += "_";
			}
			name += part;
		}
		
		if (uri.getQuery() != null) { // extra query parameters
			name += "_" + uri.getQuery().replace("=", "_").replace("&", "_");
		}
		
		return name;
	}

	/**
	 * AsyncTask worker method
	 */
	private void loadBitmap() {
		File outputFile = new File(mCacheDir, mFileName);
		mBitmap = null;

		// Attempt to decode bitmap
		try {
			// A file already on disk is decoded without any network access; a missing file decodes
			// to null and triggers the download.
			mBitmap = decodeFromStream(outputFile);
			if (mBitmap == null) {
				// Download
				download(outputFile);
				
				// Try again
				mBitmap = decodeFromStream(outputFile);
			}
		} catch (Exception ex) {
			// A download broken off leaves a partial file, which would be decoded from then on.
			outputFile.delete();
			Log.e("wu","ImageDownloader: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
		}

		// Only a successful decode is cached, so a failed load is retried next time.
		if (mBitmap != null) {
			addBitmapToCache(mBitmap);
		}
	}

	/**
	 * UI Thread
	 */
	private void applyBitmap() {
		final ImageView imageView = mImageViewRef.get();
		
		// Does nothing if the view has been collected or no bitmap was obtained.
		if (imageView != null && mBitmap != null) {
			imageView.setImageBitmap(mBitmap);
		}
	}

	private Bitmap decodeFromStream(File inputFile) {
		Log.d("wu","ImageDownloader: decodeFromStream(\""+inputFile.getName()+"\")");

		Bitmap resultBitmap = null;
		
		FileInputStream stream = null;
		// Null options mean the image is decoded at full size with default settings.
		BitmapFactory.Options opts = null;
		
		try {
			stream = new FileInputStream(inputFile);
			
			try {
				resultBitmap = BitmapFactory.decodeStream(stream, null, opts);
			} catch (OutOfMemoryError e) {
				System.gc();
				Log.e("wu","ImageDownloader: OutOfMemoryError occurred while decoding file: "+inputFile.getName());
			}

			if (stream != null) {
				stream.close();
			}
		} catch (Exception ex) {
		}
		
		return resultBitmap;
	}
	
	/**
	 * Direct action
	 */
	private void addBitmapToCache(Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (sBitmapCache) {
				// Keyed by file name, so URLs that map to the same name share one entry.
				sBitmapCache.put(mFileName, bitmap);
			}
		}
	}

	/**
	 * Direct action
	 */
	private Bitmap getBitmapFromCache() {
		Bitmap bitmap = null;
		
		synchronized (sBitmapCache) {
			// Try and retrieve bitmap from cache
			bitmap = sBitmapCache.get(mFileName);
			
			if (bitmap != null) {
				// Bitmap found in cache

				// Move element to the most recent position, so that it is removed last
				sBitmapCache.remove(mFileName);
				sBitmapCache.put(mFileName, bitmap);

				Log.d("wu","ImageDownloader loaded bitmap from cache: "+mFileName);
			}
		}

		return bitmap;
	}
}
