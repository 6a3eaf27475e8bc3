/*
 * Takes the companion ads of an ad, ranks them by size, downloads the chosen resource through a
 * loader into a byte cache, and hands the bytes to registered slots. showCompanionAds(Ad) clears
 * the slots and state, fills and sorts the candidate list, then posts a message. The handler then
 * runs showCompanionAds(), which prunes spent candidates and, for each live slot, either plays
 * cached bytes or starts a download and returns. When a download finishes, its bytes go into the
 * LRU cache or its URL into the failure set, and another pass is posted. onAttach (handler) and
 * onCreate (candidate list, comparator) must run before any show call.
 */
package jp.co.welnono.ulizaplayer.ads.companion;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.LruCache;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.AdErrorHandler;
import jp.co.welnono.ulizaplayer.ads.loader.CompanionDownloadTaskLoader;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.Companion;
import jp.co.welnono.videoads.CompanionAds;

public class CompanionAdsControllerFragment extends Fragment implements CompanionAdsControllerInterface {
    private static final String TAG = CompanionAdsControllerFragment.class.getSimpleName();

    /**
     * A single loader id, so restartLoader replaces any earlier download request instead of
     * running several at once.
     */
    private static final int LOADER_ID_RESOURCE_DOWNLOADER = 1;

    /**
     * Bundle key that carries the resource URL from showCompanionAds() into onCreateLoader.
     */
    private static final String KEY_RESOURCE_URL = "_resource_url";

    /**
     * Message code for one show pass; the pass drops duplicate pending copies of it before it
     * runs.
     */
    private static final int WHAT_START_SHOW_COMPANION = 1;

    /**
     * The cache's limit in bytes (10 MiB); each entry counts its length.
     */
    private static final int LRU_CACHE_SIZE = 10485760;

    /**
     * Set in onAttach and handed to the download loader.
     */
    private Context mContext;
    private AdControllerManagerInterface mAdControllerManager;

    /**
     * Guards mSlotList while it is added to, cleared or walked.
     */
    private final Object mSlotListLock = new Object();
    /**
     * Guards mAvailableCompanion while it is filled, sorted and pruned.
     */
    private final Object mAvailableCompanionLock = new Object();

    /**
     * Slots are held weakly; a cleared reference is skipped in every walk but never removed from
     * the list.
     */
    private List<WeakReference<CompanionAdSlotInterface>> mSlotList;

    /**
     * URLs whose download gave no data; their resources are filtered out, and a companion left
     * with none is pruned.
     */
    private Set<String> mResourceNgList;

    /**
     * Companions already played since the last showCompanionAds(Ad), so that no second slot plays
     * them; cleared by discardCurrentCompanions.
     */
    private List<Companion> mConsumedCompanionList;

    /**
     * Candidates in comparator order, best-fitting size first; created in onCreate, not in the
     * constructor.
     */
    private List<Companion> mAvailableCompanion;

    /**
     * The last CompanionAds with a non-empty list passed to showCompanionAds(Ad).
     */
    private CompanionAds mLatestCompanion;

    private Handler mHandler;

    /**
     * Downloaded bytes keyed by resource URI, bounded by total byte count through sizeOf.
     */
    private LruCache<String,byte[]> mLruCache;

    private Comparator<Companion> mCompanionComparator;

    private AdErrorHandler mAdErrorHandler;

    /**
     * Forwards messages to the fragment's handleMessage through WeakReferenceHandler.
     */
    private static class MyHandler extends WeakReferenceHandler<CompanionAdsControllerFragment> {


        public MyHandler(CompanionAdsControllerFragment ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, CompanionAdsControllerFragment ref) {
            Log.enter(TAG, "handleMessage", "");
            ref.handleMessage(msg);
        }
    }

    /**
     * Only WHAT_START_SHOW_COMPANION starts a show pass; any other code is ignored.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_START_SHOW_COMPANION:
                showCompanionAds();
                break;
            default:
                break;
        }
    }

    /**
     * True from onCreateLoader until onLoadFinished; while it is set a show pass returns at once,
     * so only one download runs at a time.
     */
    private boolean mIsDownloadTaskRunning = false;

    private final LoaderManager.LoaderCallbacks<ByteBuffer> mResourceDownloaderCb = new LoaderManager.LoaderCallbacks<ByteBuffer>() {

        @Override
        public Loader<ByteBuffer> onCreateLoader(int id, Bundle args) {
            Log.enter(TAG, "onCreateLoader", "");
            // A missing or empty URL throws instead of building a loader, leaving the running flag
            // unset.
            if(args == null || !args.containsKey(KEY_RESOURCE_URL) ||
                TextUtils.isEmpty(args.getString(KEY_RESOURCE_URL))) {

                throw new IllegalArgumentException("invalid arguments");
            }
            mIsDownloadTaskRunning = true;
            return new CompanionDownloadTaskLoader(mContext, args.getString(KEY_RESOURCE_URL));
        }

        @Override
        public void onLoadFinished(Loader<ByteBuffer> loader, ByteBuffer data) {
            Log.enter(TAG, "onLoadFinished", "" + loader.getClass().getSimpleName());
            mIsDownloadTaskRunning = false;
            CompanionDownloadTaskLoader downloader = (CompanionDownloadTaskLoader)loader;
            // The buffer counts as written up to its position, so a position of 0 counts as a
            // failed download.
            if (data != null && data.position() != 0) {

                // Example: position 2048 gives a 2048-byte array; the buffer is rewound to 0 and
                // those bytes copied out.
                int length = data.position();
                byte[] writeBuff = new byte[length];
                ((Buffer) data).position(0);
                data.get(writeBuff, 0, length);

                // Cached under the loader's URL, which is the resource URI that the next pass
                // looks up.
                mLruCache.put(downloader.getUrl(), writeBuff);

            } else {
                Log.d(TAG, "No data obtained for " + downloader.getUrl());
                // Recording the URL keeps later passes from retrying it; the error is reported
                // only if the host supplied an error handler.
                mResourceNgList.add(downloader.getUrl());
                if (mAdErrorHandler != null) {
                    mAdErrorHandler.sendError(downloader.getUrl(), 11111);
                }
            }
            // Progress for the next companion
            mHandler.sendEmptyMessage(WHAT_START_SHOW_COMPANION);
        }

        @Override
        public void onLoaderReset(Loader<ByteBuffer> loader) {
            Log.enter(TAG, "onLoaderReset", "");
        }
    };


    /**
     * Only the lists and the cache are built here; the candidate list and comparator wait for
     * onCreate.
     */
    public CompanionAdsControllerFragment() {
        super();
        mSlotList = new ArrayList<WeakReference<CompanionAdSlotInterface>>();
        mResourceNgList = new HashSet<String>();
        mConsumedCompanionList = new ArrayList<Companion>();
        mLruCache = new LruCache<String,byte[]>(LRU_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                // Each entry weighs its byte length, so eviction keeps the total under
                // LRU_CACHE_SIZE.
                return value.length;
            }
        };
    }

    @Override
    public void showCompanionAds(Ad ad) {
        Log.enter(TAG, "showCompanionAds", "");

        // Discard current all companion ads
        mHandler.removeCallbacksAndMessages(null);

        // Existing slots and state are cleared even when the new ad has no companions, in which
        // case nothing is scheduled.
        discardCurrentCompanions();

        if (ad.getCompanionAds() != null && ad.getCompanionAds().getCompanionList() != null
                && !ad.getCompanionAds().getCompanionList().isEmpty()) {
            mLatestCompanion = ad.getCompanionAds();
            synchronized (mAvailableCompanionLock) {
                mAvailableCompanion.addAll(mLatestCompanion.getCompanionList());
                // Sorting on every new ad puts listed preferred sizes first (see
                // prioritizeCompanion).
                Collections.sort(mAvailableCompanion, mCompanionComparator);

            }
            // The pass is posted rather than called, so it runs later on the handler's thread.
            mHandler.sendEmptyMessage(WHAT_START_SHOW_COMPANION);
        }

    }

    /**
     * Removes candidates that are consumed or whose every resource URI has failed. Example: a
     * companion with resources A and B, both in mResourceNgList, is removed; so is one with an
     * empty resource list, since canUse stays false.
     */
    private void updateAvailableCompanion() {
        List<Companion> unavailableList = new ArrayList<Companion>();
        synchronized (mAvailableCompanionLock) {
            if(!mAvailableCompanion.isEmpty()) {
                for(Companion companion : mAvailableCompanion) {

                    boolean canUse = false;
                    if (mConsumedCompanionList.contains(companion)) {
                        unavailableList.add(companion);
                        continue;
                    }

                    for (Companion.Resource resource : companion.getResources()) {
                        if(!mResourceNgList.contains(resource.getUri())) {
                            canUse = true;
                            break;
                        }
                    }
                    if(!canUse) {
                        unavailableList.add(companion);
                    }
                }

                // Removal waits until after the loop, because removing during the for-each would
                // throw ConcurrentModificationException.
                for (Companion unavailable : unavailableList) {
                    mAvailableCompanion.remove(unavailable);
                }
            }
        }
    }

    /**
     * Appends to outList the resources whose URI has not failed; outList is not cleared first.
     */
    private void getAvailableResources(List<Companion.Resource> inList, List<Companion.Resource> outList) {
        if (inList == null ||
                outList == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }

        for (Companion.Resource resource : inList) {
            if (!mResourceNgList.contains(resource.getUri())) {
                outList.add(resource);
            }
        }
    }

    protected void showCompanionAds() {

        Log.enter(TAG, "showCompanionAds", "");
        // This pass is running now, so a pending duplicate message is dropped.
        mHandler.removeMessages(WHAT_START_SHOW_COMPANION);

        // Sorted and Clean up mAvailableCompanion

        updateAvailableCompanion();

        // Returns while a download is running; onLoadFinished will post the next pass.
        if (mIsDownloadTaskRunning || mAvailableCompanion.isEmpty()) {
            // If download task running, then return
            //  Wait for running tasks
            // Or no available companion
            //  Wait companion
            return;
        }

        synchronized (mSlotListLock) {
            for(WeakReference<CompanionAdSlotInterface> companionAdSlotRef : mSlotList) {
                CompanionAdSlotInterface  companionAdSlot = companionAdSlotRef.get();
                // Slots that are gone or report they cannot play are skipped.
                if (companionAdSlot == null ||
                        !companionAdSlot.canPlay()) {
                    continue;
                }



                if(BuildConfig.DEBUG) {
                    dumpCompanionList(mAvailableCompanion);
                }

                for (Companion companion : mAvailableCompanion) {

                    // A candidate with no resources ends the search for this slot, leaving later
                    // candidates untried.
                    if (companion.getResources() == null || companion.getResources().isEmpty()) {
                        break;
                    }

                    if (mConsumedCompanionList.contains(companion)) {
                        // Consume!
                        continue;
                    }

                    List<Companion.Resource> availableResources = new ArrayList<Companion.Resource>();

                    getAvailableResources(companion.getResources(), availableResources);

                    // is preferred companion?

                    Companion.Resource preferResource = companionAdSlot.preferResource(availableResources);

                    // A slot that picks nothing from the filtered list moves on to the next
                    // candidate.
                    if (preferResource != null) {

                        byte[] cache = mLruCache.get(preferResource.getUri());
                        if (cache == null) {
                            // Download the resource first; showing resumes when loading finishes
                            Bundle args = new Bundle();
                            args.putString(KEY_RESOURCE_URL, preferResource.getUri());
                            getLoaderManager().restartLoader(
                                    LOADER_ID_RESOURCE_DOWNLOADER, args, mResourceDownloaderCb);
                            // Returning leaves the remaining slots too; the pass posted after the
                            // download serves them.
                            return;
                        } else {

                            // A result of 0 marks the companion consumed and moves to the next
                            // slot; any other result tries the next candidate. Example: two slots
                            // wanting the top companion, the first plays it and the second skips
                            // to the next.
                            int result = companionAdSlot.play(companion, cache);

                            if (result == 0) {
                                mConsumedCompanionList.add(companion);

                                break;
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Clears every live slot, then forgets all candidates and consumed companions.
     */
    private void discardCurrentCompanions() {
        synchronized (mSlotListLock) {
            for (WeakReference<CompanionAdSlotInterface> companionAdSlotRef : mSlotList) {
                CompanionAdSlotInterface slot = companionAdSlotRef.get();
                if (slot != null) {
                    slot.clear();
                }
            }
        }
        mAvailableCompanion.clear();
        mConsumedCompanionList.clear();
    }

    /**
     * register CompanionAdSlot
     * @param slot CompanionAdSlotInterface
     */
    @Override
    public void addCompanionAdSlot(CompanionAdSlotInterface slot) {
        Log.enter(TAG, "addCompanionAdSlot", "");
        // A null slot is ignored; the same slot added twice gets two entries.
        if (slot != null) {
            synchronized (mSlotListLock) {
                mSlotList.add(new WeakReference<CompanionAdSlotInterface>(slot));
            }
        }
    }

    /**
     * A width and height pair for matching a companion's size exactly.
     */
    private class CompanionShape {
        private int width;
        private int height;

        private CompanionShape(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * List order sets priority: the entry at index i ranks as 100 + i, so 320x50 ranks best and
     * 300x250 last.
     */
    private ArrayList<CompanionShape> loadPreferableCompanionShape(Context context) {
        ArrayList<CompanionShape> rtn = new ArrayList<CompanionShape>();

        // default small
        rtn.add(new CompanionShape(320, 50));
        rtn.add(new CompanionShape(320, 100));
        rtn.add(new CompanionShape(300, 50));
        rtn.add(new CompanionShape(300, 100));
        rtn.add(new CompanionShape(300, 60));
        rtn.add(new CompanionShape(300, 250));

        return rtn;
    }

    /**
     * Orders companions by priority, lowest number first, with invalid sizes last.
     */
    private static class CompanionSizeComparator implements Comparator<Companion> {

        private final ArrayList<CompanionShape> mPreferableCompanionShape;
        private CompanionSizeComparator(ArrayList<CompanionShape> preferableCompanionShape) {
            mPreferableCompanionShape = new ArrayList<CompanionShape>(preferableCompanionShape);
        }

        @Override
        public int compare(Companion lhs, Companion rhs) {
            Log.enter(TAG, "compare", "");
            int rtn = 0; // equals

            if (lhs == rhs || lhs.equals(rhs)) {
               rtn = 0;
            } else if(!isValidSize(lhs)) {
                rtn = isValidSize(rhs) ? 1 : 0;
            } else if(!isValidSize(rhs)) {
                rtn = -1;
            } else {
                int prioLhs = prioritizeCompanion(lhs);
                int prioRhs = prioritizeCompanion(rhs);

                // Example: 320x50 (100) sorts before 300x250 (105), and both sort before 728x90
                // (11236).
                rtn = prioLhs - prioRhs;
            }
            return rtn;
        }

        /**
         *
         * @return 100+ : prefer
         *         10000 < ret < 10000+?
         */
        private int prioritizeCompanion(Companion companion) {
            int ret = 0;
            if (!mPreferableCompanionShape.isEmpty()) {
                for (CompanionShape shape : mPreferableCompanionShape) {
                    if (companion.getWidth() == shape.width &&
                            companion.getHeight() == shape.height) {
                        // The index is looked up by identity, which matches the list's own shape
                        // objects.
                        ret = mPreferableCompanionShape.indexOf(shape) + 100; // Push back
                        break;
                    }
                }
            }
            // Unlisted sizes get 10000 + 10000 / (width/height), always above any listed rank, and
            // wider shapes rank better. Example: 728x90 gives about 11236, and 300x600 gives
            // 30000.
            if(ret == 0) {
                // compare reaches here only with positive sizes, so the height is never 0.
                float ratio = companion.getWidth() / (float)companion.getHeight();

                ret = (int)(10000.0f / ratio + 10000.0f);
            }
            Log.d(TAG, "CompanionSize: " + String.format("%dx%d", companion.getWidth(), companion.getHeight())
                    + ", ret=" + ret);
            return ret;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);


        ArrayList<CompanionShape> preferableCompanionList = loadPreferableCompanionShape(mContext);
        mAvailableCompanion =
                new ArrayList<Companion>();

        // The comparator copies the shape list, so later changes to preferableCompanionList do not
        // affect it.
        mCompanionComparator = new CompanionSizeComparator(preferableCompanionList);

    }

    @Override
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(activity);

        mContext = activity;
        // The handler is created here, so no show call may run before attach.
        mHandler = new MyHandler(this);
        // The host activity is optional; without it, or without an error handler, download
        // failures are only logged and recorded.
        if (activity instanceof AdControllerManagerInterface) {
            mAdControllerManager = (AdControllerManagerInterface)activity;
            // Companions that can't be downloaded are reported through the host's ad client.
            if (mAdControllerManager.getAdClient() instanceof AdErrorHandler) {
                mAdErrorHandler = (AdErrorHandler) mAdControllerManager.getAdClient();
            }
        }
    }
    private static final boolean isValidSize(Companion companion) {
        // Valid only when both width and height are positive.
        return !(companion.getHeight() <= 0 || companion.getWidth() <= 0);
    }
    private static final void dumpCompanionList(List<Companion> companionSet) {
        // Entries are numbered from 01 in the debug log.
        int i = 0;
        for(Companion companion : companionSet) {
            i++;
            Log.d(TAG, "Companion[" + String.format("%02d", i) + "]: " + companion);
        }
    }

}
