/*
 * Draws the track pieces of one sub-address as icons on a pannable, pro-version zoomable grid and
 * turns taps on pieces into commands. loadItems rebuilds the drawable, label and number lists and
 * a map of cell centres to piece codes from MainActivity.trackElementsById; onDraw paints them
 * under the current offset and zoom. onTouchEvent maps touches into layout space to find the
 * nearest piece: couplers are pressed on DOWN and released on UP or CANCEL, other pieces act on UP
 * if the finger moved under 15 px per axis. Offset and zoom are mirrored into MainActivity and
 * saved to preferences.
 */
package mjw.remotecs2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class to draw layout bitmaps.
 */
public class LayoutView extends View {
    /**
     * Last position of the active pointer in view pixels; each ACTION_MOVE pans by the difference
     * from it.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Scale applied after translation in onDraw; pinch zoom keeps it between 0.2 and 5.0, while
     * fitToScreen can set any value.
     */
    private float zoom;
    /**
     * Translation in view pixels, applied before scaling, so a screen point maps to layout space
     * as (x - offsetX) / zoom.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Sums of absolute movement on each axis since the last ACTION_UP or ACTION_CANCEL; 15 px or
     * more on either axis makes a touch a drag rather than a tap.
     */
    private float dragDistanceX = 0;
    private float dragDistanceY = 0;
    /**
     * Id of the pointer whose movement pans the layout; INVALID_POINTER_ID between gestures.
     */
    private int activePointer = MotionEvent.INVALID_POINTER_ID;
    private ScaleGestureDetector scaleDetector = null;
    private Drawable currentDrawable;
    /**
     * Highest column and row index among the loaded pieces, read by fitToScreen; 0 when nothing is
     * loaded.
     */
    private int maxColumn, maxRow;
    ArrayList drawables;
    /**
     * Rotated drawables from the last loadItems, whose bitmaps are recycled at the start of the
     * next load.
     */
    ArrayList recycleDrawables;
    /**
     * Pieces with non-empty info text, drawn as black labels over their cells.
     */
    ArrayList labelItems;
    /**
     * Pieces whose memory id is drawn in red, filled only while the layout_show_solenoid_numbers
     * preference is set.
     */
    ArrayList numberItems;
    /**
     * Maps the centre of each piece's cell, in unscaled layout pixels, to the code that keys the
     * piece in MainActivity.trackElementsById.
     */
    Map positionMap;
    /**
     * Memory id of the coupler pressed on ACTION_DOWN that still has to be released on ACTION_UP
     * or ACTION_CANCEL; -1 when none is pending.
     */
    int pendingSolenoidId;
    /**
     * 1 when the pending coupler has a green output, otherwise 0; sent together with
     * pendingSolenoidId.
     */
    byte pendingType;
    /**
     * Set once the zoom purchase dialog has been shown, so later pinches on this view do not raise
     * it again.
     */
    boolean zoomHintShown;
    /**
     * True while loadItems clears and refills the lists, making onDraw skip painting.
     */
    boolean loading;
    boolean layoutLocked;
    boolean recycling;
    /**
     * Appended to the preference keys under which offset and zoom are stored; empty by default.
     */
    String keySuffix;
    Context context;
    /**
     * Edge of one layout cell in pixels: 48 dp converted with the display density, e.g. 96 px at
     * density 2.0.
     */
    int cellSize;
    boolean touching;

    /**
     * Unlike the other constructors, this one restores the last offset and zoom from MainActivity
     * after the shared setup.
     */
    public LayoutView(Context context) {
        this(context, null, 0);
        offsetX = MainActivity.offsetX;
        offsetY = MainActivity.offsetY;
        zoom = MainActivity.defaultScale;
    }


    public LayoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Shared setup for all constructors; its zoom of 0.75 is overwritten by the single-argument
     * constructor.
     */
    public LayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        zoom = 0.75f;
        maxColumn = maxRow = 0;
        drawables = new ArrayList();
        recycleDrawables = new ArrayList();
        labelItems = new ArrayList();
        numberItems = new ArrayList();
        positionMap = new HashMap();
        pendingSolenoidId = -1;
        pendingType = 0;
        zoomHintShown = false;
        loading = false;
        layoutLocked = false;
        recycling = false;
        keySuffix = "";
        this.context = context;
        cellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, getResources().getDisplayMetrics());
        touching = false;

        // The detector reports pinches to ScaleListener; onTouchEvent passes it every event.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Returns whether moving and zooming of the layout is locked.
     *
     * @return true if the layout is locked
     */
    public boolean isLayoutLocked() {
        return layoutLocked;
    }

    /**
     * While true, moves neither pan nor save, onScale leaves the zoom alone, and MyViewPager stops
     * reserving horizontal drags for this view.
     */
    public void setLayoutLocked(boolean locked) {
        layoutLocked = locked;
    }

    /**
     * Returns the code of the piece nearest to the point, or an empty string if none lies within one cell.
     */
    private String nearestKey(PointF point) {
        // Keys every cell centre's distance to the point, so pieces at exactly the same distance
        // keep only the last one seen.
        Map distances = new HashMap();
        Iterator itr = positionMap.keySet().iterator();
        while (itr.hasNext()) {
            PointF p1 = (PointF) itr.next();
            double distance = Math.sqrt(Math.pow(point.x - p1.x, 2) + Math.pow(point.y - p1.y, 2));
            distances.put(distance, (String) positionMap.get(p1));
        }
        if (!distances.isEmpty()) {
            // A piece counts only if it lies closer than one cell edge: with cellSize 96, a touch
            // 100 px from the nearest centre returns the empty string.
            Double k = (Double) Collections.min(distances.keySet());
            if (cellSize > k) {
                return (String) distances.get(k);
            }
        }
        return "";
    }

    /**
     * Method to restore the last used offsetX and Y (does not refires the bitmap drawing.)
     */
    public void restoreOffset() {
        // MainActivity holds the offset written by the last onDraw, resetTransform or fitToScreen.
        offsetX = MainActivity.offsetX;
        offsetY = MainActivity.offsetY;
    }

    /**
     * Method to recenter the layout in it's initial position and to use the default zoom factor.
     */
    public void resetTransform() {
        // Clears the drag sums as well, so the next touch can be a tap; MainActivity is updated so
        // a later restoreOffset keeps the reset. No redraw is requested here.
        offsetX = 0f;
        offsetY = 0f;
        MainActivity.offsetX = 0f;
        MainActivity.offsetY = 0f;
        dragDistanceX = dragDistanceY = 0f;
        zoom = 1.0f;
        MainActivity.defaultScale = zoom;
    }

    /**
     * Method for fitting to smallest screen side with margins.
     *
     * @param layoutWidth  width in LayoutView pixels
     * @param layoutHeight height in LayoutView pixels
     * @param margin       margin in dp.
     */
    public void fitToScreen(int layoutWidth, int layoutHeight, int margin) {
        // Reads getWidth and getHeight, so the zoom is only meaningful after layout, and uses the
        // extent from the last loadItems.
        offsetX = 0f;
        offsetY = 0f;
        MainActivity.offsetX = 0f;
        MainActivity.offsetY = 0f;
        dragDistanceX = 0f;
        dragDistanceY = 0f;
        // The margin is converted from dp to pixels and taken off both sides of the fitted
        // dimension.
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics());
        // The width is scaled unless the view is landscape and the layout is portrait or square.
        // maxColumn and maxRow are the highest cell indexes, so the layout spans one cell more.
        boolean scaleWidth = getWidth() >= getHeight() && layoutWidth <= layoutHeight ? false : true;
        if (scaleWidth) {
            // Example: a 1080 px wide view, a 16 px margin, maxColumn 9 and cellSize 96 give
            // (1080 - 32) / 960 ≈ 1.09.
            zoom = ((float) (getWidth() - 2 * marginPx)) / ((float) ((maxColumn + 1) * cellSize));
        } else {
            // Height fitting, e.g. an 800 px high view, a 16 px margin, maxRow 7 and cellSize 96
            // give (800 - 32) / 768 = 1.0.
            zoom = ((float) (getHeight() - 2 * marginPx)) / ((float) ((maxRow + 1) * cellSize));
        }
        // Stored in MainActivity so that a view built with the single-argument constructor starts
        // at this zoom.
        MainActivity.defaultScale = zoom;
    }

    /**
     * Method to create the drawable, applies rotation.
     *
     * @param angle the angle of rotation in degrees
     */
    public BitmapDrawable rotatedBitmapDrawable(float angle, int iconRef) {
        // Decodes the icon afresh on each call, so each rotated piece gets its own bitmap, which
        // loadItems later recycles.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconRef);
        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The result is sized to the rotated bounds with filtering, so a quarter turn swaps width
        // and height.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bWidth, bHeight, matrix, true);
        return new BitmapDrawable(getResources(), rotated);
    }

    /**
     * Method to load the layout items (TrackPiece) respecting the subAddress.
     *
     * @param subAddress
     */
    public void loadItems(int subAddress) {
        // Set first so that onDraw paints nothing while the shared lists are emptied and refilled.
        loading = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        recycling = true;
        // Frees the bitmaps of the rotated drawables from the previous load before the list is
        // cleared; unrotated drawables come straight from the resources.
        Iterator r = recycleDrawables.iterator();
        while (r.hasNext()) {
            Object next = r.next();
            if (next instanceof BitmapDrawable) {
                BitmapDrawable d = (BitmapDrawable) next;
                Bitmap b = d.getBitmap();
                if (b != null) {
                    if (!b.isRecycled()) {
                        b.recycle();
                    }
                }
            }
        }
        recycling = false;
        recycleDrawables.clear();
        drawables.clear();
        labelItems.clear();
        numberItems.clear();
        positionMap.clear();
        // Resets the extent so that fitToScreen reflects only the pieces of this sub-address.
        maxColumn = maxRow = 0;
        // While a sync is in progress nothing is loaded, leaving the view empty until the next
        // call.
        if (!MainActivity.syncInProgress) {
            // Iterates over a copy of MainActivity.trackElementsById rather than the shared map
            // itself.
            Map worker = new HashMap(MainActivity.trackElementsById);
            Iterator i = worker.values().iterator();
            while (i.hasNext()) {
                TrackPiece tp = (TrackPiece) i.next();
                if (tp != null) {
                    if (tp.hasPosition() && tp.getSubAddress() == subAddress) {
                        // Signal types get one extra rotation step and signal_f types, which also
                        // start with "signal", lose it again, e.g. a signal with rotation 1 is
                        // drawn at 2 steps, a signal_f at 1.
                        int angle = tp.getRotation();
                        if (tp.getType() != null) {
                            if (tp.getType().startsWith("signal")) {
                                angle = angle + 1;
                            }
                            if (tp.getType().startsWith("signal_f")) {
                                angle = angle - 1;
                            }
                        }
                        if (tp.getInfo().length() > 0) {
                            labelItems.add(tp);
                        }
                        // The preference is read per piece; numbered pieces are those with a
                        // positive memory id plus every pfeil piece.
                        if (prefs.getBoolean("layout_show_solenoid_numbers", false)) {
                            if (tp.getMemoryId() > 0 || tp.getType().compareTo("pfeil") == 0) {
                                numberItems.add(tp);
                            }
                        }
                        // Positive step counts get a rotated copy of the icon; zero or less draws
                        // the resource drawable unrotated.
                        if (angle > 0) {
                            // Each rotation step turns the icon 90 degrees anticlockwise; for
                            // example, a rotation of 2 gives -180 degrees.
                            currentDrawable = rotatedBitmapDrawable(angle * -90f, tp.getIcon());
                            if (!recycling) {
                                recycleDrawables.add(currentDrawable);
                            }
                        } else {
                            currentDrawable = getResources().getDrawable(tp.getIcon());
                        }
                        // Tracks the largest column and row seen, which fitToScreen treats as the
                        // last cell of the layout.
                        if (tp.getCol() > maxColumn) {
                            maxColumn = tp.getCol();
                        }
                        if (tp.getRow() > maxRow) {
                            maxRow = tp.getRow();
                        }
                        // Bounds start at the cell corner but use the icon's own size, e.g. column
                        // 3 with cellSize 96 starts at x 288; an icon larger than a cell spills
                        // into the next one.
                        currentDrawable.setBounds(tp.getCol() * cellSize, tp.getRow() * cellSize, tp.getCol() * cellSize + currentDrawable.getIntrinsicWidth(), tp.getRow() * cellSize + currentDrawable.getIntrinsicHeight());
                        drawables.add(currentDrawable);
                        // Keys the cell centre, e.g. column 2, row 1 and cellSize 96 give (240,
                        // 144); cellSize / 2 is integer division.
                        positionMap.put(new PointF(tp.getCol() * cellSize + cellSize / 2, tp.getRow() * cellSize + cellSize / 2), tp.getCode());
                    }
                }
            }
        }
        // Cleared before invalidate so that the scheduled onDraw paints the new lists.
        loading = false;
        invalidate();
    }

    /**
     * Shows the in-app purchase note about zooming.
     */
    public void showZoomDialog() {
        // The positive button calls MainActivity.showProVersionDialog, so context must be a
        // MainActivity; the dialog closes only through its buttons.
        AlertDialog.Builder buy = new AlertDialog.Builder(context);
        buy.setTitle(context.getString(R.string.inapp_title));
        buy.setIcon(R.drawable.ic_launcher);
        buy.setMessage(context.getString(R.string.inapp_note_zoom));
        buy.setPositiveButton(context.getString(R.string.menu_removeads),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) context).showProVersionDialog();
                    }
                });
        buy.setNegativeButton("OK", null);
        buy.setCancelable(false);
        AlertDialog alert = buy.create();
        alert.show();
    }

    /**
     * Method to draw the layout to the canvas.
     *
     * @param canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing, not even a partial layout, while loadItems is rebuilding the lists.
        if (loading) {
            return;
        }
        // Translate then scale: a layout point p lands on screen at offset + p * zoom, the inverse
        // of the mapping onTouchEvent uses.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(zoom, zoom);
        // Every frame copies the offset into MainActivity, where restoreOffset and the
        // single-argument constructor read it back.
        MainActivity.offsetX = offsetX;
        MainActivity.offsetY = offsetY;
        Iterator itr = drawables.iterator();
        while (itr.hasNext()) {
            Drawable next = (Drawable) itr.next();
            next.draw(canvas);
        }
        // Labels start at the cell's left edge with their baseline on the cell's bottom edge, in
        // text half a cell high.
        Paint labelPainter = new Paint();
        labelPainter.setStyle(Paint.Style.FILL);
        labelPainter.setColor(Color.BLACK);
        labelPainter.setTextSize(0.5f * (float) cellSize);
        itr = labelItems.iterator();
        while (itr.hasNext()) {
            TrackPiece tp = (TrackPiece) itr.next();
            canvas.drawText(tp.getInfo(), (float) (tp.getCol() * cellSize), (float) (tp.getRow() * cellSize + cellSize), labelPainter);
        }
        // The same Paint is reused for the numbers, smaller and red.
        labelPainter.setTextSize(0.3f * (float) cellSize);
        labelPainter.setAlpha(100);
        labelPainter.setColor(Color.RED);
        itr = numberItems.iterator();
        while (itr.hasNext()) {
            TrackPiece tp = (TrackPiece) itr.next();
            // Only entkuppler pieces get a suffix, e.g. memory id 12 is drawn as 12(g) or 12(r);
            // other numbered pieces show the bare id.
            if (tp.getType().compareTo("entkuppler") == 0) {
                if (tp.isGreenOutput()) {
                    // A coupler is marked "(g)" when isGreenOutput() is true and "(r)" when it is
                    // false.
                    canvas.drawText(String.valueOf(tp.getMemoryId()) + "(g)", (float) (tp.getCol() * cellSize), (float) (tp.getRow() * cellSize + cellSize), labelPainter);
                } else {
                    canvas.drawText(String.valueOf(tp.getMemoryId()) + "(r)", (float) (tp.getCol() * cellSize), (float) (tp.getRow() * cellSize + cellSize), labelPainter);
                }
            } else {
                canvas.drawText(String.valueOf(tp.getMemoryId()), (float) (tp.getCol() * cellSize), (float) (tp.getRow() * cellSize + cellSize), labelPainter);
            }
        }
        // Restores the matrix saved above so that later drawing of this view is not translated or
        // scaled.
        canvas.restore();
    }

    /**
     * Returns true for every event so this view keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        scaleDetector.onTouchEvent(ev);
        // Masking drops the pointer index bits so that secondary-pointer events reach their own
        // cases.
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                final float x = ev.getX();
                final float y = ev.getY();
                lastTouchX = x;
                lastTouchY = y;
                activePointer = ev.getPointerId(0);
                // Drag distances are reset only on ACTION_UP and ACTION_CANCEL, so a press that
                // ends a drag of 15 px or more does not hit a piece.
                if (dragDistanceX < 15 && dragDistanceY < 15) {
                    // Converts the touch into unscaled layout space, e.g. x 300 with offsetX 60
                    // and zoom 2 gives 120, to match the centres in positionMap.
                    PointF touchPoint = new PointF((ev.getX() - offsetX) / zoom, (ev.getY() - offsetY) / zoom);
                    String closestKey = nearestKey(touchPoint);
                    HashMap piecesById = MainActivity.trackElementsById;
                    if (piecesById.containsKey(closestKey)) {
                        TrackPiece piece = (TrackPiece) piecesById.get(closestKey);
                        // Only couplers with a positive memory id act on DOWN: the press is sent
                        // at once and remembered so that UP or CANCEL can send the release.
                        if (piece.isCoupler()) {
                            if (piece.getMemoryId() > 0) {
                                pendingSolenoidId = piece.getMemoryId();
                                pendingType = 0;
                                if (piece.isGreenOutput()) {
                                    pendingType = 1;
                                }
                                // Without a keyboardFragment nothing is sent, but the pending
                                // press is still kept and cleared on UP.
                                if (((MainActivity) context).keyboardFragment != null) {
                                    ((MainActivity) context).keyboardFragment.sendPosition(pendingSolenoidId, pendingType);
                                }
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // When locked, moves neither pan nor save anything.
                if (!isLayoutLocked()) {
                    // Find the index of the active pointer and fetch its position
                    final int pointerIndex = ev.findPointerIndex(activePointer);
                    final float x1 = ev.getX(pointerIndex);
                    final float y1 = ev.getY(pointerIndex);
                    boolean pinching = false;
                    // Panning pauses during a pinch only in the pro version; otherwise the
                    // detector's state is ignored and a two-finger move pans.
                    if (MainActivity.proVersion) {
                        if (scaleDetector.isInProgress()) {
                            pinching = true;
                        }
                    }
                    if (!pinching) {
                        // Calculate the distance moved
                        final float dx = x1 - lastTouchX;
                        final float dy = y1 - lastTouchY;

                        // Move the object
                        offsetX += dx;
                        // Drag sums grow even when the finger moves back and forth, e.g. 10 px
                        // right then 10 px left gives 20, which no longer counts as a tap.
                        dragDistanceX += Math.abs(dx);
                        lastTouchX = x1;
                        offsetY += dy;
                        dragDistanceY += Math.abs(dy);
                        lastTouchY = y1;
                        invalidate();
                    } else {
                        // During a pinch the last point still follows the finger, so panning
                        // resumes without a jump once the pinch ends.
                        lastTouchX = x1;
                        lastTouchY = y1;
                    }
                    // Offset and zoom are saved on every move event, pinching or not, with a
                    // synchronous commit.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("lastUsedmPosX" + keySuffix, offsetX);
                    editor.putFloat("lastUsedmPosY" + keySuffix, offsetY);
                    editor.putFloat("lastUsedScaleFactor" + keySuffix, zoom);
                    editor.commit();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointer = MotionEvent.INVALID_POINTER_ID;
                // A pending coupler press takes priority; a tap on UP is handled only when no
                // coupler was pressed. A cancelled gesture still releases the coupler, but is no tap.
                if (pendingSolenoidId > -1) {
                    if (((MainActivity) context).keyboardFragment != null) {
                        ((MainActivity) context).keyboardFragment.sendPositionNoAck(pendingSolenoidId, pendingType);
                    }
                    pendingSolenoidId = -1;
                    pendingType = 0;
                } else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    // The tap uses the release coordinates, so the piece nearest to where the
                    // finger lifted is chosen.
                    if (dragDistanceX < 15 && dragDistanceY < 15) {
                        PointF touchPoint = new PointF((ev.getX() - offsetX) / zoom, (ev.getY() - offsetY) / zoom);
                        String closestKey = nearestKey(touchPoint);
                        HashMap piecesById = MainActivity.trackElementsById;
                        if (piecesById.containsKey(closestKey)) {
                            TrackPiece piece = (TrackPiece) piecesById.get(closestKey);
                            // Arrows switch to the layout page given by their memory id, and act
                            // even when that id is 0.
                            if (piece.isArrow()) {
                                if (((MainActivity) context).layoutFragment != null) {
                                    ((MainActivity) context).layoutFragment.selectPage(piece.getMemoryId());
                                }
                            } else if (piece.getMemoryId() > 0) {
                                // Switchable pieces are clicked on the keyboard by their address
                                // and routes are sent as a memory selection; other pieces do
                                // nothing.
                                if (piece.isSwitchable()) {
                                    if (((MainActivity) context).keyboardFragment != null) {
                                        ((MainActivity) context).keyboardFragment.simulateClickByAddress(piece.getMemoryId());
                                    }
                                } else if (piece.isRoute()) {
                                    if (((MainActivity) context).memoryFragment != null) {
                                        ((MainActivity) context).memoryFragment.sendMemorySelection(piece.getMemoryId());
                                    }
                                }
                            }
                        }
                    }
                }
                // Reset after the tap check, so both UP and CANCEL start the next gesture with
                // zero drag.
                dragDistanceX = 0f;
                dragDistanceY = 0f;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Extracts the index of the pointer that went up from the action bits.
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointer) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                    activePointer = ev.getPointerId(newPointerIndex);
                }
                break;
        }
        return true;
    }

    /**
     * Applies pinch zoom only in the pro version and while unlocked; other users see the purchase
     * dialog once per view.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (MainActivity.proVersion) {
                if (!isLayoutLocked()) {
                    // Multiplies by this step's factor and clamps, e.g. 4.5 × 1.2 = 5.4 is held at
                    // 5.0.
                    zoom *= detector.getScaleFactor();
                    zoom = Math.max(0.2f, Math.min(zoom, 5.0f));
                    MainActivity.defaultScale = zoom;
                    // The detector's focus point is not used, so the layout scales about its
                    // translated top-left corner and the saved offset is unchanged.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("lastUsedmPosX" + keySuffix, offsetX);
                    editor.putFloat("lastUsedmPosY" + keySuffix, offsetY);
                    editor.putFloat("lastUsedScaleFactor" + keySuffix, zoom);
                    editor.commit();
                    invalidate();
                }
            } else {
                if (!zoomHintShown) {
                    zoomHintShown = true;
                    showZoomDialog();
                }
            }
            // Returning true even when no zoom is applied makes the detector treat each step as
            // handled instead of accumulating movement.
            return true;
        }
    }
}
