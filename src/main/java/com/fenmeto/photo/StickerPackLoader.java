/*
 * Loads every SVG under an asset directory into one StickerPack on a background thread. The file
 * list and the partly filled pack are kept between runs, so a cancelled load resumes where it
 * stopped. loadInBackground lists the directory once, parses each file after those already loaded,
 * and drops unparsable files from the list. isAllStickersLoaded compares the two counts;
 * deliverResult and onStartLoading use it to deliver only a complete pack, or else to force
 * another load. onReset discards both so the next start begins at the first file.
 */
package com.fenmeto.photo;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerPackLoader extends AsyncTaskLoader<StickerPack>
{
    private static final String TAG = StickerPackLoader.class.getName();
    final String mPath;
    String[] mFiles;
    StickerPack mStickerPack;

    public StickerPackLoader(String path, Context context)
    {
        super(context);
        mPath = path;
    }

    public String getPath()
    {
        return mPath;
    }

    /**
     * True once the pack holds one sticker per listed file; since failed files leave mFiles, an
     * empty directory or one with only bad files also counts as complete (0 of 0).
     */
    public boolean isAllStickersLoaded()
    {
        if (mStickerPack == null)return false;
        if (mFiles == null)return false;
        return (mStickerPack.getStickers().size() == mFiles.length);
    }

    @Override
    public StickerPack loadInBackground()
    {
        boolean cancelled = isLoadInBackgroundCanceled();
        if (!cancelled)
        {
            Log.d(TAG, "begin loading sticker pack. path=" + mPath);
            if (mStickerPack == null)
            {
                mStickerPack = new StickerPack();
            }
            try
            {
                AssetManager assets = getContext().getAssets();
                if (mFiles == null)
                {
                    // If listing throws, mFiles becomes this empty array, so the loop below does
                    // nothing and the pack counts as fully loaded.
                    String[] files = new String[0];
                    try
                    {
                        files = assets.list(mPath);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        mFiles = files;
                    }
                }
                final List<Sticker> stickers = mStickerPack.getStickers();
                int stickersTotal = mFiles.length;
                // continue from the stickers already loaded by a previous run
                for (int i = stickers.size(); i < stickersTotal; i++)
                {
                    // Checked before each file so a cancel stops between files; the stickers
                    // parsed so far stay in mStickerPack for the next run to continue from.
                    cancelled = isLoadInBackgroundCanceled();
                    if (cancelled) break;

                    String fn = mFiles[i];
                    String path = mPath.concat(File.separator).concat(fn);
                    try
                    {
                        SVG svg = SVG.getFromAsset(assets, path);
                        stickers.add(new Sticker(svg, path));
                    }
                    catch (SVGParseException e)
                    {
                        e.printStackTrace();
                        // The file leaves the list, so that the list stays parallel to the stickers.
                        List<String> files = new ArrayList<String>(Arrays.asList(mFiles));
                        // i-- makes the next pass reuse this index, which now holds the following
                        // file: with files a, b, c and b failing at index 1, the list becomes a,
                        // c, i returns to 1 and c is parsed, with the total now 2.
                        files.remove(i--);
                        mFiles = files.toArray(new String[0]);
                        stickersTotal--;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // -1 marks a file list that was never read, shown as ?? in the log.
        int fileCount = mFiles != null? mFiles.length : -1;
        int stickerCount = mStickerPack != null? mStickerPack.getStickers().size() : 0;
        String part = "(" + stickerCount + "/" + (fileCount == -1? "??" : fileCount) + ")";
        StickerPack result;
        // A cancelled run yields null rather than the partial pack.
        if (cancelled)
        {
            Log.d(TAG, "cancelled loading sticker pack " + part + ". path=" + mPath);
            result = null;
        }
        else
        {
            Log.d(TAG, "end loading sticker pack " + part + ". path=" + mPath);
            result = mStickerPack;
        }
        return result;
    }

    @Override
    public void deliverResult(StickerPack data)
    {
        if (isReset())
        {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            releaseResources(data);
        }
        else if (isStarted())
        {
            // A partial pack is never handed to the client; it waits for a run that completes the
            // list.
            if (isAllStickersLoaded())
            {
                // only if all loaded
                super.deliverResult(data);
            }
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (isAllStickersLoaded())
        {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mStickerPack);
        }
        else
        {
            // Not all stickers are loaded yet, so force a load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Dropping the pack and the list makes the next start list the directory again and parse
        // from the first file.
        if (mStickerPack != null)
        {
            releaseResources(mStickerPack);
            mStickerPack = null;
        }

        if (mFiles != null)
        {
            mFiles = null;
        }
    }

    @Override
    public void onCanceled(StickerPack data)
    {
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data'
        // if needed.
        releaseResources(data);
    }

    public void releaseResources(StickerPack data)
    {
    }
}
