/*
 * Lets the user pick a photo from the device's MediaStore images and hands a cropped copy to the
 * editor. Two cursor loaders drive the screen: the album loader fills the toolbar spinner with
 * distinct buckets, and choosing a spinner entry restarts the grid loader. The grid cursor backs a
 * RecyclerView of thumbnails that are loaded off the UI thread into a shared LRU cache. Selecting
 * a grid cell reports the image id to a listener, which decodes a downsampled, rotated preview
 * into the zoomable view and records it as the fragment's selection. The "next" action crops that
 * preview to the visible zoom rectangle and starts the editor; loading starts only once the
 * read-storage permission is held and the fragment is both visible and resumed.
 */
package com.fenmeto.photo;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryFragment extends BaseFragment
                    implements Spinner.OnItemSelectedListener,
                               LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = GalleryFragment.class.getName();

    /**
     * Loader ids tell the two cursors apart in the shared callbacks onCreateLoader, onLoadFinished
     * and onLoaderReset.
     */
    private static final int ALBUM_LOADER_ID = 1;
    private static final int GRID_LOADER_ID = 2;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage permission
     * answer.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1001;

    private Toolbar mToolbar;

    private View mToolBarInnerView;
    private Spinner mSpinner;

    private View mSquareView;

    private TouchImageView mImageView;
    private RecyclerView mGridView;

    private GridAdaptor mGridAdapter;
    private SpinnerAdapter mSpinnerAdapter;

    private ItemClickListener mItemClickListener;

    private ArrayList<File> mDirs;
    private HashMap<File, ArrayList<File>> mFilesMap;
    private ArrayList<File> mAllFiles;

    private OnFragmentInteractionListener mListener;

    /**
     * Id of the image currently decoded into the preview, or -1 when none. onPrepareOptionsMenu
     * enables "next" from it, and the selection listener compares against it to avoid decoding the
     * same image twice. GridAdaptor has a separate field with the same name that tracks what it
     * last reported.
     */
    private long mSelectedImageId = -1;
    private long mSelectedImageLastModified = -1;
    /**
     * Full preview bitmap as decoded and rotated, kept so the "next" action crops from it rather
     * than from the view.
     */
    private Bitmap mSelectedBitmap = null;

    private static final int THUMBNAIL_CACHE_SIZE = 64;

    /**
     * With the default sizeOf each entry counts as one, so up to 64 thumbnails are kept whatever
     * their byte size, keyed by MediaStore image id. Worker threads write to it and binding reads
     * from it, which LruCache's synchronized methods allow.
     */
    LruCache<Long, Bitmap> bitmapCache = new LruCache<Long, Bitmap>(THUMBNAIL_CACHE_SIZE);

    public GalleryFragment() {
        // Required empty public constructor
    }

    /**
     * The empty bundle means getArguments() is non-null for fragments made here.
     */
    public static GalleryFragment newInstance() {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment's menu_gallery items, including the "next" action, are added to
        // the activity's menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The custom toolbar content holds the album spinner; it is inflated without a parent and
        // then added to the toolbar.
        mToolBarInnerView = getActivity().getLayoutInflater()
                                .inflate(R.layout.gallery_toolbar_view, null);

        mToolbar.addView(mToolBarInnerView);
        mToolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        mToolbar.invalidate();

        // The adapter starts with no album cursor, so it shows only the "Gallery" entry until the
        // album loader delivers.
        mSpinnerAdapter = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item);
        mSpinner = (Spinner) mToolBarInnerView.findViewById(R.id.spinner);
        mSpinner.setAdapter(mSpinnerAdapter);
        mSpinner.setOnItemSelectedListener(this);

        mSquareView = view.findViewById(R.id.squareView);

        /**
         * TODO: because we allow zooming out, the source bitmap needs
         * to be bigger than the available image view object in the layout.
         * we need to use a custom view that sets the corresponding size,
         * or use a a placeholder.
         */
        mImageView = (TouchImageView) view.findViewById(R.id.imageView);
        // Start with an empty preview and a 1x to 2x zoom range; each selected image later
        // replaces these limits with values computed from its size.
        mImageView.setImageBitmap(null);
        mImageView.setMinZoom(1f);
        mImageView.setMaxZoom(2f);

        mItemClickListener = new ItemClickListener();
        // The adapter starts without a cursor and receives one through swapCursor once the grid
        // loader finishes. The click listener must be set first, because swapCursor calls it
        // without a null check.
        mGridAdapter = new GridAdaptor(getActivity(), null);
        mGridAdapter.setOnItemClickListener(mItemClickListener);

        mGridView = (RecyclerView) view.findViewById(R.id.gridView);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setHasFixedSize(true);
        mGridView.setLayoutManager(new GridLayoutManager(getActivity(),
                                        getResources().getInteger(R.integer.gallery_photo_grid_columns)));
        mGridView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                // Half the spacing on each side gives neighbouring cells the full gap: with 8 px
                // spacing each cell gets 4 px left and right, so adjacent thumbnails sit 8 px
                // apart. No top offset is set, so rows are separated only by each cell's bottom
                // offset.
                int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.gallery_photo_grid_view_spacing);

                outRect.left = spacingInPixels / 2;
                outRect.right = spacingInPixels / 2;
                outRect.bottom = spacingInPixels / 2;
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_gallery, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Enables the "next" action only while an image is selected.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mGridAdapter != null) {
            // The item is enabled only while the fragment's selected image id is not -1;
            // invalidateOptionsMenu after every selection change re-runs this check.
            menu.findItem(R.id.action_next).setEnabled(mSelectedImageId != -1);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.action_next) {
            if (mSelectedBitmap != null) {
                int bitmapWidth = mSelectedBitmap.getWidth();
                int bitmapHeight = mSelectedBitmap.getHeight();
                // The zoomed rectangle is treated as fractions of the image, so multiplying by the
                // bitmap size gives pixel coordinates. For a 1000x800 bitmap and a rect from
                // 0.1,0.2 to 0.6,0.7, the crop starts at 100,160 and is 500x400.
                RectF r = mImageView.getZoomedRect();
                r = new RectF(r.left * bitmapWidth, r.top * bitmapHeight,
                              r.right * bitmapWidth, r.bottom * bitmapHeight);
                Log.d(TAG, "creating edit bitmap cropped width=" + r.width() + " height=" + r.height() +
                        " from source width=" + bitmapWidth + " height=" + bitmapHeight);
                // The float edges are truncated to whole pixels. When the crop spans the whole
                // source, createBitmap may return the source object itself, which the following
                // log line reports.
                Bitmap bitmap = Bitmap.createBitmap(mSelectedBitmap, (int) r.left, (int) r.top,
                        (int) r.width(), (int) r.height());
                Log.d(TAG, "done creating edit bitmap. equal to source=" + (mSelectedBitmap == bitmap));
                // The cropped bitmap reaches the editor through the PhotoEditor singleton, not
                // through the intent, so it must be set before EditorActivity starts.
                PhotoEditor.instance().setBitmap(bitmap);

                final Intent intent = new Intent(getActivity(), EditorActivity.class);
                startActivity(intent);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an activity implementing the interface receives onButtonPressed calls; otherwise
        // mListener stays null and those calls do nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Visibility can change before the fragment is resumed, and in that case loading is left
        // to onResume. If a permission request was just issued, loading waits for
        // onRequestPermissionsResult instead.
        if (isVisibleToUser && isResumed()) {
            if (!requestPermissionIfNeeded()) {
                reloadGallery();
            }
        }

        // updateToolbar checks visibility and the resumed state itself, so it installs the toolbar
        // only when both hold.
        updateToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when the permission is already held; otherwise onStart or setUserVisibleHint
        // has asked for it, and the grant result triggers the load.
        if (getUserVisibleHint() && isPermissionGranted()) {
            reloadGallery();
        }

        updateToolbar();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Requests the storage permission if the fragment is visible and it isn't granted yet.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (getUserVisibleHint()) {
            // Only a visible fragment asks, so a hidden page does not open the system permission
            // dialog.
            requestPermissionIfNeeded();
        }
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     * @param id The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;

        if (id == ALBUM_LOADER_ID) {
            final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The DISTINCT prefix sits inside the first projected column, so the query returns one
            // row per bucket id and name pair.
            final String[] projectionColumns = {
                    "DISTINCT " + MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            };
            // The unbalanced parentheses rely on the provider wrapping the selection in
            // parentheses. The first ")" closes the WHERE clause, and the wrapper's closing
            // parenthesis completes "(2". The query then ends in GROUP BY 1, (2), grouping on the
            // bucket id and display name columns.
            final String selection =
                    MediaStore.Images.Media.BUCKET_ID + " IS NOT NULL AND " +
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " IS NOT NULL) " +
                            "GROUP BY 1, (2";
            final String[] selectionArgs = null;
            final String sortOrder = null;

            cursorLoader = new CursorLoader(getActivity(), uri, projectionColumns, selection, selectionArgs, sortOrder);
        }

        if (id == GRID_LOADER_ID) {
            final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // The spinner's current position is read when the loader is created, which is why
            // onItemSelected restarts rather than re-inits this loader. Position 0 ("Gallery")
            // gives a null bucket id, so no selection is applied and every image is returned,
            // newest taken first.
            final String bucket_id = mSpinnerAdapter.getBucketId(mSpinner.getSelectedItemPosition());

            // The id serves thumbnail lookups and content URIs, and the orientation is used for
            // rotation.
            final String[] projectionColumns = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.DATE_MODIFIED,
            };
            final String selection = bucket_id != null ? MediaStore.Images.Media.BUCKET_ID + "=?" : null;
            final String[] selectionArgs = bucket_id != null ? new String[] {bucket_id} : null;
            final String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

            cursorLoader = new CursorLoader(getActivity(), uri, projectionColumns, selection, selectionArgs, sortOrder);
        }

        return cursorLoader;
    }

    /**
     * Called when a previously created loader has finished its load.
     * @param loader The Loader that has finished.
     * @param data The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Album data replaces the spinner's cursor. Grid data goes through GridAdaptor.swapCursor,
        // which also moves the selection to the first image.
        int id = loader.getId();
        if (id == ALBUM_LOADER_ID) {
            mSpinnerAdapter.setCursor(data);
        }

        if (id == GRID_LOADER_ID) {
            mGridAdapter.swapCursor(data);
        }
    }

    /**
     * Called when a previously created loader is being reset, and thus making its data unavailable.
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursors from both adapters so neither keeps reading rows from a cursor the
        // loader is giving up.
        int id = loader.getId();
        if (id == ALBUM_LOADER_ID) {
            mSpinnerAdapter.setCursor(null);
        }

        if (id == GRID_LOADER_ID) {
            mGridAdapter.swapCursor(null);
        }
    }

    /**
     * <p>Callback method to be invoked when an item in this view has been
     * selected. This callback is invoked only when the newly selected
     * position is different from the previously selected position or if
     * there was no selected item.</p>
     * <p>
     * Implementers can call getItemAtPosition(position) if they need to access the
     * data associated with the selected item.
     *
     * @param parent   The AdapterView where the selection happened
     * @param view     The view within the AdapterView that was clicked
     * @param position The position of the view in the adapter
     * @param id       The row id of the item that is selected
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // restartLoader discards the old grid query so onCreateLoader rebuilds it with the newly
        // chosen bucket. Without the permission the query cannot read storage, so nothing is
        // started.
        if (isPermissionGranted()) {
            getLoaderManager().restartLoader(GRID_LOADER_ID, null, this);
        }
    }

    /**
     * Callback method to be invoked when the selection disappears from this
     * view. The selection can disappear for instance when touch is activated
     * or when the adapter becomes empty.
     *
     * @param parent The AdapterView that now contains no selected item.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Callback for the result from requesting permissions.
     * @param requestCode The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // An empty grantResults array means the request was interrupted and is treated
                // like a denial; on denial nothing is loaded and the grid stays empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    reloadGallery();
                } else {
                    Log.d(TAG, "permission denied.");
                }
                return;
            }
        }
    }

    /**
     * Checked before every load path, since each MediaStore query needs read access to external
     * storage.
     */
    boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the storage permission if it isn't granted.
     * Returns true if a request was made, false if the permission is already granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestPermissionIfNeeded() {
        // Starts true, so the return value tells callers whether a request is now pending and
        // loading should wait for its result.
        boolean result = true;

        if (!isPermissionGranted()) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Spinner entries are a fixed "Gallery" item at position 0 followed by one item per album
     * cursor row, so adapter position p maps to cursor row p - 1.
     */
    class SpinnerAdapter extends ArrayAdapter<CharSequence> {

        Cursor mAlbumCursor;

        public SpinnerAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            // With no cursor the count is 1, so the all-images entry always exists; 5 album rows
            // give 6 entries.
            int result = 1;
            if (mAlbumCursor != null) {
                result = mAlbumCursor.getCount() + 1;
            }
            return result;
        }

        @Override
        public CharSequence getItem(int position) {
            String name = "";
            if (position == 0) {
                name = "Gallery";
            } else if (mAlbumCursor != null) {
                // The cursor is shared, so getItem and getBucketId each move it to the needed row
                // before reading rather than relying on its current position.
                mAlbumCursor.moveToPosition(position - 1);
                name = mAlbumCursor.getString(
                            mAlbumCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            }
            return name;
        }

        void setCursor(Cursor cursor) {
            // Passing the same cursor again does nothing. A new cursor closes the previous one
            // before taking its place and refreshes the dropdown.
            if (mAlbumCursor != cursor) {
                if (mAlbumCursor != null) {
                    mAlbumCursor.close();
                }
                mAlbumCursor = cursor;
                notifyDataSetChanged();
            }
        }

        public String getBucketId(int position) {
            String bucketId = null;
            // Position 0 and a missing cursor both give null, which onCreateLoader turns into an
            // unfiltered query over all images.
            if (mAlbumCursor != null && position > 0) {
                mAlbumCursor.moveToPosition(position - 1);
                bucketId = mAlbumCursor.getString(
                        mAlbumCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
            }
            return bucketId;
        }
    }

    private void reloadGallery() {
        // initLoader reuses an existing loader with the same id and redelivers its data, so
        // repeated calls from onResume, visibility changes and permission grants create each
        // loader only once.
        getLoaderManager().initLoader(ALBUM_LOADER_ID, null, this);
        getLoaderManager().initLoader(GRID_LOADER_ID, null, this);
    }

    private void updateToolbar() {
        // Only the resumed, visible fragment claims the activity's action bar, hiding the title
        // and showing the navigation icon set in onCreateView.
        if (isResumed() && getUserVisibleHint()) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Loads one grid thumbnail off the UI thread. Its image id and position identify the work, so
     * cancelPotentialWork can tell whether a recycled view already has the same request running.
     */
    class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        // Weak reference to the ImageView so it can be garbage collected
        private final WeakReference<ImageView> mImageViewRef;
        long mImageId;
        int mPosition;
        int mRotation;

        BitmapWorkerTask(long image_id, ImageView imageView, int position, int rotation) {
            mImageId = image_id;
            mPosition = position;
            mImageViewRef = new WeakReference<ImageView>(imageView);
            mRotation = rotation;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;

            try {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(getActivity().getContentResolver(), mImageId,
                                                MediaStore.Images.Thumbnails.MINI_KIND, null);

                // The MediaStore orientation in degrees is applied here, so cached thumbnails are
                // already upright.
                if (bitmap != null && mRotation != 0) {
                    bitmap = rotate(bitmap, mRotation);
                }

                if (bitmap != null) {
                    // Caching happens on the worker thread before delivery, so a later bind of the
                    // same id is served from the cache even if this task's view has since been
                    // recycled.
                    bitmapCache.put(mImageId, bitmap);
                }
            }catch (Exception ex) {
                // Any failure is logged and yields null, which onPostExecute ignores, leaving the
                // placeholder in place.
                ex.printStackTrace();
            }

            return bitmap;
        }

        // on the UI thread, set the image view
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.d(TAG, "BitmapWorkerTask finished. mImageId=" + mImageId);
            if (isCancelled()) {
                bitmap = null;
            }

            if (mImageViewRef != null && bitmap != null) {
                final ImageView imageView = mImageViewRef.get();
                // The view may have been rebound to another image. The thumbnail is shown only if
                // the view's current AsyncDrawable still points to this task; otherwise a late
                // result would overwrite the newer image.
                final BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            Log.d(TAG, "BitmapWorkerTask cancelled. mImageId=" + mImageId);
        }
    }

    /**
     * Placeholder drawable set on the ImageView while a task runs. It links the view back to its
     * task through a weak reference, so the view does not keep the task reachable.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns true when the caller should start a new task: either no task is attached to the
     * view, or the attached one is for another position or id and has just been cancelled. Returns
     * false when the same id at the same position is already loading, so that task is left to
     * finish.
     */
    public static boolean cancelPotentialWork(int position, long imageId, ImageView imageView) {
        boolean result = true;
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            // The same position in another album is other work.
            if (position != bitmapWorkerTask.mPosition || imageId != bitmapWorkerTask.mImageId) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                result = false;
            }
        }

        return result;
    }

    /**
     * Finds the task behind a view through its AsyncDrawable. Any other drawable, including a
     * cached thumbnail set directly, means no task is attached.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }


    /**
     * Holder for one grid cell. mPosition is refreshed on every bind, so the click listener,
     * created once per holder, selects the cell's current position rather than the one it was
     * first bound to.
     */
    class GalleryPhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;

        int mPosition = -1;

        public GalleryPhotoViewHolder(View itemView, final GridAdaptor gridAdaptor) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gridAdaptor.setSelectedIndex(mPosition);
                }
            });

            mImageView = (ImageView) itemView.findViewById(R.id.imageView);
        }

        public void bindImage(Long image_id, int position, int rotation) {
            mPosition = position;
            // Cache hits are set at once. A cached bitmap replaces any AsyncDrawable, so a task
            // still running for an earlier image finds itself detached and drops its result.
            Bitmap thumbnail = bitmapCache.get(image_id);

            if (thumbnail != null) {
                mImageView.setImageBitmap(thumbnail);
            } else if (cancelPotentialWork(mPosition, image_id, mImageView)) {

                // The placeholder is installed before execute, so getBitmapWorkerTask finds this
                // task if the holder is rebound while the task runs.
                final BitmapWorkerTask task = new BitmapWorkerTask(image_id, mImageView, mPosition, rotation);
                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(getResources(), null, task);
                mImageView.setImageDrawable(asyncDrawable);
                task.execute();
            }

        }

        public void setSelected(boolean selected) {
            itemView.setSelected(selected);
        }
    }

    /**
     * Returns the largest power of two that keeps the decoded image at least as large as the
     * request in both dimensions. For a 4000x3000 image and a 1000x1000 request the halves are
     * 2000x1500: size 1 passes, so it becomes 2; size 2 fails (750 < 1000), so 2 is returned and
     * the decode is 2000x1500. An image already within the request gets 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Opens the content URI twice. The first pass decodes only the bounds to fill outWidth and
     * outHeight, and the second decodes the pixels at the computed sample size. The stream is
     * reopened because the first decode consumes it. Returns null if the data cannot be decoded,
     * while an IOException from opening or closing a stream propagates to the caller.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri imageUri, int reqWidth, int reqHeight) throws IOException {
        Log.d(TAG, "decodeSampledBitmapFromUri imageUri= " + imageUri + " reqWidth=" + reqWidth + " reqHeight=" + reqHeight);

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream iStream = context.getContentResolver().openInputStream(imageUri);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(iStream, null, options);
        iStream.close();

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        Log.d(TAG, "inSampleSize=" + options.inSampleSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        iStream = context.getContentResolver().openInputStream(imageUri);
        Bitmap bitmap = BitmapFactory.decodeStream(iStream, null, options);
        iStream.close();

        return bitmap;
    }

    /**
     * Maps an EXIF orientation constant to a flip or to a rotation of 90, 180 or 270 degrees. Any
     * other value, such as transpose or transverse, returns the bitmap unchanged.
     */
    public static Bitmap fixOrientation(Bitmap bitmap, int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                // nothing to do
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                bitmap = flip(bitmap, true, false);
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                bitmap = flip(bitmap, false, true);
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotate(bitmap, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotate(bitmap, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotate(bitmap, 270);
                break;
        }

        return bitmap;
    }

    /**
     * createBitmap sizes the result to the transformed bounds, so a 90 or 270 degree turn swaps
     * width and height; filtering smooths the resampled pixels.
     */
    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap flip(Bitmap src, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // A scale of -1 mirrors that axis; setting both flags mirrors both, which matches a
        // 180-degree rotation.
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Adapts the grid cursor to a RecyclerView by wrapping a CursorAdapter, which only holds the
     * cursor and inflates cell layouts. The adapter also owns the selection: the selected position
     * and the image id last reported to the listener.
     */
    class GridAdaptor extends RecyclerView.Adapter<GalleryPhotoViewHolder> {

        Context mContext;
        CursorAdapter mCursorAdapter;
        private OnSelectedImageChangedListener mListener;

        private int mSelectedIndex = -1;
        private long mSelectedImageId = -1;

        GridAdaptor(Context context, Cursor c) {
            mContext = context;

            mCursorAdapter = new CursorAdapter(mContext, c, 0) {

                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    // Inflate a new view and return it
                    return LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.gallery_photo_grid_view, parent, false);
                }

                // Left empty because binding needs the holder, so it is done in onBindViewHolder.
                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                }
            };
        }

        @Override
        public GalleryPhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create new views (invoked by the layout manager)
            View view = mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent);
            return new GalleryPhotoViewHolder(view, this);
        }

        @Override
        public void onBindViewHolder(GalleryPhotoViewHolder holder, final int position) {
            Cursor cursor = mCursorAdapter.getCursor();
            // The cursor is shared with getImageId and the selection listener, so it is moved to
            // this row before reading. Column indexes are looked up by name from the grid
            // projection.
            cursor.moveToPosition(position);
            mCursorAdapter.bindView(holder.itemView, mContext, cursor);

            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            Long image_id = cursor.getLong(idColumn);
            int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            int orientation = cursor.getInt(orientationColumn);

            holder.bindImage(image_id, position, orientation);
            // Set on every bind so a recycled cell never keeps the highlight of the row it showed
            // before.
            holder.setSelected(mSelectedIndex == position);
        }

        @Override
        public int getItemCount() {
            return mCursorAdapter.getCount();
        }

        void bindFiles(ArrayList<File> files) {
        }

        public void swapCursor(Cursor c) {
            // The old cursor is not closed here, since the loader owns it. The new cursor resets
            // the selection to the first image, or to -1 when it is null or empty, and the
            // listener is then told so the preview follows the new album.
            mCursorAdapter.swapCursor(c);
            notifyDataSetChanged();
            if (c != null) {
                int count = c.getCount();
                setSelectedIndex(count > 0 ? 0 : -1);
            } else {
                setSelectedIndex(-1);
            }
        }

        public void setOnItemClickListener(OnSelectedImageChangedListener listener) {
            mListener = listener;
        }

        public long getImageId(int position) {
            long imageId = -1;

            // Index -1 maps to image id -1, which the listener treats as no image.
            if (position != -1) {
                Cursor cursor = mCursorAdapter.getCursor();
                cursor.moveToPosition(position);
                int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                imageId = cursor.getLong(idColumn);
            }

            return imageId;
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            // The old and new cells are repainted so their highlight updates. The image is
            // reported only when its id differs from the last one reported, so re-selecting a cell
            // reports nothing. After a cursor swap the index may stay 0 while the id changes, so
            // the listener still fires for the new album's first image.
            if (mSelectedIndex != selectedIndex) {
                int oldSelectedIndex = mSelectedIndex;
                mSelectedIndex = selectedIndex;
                notifyItemChanged(oldSelectedIndex);
                notifyItemChanged(mSelectedIndex);
            }

            long imageId = getImageId(mSelectedIndex);
            if (imageId != mSelectedImageId) {
                mSelectedImageId = imageId;
                mListener.onSelectedImageChanged(mSelectedImageId);
            }
        }
    }

    /**
     * Turns a reported image id into the large preview and records it as the fragment's selection,
     * or clears both.
     */
    private class ItemClickListener implements OnSelectedImageChangedListener {

        @Override
        public void onSelectedImageChanged(long imageId) {
            Log.d(TAG, "onSelectedImageChanged imageId=" + imageId);
            // Skips the work when the id is already shown. An id of -1, like any failure below,
            // clears the preview and sets the fragment's id back to -1.
            if (imageId != mSelectedImageId && imageId != -1) {
                final Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));

                // The orientation is read from the grid cursor at the adapter's selected index,
                // which setSelectedIndex has updated before calling here.
                Cursor cursor = mGridAdapter.mCursorAdapter.getCursor();
                cursor.moveToPosition(mGridAdapter.getSelectedIndex());

                int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                int orientation = cursor.getInt(orientationColumn);
                Log.d(TAG, "MediaStore.Images.Media orientation=" + orientation);

                // TODO: find out how exif orientation is taken into account with regards to MediaStore.Images.Media orientation

                try {
                    // Decodes near the square view's size rather than at full resolution; sampling
                    // only divides by powers of two, so the result stays at least that large when
                    // the source is.
                    Bitmap bitmap = decodeSampledBitmapFromUri(getActivity(), imageUri, mSquareView.getWidth(), mSquareView.getHeight());
                    if (bitmap != null) {

                        // TODO: read exif orientation correctly (currently doesn't work)

                        if (orientation != 0) {
                            bitmap = rotate(bitmap, orientation);
                        } else {
                            try {
                                ExifInterface ei = new ExifInterface(imageUri.getPath());
                                int exifOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                Log.d(TAG, "exifOrientation=" + exifOrientation);
                                bitmap = fixOrientation(bitmap, exifOrientation);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // the smaller scale fits the bitmap and is the zoomed-out limit,
                        // the larger one fills the view initially; allow twice that as zoomed-in limit

                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();

                        // For a square 1080-pixel view and a 2000x1500 bitmap, the scales are 0.54
                        // and 0.72. The smaller, 0.54, shows the whole image and is the zoom-out
                        // limit, 0.72 is the initial fill, and 1.44 is the zoom-in limit. A zero
                        // dimension falls back to 1.
                        final float minScaleX = bitmapWidth > 0 ? ((float) mImageView.getWidth() / (float) bitmapWidth) : 1f;
                        final float minScaleY = bitmapHeight > 0 ? ((float) mImageView.getWidth() / (float) bitmapHeight) : 1f;

                        final float minScale = Math.min(minScaleX, minScaleY);
                        final float fillScale = Math.max(minScaleX, minScaleY);
                        final float maxScale = fillScale * 2;

                        Log.d(TAG, "bitmapWidth=" + bitmapWidth + " bitmapHeight=" + bitmapHeight + " minScale=" + minScale + " fillScale=" + fillScale);

                        mImageView.setImageBitmap(bitmap);
                        mImageView.setMinZoom(minScale);
                        mImageView.setMaxZoom(maxScale);
                        mImageView.setZoom(fillScale);
                        // Kept with its id so "next" crops this exact bitmap, the one the zoomed
                        // rect refers to.
                        mSelectedBitmap = bitmap;

                        mSelectedImageId = imageId;
                    } else {
                        mImageView.setImageBitmap(null);
                        mSelectedBitmap = null;
                        mSelectedImageId = -1;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mImageView.setImageBitmap(null);
                    mSelectedBitmap = null;
                    mSelectedImageId = -1;
                }
            } else {
                mImageView.setImageBitmap(null);
                mSelectedBitmap = null;
                mSelectedImageId = -1;
            }

            // Re-runs onPrepareOptionsMenu so "next" follows the new selection state.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Receives the image id at the grid's selected index, or -1 when nothing is selected.
     */
    interface OnSelectedImageChangedListener {
        public void onSelectedImageChanged(long imageId);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
