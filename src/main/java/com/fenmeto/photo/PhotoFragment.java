/*
 * Runs a camera screen on the legacy android.hardware.Camera API. It reads the info for each
 * camera when the view is created, opens one camera at a time into a CameraPreview, and lets the
 * user switch facing, cycle flash modes and take a picture. The camera opens from onResume or
 * setUserVisibleHint once CAMERA permission is held, and it is released on onPause or when the
 * page is hidden. safeCameraOpen is the one path that opens a camera: it sets orientation, preview
 * and picture sizes, focus and the flash mode saved for each camera id, then refreshes the
 * controls. A taken picture is saved, turned upright, scanned, cropped square and handed to
 * PhotoEditor before EditorActivity starts.
 */
package com.fenmeto.photo;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PhotoFragment extends BaseFragment {
    private static final String CAMERA_SETTINGS_PREFERENCES = "CAMERA_SETTINGS_PREFERENCES";
    private static final int PERMISSIONS_REQUEST_CAMERA = 1002;
    /**
     * FLASH_MODES and FLASH_ICONS are parallel arrays: a mode's index in FLASH_MODES picks its
     * icon, so both must keep the same order and length.
     */
    private static final String[] FLASH_MODES = {
            Parameters.FLASH_MODE_AUTO, Parameters.FLASH_MODE_OFF,
            Parameters.FLASH_MODE_ON };
    private static final int[] FLASH_ICONS = { R.drawable.button_flash_auto,
            R.drawable.button_flash_off, R.drawable.button_flash_on };
    /**
     * Facings in cycle order; the back camera at index 0 is the default, and index 1 is treated as
     * the mirrored front camera throughout.
     */
    private static final int[] CAMERA_FACING = { CameraInfo.CAMERA_FACING_BACK,
            CameraInfo.CAMERA_FACING_FRONT };

    private OnFragmentInteractionListener mListener;

    /**
     * Id of the open camera, or -1 when none is open; it is also the index into CAMERA_INFOS and
     * the key of the saved flash mode.
     */
    private int mCameraId = -1;
    private Camera mCamera;
    private Toolbar mToolbar;

    /**
     * Facing of the last opened camera; unlike mCameraId it survives release, so openLastCamera
     * can return to the same side.
     */
    private int mFacing = -1;
    /**
     * Degrees passed to setDisplayOrientation, reused to choose the preview aspect ratio.
     */
    private int mDisplayOrientation;

    private ViewGroup mPreviewLayout;
    private CameraPreview mPreview;
    private ImageView mSwitchCameraButton;
    private ImageView mFlashButton;
    private ImageView mShutterButton;

    /**
     * Maps a facing value to a camera id; when two cameras share a facing, the higher id wins
     * because readCameraInfos overwrites earlier entries.
     */
    final HashMap<Integer, Integer> CAMERA_ID_FOR_FACING = new HashMap<Integer, Integer>(
            CAMERA_FACING.length);
    /**
     * Indexed by camera id, since readCameraInfos adds entries in id order.
     */
    ArrayList<CameraInfo> CAMERA_INFOS = new ArrayList<CameraInfo>();
    HashMap<Integer, String> mFlashModeForCameraId = new HashMap<Integer, String>();

    /**
     * Use this factory method to create PhotoFragment.
     */
    public static PhotoFragment newInstance() {
        return new PhotoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_photo, container,
                false);

        // toolbar setup
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        mToolbar.setTitle("Camera");
        mToolbar.setNavigationIcon(R.drawable.ic_action_cancel);

        // Controls are found and wired only when the device reports the camera feature; otherwise
        // the view is returned with them unset.
        if (checkCameraHardware(getActivity())) {
            readCameraInfos();

            mPreviewLayout = (ViewGroup) rootView
                    .findViewById(R.id.camera_preview_layout);
            mPreview = (CameraPreview) rootView
                    .findViewById(R.id.camera_preview);

            mSwitchCameraButton = (ImageView) rootView
                    .findViewById(R.id.switchCameraButton);
            mSwitchCameraButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Facing values serve as indices: adding one modulo the number of facings
                    // flips the side, so back (0) becomes front (1) and front wraps back to 0.
                    int facing = CAMERA_INFOS.get(mCameraId).facing;
                    facing = (facing + 1) % CAMERA_FACING.length;
                    int cameraId = CAMERA_ID_FOR_FACING.get(facing);
                    safeCameraOpen(cameraId, true);
                }
            });

            mFlashButton = (ImageView) rootView.findViewById(R.id.flashButton);
            mFlashButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Steps forward through the camera's supported flash modes, starting after the
                    // current one and wrapping, until it finds one listed in FLASH_MODES. For
                    // example, with supported [off, auto, on, torch] and current on, torch is
                    // skipped and off is chosen. The loop stops when it comes back to the starting
                    // index.
                    String current = mCamera.getParameters().getFlashMode();
                    List<String> supportedFlashModes = mCamera.getParameters()
                            .getSupportedFlashModes();
                    if (supportedFlashModes != null && current != null) {
                        int start = supportedFlashModes.indexOf(current);
                        int next = (start + 1) % supportedFlashModes.size();
                        List<String> flashModes = Arrays.asList(FLASH_MODES);

                        do {
                            String nextFlashMode = supportedFlashModes.get(next);

                            if (flashModes.contains(nextFlashMode)) {
                                Camera.Parameters params = mCamera
                                        .getParameters();
                                params.setFlashMode(nextFlashMode);
                                try {
                                    mCamera.setParameters(params);
                                    // The chosen mode is stored under the camera id, so
                                    // setCameraDisplayOrientationAndParameters restores it the
                                    // next time that camera opens.
                                    SharedPreferences pref = getActivity()
                                            .getSharedPreferences(
                                                    CAMERA_SETTINGS_PREFERENCES,
                                                    Context.MODE_PRIVATE);
                                    pref.edit()
                                            .putString(
                                                    String.valueOf(mCameraId),
                                                    nextFlashMode).commit();
                                } catch (RuntimeException re) {
                                    // If the camera rejects the parameters, it keeps its old flash
                                    // mode and nothing is saved.
                                    Log.d(TAG, re.toString());
                                }
                                break;
                            }
                            next = (next + 1) % supportedFlashModes.size();
                        } while (next != start);
                    }
                    // Runs even when nothing changed, so the icon follows the camera's actual
                    // mode.
                    updateUIs();
                }
            });

            mShutterButton = (ImageView) rootView
                    .findViewById(R.id.shutterButton);
            mShutterButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Only the JPEG callback receives data; any failure here, such as no open
                        // camera, is logged and the tap is ignored.
                        mCamera.takePicture(new ShutterCallback() {

                            @Override
                            public void onShutter() {
                            }
                        }, null, mPictureCallback);

                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSIONS_REQUEST_CAMERA: {
            // A denial is only logged; after a grant the camera is opened by onResume or
            // setUserVisibleHint, not here.
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.d(TAG, "permission denied.");
            }
            return;
        }
        default:
            break;
        }
    }

    boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestPermissionIfNeeded() {
        boolean requestCamera = false;
        if (!isPermissionGranted()) {
            requestCamera = true;
            requestPermissions(
                    new String[] { Manifest.permission.CAMERA },
                    PERMISSIONS_REQUEST_CAMERA);
        }
        return requestCamera;
    }

    /**
     * Hides the preview and controls while no camera is open. With a camera open, the flash icon
     * is looked up by the current mode's position in FLASH_MODES, so off gives index 1 and
     * FLASH_ICONS[1]. The icon is cleared when off is the only supported mode or when the mode is
     * not in FLASH_MODES. Switching is offered only with more than one camera.
     */
    private void updateUIs() {
        if (mCamera == null) {
            mPreviewLayout.setVisibility(View.INVISIBLE);
            mFlashButton.setVisibility(View.INVISIBLE);
            mSwitchCameraButton.setVisibility(View.INVISIBLE);
        } else {
            mPreviewLayout.setVisibility(View.VISIBLE);

            String current = mCamera.getParameters().getFlashMode();
            List<String> supportedFlashModes = mCamera.getParameters()
                    .getSupportedFlashModes();
            List<String> flashModes = Arrays.asList(FLASH_MODES);
            int index = flashModes.indexOf(current);
            if (supportedFlashModes != null
                    && supportedFlashModes.contains(Parameters.FLASH_MODE_OFF)
                    && supportedFlashModes.size() == 1) {
                mFlashButton.setImageBitmap(null);
            } else if (index != -1) {
                mFlashButton.setImageResource(FLASH_ICONS[index]);
            } else {
                mFlashButton.setImageBitmap(null);
            }
            mFlashButton.setVisibility(View.VISIBLE);
            mSwitchCameraButton.setVisibility(CAMERA_INFOS.size() > 1 ? View.VISIBLE
                    : View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mListener stays null when the host does not implement the interface.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The isResumed guard keeps the action bar setup from running before the view and toolbar
        // exist.
        if (isResumed()) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setDisplayShowTitleEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(true);
        }
        // Becoming visible opens the camera only when no permission request had to be started;
        // becoming hidden while resumed frees it.
        if (isVisibleToUser && isResumed()) {
            if (!requestPermissionIfNeeded()) {
                openLastCamera();
            }
        } else if (!isVisibleToUser && isResumed()) {
            releaseCameraAndPreview();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        // Released before super.onPause so the camera is not held while the fragment is paused.
        releaseCameraAndPreview();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens what onPause released, but only for the visible page with permission already
        // held.
        if (getUserVisibleHint() && isPermissionGranted()) {
            openLastCamera();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requests permission early for the visible page; the camera itself is opened later, in
        // onResume or setUserVisibleHint.
        if (getUserVisibleHint()) {
            requestPermissionIfNeeded();
        }
    }

    /**
     * Check if this device has a camera
     */
    private boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    private void readCameraInfos() {
        // The view is created again when the pager detaches and attaches this page.
        CAMERA_INFOS.clear();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camIdx, cameraInfo);
            // Each camera goes into both structures; an entry for a facing already seen is
            // overwritten.
            CAMERA_ID_FOR_FACING.put(cameraInfo.facing, camIdx);
            CAMERA_INFOS.add(cameraInfo);
        }
    }

    /**
     * Saves the JPEG bytes, then makes the image upright and passes a square crop to the editor.
     * If no file could be created, the rotation stays 0 and nothing is rewritten or scanned, yet
     * the decoded bitmap is still cropped and edited.
     */
    private PictureCallback mPictureCallback = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File pictureFile = Storage.getOutputMediaFile(1, null);

            try {
                if (pictureFile == null) {
                    Log.d(TAG,
                            "Error creating media file, check storage permissions");
                } else {
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Decoded from the original bytes, so the bitmap keeps whatever orientation the camera
            // wrote.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            try {
                int rotation = 0;
                if (pictureFile != null) {
                    ExifInterface exif = new ExifInterface(
                            pictureFile.toString());
                    // A missing tag reads as 0, undefined.
                    String exifVal = String.valueOf(exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
                    Log.d("Picture EXIF value: ", exifVal);
                    // The code maps tag value 6 to 90 degrees, 8 to 270 and 3 to 180. A value of 0
                    // or 1 falls back to the rotation computed from the sensor mounting and the
                    // screen rotation, and any other value leaves it at 0.
                    if (exifVal.equalsIgnoreCase("6")) {
                        rotation = 90;
                    } else if (exifVal.equalsIgnoreCase("8")) {
                        rotation = 270;
                    } else if (exifVal.equalsIgnoreCase("3")) {
                        rotation = 180;
                    } else if (exifVal.equalsIgnoreCase("0")
                            || exifVal.equalsIgnoreCase("1")) {
                        rotation = getJpegRotation(CAMERA_INFOS
                                .get(mCameraId));
                    }
                }
                // Rotation is nonzero only when a file exists. The file is then overwritten with a
                // full-quality JPEG of the rotated bitmap, also flipped when the front camera was
                // used.
                if (rotation != 0) {
                    bmp = createRotatedBitmap(bmp, mFacing == CAMERA_FACING[1],
                            rotation);
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (pictureFile != null) {
                // Broadcast so the saved file is picked up by the media scanner.
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(pictureFile);
                mediaScanIntent.setData(contentUri);
                getActivity().sendBroadcast(mediaScanIntent);
            }

            // The crop is taken from the possibly rotated bitmap and stored through
            // PhotoEditor.instance() before EditorActivity starts.
            Bitmap croppedBmp = createSquareCroppedBitmap(bmp);
            PhotoEditor.instance().setBitmap(croppedBmp);

            Intent intent = new Intent(getActivity(), EditorActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Rotates by degree and then, when mirrored, flips horizontally, so the flip acts on the
     * rotated image. The output takes the rotated dimensions, so 4000x3000 turned 90 degrees
     * becomes 3000x4000, and filtering is on.
     */
    public static Bitmap createRotatedBitmap(final Bitmap bmp,
            boolean mirrored, int degree) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degree);
        mtx.postScale(mirrored ? -1 : 1, 1);

        return Bitmap.createBitmap(bmp, 0, 0, width, height, mtx, true);
    }

    /**
     * Cuts the centered square whose side is the shorter edge. For 4000x3000 the size is 3000 and
     * the offset is 1000/2 = 500, giving x 500 and y 0; a square input gives offset 0 and copies
     * the whole image.
     */
    public static Bitmap createSquareCroppedBitmap(final Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int size = Math.min(width, height);
        int offset = Math.abs(width - height) / 2;
        int x = width > height ? offset : 0;
        int y = height > width ? offset : 0;

        return Bitmap.createBitmap(bmp, x, y, size, size);
    }

    private void openLastCamera() {
        // Reopens the last used facing, because release keeps mFacing. The back camera is the
        // default; without one, no camera opens.
        Integer cameraId = (mFacing != -1) ? CAMERA_ID_FOR_FACING.get(mFacing)
                : CAMERA_ID_FOR_FACING.get(CAMERA_FACING[0]);

        // cameraId is null only when no camera with that facing was found.
        if (cameraId != null) {
            safeCameraOpen(cameraId, true);
        }
    }

    /**
     * Releases any open camera first, because a camera still held here cannot be opened again. Any
     * failure while opening or configuring is logged, and updateUIs runs in every case to match
     * the controls to whatever ended up open.
     */
    private void safeCameraOpen(int cameraId, boolean startPreview) {
        try {
            releaseCameraAndPreview();
            mCamera = Camera.open(cameraId);
            mFacing = CAMERA_INFOS.get(cameraId).facing;
            mCameraId = cameraId;
            // mCamera must already be assigned, because this method reads and writes parameters
            // through the field.
            setCameraDisplayOrientationAndParameters(mCameraId, mCamera);
            if (startPreview) {
                Size size = mCamera.getParameters().getPreviewSize();
                // if display rotated in 90 or 270 degree, width and height are
                // inverted
                float aspectRatio = (mDisplayOrientation % 180 == 0) ? (float) size.width
                        / size.height
                        : (float) size.height / size.width;
                // For a 1920x1080 preview at a display orientation of 90, the ratio passed is
                // 1080/1920 = 0.5625.
                mPreview.start(mCamera, mFacing == CAMERA_FACING[1],
                        mDisplayOrientation, aspectRatio);
            }
        } catch (Exception e) {
            Log.e(getString(R.string.app_name),
                    "failed to open Camera: " + e.toString());
            e.printStackTrace();
        }
        updateUIs();
    }

    private void releaseCameraAndPreview() {
        // The preview stops before the camera is released; mFacing is left unchanged.
        if (mPreview != null) {
            mPreview.stop();
        }
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            mCameraId = -1;
        }
    }

    /**
     * Sets the display orientation from the sensor mounting and screen rotation. It then picks
     * preview and picture sizes, a continuous or auto focus mode and the saved flash mode, and
     * applies them all in one setParameters call on mCamera.
     */
    public void setCameraDisplayOrientationAndParameters(int cameraId,
            Camera camera) {
        int rotation = getActivity().getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }

        int result;
        CameraInfo info = CAMERA_INFOS.get(cameraId);
        // Front camera: the sum is negated to undo mirroring, so sensor 270 at rotation 0 gives
        // 270 and then 90. Back camera: sensor 90 with the screen at 90 gives 0.
        if (info.facing == CAMERA_FACING[1]) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        mDisplayOrientation = result;
        camera.setDisplayOrientation(mDisplayOrientation);

        // optimize preview size
        Point screenSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay()
                .getSize(screenSize);
        // Both sides of a chosen size must reach at least the screen width.
        int minRequested = screenSize.x;

        Parameters params = mCamera.getParameters();

        Size bestPreviewSize = params.getSupportedPreviewSizes().get(0);

        // Starting from the first supported size, a candidate replaces the pick if both its sides
        // reach the minimum and either side is not larger. For screen width 1080 and sizes
        // [1920x1080, 1280x720, 1440x1080], 1920x1080 is kept, 1280x720 is too short, and
        // 1440x1080 replaces it. If no size qualifies, the first one stays.
        for (Size s : params.getSupportedPreviewSizes()) {
            if (s.height >= minRequested && s.width >= minRequested
                    && (s.width <= bestPreviewSize.width || s.height <= bestPreviewSize.height)) {
                bestPreviewSize = s;
            }
        }
        params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);

        Size bestPictureSize = params.getSupportedPictureSizes().get(0);

        // The picture size is chosen by the same rule as the preview size.
        for (Size s : params.getSupportedPictureSizes()) {
            if (s.height >= minRequested && s.width >= minRequested
                    && (s.width <= bestPictureSize.width || s.height <= bestPictureSize.height)) {
                bestPictureSize = s;
            }
        }
        params.setPictureSize(bestPictureSize.width, bestPictureSize.height);

        // optimize focus mode
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        // Prefers continuous picture, then continuous video, then auto focus; if none is
        // supported, the camera keeps its default focus mode.
        if (supportedFocusModes
                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (supportedFocusModes
                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (supportedFocusModes
                .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // set last used flash mode
        SharedPreferences pref = getActivity().getSharedPreferences(
                CAMERA_SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        String flashMode = pref.getString(String.valueOf(cameraId), null);
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        // A saved mode is applied only if this camera still supports it; otherwise the camera's
        // default flash mode stays.
        if (flashMode != null && supportedFlashModes != null
                && supportedFlashModes.contains(flashMode)) {
            params.setFlashMode(flashMode);
        }

        // apply parameters
        mCamera.setParameters(params);
    }

    /**
     * Gives the rotation used when the EXIF tag reads 0 or 1. For the front camera the screen
     * rotation is subtracted from the sensor orientation, and for the back camera it is added. For
     * example, back sensor 90 at screen rotation 90 gives 180, and front sensor 270 at rotation 90
     * also gives 180.
     */
    public int getJpegRotation(CameraInfo cameraInfo) {
        int rotation = getActivity().getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }

        int result;
        if (cameraInfo.facing == CAMERA_FACING[1]) {
            result = (cameraInfo.orientation - degrees + 360) % 360;
        } else {
            result = (cameraInfo.orientation + degrees) % 360;
        }

        return result;
    }

    /**
     * Implemented by activities that contain this fragment to receive
     * interactions from it.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
