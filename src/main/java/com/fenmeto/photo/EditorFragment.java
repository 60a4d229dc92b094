/*
 * Runs the photo editing screen: a sticker picker grid, with one tab and one loader per sticker
 * pack, above an EditorSurfaceView that draws mDrawingCommands in list order, which means the
 * background bitmap first and then the stickers in the order they were added. Touches on mEditView
 * pass through EditorTouchListener to a pinch scale/rotate detector, a transform-button drag
 * detector, a move detector and a tap-select detector. Each of these changes mCurrentCommand in
 * normalized coordinates, then moves the selection overlay and asks for a redraw. Sticker geometry
 * is turned into pixels with mRenderWidth and mRenderHeight, which stay -1 until onSurfaceChanged
 * reports the surface size. The next action renders every command into a bitmap the size of the
 * background and hands it to PhotoEditor, while grid thumbnails are rasterized by AsyncTasks and
 * shared through an LRU cache keyed by SVG.
 */
package com.fenmeto.photo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.caverock.androidsvg.SVG;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link Fragment} subclass.
 * Handles image editing. Uses Android's ScaleGestureDetector, GestureDetector, and
 * SimpleOnGestureListener to handle touch gestures.
 *
 * @see ScaleGestureDetector.OnScaleGestureListener
 * @see GestureDetector.OnGestureListener
 * @see GestureDetector.SimpleOnGestureListener
 */
public class EditorFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, EditorSurfaceView.EditorSurfaceDelegate,
        LoaderManager.LoaderCallbacks<StickerPack> {

    /**
     * The width:height ratio of {@code drawView} used when no bitmap is available.
     */
    private static final float DRAW_VIEW_ASPECT_RATIO = 1f;
    /**
     * Must equal the lengths of PACK_PATHS and PACK_ICON_IDS, because the constructor, the tab
     * loop and the loader ids all count 0..PACK_COUNT-1, and a tab position is at once a loader id
     * and an index into both arrays.
     */
    static final int PACK_COUNT = 11;
    /**
     * Indexed by loader id in onCreateLoader, and each entry is handed to StickerPackLoader as the
     * path of that pack.
     */
    static final String[] PACK_PATHS = new String[] {
            "pack001",
            "pack002",
            "pack003",
            "pack004",
            "pack005",
            "pack006",
            "pack007",
            "pack008",
            "pack009",
            "pack010",
            "pack011"
    };
    /**
     * Tab icons, in the same order as PACK_PATHS, so the tab at position i shows the icon for the
     * pack loaded from PACK_PATHS[i].
     */
    static final int[] PACK_ICON_IDS = new int[] {
            R.drawable.pack001,
            R.drawable.pack002,
            R.drawable.pack003,
            R.drawable.pack004,
            R.drawable.pack005,
            R.drawable.pack006,
            R.drawable.pack007,
            R.drawable.pack008,
            R.drawable.pack009,
            R.drawable.pack010,
            R.drawable.pack011
    };
    /**
     * Bounds on a sticker's normalized width, as a fraction of the render width, applied by both
     * scale listeners. Height is never clamped directly and follows from the aspect ratio, so a
     * width of 2.5 at 2:1 becomes 2 wide and 1 high.
     */
    static final float SCALE_MIN = 0.05f;
    static final float SCALE_MAX = 2f;
    public static final String TAG = EditorFragment.class.getName();

    /**
     * Thumbnail cache keyed by SVG object identity. LruCache's default sizeOf counts entries, so
     * it keeps at most 128 bitmaps. Worker tasks write to it from doInBackground and bindSticker
     * reads it on the main thread, which works because LruCache methods are synchronized.
     */
    LruCache<SVG, Bitmap> mStickerBitmapCache = new LruCache<SVG, Bitmap>(128);

    private GridAdaptor mGridAdapter;
    private TabLayout mTabLayout;
    private RecyclerView mGridView;
    private EditorSurfaceView mDrawView;
    private ViewGroup mEditView;
    private View mStickerSelectView;
    private ImageView mEraseButton;
    private ImageView mFlipButton;
    private ImageView mTransformButton;
    private ProgressBar mProgressView;
    /**
     * Draw order: index 0 is the background command added in onCreate, and stickers are appended
     * after it, so later stickers draw on top. A copy-on-write list gives each iteration a
     * snapshot, so adding or erasing a sticker during a draw cannot throw
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DrawingCommand> mDrawingCommands = new CopyOnWriteArrayList<>();
    /**
     * Surface size in pixels, reported by onSurfaceChanged. Every conversion between normalized
     * sticker geometry and pixels divides or multiplies by these two fields.
     */
    private int mRenderWidth = -1;
    private int mRenderHeight = -1;
    private BitmapDrawingCommand mBackgroundDrawingCommand;
    private StickerSelectGestureListener mSelectGestureListener;
    private StickerMoveGestureListener mMoveGestureListener;
    private GeneralGestureDetector mMoveGeneralGestureDetector;
    private StickerScaleRotateGestureListener mScaleRotateGestureListener;
    private GeneralGestureDetector mScaleRotateGeneralGestureDetector;
    private StickerScaleGestureListener mScaleGestureListener;
    private GestureDetector mSelectGestureDetector;
    private ScaleRotateGestureDetector mScaleGestureDetector;
    private EraseGestureListener mEraseGestureListener;
    private GestureDetector mEraseGestureDetector;
    private StickerClickListener mStickerClickListener;
    private FlipGestureListener mFlipGestureListener;
    private GestureDetector mFlipGestureDetector;
    /**
     * Set to true when a sticker is added, and never set back to false in this class.
     */
    public boolean edited = false;
    private List<StickerPack> mStickerPacks;
    /**
     * The selected sticker, or null. Every gesture listener acts on it, and
     * updateStickerSelectView shows or hides the overlay and its three buttons from it.
     */
    private StickerDrawingCommand mCurrentCommand;

    public EditorFragment() {
        // Required empty public constructor
        mStickerPacks = Collections.synchronizedList(new ArrayList<StickerPack>(PACK_COUNT));
        // Fill every slot with PLACEHOLDER, so get(position) in onTabSelected and set(position,
        // pack) in onLoadFinished both have a slot for each tab before any pack has loaded.
        for (int i = 0; i < PACK_COUNT; ++i)    {
            mStickerPacks.add(StickerPack.PLACEHOLDER);
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment EditorFragment.
     */
    public static EditorFragment newInstance() {
        return new EditorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);

        // The background starts with no bitmap, and onSurfaceChanged gives it one scaled to the
        // surface. It is added here, before any sticker can exist, so it stays at index 0 beneath
        // all of them.
        mBackgroundDrawingCommand = new BitmapDrawingCommand(null);
        mDrawingCommands.add(mBackgroundDrawingCommand);
    }

    /**
     * Sets up {@link StickerPicker}, {@link TabLayout}, and {@link EditorSurfaceView}s, as well as
     * other gesture detectors and click listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_editor, container, false);
        mEditView = (ViewGroup)rootView.findViewById(R.id.editView);
        // All touches on the edit area go to one listener, which fans them out to the detectors
        // built just below.
        mEditView.setOnTouchListener(new EditorTouchListener());
        mSelectGestureListener = new StickerSelectGestureListener();
        mSelectGestureDetector = new GestureDetector(getActivity(), mSelectGestureListener);
        mMoveGestureListener = new StickerMoveGestureListener();
        // GeneralGestureDetector is paired with listeners that implement UpGestureListener.
        // EditorTouchListener polls their isInProgress flags to decide which detectors may see an
        // event.
        mMoveGeneralGestureDetector = new GeneralGestureDetector(getActivity(), mMoveGestureListener);
        mScaleRotateGestureListener = new StickerScaleRotateGestureListener();
        mScaleRotateGeneralGestureDetector = new GeneralGestureDetector(getActivity(), mScaleRotateGestureListener);
        mDrawView = (EditorSurfaceView)rootView.findViewById(R.id.drawView);
        // The surface view pulls its command list and its measured size from this fragment through
        // the delegate methods getDrawingCommands and onMeasure.
        mDrawView.setDrawingCommandDelegate(this);
        mStickerSelectView = rootView.findViewById(R.id.sticker_select_view);
        mEraseGestureListener = new EraseGestureListener();
        mEraseGestureDetector = new GestureDetector(getActivity(), mEraseGestureListener);
        mEraseButton = (ImageView)rootView.findViewById(R.id.erase_button);
        // The erase and flip buttons each feed raw touches to their own GestureDetector, so a tap
        // arrives as onSingleTapUp. Their listeners return true from onDown only while a sticker
        // is selected, so with no selection the button does not claim the gesture.
        mEraseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mEraseGestureDetector.onTouchEvent(event);
            }
        });
        mFlipGestureListener = new FlipGestureListener();
        mFlipGestureDetector = new GestureDetector(getActivity(), mFlipGestureListener);
        mFlipButton = (ImageView)rootView.findViewById(R.id.flip_button);
        mFlipButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mFlipGestureDetector.onTouchEvent(event);
            }
        });
        // The transform button has no listener of its own.
        // StickerScaleRotateGestureListener.onDown tests its hit rect against touches on mEditView
        // instead.
        mTransformButton = (ImageView)rootView.findViewById(R.id.transform_button);
        mProgressView = (ProgressBar)rootView.findViewById(R.id.progressView);
        // Hidden until a tab whose pack is still PLACEHOLDER is selected.
        mProgressView.setVisibility(View.INVISIBLE);
        mGridAdapter = new GridAdaptor();
        mStickerClickListener = new StickerClickListener();
        mGridAdapter.setOnItemClickListener(mStickerClickListener);
        mGridView = (RecyclerView)rootView.findViewById(R.id.gridView);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setHasFixedSize(true);
        // The span count is derived at layout time from the item-size dimension, so the number of
        // columns follows the grid's width.
        mGridView.setLayoutManager(new GridAutofitLayoutManager(getActivity(),
                getResources().getDimensionPixelSize(R.dimen.sticker_picker_grid_view_size)));
        mGridView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Half the spacing on every side, so neighbouring items end up the full spacing
                // apart and the outer items sit half a spacing from the grid edge.
                int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.sticker_picker_grid_view_spacing);
                outRect.left = spacingInPixels / 2;
                outRect.right = spacingInPixels / 2;
                outRect.bottom = spacingInPixels / 2;
                outRect.top = spacingInPixels / 2;
            }
        });
        mTabLayout = (TabLayout)rootView.findViewById(R.id.sliding_tabs);
        // Registered before the tabs are added, so any selection made while they are being added
        // also reaches onTabSelected and starts that tab's loader.
        mTabLayout.setOnTabSelectedListener(this);

        // Create a tab for each sticker pack
        for (int i = 0; i < PACK_COUNT; ++i) {
            mTabLayout.addTab(mTabLayout.newTab().setIcon(PACK_ICON_IDS[i]).setCustomView(R.layout.sticker_picker_tab_view));
        }
        // No sticker is selected yet, so this hides the overlay and its buttons.
        updateStickerSelectView();
        mScaleGestureListener = new StickerScaleGestureListener();
        mScaleGestureDetector = new ScaleRotateGestureDetector(getActivity(), mScaleGestureListener);
        // Quick scale, set through a method added in KITKAT and hence the version check, is turned
        // off. A double-tap-and-drag on the edit view is therefore not turned into a pinch scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)    {
            mScaleGestureDetector.setQuickScaleEnabled(false);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_editor, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        // With no background bitmap yet, no edited bitmap is stored, but the publish activity is
        // still started.
        if (id == R.id.action_next) {
            // Render the background and all stickers into a new bitmap
            // and hand it to the PhotoEditor.
            Bitmap bitmap = mBackgroundDrawingCommand.getBitmap();

            if (bitmap != null) {
                // The output has the size of the background bitmap, which onSurfaceChanged scaled
                // to the surface. Stickers, placed with the render size, therefore land on the
                // same pixels as on screen.
                Bitmap editedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(editedBitmap);

                drawToCanvas(canvas);

                PhotoEditor.instance().setEditedBitmap(editedBitmap);
            }
            // Go to the PublishActivity
            Intent publishActivityIntent = new Intent(getActivity(), PublishActivity.class);
            startActivity(publishActivityIntent);
        } else if (id == android.R.id.home) {
            // Up navigation ends the hosting activity instead of popping a back stack.
            getActivity().finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab position serves as the loader id, the index into PACK_PATHS and the index into
        // mStickerPacks.
        int position = tab.getPosition();
        
        Loader<StickerPack> loader = getLoaderManager().getLoader(position);
        // A loader that already exists for this tab was stopped in onTabUnselected, so it is
        // restarted. Otherwise initLoader creates one through onCreateLoader. Either way
        // onLoadFinished later replaces the placeholder.
        if (loader != null) {
            loader.startLoading();
        } else {
            getLoaderManager().initLoader(position, null, this);
        }
    
        // A pack loaded earlier shows at once. A PLACEHOLDER pack is shown in the meantime, and
        // the progress bar stays up until onLoadFinished hides it.
        StickerPack pack = mStickerPacks.get(position);
        mGridAdapter.setStickerPack(pack);
        mGridView.scrollToPosition(0);
        // Keep the progress bar visible if we need to load the sticker pack from file
        mProgressView.setVisibility(pack == StickerPack.PLACEHOLDER ? View.VISIBLE : View.INVISIBLE);
        tab.getCustomView().setSelected(true);

        updateTab(position);
    }
    
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Loading is paused for the tab being left, and onTabSelected restarts it with
        // startLoading if the user comes back.
        int position = tab.getPosition();
        Loader<StickerPack> loader = getLoaderManager().getLoader(position);
        loader.stopLoading();
        tab.getCustomView().setSelected(false);

        updateTab(position);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Signal to the EditorSurfaceView that it should stop drawing.
        if (mDrawView != null) {
            // Drawing stops while paused and restarts in onResume. The null checks cover a pause
            // or resume that runs when onCreateView has not assigned mDrawView.
            mDrawView.setShouldDraw(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // EditorSurfaceView can begin drawing again.
        if (mDrawView != null) {
            mDrawView.setShouldDraw(true);
        }
    }

    /**
     * Called by the {@link LoaderManager} when a new loader needs to be created.
     *
     * @param id The ID whose loader is to be created; the index of the sticker pack.
     * @param args Any arguments supplied by the caller.
     * @return A new Loader for the sticker pack at the given index.
     */
    @Override
    public Loader<StickerPack> onCreateLoader(int id, Bundle args) {
        // id is a tab position in 0..PACK_COUNT-1, so it indexes PACK_PATHS directly.
        String path = PACK_PATHS[id];
        return new StickerPackLoader(path, getActivity());
    }

    @Override
    public void onLoadFinished(Loader<StickerPack> loader, StickerPack stickerPack) {
        // A null result is ignored, so the slot keeps PLACEHOLDER and the progress bar stays
        // visible.
        if (stickerPack != null) {
            int position = loader.getId();
            // Stored so that selecting this tab again shows the pack without waiting on the
            // loader.
            mStickerPacks.set(position, stickerPack);
            mGridAdapter.setStickerPack(stickerPack);
            mGridView.scrollToPosition(0);
            mProgressView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<StickerPack> loader) {
    }

    /**
     * Called in StickerPickerViewHolder.bindSticker(Sticker sticker, int position)
     */
    public static boolean cancelPotentialWork(int position, Sticker sticker, ImageView imageView) {
        // Returns false only when the view's current task is for the same grid position and the
        // same Sticker object, compared by reference, so bindSticker does not start a duplicate.
        // Any other running task is cancelled and true is returned, so a recycled view starts
        // fresh work. For example, position 3 in pack A and position 3 in pack B are different
        // Sticker objects, so the old task is cancelled.
        final StickerToBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            Log.d(TAG, "cancelPotentialWork position:" + position
                    + " bitmapWorkerTask position:" + bitmapWorkerTask.getPosition()
                    + " sticker:" + bitmapWorkerTask.getSticker().getPath());
            // The same position in another tab's pack is other work.
            if (position != bitmapWorkerTask.getPosition()
                    || sticker != bitmapWorkerTask.getSticker()) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Finds the task through the AsyncDrawable that bindSticker set as a placeholder. Returns null
     * for a null view, a view that already shows a finished bitmap, or a task whose weak reference
     * has been cleared.
     */
    private static StickerToBitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    @Override
    public List<DrawingCommand> getDrawingCommands() {
        // Returns the live list rather than a copy, so the surface view and drawToCanvas see
        // stickers as soon as they are added or erased.
        return mDrawingCommands;
    }

    @Override
    public EditorSurfaceView.Size onMeasure(EditorSurfaceView view, int widthMeasureSpec,
                                            int heightMeasureSpec) {
        // Only the sizes are used and the measure-spec modes are ignored, so the returned size
        // always fits within the offered space.
        int widthMeasure = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasure = View.MeasureSpec.getSize(heightMeasureSpec);

        return computeDrawViewSize(widthMeasure, heightMeasure);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // Stored before anything else, since sticker hit tests and the overlay layout convert
        // normalized geometry with these values.
        mRenderWidth = width;
        mRenderHeight = height;

        Bitmap bitmap = mBackgroundDrawingCommand.getBitmap();

        // If the background drawing command does not currently have a bitmap,
        // or we need to update the bitmap because the view has been resized.
        if (bitmap == null
                || bitmap.getWidth() != mRenderWidth
                || bitmap.getHeight() != mRenderHeight) {
            Bitmap sourceBitmap = PhotoEditor.instance().getBitmap();
            if (sourceBitmap != null) {
                Log.d(TAG, "creating bg bitmap width=" + mRenderWidth
                        + " height=" + mRenderHeight
                        + " from source width=" + sourceBitmap.getWidth()
                        + " height=" + sourceBitmap.getHeight());
                // The source is stretched to exactly the surface size without filtering.
                // computeDrawViewSize has already sized the view to the photo's aspect ratio, so
                // the stretch stays close to uniform.
                bitmap = Bitmap.createScaledBitmap(
                        sourceBitmap,
                        mRenderWidth,
                        mRenderHeight,
                        false);
                Log.d(TAG, "done creating bg bitmap. equal to source="
                        + (bitmap == sourceBitmap));
                mBackgroundDrawingCommand.setBitmap(
                        bitmap);
                // Only a new bitmap triggers a redraw.
                mDrawView.setNeedsDisplay();
            }
        }
    }

    private void removeDrawingCommand(StickerDrawingCommand drawingCommand) {
        // Erasing a sticker means only taking its command out of the list. The next redraw simply
        // no longer draws it.
        mDrawingCommands.remove(drawingCommand);
    }

    /**
     * Tap cycling through stacked stickers under (x, y), from the top down. With list [bg, A, B,
     * C] all covering the tap and C selected, the search starts at index 2 and selects B. The next
     * tap selects A. The tap after that starts at index 0, finds only the background, and clears
     * the selection. A further tap starts at the top again and selects C.
     */
    private void selectNextStickerAtPosition(float x, float y) {
        StickerDrawingCommand newCommand = null;
        int start = mDrawingCommands.size() - 1;

        // If there is a current command, start our iteration
        // at the current command. Else, start the iteration
        // at the last element.
        if (mCurrentCommand != null) {
            // If the selected command is no longer in the list, for example because it was erased,
            // the search falls back to starting at the top.
            int currentCommandIndex = mDrawingCommands.indexOf(mCurrentCommand);
            if (currentCommandIndex != -1) {
                // Begin iteration at the current command.
                start = currentCommandIndex;
                // Prevent selecting the current command.
                start -= 1;
            }
        }

        // Cycle to the next sticker that contains the position (x, y).
        for (int i=start; i>=0; --i) {
            DrawingCommand drawingCommand = mDrawingCommands.get(i);
            StickerDrawingCommand stickerDrawingCommand = drawingCommand instanceof StickerDrawingCommand ?
                    (StickerDrawingCommand)drawingCommand : null;
            if (stickerDrawingCommand != null
                    && stickerDrawingCommandContainsPosition(stickerDrawingCommand, x, y)) {
                newCommand = stickerDrawingCommand;
                break;
            }
        }

        mCurrentCommand = newCommand;

        updateStickerSelectView();
    }

    boolean stickerDrawingCommandContainsPosition(StickerDrawingCommand stickerDrawingCommand,
                                                  float x, float y) {
        // The rect is built in surface-view pixels and then moved into mEditView coordinates,
        // because the touch events being tested are relative to mEditView.
        RectF rectInCanvasRect = stickerDrawingCommand.getNormalizedRectInCanvasRect(
                mRenderWidth, mRenderHeight);
        RectF rectInEditView = convertRect(rectInCanvasRect, mDrawView, mEditView);
        return rectInEditView.contains(x, y);
    }

    /**
     * Converts a RectF with coordinates relative to fromView to a RectF with
     * coordinates relative to toView, using the on-screen locations of both views.
     */
    public static RectF convertRect(RectF fromRect, View fromView, View toView) {
        int[] fromXY = new int[2];
        int[] toXY = new int[2];
        fromView.getLocationOnScreen(fromXY);
        toView.getLocationOnScreen(toXY);

        // Only the offset between the two views is applied, without any scaling. With fromView on
        // screen at (0, 200) and toView at (0, 100), a rect with top 50 becomes top 150.
        int deltaX = fromXY[0] - toXY[0];
        int deltaY = fromXY[1] - toXY[1];
        return new RectF(fromRect.left + deltaX, fromRect.top + deltaY,
                fromRect.right + deltaX, fromRect.bottom + deltaY);
    }

    /**
     * Converts a PointF with coordinates relative to fromView to a PointF with
     * coordinates relative to toView, using the on-screen locations of both views.
     */
    public static PointF convertPoint(PointF fromPoint, View fromView, View toView) {
        int[] fromXY = new int[2];
        int[] toXY = new int[2];
        fromView.getLocationOnScreen(fromXY);
        toView.getLocationOnScreen(toXY);

        // Same offset as convertRect, applied to a point: fromView at (0, 200), toView at (0, 100)
        // and a point (10, 50) give (10, 150).
        return new PointF(fromXY[0] - toXY[0] + fromPoint.x,
                fromXY[1] - toXY[1] + fromPoint.y);
    }

    private void updateStickerSelectView() {
        if (mCurrentCommand != null) {
            mStickerSelectView.setVisibility(View.VISIBLE);
            mEraseButton.setVisibility(View.VISIBLE);
            mFlipButton.setVisibility(View.VISIBLE);
            mTransformButton.setVisibility(View.VISIBLE);

            // The rect is read from the sticker's normalized geometry each time, so calling this
            // after any move, scale or rotate keeps the overlay on the sticker.
            RectF rect = mCurrentCommand.getNormalizedRectInCanvasRect(
                    mRenderWidth, mRenderHeight);
            // Convert the rect, which is relative to the surface view, such that it is relative to
            // mEditView so that the selection view can be located correctly.
            rect = convertRect(rect, mDrawView, mEditView);

            // Fractional pixels are truncated when the rect is cast to layout sizes and margins.
            int width = (int)rect.width();
            int height = (int)rect.height();
            int left = (int)rect.left;
            int top = (int)rect.top;
            int right = (int)rect.right;
            int bottom = (int)rect.bottom;

            // Adjust size/placement of sticker select view
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)mStickerSelectView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            layoutParams.rightMargin = Integer.MIN_VALUE;
            layoutParams.bottomMargin = Integer.MIN_VALUE;
            mStickerSelectView.setLayoutParams(layoutParams);

            // Adjust size/placement of erase button
            layoutParams =
                    (RelativeLayout.LayoutParams)mEraseButton.getLayoutParams();
            // The erase button is centred on the sticker rect's top-left corner by pulling it back
            // by half its own size. The flip button goes on the top-right corner and the transform
            // button on the bottom-right.
            layoutParams.leftMargin = left - layoutParams.width / 2;
            layoutParams.topMargin = top - layoutParams.height / 2;
            layoutParams.rightMargin = Integer.MIN_VALUE;
            layoutParams.bottomMargin = Integer.MIN_VALUE;
            mEraseButton.setLayoutParams(layoutParams);

            // Adjust size/placement of flip button
            layoutParams =
                    (RelativeLayout.LayoutParams)mFlipButton.getLayoutParams();
            layoutParams.leftMargin = right - layoutParams.width / 2;
            layoutParams.topMargin = top - layoutParams.height / 2;
            layoutParams.rightMargin = Integer.MIN_VALUE;
            layoutParams.bottomMargin = Integer.MIN_VALUE;
            mFlipButton.setLayoutParams(layoutParams);

            // Adjust size/placement of transform button
            layoutParams =
                    (RelativeLayout.LayoutParams)mTransformButton.getLayoutParams();
            layoutParams.leftMargin = right - layoutParams.width / 2;
            layoutParams.topMargin = bottom - layoutParams.height / 2;
            layoutParams.rightMargin = Integer.MIN_VALUE;
            layoutParams.bottomMargin = Integer.MIN_VALUE;
            mTransformButton.setLayoutParams(layoutParams);
        } else {
            // GONE rather than INVISIBLE, so the hidden buttons take no space and no touches.
            mStickerSelectView.setVisibility(View.GONE);
            mEraseButton.setVisibility(View.GONE);
            mFlipButton.setVisibility(View.GONE);
            mTransformButton.setVisibility(View.GONE);
        }
    }

    private void drawToCanvas(Canvas canvas) {
        // Filled black first, so any area the background or stickers leave transparent comes out
        // black in the exported image.
        canvas.drawColor(Color.BLACK);

        List<DrawingCommand> drawingCommands = getDrawingCommands();
        if (drawingCommands != null) {
            for (DrawingCommand drawingCommand : drawingCommands) {
                // Drop cached sticker renderings so they are drawn at this canvas' size
                if (drawingCommand instanceof StickerDrawingCommand) {
                    ((StickerDrawingCommand)drawingCommand).purgeCache();
                }
                // Commands run in list order, so the export stacks stickers exactly as the screen
                // does.
                drawingCommand.execute(canvas);
            }
        }
    }

    /**
     * This fits the photo's aspect ratio inside the room mEditView offers while it measures the
     * draw view. For example, an edit view of 1080x700 and a 4:3 photo first give a height of 810,
     * which is over 700, so the result is 933x700.
     */
    private EditorSurfaceView.Size computeDrawViewSize(int editViewWidth, int editViewHeight) {
        // With no source bitmap the ratio is DRAW_VIEW_ASPECT_RATIO, so a 1080x700 edit view
        // yields a 700x700 square.
        Bitmap bitmap = PhotoEditor.instance().getBitmap();

        float aspectRatio = DRAW_VIEW_ASPECT_RATIO;
        if (bitmap != null) {
            aspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
        }

        int width = editViewWidth;
        int height = (int)(width / aspectRatio);

        if (height > editViewHeight) {
            height = editViewHeight;
            width = (int)( height * aspectRatio);
        }

        return new EditorSurfaceView.Size(width, height);
    }

    /**
     * One-finger drag that starts on the transform button and scales and rotates the selected
     * sticker around its position. Every onScroll measures angle and distance from the gesture's
     * first event e1, so both values are totals for the whole gesture rather than steps since the
     * last event.
     */
    private class StickerScaleRotateGestureListener extends GestureDetector.SimpleOnGestureListener
            implements GeneralGestureDetector.UpGestureListener {
        float initialRotation;
        boolean isInProgress;
        float previousDs;

        @Override
        public boolean onDown(MotionEvent e) {
            if (mCurrentCommand != null) {
                Rect transformButtonRect = new Rect();
                mTransformButton.getHitRect(transformButtonRect);
                // Only start scaling/rotating when the touch lands on the transform button
                if (transformButtonRect.contains((int)e.getX(), (int)e.getY())) {
                    // Rotation at the start of the drag, to which each onScroll adds the total
                    // angle turned since e1.
                    initialRotation = mCurrentCommand.getRotation();
                    // No scaling has been applied yet in this gesture, so the first onScroll
                    // divides by 1.
                    previousDs = 1f;
                    isInProgress = true;
                    return true;
                }
            }
            isInProgress = false;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean handled = false;

            if (mCurrentCommand != null && isInProgress) {
                // Scale and rotate around the sticker's position
                PointF anchor = mCurrentCommand.getPositionInCanvasRect(mRenderWidth, mRenderHeight);
                anchor = convertPoint(anchor, mDrawView, mEditView);

                // The angle of the current touch minus the angle of the first touch, both taken
                // around the anchor. Mirroring is undone for flipped stickers, and negative angles
                // are moved into 0..360, so -30 becomes 330.
                float theta = (float)Math.toDegrees(Math.atan2(e2.getY() - anchor.y, e2.getX() - anchor.x)
                        - Math.atan2(e1.getY() - anchor.y, e1.getX() - anchor.x));
                if (mCurrentCommand.isFlippedX())   {
                    theta = -theta;
                }
                if (theta < 0)  {
                    theta += 360;
                }

                float startDistance = PointF.length(e1.getX() - anchor.x, e1.getY() - anchor.y);
                float currentDistance = PointF.length(e2.getX() - anchor.x, e2.getY() - anchor.y);
                // ds is the total scale since e1. Dividing by previousDs first undoes the factor
                // applied on the previous event. With width 0.4, a first ds of 1.5 gives 0.6, and
                // a next ds of 2 gives 0.6 / 1.5 * 2 = 0.8, which is 0.4 * 2.
                float ds = currentDistance / startDistance;
                float w = mCurrentCommand.getWidth() / previousDs * ds;
                float h = mCurrentCommand.getHeight() / previousDs * ds;
                Log.d(TAG, "ds: " + ds + " scaled width: " + w);

                // The aspect ratio is kept by clamping only the width and deriving the height: w
                // 2.4 and h 1.2 give ar 2, then w 2 and h 1.
                float ar = w / h;

                w = Math.min(SCALE_MAX, Math.max(SCALE_MIN, Math.abs(w)));
                h = w / ar;

                mCurrentCommand.setWidth(w);
                mCurrentCommand.setHeight(h);
                previousDs = ds;

                // Set from initialRotation rather than added to the current rotation, because
                // theta is already the total turn for the gesture.
                mCurrentCommand.setRotation(initialRotation + theta);

                updateStickerSelectView();

                mDrawView.setNeedsDisplay();

                handled = true;
            } else {
                handled = super.onScroll(e1, e2, distanceX, distanceY);
            }

            return handled;
        }

        @Override
        public void onUp(MotionEvent e)   {
            // Ending the gesture here lets later drags that do not start on the transform button
            // fall through to the move detector.
            isInProgress = false;
        }

        @Override
        public boolean isInProgress()   {
            return isInProgress;
        }
    }

    private class FlipGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down only with a selection lets the detector follow through to
            // onSingleTapUp.
            return mCurrentCommand != null ? true : super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean handled = false;

            if (mCurrentCommand != null) {
                // Flips the selection horizontally. The rotation listeners read isFlippedX to
                // negate their angles, so dragging still turns the sticker the way the finger
                // moves.
                mCurrentCommand.flipX();
                mDrawView.setNeedsDisplay();
                handled = true;
            } else {
                handled = super.onSingleTapUp(e);
            }

            return handled;
        }
    }

    private class EraseGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return mCurrentCommand != null ? true : super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean handled = false;

            if (mCurrentCommand != null) {
                // The command is removed and the selection cleared before the overlay is
                // refreshed, so updateStickerSelectView hides the buttons.
                removeDrawingCommand(mCurrentCommand);
                mCurrentCommand = null;
                updateStickerSelectView();
                mDrawView.setNeedsDisplay();
                handled = true;
            } else {
                handled = super.onSingleTapUp(e);
            }

            return handled;
        }
    }

    private class StickerSelectGestureListener extends GestureDetector.SimpleOnGestureListener   {
        @Override
        public boolean onDown(MotionEvent e) {
            // Always claiming the down keeps this detector tracking every gesture, so any tap on
            // the edit view reaches onSingleTapUp.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Tap coordinates are relative to mEditView, which is the space
            // stickerDrawingCommandContainsPosition tests in.
            selectNextStickerAtPosition(e.getX(), e.getY());
            return true;
        }
    }

    /**
     * One-finger drag that moves a sticker. On the first scroll of a gesture, if the start point
     * is not inside the selected sticker, it selects the topmost sticker under that point, so a
     * drag can grab a sticker without tapping it first. isMoving freezes that choice until onUp.
     */
    private class StickerMoveGestureListener extends GestureDetector.SimpleOnGestureListener implements GeneralGestureDetector.UpGestureListener {
        boolean isMoving = false;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean handled = false;

            if (!isMoving
                    && e1.getPointerCount() == 1
                        && e2.getPointerCount() == 1) {
                float newX = e1.getX();
                float newY = e1.getY();

                // The selection is cleared first, so selectNextStickerAtPosition searches from the
                // top of the list rather than from below the current sticker.
                if (mCurrentCommand == null || !stickerDrawingCommandContainsPosition(mCurrentCommand, newX, newY)) {
                    // The search starts from the top, not below the selection.
                    mCurrentCommand = null;
                    selectNextStickerAtPosition(newX, newY);
                }
            }

            if (mCurrentCommand != null
                    && e1.getPointerCount() == 1
                    && e2.getPointerCount() == 1) {
                // distanceX and distanceY are the last position minus the current one, so
                // subtracting them moves the sticker with the finger, and the result is normalized
                // again. With a render width of 1000, x 0.5 and distanceX -20 (finger moved 20 px
                // right), the new x is (500 + 20) / 1000 = 0.52.
                float x = (mRenderWidth * mCurrentCommand.getX() - distanceX) / mRenderWidth;
                float y = (mRenderHeight * mCurrentCommand.getY() - distanceY) / mRenderHeight;

                mCurrentCommand.setX(x);
                mCurrentCommand.setY(y);

                updateStickerSelectView();

                mDrawView.setNeedsDisplay();

                isMoving = true;
                handled = true;
            } else {
                handled = super.onScroll(e1, e2, distanceX, distanceY);
            }

            return handled;
        }

        @Override
        public void onUp(MotionEvent e)   {
            // Resetting here lets the next gesture choose a sticker again.
            isMoving = false;
        }

        @Override
        public boolean isInProgress()   {
            return isMoving;
        }
    }

    /**
     * Two-finger pinch and twist on the selected sticker. ScaleGestureDetector calls the scale
     * methods, and the rotate methods are called by the detector through OnRotateGestureListener.
     */
    private class StickerScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener,
            ScaleRotateGestureDetector.OnRotateGestureListener {

        float initialRotation;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            boolean canBeginScaling = false;
            if (mCurrentCommand != null) {
                float x = detector.getFocusX();
                float y = detector.getFocusY();
                RectF rect = mCurrentCommand.getNormalizedRectInCanvasRect(mRenderWidth,
                        mRenderHeight);
                // The pinch may begin only when its focus point lies inside the selected sticker's
                // rect in mEditView coordinates. Returning false makes ScaleGestureDetector ignore
                // the rest of that pinch.
                if (convertRect(rect, mDrawView, mEditView).contains(x, y)) {
                    canBeginScaling = true;
                }
            }

            return canBeginScaling;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mCurrentCommand != null) {
                // getScaleFactor is relative to the previous event, and onScale returns true so
                // the detector resets its baseline each time. The width is therefore multiplied
                // step by step, unlike the transform drag, which works from the gesture start.
                float ds = detector.getScaleFactor();
                float w = mCurrentCommand.getWidth() * ds;
                float h = mCurrentCommand.getHeight() * ds;
                Log.d(TAG, "ds: " + ds + " scaled width: " + w);

                float ar = w / h;
                
                // Width is clamped to SCALE_MIN..SCALE_MAX and height is derived from it, which
                // keeps the sticker's shape.
                w = Math.min(SCALE_MAX, Math.max(SCALE_MIN, Math.abs(w)));
                h = w / ar;

                mCurrentCommand.setWidth(w);
                mCurrentCommand.setHeight(h);

                updateStickerSelectView();

                mDrawView.setNeedsDisplay();
            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }

        @Override
        public boolean onRotateBegin(MotionEvent e) {
            boolean canBeginRotating = false;

            if (mCurrentCommand != null) {
                // Rotation at the start of the twist, to which onRotate adds the total turn since
                // e1.
                initialRotation = mCurrentCommand.getRotation();
                canBeginRotating = true;
            }

            return canBeginRotating;
        }

        @Override
        public boolean onRotate(MotionEvent e1, MotionEvent e2) {
            if (mCurrentCommand != null) {
                Log.d(TAG, " " + e1.toString() + "\n " + e2.toString());
                // Takes the vector from pointer 1 to pointer 0 in the first and the current event.
                // If the fingers are horizontal in e1 and vertical in e2, theta is 90 degrees,
                // which is then negated for flipped stickers and kept in 0..360.
                float et1x = e1.getX(0) - e1.getX(1);
                float et1y = e1.getY(0) - e1.getY(1);
                float et2x = e2.getX(0) - e2.getX(1);
                float et2y = e2.getY(0) - e2.getY(1);
                
                float theta = (float)Math.toDegrees(Math.atan2(et2y, et2x) - Math.atan2(et1y, et1x));
                if (mCurrentCommand.isFlippedX())   {
                    theta = -theta;
                }
                if (theta < 0)  {
                    theta += 360;
                }

                mCurrentCommand.setRotation(initialRotation + theta);

                updateStickerSelectView();

                mDrawView.setNeedsDisplay();
            }
            
            return true;
        }
    }

    /**
     * Adds a tapped grid sticker as a new command centred at (0.5, 0.5) and selects it. Its
     * normalized size is the SVG document size divided by the render size. If the smaller of the
     * two is below 0.3, the width becomes 0.3 and the height is chosen to keep the document's
     * shape on screen. For a 1000x750 render and a 100x50 SVG, 0.1 x 0.067 becomes 0.3 x (0.3 / 2
     * * 1.333) = 0.2, which is 300x150 px and still 2:1.
     */
    class StickerClickListener implements OnItemClickListener   {
        @Override
        public void onItemClick(final int position, Sticker sticker) {
            Log.d(TAG, "clicked position=" + position);
            if (sticker != null)    {
                Log.d(TAG, "clicked svg=" + sticker.getPath());
                float stickerWidth = sticker.getSVG().getDocumentWidth();
                float stickerHeight = sticker.getSVG().getDocumentHeight();
                float aspectRatio = stickerWidth / stickerHeight;
                float xyAspectRatio = (float)mRenderWidth / (float)mRenderHeight;
                float renderedWidth = stickerWidth / mRenderWidth;
                float renderedHeight = stickerHeight / mRenderHeight;
                if (Math.min(renderedWidth, renderedHeight) < 0.3f) {
                    renderedWidth = 0.3f;
                    renderedHeight = (renderedWidth / aspectRatio) * xyAspectRatio;
                }
                StickerDrawingCommand stickerDrawingCommand = new StickerDrawingCommand(sticker,
                        0.5f, 0.5f,
                        renderedWidth,
                        renderedHeight,
                        0);
                // Appended last, so the new sticker draws on top of every existing one and is the
                // first hit when cycling by tap.
                mDrawingCommands.add(stickerDrawingCommand);
                mCurrentCommand = stickerDrawingCommand;
                edited = true;

                updateStickerSelectView();

                mDrawView.setNeedsDisplay();
            }
        }
    }

    class EditorTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;

            /*
             * The scale/rotate detector gets the event first. The transform-button
             * detector only gets it while no scale gesture is in progress, and the
             * move detector only while neither of them is in progress.
             */
            if (mCurrentCommand != null)    {
                // The pinch detector gets events only while a sticker is selected, so a pinch with
                // nothing selected is ignored.
                handled = mScaleGestureDetector.onTouchEvent(event);
            }
            if (!mScaleGestureDetector.isInProgress())  {
                handled |= mScaleRotateGeneralGestureDetector.onTouchEvent(event);
            }
            if (!mScaleGestureDetector.isInProgress()
                    && !mScaleRotateGeneralGestureDetector.isInProgress())  {
                handled |= mMoveGeneralGestureDetector.onTouchEvent(event);
            }
            // The tap detector sees every event regardless of the others, so a tap always runs
            // selection cycling.
            handled |= mSelectGestureDetector.onTouchEvent(event);

            // This switch only logs the action and does not change how the event is routed.
            int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;

            switch(maskedAction) {
                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "TouchEvent: Action move");
                    break;
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "TouchEvent: Action down");
                    break;
                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "TouchEvent: Action up");
                    break;
                default:
                    Log.d(TAG, "TouchEvent: Default");
            }

            // Returning true on every event, ACTION_DOWN included, keeps the rest of each gesture
            // coming to this listener.
            return true;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * GridLayoutManager whose span count is the available width, or height for horizontal grids,
     * divided by a column width, and never less than 1. For example, 1080 px minus zero padding
     * over 200 px columns gives 5 spans. The count is worked out again only after the column width
     * changes.
     */
    public class GridAutofitLayoutManager extends GridLayoutManager {
        /*
         * Initial column width, also set for recycled items
         */
        private int mColumnWidth;

        /*
         * Flag for column width changed, initialized to force
         * first layout
         */
        private boolean mColumnWidthChanged = true;

        public GridAutofitLayoutManager(Context context, int columnWidth) {
            /*
             * Initially set spanCount to 1, will be changed automatically later.
             */
            super(context, 1);
            // A non-positive width is replaced with 48dp before being stored.
            setColumnWidth(checkedColumnWidth(context, columnWidth));
        }

        public GridAutofitLayoutManager(Context context, int columnWidth, int orientation, boolean reverseLayout) {
            /*
             * Initially set spanCount to 1, will be changed automatically later.
             */
            super(context, 1, orientation, reverseLayout);
            setColumnWidth(checkedColumnWidth(context, columnWidth));
        }

        private int checkedColumnWidth(Context context, int columnWidth) {
            // 48dp is turned into pixels with the display density, so at a density of 3 it becomes
            // 144 px.
            if (columnWidth <= 0) {
                /*
                 * Default minimum column width of 48dp
                 */
                columnWidth = (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 48,
                        context.getResources().getDisplayMetrics());
            }

            return columnWidth;
        }

        public void setColumnWidth(int newColumnWidth) {
            // Non-positive and unchanged widths are ignored, so the span count is recalculated
            // only on a real change.
            if (newColumnWidth > 0 && newColumnWidth != mColumnWidth) {
                mColumnWidth = newColumnWidth;
                mColumnWidthChanged = true;
            }
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            int width = getWidth();
            int height = getHeight();
            // Waits until the view has a real size. Before the first measure the size is 0, so the
            // flag stays set and the span count is computed on the first layout that has one.
            if (mColumnWidthChanged && mColumnWidth > 0 && width > 0 && height > 0) {
                int totalSpace;

                if (getOrientation() == VERTICAL) {
                    totalSpace = width - getPaddingRight() - getPaddingLeft();
                } else {
                    totalSpace = height - getPaddingTop() - getPaddingBottom();
                }

                // Integer division drops any remainder, which is spread as extra width per column.
                // Math.max keeps at least one span when the column is wider than the space.
                int spanCount = Math.max(1, totalSpace / mColumnWidth);
                setSpanCount(spanCount);
                mColumnWidthChanged = false;
            }
            super.onLayoutChildren(recycler, state);
        }
    }

    private class GridAdaptor extends RecyclerView.Adapter<EditorFragment.StickerPickerViewHolder> {
        /**
         * Null until setStickerPack is first called, and then the list of the pack currently
         * shown.
         */
        List<Sticker> stickers;
        private OnItemClickListener mListener;

        @Override
        public EditorFragment.StickerPickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.sticker_picker_grid_view, viewGroup, false);
            // Every holder gets the same click listener, which receives the position and sticker
            // bound at the moment of the click.
            return new EditorFragment.StickerPickerViewHolder(itemLayoutView, mListener);
        }

        @Override
        public void onBindViewHolder(EditorFragment.StickerPickerViewHolder stickerPickerViewHolder, int position) {
            Sticker sticker = stickers.get(position);
            stickerPickerViewHolder.bindSticker(sticker, position);
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }

        void setStickerPack(StickerPack stickerPack) {
            // The whole list is swapped and every item rebound, which is how changing tabs or
            // finishing a load refreshes the grid.
            stickers = stickerPack.getStickers();
            notifyDataSetChanged();
        }

        public void setOnItemClickListener(EditorFragment.OnItemClickListener listener) {
            mListener = listener;
        }
    }

    interface OnItemClickListener {
        void onItemClick(int itemId, Sticker sticker);
    }

    class StickerPickerViewHolder extends RecyclerView.ViewHolder {
        Sticker mSticker;
        /**
         * -1 until bindSticker runs. Because the click handler reads mPosition and mSticker when
         * the click happens, a recycled holder reports its latest binding.
         */
        int mPosition = -1;
        ImageView mImageView;

        public StickerPickerViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mSticker may still be null if the item was never bound, and
                    // StickerClickListener ignores a null sticker.
                    listener.onItemClick(mPosition, mSticker);
                }
            });

            mImageView = (ImageView) itemView.findViewById(R.id.imageView);
        }

        public int getPositionInGrid() {
            return mPosition;
        }

        /**
         * A cached thumbnail is shown at once. Otherwise, unless the same work is already running
         * for this view, an empty AsyncDrawable linked to a new task replaces the old image, so a
         * recycled view does not keep showing the previous sticker while the new one renders.
         */
        public void bindSticker(Sticker sticker, int position) {
            mSticker = sticker;
            mPosition = position;
            SVG svg = mSticker.getSVG();

            Bitmap bitmap = mStickerBitmapCache.get(svg);
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            } else if (cancelPotentialWork(mPosition, mSticker, mImageView)) {
                int size = getResources().getDimensionPixelSize(R.dimen.sticker_picker_grid_view_size);
                StickerToBitmapWorkerTask task = new StickerToBitmapWorkerTask(mSticker, size, mImageView, mPosition);
                AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(),
                        null, task);
                mImageView.setImageDrawable(asyncDrawable);
                task.execute();
            }
        }
    }

    /**
     * Empty BitmapDrawable whose only job is to tie an ImageView to the task rendering its
     * thumbnail. cancelPotentialWork and onPostExecute find the task through it. The reference is
     * weak, so the drawable does not keep a finished task alive.
     */
    static class AsyncDrawable extends BitmapDrawable  {
        private final WeakReference<StickerToBitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             StickerToBitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<StickerToBitmapWorkerTask>(bitmapWorkerTask);
        }

        public StickerToBitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    class StickerToBitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        Sticker mSticker;
        int mSize;
        int mPosition;
        /**
         * Held weakly so a pending task does not keep a view that has left the screen alive.
         */
        private final WeakReference<ImageView> mImageViewWeakReference;

        StickerToBitmapWorkerTask(Sticker sticker, int size, ImageView imageView, int position) {
            mSticker = sticker;
            mSize = size;
            mPosition = position;

            mImageViewWeakReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The thumbnail is square, and x and y are scaled separately so the whole document
            // fills it. A 48x24 document in a 96 px thumbnail gets scale factors 2 and 4, so
            // non-square stickers are stretched.
            Bitmap toReturn = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_8888);
            if (toReturn != null) {
                Canvas canvas = new Canvas(toReturn);
                SVG svg = mSticker.getSVG();
                float svgWidth = svg.getDocumentWidth();
                float svgHeight = svg.getDocumentHeight();
                Matrix matrix = new Matrix();
                matrix.preScale(mSize / svgWidth, mSize / svgHeight);
                canvas.setMatrix(matrix);
                svg.renderToCanvas(canvas);
                // Cached before returning, so a holder that binds the same SVG later gets the
                // bitmap straight from the cache, even if this task is then cancelled.
                mStickerBitmapCache.put(svg, toReturn);
            }
            return toReturn;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)    {
            // A cancelled task's bitmap is not shown, though doInBackground has already cached it.
            if (isCancelled()) {
                bitmap = null;
            }

            if (bitmap != null)    {
                Log.d(TAG, "onPostExecute SVGToBitmapWorkerTask position=" + mPosition + " sticker=" + mSticker.getPath());
                ImageView imageView = mImageViewWeakReference.get();
                StickerToBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

                // The bitmap is set only if the view still points at this task. A view rebound to
                // another sticker meanwhile holds another drawable, so it does not get a stale
                // thumbnail.
                if (this == bitmapWorkerTask && imageView != null)    {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        public Sticker getSticker() {
            return mSticker;
        }

        public int getPosition() {
            return mPosition;
        }
    }

    /**
     * Called when a tab is selected or unselected.
     */
    void updateTab(int position) {

    }
}
