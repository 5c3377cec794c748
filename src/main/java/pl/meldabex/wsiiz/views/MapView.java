/*
 * Draws a pannable, zoomable floor plan from bitmap tiles, with room markers and a user marker,
 * and turns touches into pans, pinches, flings and room clicks. The view state is the map offset
 * (mapXPos, mapYPos) and zoom. Gesture callbacks, zoom buttons and the two Animation subclasses
 * only change these and call invalidate, and onDraw clamps them and renders from them. Room and
 * user positions use a coordinate frame bounded by the topLeft and bottomRight fields, which is
 * mapped to map pixels, then scaled and offset. setBuildingFloor picks the floor and rebuilds the
 * tile grid, and updateRooms supplies the markers; touches are tested against the rectangles
 * markers got in the last draw.
 */
package pl.meldabex.wsiiz.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ZoomButtonsController;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import pl.meldabex.wsiiz.data.entities.BuildingFloor;
import pl.meldabex.wsiiz.data.entities.Room;
import pl.meldabex.wsiiz.lib.PoisItemClickListener;
import pl.meldabex.wsiiz.lib.TileManager;
import pl.meldabex.wsiiz.singletons.Constants;
import pl.meldabex.wsiiz.singletons.Globals;

public class MapView extends View implements View.OnTouchListener,
		ZoomButtonsController.OnZoomListener {

	/**
	 * Zoom limits in screen pixels per map pixel. Pinch and animations apply only the upper limit,
	 * the zoom buttons apply both, and onDraw may raise zoom further so the map fills the view
	 * width.
	 */
	private double defaultZoom = 1;
	private double maxZoom = 1.3f;
	private double minZoom = 0.3f;
	/**
	 * Bounds of the coordinate frame used by room locations and the user position; a longitude
	 * maps to x and a latitude to y as mapWidth * (value - topLeft) / (bottomRight - topLeft).
	 */
	private double topLeftLat = 0;
	private double topLeftLon = 0;
	private double bottomRightLat = 2560;
	private double bottomRightLon = 2560;
	/**
	 * Frame position centred in the view after a floor change; with the default 0..2560 frame,
	 * 1280 is the middle of the map.
	 */
	private double defaultPosLat = 1280;
	private double defaultPosLon = 1280;
	private int mapWidth = Constants.DEFAULT_MAP_WIDTH;
	private int mapHeight = Constants.DEFAULT_MAP_HEIGHT;
	private float zoom = (float) defaultZoom;
	/**
	 * Screen position of the map's top-left corner, so it is zero or negative once onDraw has
	 * clamped it; a point at map pixel px shows at px * zoom + mapXPos.
	 */
	private float mapXPos = 0;
	private float mapYPos = 0;

	private TileManager tileManager;
	/**
	 * Ceiling division of the map size by the tile size, e.g. a width of 1000 with 256-pixel tiles
	 * gives 3 + 1 = 4 columns.
	 */
	private int tileCols;
	private int tileRows;

	private ScaleGestureDetector scaleDetector = null;
	private GestureDetector gestureDetector = null;

	private MapFlingAnimation flingAnimation = null;
	private MapZoomAnimation zoomAnimation = null;

	private PoisItemClickListener poisItemClickListener;

	/**
	 * pois is what gets drawn and hit-tested; mRooms holds the latest set from updateRooms and is
	 * copied into pois by updatePois.
	 */
	private Vector<PoiView> pois = new Vector<PoiView>();
	private Vector<PoiView> mRooms = new Vector<PoiView>();

	/**
	 * Icon cache by name; a failed load is stored as null, so containsKey stops the asset from
	 * being opened again.
	 */
	private HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
	/**
	 * Set by a touch-down on a marker, drawn darkened, cleared by scroll, fling, pinch or
	 * touch-up, and reported to the listener on touch-up.
	 */
	private PoiView selectedPoi = null;

	private double userLatitude = 0;
	private double userLongitude = 0;
	private float userBearing = 0;
	private boolean userLocationKnown = false;
	/**
	 * Set by setUserLocation's bounds check; the user marker is drawn only while this is true.
	 */
	private boolean userOnMap = false;

	/**
	 * Equals 1 at a display density of 1.5 and scales marker icons in proportion for other
	 * densities.
	 */
	private float mIconScaleDensityFactor = 1;

	private Bitmap marker;

	private ZoomButtonsController zoomController = null;
	private Paint paint;
	private Paint darkPaint;
	private Paint textPaint;

	/**
	 * Floor key passed to every TileManager.getTile call.
	 */
	private int mFloorId;

	private Context context;

	public MapView(Context context) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Runs from each constructor and again from setBuildingFloor, so the tile grid and a new
	 * TileManager follow the current map size. In the layout editor it returns before creating
	 * anything, and onDraw returns early there too.
	 */
	private void init(Context context) {
		if (isInEditMode()) {
			return;
		}
		this.context = context;
		// initiate tileManager
		tileCols = mapWidth / Constants.TILE_WIDTH
				+ ((mapWidth % Constants.TILE_WIDTH > 0) ? 1 : 0);
		tileRows = mapHeight / Constants.TILE_HEIGHT
				+ ((mapHeight % Constants.TILE_HEIGHT > 0) ? 1 : 0);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Counts the whole tiles that fit on the screen; integer division truncates each factor,
		// e.g. 1080/256 = 4 and 1920/256 = 7 give 28.
		int tileManagerCapacity = display.getWidth() * 1
				/ Constants.TILE_WIDTH
				* (display.getHeight() * 1 / Constants.TILE_HEIGHT);
		tileManager = new TileManager(context, tileCols, tileRows,
				tileManagerCapacity);

		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.OnScaleGestureListener() {
					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						// not implemented
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						selectedPoi = null;
						return true;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						selectedPoi = null;

						// Scales the vector from the pinch focus to the map origin so the point
						// under the fingers stays put. Example: mapXPos -200 with focus 300 gives
						// -500; a factor of 1.2 makes it -600, so mapXPos becomes -300.
						float oldMapOriginOnFocusX = mapXPos
								- detector.getFocusX();
						float oldMapOriginOnFocusY = mapYPos
								- detector.getFocusY();
						float scaleFactor = detector.getScaleFactor();

						float prevZoom = zoom;
						zoom *= scaleFactor;

						// Only the upper limit is applied here. The factor is recomputed so the
						// origin is scaled by the same amount as the clamped zoom.
						if (zoom > maxZoom) {
							zoom = (float) maxZoom;
							scaleFactor = (float) (maxZoom / prevZoom);
						}
						float newMapOriginOnFocusX = oldMapOriginOnFocusX
								* scaleFactor;
						float newMapOriginOnFocusY = oldMapOriginOnFocusY
								* scaleFactor;
						mapXPos = detector.getFocusX() + newMapOriginOnFocusX;
						mapYPos = detector.getFocusY() + newMapOriginOnFocusY;

						updateZoomControls();

						invalidate();

						return true;
					}
				});

		gestureDetector = new GestureDetector(context,
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onSingleTapUp(MotionEvent e) {

						return false;
					}

					@Override
					public void onShowPress(MotionEvent e) {
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						selectedPoi = null;
						// The distances are the previous position minus the current one, so
						// subtracting them moves the map with the finger.
						mapXPos -= distanceX;
						mapYPos -= distanceY;
						invalidate();

						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						selectedPoi = null;
						if (flingAnimation == null) {
							flingAnimation = new MapFlingAnimation();
						} else {
							flingAnimation.reset();
						}
						// The target lies half the velocity away, e.g. 2000 px/s moves 1000 px
						// over the 500 ms deceleration; onDraw clamps any overshoot past the map
						// edge.
						flingAnimation.setup(mapXPos, mapYPos, mapXPos
								+ velocityX / 2, mapYPos + velocityY / 2);
						flingAnimation.setDuration(500);
						flingAnimation.setInterpolator(new DecelerateInterpolator());
						startAnimation(flingAnimation);
						return true;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						// Detaching the running animation stops a fling or zoom as soon as the map
						// is touched.
						setAnimation(null);

						PoiView newSelectedPoi = null;
						// Walks from the end because later markers are drawn on top, so the
						// topmost hit wins. Only markers that were on screen in the last draw have
						// current rectangles.
						for (int i = pois.size() - 1; i >= 0; i--) {
							PoiView poi = pois.get(i);

							if (poi.isVisible()) {

								float x = e.getX();
								float y = e.getY();
								float left = poi.getLeft();
								float right = poi.getRight();
								float top = poi.getTop();
								float bottom = poi.getBottom();

								if (x >= left && x < right && y >= top
										&& y < bottom) {
									newSelectedPoi = poi;
									break;
								}
							}
						}

						selectedPoi = newSelectedPoi;
						// A touch on empty map shows the zoom buttons on devices that have them.
						if (selectedPoi == null) {
							if (zoomController != null && isEnabled()) {
								zoomController.setVisible(true);
								updateZoomControls();
							}
						}
						invalidate();

						return true;
					}

				});

		setOnTouchListener(this);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mIconScaleDensityFactor = metrics.density / 1.5f;

		paint = new Paint();
		paint.setFilterBitmap(true);

		darkPaint = new Paint();
		darkPaint.setFilterBitmap(true);
		// SRC_ATOP lays half-transparent black over the opaque pixels only, darkening the selected
		// marker without filling its transparent area.
		darkPaint.setColorFilter(new PorterDuffColorFilter(Color.argb(128, 0,
				0, 0), PorterDuff.Mode.SRC_ATOP));

		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);

		// Zoom buttons are created only when the device lacks multitouch, because pinch needs two
		// fingers.
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
			zoomController = new ZoomButtonsController(this);

			zoomController.setOnZoomListener(this);
			zoomController.setZoomSpeed(50);

			updateZoomControls();
		}
	}

	public void setPoisItemClickListener(PoisItemClickListener listener) {
		poisItemClickListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			return;
		}
		int width = getWidth();
		int height = getHeight();

		// Centres the default position in the view, then clears the flag so this runs once per
		// change of floor, unless goToPlace has moved the map since.
		if (mapParamsChanged) {
			mapParamsChanged = false;
			// The same frame-to-map mapping used for markers, evaluated at the current zoom, puts
			// the default position at the view's centre.
			mapXPos = -(float) (mapWidth * (defaultPosLon - topLeftLon) / (bottomRightLon - topLeftLon) * zoom)
					+ getWidth() / 2f;
			mapYPos = -(float) (mapHeight * (defaultPosLat - topLeftLat) / (bottomRightLat - topLeftLat) * zoom)
					+ getHeight() / 2f;
		}

		// Raises zoom so the scaled map is at least as wide as the view, e.g. width 1080 and
		// mapWidth 2000 at zoom 0.3 gives 600 < 1080, so zoom becomes 0.54.
		if (mapWidth * zoom < width) {
			zoom = ((float) width) / mapWidth;
			updateZoomControls();
		}

		if ((mapHeight * zoom < height) && (mapWidth * zoom < width)) {
			zoom = ((float) height) / mapHeight;
			updateZoomControls();
		}

		// Chooses the tile resolution: zoom of at least 1 gives 1, 0.5 to 1 gives 2, 0.25 to 0.5
		// gives 4, and below that 8. Each tile then covers that many times more map pixels, e.g.
		// zoom 0.4 gives level 4 and a drawn tile width of TILE_WIDTH * 1.6.
		int zoomLevel = 1;
		if (zoom < 1f) {
			if (zoom < 0.5f) {
				if (zoom < 0.25f) {
					zoomLevel = 8;
				} else {
					zoomLevel = 4;
				}
			} else {
				zoomLevel = 2;
			}
		}

		float tileWidth = Constants.TILE_WIDTH * zoom * zoomLevel;
		float tileHeight = Constants.TILE_HEIGHT * zoom * zoomLevel;

		// Keeps the map edges at or beyond the view edges; the lower bound is the negative of how
		// far the scaled map is wider than the view.
		if (mapXPos > 0) {
			mapXPos = 0;
		} else if (mapXPos < -(mapWidth * zoom - width)) {
			mapXPos = -(mapWidth * zoom - width);
		}
		if (mapYPos > 0) {
			mapYPos = 0;
		} else if (mapYPos < -(mapHeight * zoom - height)) {
			mapYPos = -(mapHeight * zoom - height);
		}
		if (mapYPos > 0) {
			mapYPos = 0;
		}
		if (mapXPos > 0) {
			mapXPos = 0;
		}

		// Because mapXPos is at most zero, the offset lies in (-tileWidth, 0] and is how far the
		// first tile sticks out to the left, e.g. -700 with 256-pixel tiles gives -188.
		float startXTileOffset = mapXPos % tileWidth;
		float startYTileOffset = mapYPos % tileHeight;
		// calculate map size in tiles (depending on zoom)
		// and draw tiles that are currently visible
		int widthInTiles = (int) (width / tileWidth);
		// Adds a column while the shifted last tile stops short of the right edge, so partly
		// visible tiles are drawn too.
		while (widthInTiles * tileWidth + startXTileOffset < width) {
			widthInTiles++;
		}
		int heightInTiles = (int) (height / tileHeight);
		while (heightInTiles * tileHeight + startYTileOffset < height) {
			heightInTiles++;
		}

		// draw map
		RectF rect = new RectF();
		// Index of the first visible tile at this resolution, e.g. -700 / 256 truncates to 2.
		int startXTile = (int) (-mapXPos / tileWidth);
		int startYTile = (int) (-mapYPos / tileHeight);

		if (startXTile < 0) {
			startXTile = 0;
		} else if (startXTile >= tileCols) {
			startXTile = tileCols - 1;
		}
		if (startYTile < 0) {
			startYTile = 0;
		} else if (startYTile >= tileRows) {
			startYTile = tileRows - 1;
		}
		int endXTile = startXTile + widthInTiles;
		int endYTile = startYTile + heightInTiles;

		if (endXTile > tileCols) {
			endXTile = tileCols;
		}
		if (endYTile > tileRows) {
			endYTile = tileRows;
		}
		// beginFrame and endFrame bracket all getTile calls of one frame.
		tileManager.beginFrame();
		for (int y = startYTile; y < endYTile; ++y) {
			for (int x = startXTile; x < endXTile; ++x) {
				Bitmap tile = tileManager.getTile(mFloorId, x, y, zoomLevel);

				if (tile != null) {
					// Sizes come from the bitmap itself, so a smaller tile at the map edge is not
					// stretched to a full tile.
					float bitmapWidth = tile.getWidth() * zoom * zoomLevel;
					float bitmapHeight = tile.getHeight() * zoom * zoomLevel;
					rect.left = (x - startXTile) * tileWidth + startXTileOffset;
					rect.right = rect.left + bitmapWidth;
					rect.top = (y - startYTile) * tileHeight + startYTileOffset;
					rect.bottom = rect.top + bitmapHeight;
					canvas.drawBitmap(tile, null, rect, paint);
				}
			}
		}
		tileManager.endFrame();
		// draw pois
		float iconScale = zoom + (1 - (float) minZoom);
		float marginX = 0;
		float textSize = 0;
		iconScale = (float) (iconScale * mIconScaleDensityFactor * 0.65); // that trick allows to
														// handle 3 different
														// scale values:
														// small (low dpi),
														// medium, large (high
														// dpi)
		for (PoiView poi : pois) {
			Bitmap icon = null;

			poi.getItem();
			android.graphics.PointF screenPoint = new android.graphics.PointF();

			// Frame coordinates become map pixels, are scaled by zoom and shifted by the offset,
			// the same mapping as for the default position and the user.
			screenPoint.x = (float) (mapWidth
					* (poi.getLongitude() - topLeftLon) / (bottomRightLon - topLeftLon))
					* zoom + mapXPos;
			screenPoint.y = (float) (mapHeight
					* (poi.getLatitude() - topLeftLat) / (bottomRightLat - topLeftLat))
					* zoom + mapYPos;

			String iconName = poi.getIcon();

			// An empty icon name marks a text label drawn on the stretchable "text" icon.
			boolean isTextPoi = iconName.length() == 0;

			if (isTextPoi) {
				if (poi.getItem() != null) {
					iconName = "text";
					// text poi
					icon = getMapIcon(iconName);
					if (icon != null) {
						String text = poi.getName();
						marginX = 0.1f;
						textSize = 12f * iconScale;
						textPaint.setTextSize(textSize);
						float textWidth = textPaint.measureText(text);
						rect.left = screenPoint.x;
						// The label is as wide as the icon or as the text plus 10% margin on each
						// side, whichever is larger, and hangs up and right from the point.
						rect.right = screenPoint.x
								+ Math.max(icon.getWidth() * iconScale,
										2 * marginX * textWidth + textWidth);
						rect.top = screenPoint.y - (icon.getHeight() * iconScale);
						rect.bottom = screenPoint.y;
					} else {
						continue;
					}
				} else {
					continue;
				}
			} else {
				// poi with image
				icon = poi.getImage();
				if (icon == null) {
					icon = getMapIcon(iconName);
				}
				if (icon != null) {
					// The half-extent is size * iconScale² / 4.4, centred on the point, e.g. width
					// 40 at scale 1.1 gives 11, a 22-pixel box.
					rect.left = screenPoint.x
							- ((icon.getWidth() * iconScale) / 2 * iconScale)
							/ 2.2f;
					rect.right = screenPoint.x
							+ ((icon.getWidth() * iconScale) / 2 * iconScale)
							/ 2.2f;
					rect.top = screenPoint.y
							- ((icon.getHeight() * iconScale) / 2 * iconScale)
							/ 2.2f;
					rect.bottom = screenPoint.y
							+ ((icon.getHeight() * iconScale) / 2 * iconScale)
							/ 2.2f;
				} else {
					continue;
				}
			}

			// Only markers overlapping the view store a rectangle and become visible, which is
			// what onDown tests; the rest are hidden from hit tests.
			if (rect.right > 0 && rect.left < width && rect.bottom > 0
					&& rect.top < height) {
				poi.setRect(rect.left, rect.right, rect.top, rect.bottom);
				poi.setVisible(true);
				if (isTextPoi) { // draw text poi
					draw3PatchIcon(icon, rect, iconScale, canvas,
							poi == selectedPoi ? darkPaint : paint);
					textPaint.setTextAlign(Paint.Align.CENTER);
					// The text is centred horizontally, and its baseline sits half a scaled icon
					// width plus a third of the text size below the top.
					canvas.drawText(
							poi.getName(),
							rect.left + (rect.right - rect.left) / 2,
							rect.top + icon.getWidth() * iconScale / 2
									+ textSize / 3, textPaint);
				} else { // draw image poi
					if (poi == selectedPoi) {
						canvas.drawBitmap(icon, null, rect, darkPaint);
					} else {
						canvas.drawBitmap(icon, null, rect, paint);
					}
				}
			} else {
				poi.setVisible(false);
			}
		}

		// The user marker is centred on the user's point with the same mapping and icon scale as
		// the markers.
		if (userOnMap) {
			float x = (float) (mapWidth * (userLongitude - topLeftLon) / (bottomRightLon - topLeftLon))
					* zoom + mapXPos;
			float y = (float) (mapHeight * (userLatitude - topLeftLat) / (bottomRightLat - topLeftLat))
					* zoom + mapYPos;
			rect.left = x - marker.getWidth() * iconScale / 2;
			rect.right = x + marker.getWidth() * iconScale / 2;
			rect.top = y - marker.getHeight() * iconScale / 2;
			rect.bottom = y + marker.getHeight() * iconScale / 2;
			canvas.drawBitmap(marker, null, rect, paint);
		}

	}

	/**
	 * Splits the icon into a left half, a two-pixel middle strip and a right half. The halves keep
	 * their scaled width at the ends, and the strip is stretched across the rest, so a label can
	 * widen without distorting its rounded ends.
	 */
	private void draw3PatchIcon(Bitmap icon, RectF rect, float scale,
			Canvas canvas, Paint pt) {
		Rect left = new Rect(0, 0, icon.getWidth() / 2, icon.getHeight());
		Rect right = new Rect(icon.getWidth() / 2, 0, icon.getWidth(),
				icon.getHeight());
		Rect middle = new Rect(icon.getWidth() / 2 - 1, 0,
				icon.getWidth() / 2 + 1, icon.getHeight());
		RectF tleft = new RectF(rect.left, rect.top, rect.left
				+ icon.getWidth() * scale / 2, rect.bottom);
		RectF tmiddle = new RectF(rect.left + icon.getWidth() * scale / 2,
				rect.top, rect.right - icon.getWidth() * scale / 2, rect.bottom);
		RectF tright = new RectF(rect.right - icon.getWidth() * scale / 2,
				rect.top, rect.right, rect.bottom);

		canvas.drawBitmap(icon, left, tleft, pt);
		canvas.drawBitmap(icon, middle, tmiddle, pt);
		canvas.drawBitmap(icon, right, tright, pt);
	}

    /**
     * Set by setBuildingFloor; cleared by onDraw once it has centred the default position, or by
     * goToPlace when a move replaces that centring.
     */
    private boolean mapParamsChanged = false;

    /**
     * Every event goes to the scale detector, and to the gesture detector only while no pinch is
     * running. On touch-up, the click fires only if the finger is still inside the selected
     * marker. Scroll, fling and pinch clear the selection, so dragging off a marker cancels the
     * click.
     */
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean res = scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			res = gestureDetector.onTouchEvent(event);
		}

		if (event.getAction() == MotionEvent.ACTION_UP && selectedPoi != null) {
			float x = event.getX();
			float y = event.getY();
			float left = selectedPoi.getLeft();
			float right = selectedPoi.getRight();
			float top = selectedPoi.getTop();
			float bottom = selectedPoi.getBottom();

			if (x >= left && x < right && y >= top && y < bottom
					&& poisItemClickListener != null) {
				Room item = selectedPoi.getItem();
				poisItemClickListener.OnPoisItemClicked(item);
			}
			selectedPoi = null;
			invalidate();
		}
		return res;
	}

	/**
	 * Wraps each room in a new PoiView and replaces the whole set; an empty collection removes all
	 * markers.
	 */
	public void updateRooms(Collection<Room> items) {
		Vector<PoiView> newPois = new Vector<PoiView>();
		for (Room room : items) {
			newPois.add(new PoiView(room));
		}
		mRooms = newPois;
		updatePois();
	}

	private void updatePois() {
		pois.clear();
		for (PoiView poi : mRooms) {
			pois.add(poi);
		}
		invalidate();
	}

	/**
	 * Marks the location as known even when it is unchanged. Bearing, the on-map flag and the
	 * redraw are updated only when the position moves. min/max make the bounds check work
	 * whichever corner has the larger value.
	 */
	public void setUserLocation(double latitude, double longitude, float bearing) {
		userLocationKnown = true;
		if (latitude != userLatitude || longitude != userLongitude) {
			userLatitude = latitude;
			userLongitude = longitude;
			userBearing = bearing;

			double topLat = Math.max(topLeftLat, bottomRightLat);
			double bottomLat = Math.min(topLeftLat, bottomRightLat);
			double rightLong = Math.max(topLeftLon, bottomRightLon);
			double leftLong = Math.min(topLeftLon, bottomRightLon);

			userOnMap = latitude >= bottomLat && latitude <= topLat
					&& longitude >= leftLong && longitude <= rightLong;

			invalidate();
		}
	}

	public double getUserLatitude() {
		return userLatitude;
	}

	public double getUserLongitude() {
		return userLongitude;
	}

	public float getUserBearing() {
		return userBearing;
	}

	public boolean isUserLocationKnown() {
		return userLocationKnown;
	}

	public boolean isUserOnMap() {
		return userOnMap;
	}

	/**
	 * Finds the first current marker with the same room id and moves to its location; locationX is
	 * passed as the longitude. If no marker matches, nothing happens.
	 */
	public void goToRoom(Room room, double zoom) {
		for (PoiView poi : pois) {
			Room item = poi.getItem();

			if (item != null && item.getRoomId() == room.getRoomId()) {
				goToPlace(item.getLocationX(), item.getLocationY(), zoom);

				Log.d("dbg", "!go to " + item.getLocationX() + " "
						+ item.getLocationY());
				break;
			}
		}
	}

	/**
	 * Moves to the user's position at the maximum zoom, passing longitude before latitude as
	 * goToPlace expects.
	 */
	public void goToMarker() {
		goToPlace(userLongitude, userLatitude, maxZoom);
	}

	/**
	 * The target offset is computed at the target zoom and shifted by half a tile across and one
	 * tile down. AnimationSet(false) lets each part keep its own interpolator, and onDraw clamps
	 * the result. The move replaces a pending centring on the default position.
	 */
	public void goToPlace(double longitude, double latitude, double zoom) {
		mapParamsChanged = false;
		float newXPos = -(float) (mapWidth * (longitude - topLeftLon)
				/ (bottomRightLon - topLeftLon) * zoom)
				+ getWidth()
				/ 2f + Constants.TILE_WIDTH / 2;
		float newYPos = -(float) (mapHeight * (latitude - topLeftLat)
				/ (bottomRightLat - topLeftLat) * zoom)
				+ getHeight() / 2f
				+ Constants.TILE_HEIGHT;

		AnimationSet animation = new AnimationSet(false);

		if (flingAnimation == null) {
			flingAnimation = new MapFlingAnimation();
		} else {
			flingAnimation.reset();
		}

		flingAnimation.setup(mapXPos, mapYPos, newXPos, newYPos);
		flingAnimation.setDuration(500);
		flingAnimation.setInterpolator(new DecelerateInterpolator());
		animation.addAnimation(flingAnimation);

		if (zoomAnimation == null) {
			zoomAnimation = new MapZoomAnimation();
		} else {
			zoomAnimation.reset();
		}

		// this.zoom is the current field value, and the bare zoom is the target argument. Both
		// parts last 500 ms, so pan and zoom end together.
		zoomAnimation.setup(this.zoom, (float) zoom);
		zoomAnimation.setDuration(500);
		zoomAnimation.setInterpolator(new DecelerateInterpolator());
		animation.addAnimation(zoomAnimation);

		startAnimation(animation);
	}

	/**
	 * A given BuildingFloor supplies size and floor id; otherwise the size comes from Globals for
	 * floorId. init then rebuilds the tile grid for the new size. Zoom is kept, but the next draw
	 * centres the default position.
	 */
	public void setBuildingFloor(BuildingFloor bf, int floorId) {
		if (bf != null) {
			mapWidth = bf.getMapWidth();
			mapHeight = bf.getMapHeight();
			mFloorId = bf.getFloorId();
		} else {
			mapWidth = Globals.getMapSize(floorId).getWidth();
			mapHeight = Globals.getMapSize(floorId).getHeight();
			mFloorId = floorId;
		}
		mapParamsChanged = true;
		init(context);
		invalidate();
	}

	/**
	 * Opens the asset named from the key, e.g. "text" loads map-icons/map-icon-small-text.png. A
	 * missing file is logged, and it and an undecodable file both cache and return null, so
	 * callers skip the marker.
	 */
	private Bitmap getMapIcon(String iconName) {
		Bitmap icon = null;
		if (icons.containsKey(iconName)) {
			icon = icons.get(iconName);
		} else {
			try {
				InputStream is = context.getAssets().open(String.format("map-icons/map-icon-small-%s.png", iconName));
				icon = BitmapFactory.decodeStream(is, null, null);
				is.close();

			} catch (IOException e) {
				Log.e(toString(), "Couldn't load map icon for key=" + iconName);
			}
			icons.put(iconName, icon);
		}
		return icon;
	}

	/**
	 * Keeps a room's name, icon key and position; locationY is used as latitude (vertical) and
	 * locationX as longitude. The rectangle and visibility are written by onDraw and read by the
	 * touch handlers.
	 */
	private class PoiView {
		private Room item = null;
		private boolean selected = false;
		private boolean visible = false;
		private String mIcon = "";
		private String mName;
		private Bitmap mImage;
		private double mLatitude;
		private double mLongitude;

		private float left;
		private float right;
		private float top;
		private float bottom;

		public PoiView(Room item) {
			this.item = item;
			this.mName = item.getRoomShortName();
			this.mIcon = item.getIco();
			this.mLatitude = item.getLocationY();
			this.mLongitude = item.getLocationX();
		}

		public String getName() {
			return mName;
		}

		public String getIcon() {
			return mIcon;
		}

		public Bitmap getImage() {
			return mImage;
		}

		public double getLatitude() {
			return mLatitude;
		}

		public double getLongitude() {
			return mLongitude;
		}

		public void setVisible(boolean v) {
			visible = v;
		}

		public boolean isVisible() {
			return visible;
		}

		public Room getItem() {
			return item;
		}

		public void setRect(float left, float right, float top, float bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}

		public float getLeft() {
			return left;
		}

		public float getRight() {
			return right;
		}

		public float getTop() {
			return top;
		}

		public float getBottom() {
			return bottom;
		}
	}

	/**
	 * Moves the map rather than the view's own transformation: each step sets the offset linearly
	 * between start and end at the interpolated time i, and redraws.
	 */
	private class MapFlingAnimation extends Animation {
		private float startXPos;
		private float startYPos;
		private float endXPos;
		private float endYPos;

		private void setup(float startXPos, float startYPos, float endXPos,
				float endYPos) {
			this.startXPos = startXPos;
			this.startYPos = startYPos;
			this.endXPos = endXPos;
			this.endYPos = endYPos;
		}

		@Override
		protected void applyTransformation(float i, Transformation t) {
			mapXPos = startXPos + (endXPos - startXPos) * i;
			mapYPos = startYPos + (endYPos - startYPos) * i;
			invalidate();
		}
	}

	/**
	 * Sets zoom linearly between start and end at the interpolated time and keeps the zoom buttons
	 * in step; onDraw still applies its minimum zoom.
	 */
	private class MapZoomAnimation extends Animation {
		private float startZoom;
		private float endZoom;

		private void setup(float startZoom, float endZoom) {
			this.startZoom = startZoom;
			this.endZoom = endZoom;
		}

		@Override
		protected void applyTransformation(float i, Transformation t) {
			zoom = startZoom + (endZoom - startZoom) * i;
			updateZoomControls();
			invalidate();
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// not implemented
	}

	/**
	 * Buttons zoom by 5% around the view centre with both limits applied, e.g. 1.25 × 1.05 =
	 * 1.3125 is clamped to 1.3, making the factor 1.04.
	 */
	@Override
	public void onZoom(boolean zoomIn) {
		float oldMapOriginOnFocusX = mapXPos - getWidth() / 2;
		float oldMapOriginOnFocusY = mapYPos - getHeight() / 2;
		float scaleFactor = zoomIn ? 1.05f
				: 0.95f;

		float prevZoom = zoom;
		zoom *= scaleFactor;

		if (zoom > maxZoom) {
			zoom = (float) maxZoom;
			scaleFactor = (float) (maxZoom / prevZoom);
		}

		if (zoom < minZoom) {
			zoom = (float) minZoom;
			scaleFactor = (float) (minZoom / prevZoom);
		}

		float newMapOriginOnFocusX = oldMapOriginOnFocusX * scaleFactor;
		float newMapOriginOnFocusY = oldMapOriginOnFocusY * scaleFactor;

		mapXPos = getWidth() / 2 + newMapOriginOnFocusX;
		mapYPos = getHeight() / 2 + newMapOriginOnFocusY;

		updateZoomControls();

		invalidate();
	}

	/**
	 * Disables each button once its limit is reached.
	 */
	private void updateZoomControls() {
		if (zoomController != null) {
			zoomController.setZoomInEnabled(zoom < maxZoom);
			zoomController.setZoomOutEnabled(zoom > minZoom);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Hides the zoom buttons so they do not stay on screen after the view leaves its window.
		if (zoomController != null) {
			zoomController.setVisible(false);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * When the zoom buttons are visible, the view is enabled and the controller consumes the
	 * touch, the event counts as handled and onTouch is skipped. Otherwise onTouch runs, and only
	 * if it returns false is the event passed to the default dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return ((zoomController == null || !zoomController.isVisible()
				|| !zoomController.onTouch(this, event) || !isEnabled()) && !onTouch(
					this, event)) ? super.dispatchTouchEvent(event) : true;
	}
}
