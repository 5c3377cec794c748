package pl.meldabex.wsiiz.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Holds and manages map tiles.
 */
public class TileManager {

	/** The context. */
	private Context context;
	
	/** The number of columns. */
	private int cols;
	
	/** The number of rows. */
	private int rows;
	
	/** Maximum number of tiles to cache. */
	private int capacity;
	
	/** The tiles. */
	private LinkedList<Tile> tiles;
	
	/**
	 * Instantiates a new tile manager.
	 *
	 * @param context the application context.
	 * @param cols the cols
	 * @param rows the rows
	 * @param capacity the capacity
	 */
	public TileManager(Context context, int cols, int rows, int capacity) {
		// Capacity is enforced only in endFrame, so the list can grow past it within a frame.
		this.context = context;
		this.cols = cols;
		this.rows = rows;
		this.capacity = capacity;
		this.tiles = new LinkedList<Tile>();
	}
	
	/** The frame id. */
	private int frameId = 0;
	
	/**
	 * The Class Tile.
	 */
	private class Tile {
		
		/** The x position. */
		private int x;
		
		/** The y position. */
		private int y;
		
		/** The zoom level. */
		private int zoomLevel;
		
		/** The bitmap. */
		private Bitmap bitmap;
		
		/** The frame id. */
		private int frameId;
		
		/**
		 * Instantiates a new tile.
		 *
		 * @param x the x position.
		 * @param y the y position.
		 * @param zoomLevel the zoom level
		 */
		public Tile(int x, int y, int zoomLevel) {
			this.x = x;
			this.y = y;
			this.zoomLevel = zoomLevel;
			this.bitmap = null;
			this.frameId = 0;
		}
		
		
		/**
		 * Sets the bitmap.
		 *
		 * @param bitmap the new bitmap
		 */
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		
		/**
		 * Gets the bitmap.
		 *
		 * @return the bitmap
		 */
		public Bitmap getBitmap() {
			return bitmap;
		}

		/**
		 * Gets the zoom level.
		 *
		 * @return the zoom level
		 */
		public int getZoomLevel() {
			return zoomLevel;
		}
		
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o) {
			// Bitmap and frameId are ignored, so a fresh key Tile finds the cached one through
			// indexOf.
			boolean result = false;
			if(o instanceof Tile) {
				Tile other = (Tile)o;
				result = ( 
						this.x == other.x &&
						this.y == other.y &&
						this.zoomLevel == other.zoomLevel);
			} else {
				result = super.equals(o);
			}
				
			return result;
		}

		/**
		 * Gets the frame id.
		 *
		 * @return the frame id
		 */
		public int getFrameId() {
			return frameId;
		}

		/**
		 * Sets the frame id.
		 *
		 * @param frameId the new frame id
		 */
		public void setFrameId(int frameId) {
			this.frameId = frameId;
		}
		
	}
	
	/**
	 * Gets the tile.
	 *
	 * @param floor the floor id
	 * @param x the x
	 * @param y the y
	 * @param zoomLevel the zoom level
	 * @return the tile
	 */
	public Bitmap getTile(int floor, int x, int y, int zoomLevel) {
		// Cached tiles are matched by x, y and zoom level only, so floor takes no part in the
		// lookup.
		Tile tile = new Tile(x,y,zoomLevel);
		int idx = tiles.indexOf(tile);
		if(idx >= 0) {
			tile = tiles.get(idx);
		} else {
			try {
				// Example: floor 1, zoomLevel 2, x 0, y 0 gives "map_1_500_1_1.png". A zoomLevel
				// of 0 throws ArithmeticException, which the outer catch absorbs.
				String baseFileName = String.format("map_%1$d_%2$d_%3$d_%4$d.png", floor, 1000/zoomLevel, x+1, y+1);

				Bitmap bitmap = null;
				
				// A file in app-private storage takes precedence over the bundled asset of the
				// same name.
				try {
					FileInputStream fis = context.openFileInput(baseFileName);
					bitmap = BitmapFactory.decodeStream(fis);
					fis.close();
				} catch(FileNotFoundException e) {}
								
				// Also reached when the private file exists but cannot be decoded.
				if(bitmap == null) {
					String fileName = String.format("map/%s", baseFileName);
					
					InputStream is = context.getAssets().open(fileName);
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				}

				tile.setBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}		
			// The tile is cached even when loading failed, so a null bitmap is returned until the
			// tile is evicted.
			tiles.add(tile);
		}
		// Marks the tile as used in the current frame so endFrame evicts least recently used tiles
		// first.
		tile.setFrameId(frameId);
		return tile.getBitmap();
	}
	
	/**
	 * Begin frame.
	 */
	public void beginFrame() {
		// Call before requesting a frame's tiles so tiles used in this frame stamp newer than
		// older ones.
		frameId++;
	}

	/**
	 * End frame.
	 */
	public void endFrame() {
		// Sorting by ascending frameId puts the oldest tiles first. Eviction stops as soon as the
		// size is within capacity.
		Collections.sort(tiles, new TileComparator());
		Iterator<Tile> i = tiles.iterator();
		while(i.hasNext() && tiles.size()>capacity) {
			Tile tile = i.next();
			if(tile.bitmap!=null) {
				// Recycled bitmaps are unusable, so callers must not keep bitmaps from earlier
				// frames once they may be evicted.
				tile.bitmap.recycle();
				tile.bitmap = null;
			}
			i.remove();
		}
	}
	
	/**
	 * The Class TileComparator.
	 */
	private class TileComparator implements Comparator<Tile> {

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Tile t1, Tile t2) {
			// Orders tiles by ascending frameId; equal ids compare as 0.
			int result;
			if(t1.getFrameId() > t2.getFrameId()) 
				result = 1;
			else
				if(t1.getFrameId() < t2.getFrameId())
					result = -1;
				else
					result = 0;
			return result;
		}
		
	}
	
}
