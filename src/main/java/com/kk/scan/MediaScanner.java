/*
 * Finds video files and their folders, by walking storage roots or by reading the external video
 * MediaStore, and hands deduplicated, sorted copies to a ScanCallback and the raw folder list to a
 * ScanListener. startScan empties the shared folders, allItems and seenBuckets lists, then a
 * worker thread fills them through scanDirectory or scanMediaStore and calls dispatchResults,
 * which delivers at most once per notifyIntervalMs unless forced. Walk mode first shows the paths
 * kept by FolderCacheDatabase and VideoCacheDatabase and rewrites both after an uninterrupted
 * walk. needsScan arms the next startScan and cuts a running walk short.
 */
package com.kk.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.kk.xx.media.MediaStoreHelper;
import com.kk.xx.media.MediaItem;
import com.kk.xx.encode.EncodeFileManager;
import com.kk.xx.encode.EncodedFile;
import com.kk.xx.player.AppInitializer;
import com.kk.xx.player.KKApplication;
import com.kk.xx.player.MainActivity;
import com.kk.xx.player.TopFileCache;
import com.kk.xx.player.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaScanner {

    private Context appContext;
    private ScanCallback callback;
    /**
     * Walk mode adds one entry per video found, the video's parent folder when useParentFolders is
     * set, so a folder appears once per video until dedupeItems collapses it; MediaStore mode adds
     * one entry per bucket.
     */
    private ArrayList<MediaItem> folders = new ArrayList<>();
    /**
     * One entry per video file that passed the size and type checks.
     */
    private ArrayList<MediaItem> allItems = new ArrayList<>();
    private ArrayList<File> pendingFiles = new ArrayList<>();
    /**
     * Bucket ids in the order their folder items were added, so during a MediaStore scan a
     * bucket's index here is its index in folders.
     */
    private ArrayList<String> seenBuckets = new ArrayList<>();
    private long lastNotifyTime = 0L;
    /**
     * Non-forced dispatchResults calls deliver at most once per this many milliseconds.
     */
    private long notifyIntervalMs = 5000L;
    private boolean useParentFolders = true;
    private int scanCount = 0;
    private ScanListener listener;

    /**
     * Written by requestScan and startScan on the caller's thread and read by the worker thread,
     * which checks it to stop a walk early and to decide whether to rewrite the caches.
     */
    private volatile boolean needsScan = true;
    /** The thread of the last startScan; the next startScan waits for it, already stopped, to end. */
    private Thread scanThread;

    /**
     * Only the application context is kept, so the scanner does not hold on to the context it was
     * built from.
     */
    public MediaScanner(Context mContext) {
        appContext = mContext.getApplicationContext();

    }

    public void setCallback(ScanCallback cb) {
        callback = cb;
    }

    public synchronized void setListener(ScanListener listener){this.listener = listener;}


    /**
     * force delivers regardless of the interval. Both lists are deduplicated and copied before
     * sorting, so the callback never receives the scanner's own lists.
     */
    private void dispatchResults(List<MediaItem> folders, List<MediaItem> allItems,boolean force) {
        // With the 5000 ms interval, a non-forced call 3000 ms after the last delivery returns
        // without doing anything; lastNotifyTime starts at 0, so the first non-forced call always
        // passes.
        if (System.currentTimeMillis() - lastNotifyTime > notifyIntervalMs || force) {
            if (folders != null && allItems != null){
                ArrayList<MediaItem> fs = new ArrayList<MediaItem>(dedupeItems(folders));
                ArrayList<MediaItem> ainfo = new ArrayList<MediaItem>(dedupeItems(allItems));
                int af = Utils.getFileOrder();
                int fo = Utils.getFolderOrder();
                // ORDER_BY_NAME and ORDER_BY_SIZE both use sortByName for folders. Any value
                // other than the listed modes leaves that list unsorted.
                if (fo == Utils.ORDER_BY_NAME || fo == Utils.ORDER_BY_SIZE)
                    Utils.sortByName(fs);
                else if(fo == Utils.ORDER_BY_DATE)
                    Utils.sortByDate(fs);
                if (af == Utils.ORDER_BY_NAME)
                    Utils.sortByName(ainfo);
                else if (af == Utils.ORDER_BY_SIZE)
                    Utils.sortBySize(ainfo);
                else if (af == Utils.ORDER_BY_DATE)
                    Utils.sortByDate(ainfo);
                // Stamped even when no callback is set, so throttling still counts this delivery.
                lastNotifyTime = System.currentTimeMillis();
                if (callback != null) {
                    callback.onResultsReady(fs, ainfo);
                }
            }
        }
    }

    /**
     * Reads the item paths of the previous scan newest-first, drops any that no longer exist on
     * disk and removes repeated absolute paths, keeping the first.
     */
    public static ArrayList<File> loadCachedVideos(Context context) {
        VideoCacheDatabase database = VideoCacheDatabase.getInstance(context);
        ArrayList<String> paths = database.getPaths();
        ArrayList<File> files = new ArrayList<File>();
        for(int i = 0; i < paths.size(); ++i) {
            String path = paths.get(i);
            File file = new File(path);
            if(file.exists()) {
                files.add(file);
            }
        }
        return dedupeFiles(files);
    }

    /**
     * Same as loadCachedVideos, over the folder store.
     */
    public static ArrayList<File> loadCachedFolders(Context context) {
        FolderCacheDatabase database = FolderCacheDatabase.getInstance(context);
        ArrayList<String> paths = database.getPaths();
        ArrayList<File> files = new ArrayList<File>();
        for(int i = 0; i < paths.size(); ++i) {
            String path = paths.get(i);
            File file = new File(path);
            if(file.exists()) {
                files.add(file);
            }
        }
        return dedupeFiles(files);
    }

    private static List<MediaItem> dedupeItems(List<MediaItem> items) {
        if(items != null && !items.isEmpty()) {
            // Only the first element is checked: if it reports isDocument, the whole list is
            // returned unchanged.
            if(items.get(0).isDocument()) {
                return items;
            } else {
                Set<String> seen = new HashSet<String>();
                List<MediaItem> result = new ArrayList<MediaItem>();
                for(MediaItem item : items) {
                    File file = item.getFile();
                    String path;
                    try {
                        // Canonical paths fold symlinks and "." or ".." segments together; if that
                        // fails, the absolute path is used. Example: two videos in /sdcard/Movies
                        // give two folder items for /sdcard/Movies, and only the first survives,
                        // with list order kept.
                        path = file.getCanonicalPath();
                    } catch (IOException e) {
                        path = file.getAbsolutePath();
                    }
                    if(!seen.contains(path)) {
                        seen.add(path);
                        result.add(item);
                    }
                }
                return result;
            }
        } else {
            return items;
        }
    }

    /**
     * A null or empty input is returned as is. Unlike dedupeItems, paths are compared in absolute
     * form only, so two spellings of one location both stay.
     */
    private static ArrayList<File> dedupeFiles(ArrayList<File> files) {
        if(files != null && !files.isEmpty()) {
            HashSet<String> seen = new HashSet<String>();
            ArrayList<File> result = new ArrayList<File>();
            for(File file : files) {
                String path = file.getAbsolutePath();
                if(!seen.contains(path)) {
                    seen.add(path);
                    result.add(file);
                }
            }
            return result;
        } else {
            return files;
        }
    }

    public static String findStorageRoot() {
        try{
            // Keeps the part of the external cache path before the package name, e.g.
            // "/storage/emulated/0/Android/data/<package>/cache" gives
            // "/storage/emulated/0/Android/data/".
            String root = KKApplication.getInstance().getExternalCacheDir().getAbsolutePath().split(KKApplication.getInstance().getPackageName())[0];
            if (!root.endsWith("/")){
                root = root + "/";
            }
            File file = new File(root);
            // null is returned when that folder does not exist or when any step throws, for
            // instance on a null external cache dir.
            if (file.exists()){
                return root;
            }
        }catch (Exception e){
            return null;
        }
        return null;
    }

    /**
     * Starts nothing by itself; it arms the next startScan, makes a running walk skip further
     * subdirectories and keeps that walk from rewriting the caches.
     */
    public void requestScan(){
        needsScan = true;
    }


    public void startScan() {
        if (needsScan) {
            // A walk that requestScan stopped ends before the flag is cleared and its lists are
            // emptied for this scan.
            if (scanThread != null) {
                try {
                    // Blocks the calling thread until the earlier worker has returned, so it no
                    // longer writes folders or allItems; an interrupt just ends the wait early.
                    scanThread.join();
                } catch (InterruptedException e) {
                }
            }
            needsScan = false;
            // needsScan is already cleared here, so after this return a further startScan does
            // nothing until requestScan is called.
            if (!AppInitializer.isVlcEnabled){
                return;
            }
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(KKApplication.getInstance());
            if (!Utils.isDocumentMode()) {
                // These settings go into MainActivity statics that shouldScan reads from the
                // worker thread during the walk.
                MainActivity.scanAppDataFolders = settings.getBoolean("key_scan_cache_file_vlc",true);
                MainActivity.scanCacheEnabled = settings.getBoolean("key_scan_cache_mu",false);
                MainActivity.appDataPath = MediaScanner.findStorageRoot();
                // A null appDataPath turns scanAppDataFolders on, so shouldScan skips its
                // startsWith(appDataPath) test, which would throw on null.
                if (MainActivity.appDataPath == null){
                    MainActivity.scanAppDataFolders = true;
                }
            }
            folders.clear();
            allItems.clear();
            seenBuckets.clear();
            scanThread = new Thread() {
                public void run() {
                    // Unless Utils.loadkv returns 1, the thread ends here, with no dispatch and no
                    // listener call.
                    if (Utils.loadkv(KKApplication.getInstance()) != 1){
                        return;
                    }
                    if (Utils.isDocumentMode()) {
                        scanMediaStore();
                    } else {
                        ArrayList<File> cachedFolders = loadCachedFolders(appContext);
                        ArrayList<File> cachedVideos = loadCachedVideos(appContext);
                        // Cached results are shown first, but only when both stores still have
                        // paths on disk. FolderCacheDatabase holds the folder list and VideoCacheDatabase
                        // the item list, matching the two arguments here and the replaceAll calls
                        // below.
                        if (cachedFolders.size() > 0 && cachedVideos.size() > 0) {
                            dispatchResults(toMediaItems(cachedFolders), toMediaItems(cachedVideos),true);
                        }
                        File defaultDir = Utils.getDefaultDir(appContext);
                        File sdcardDir = Utils.getExternSdcardDir(appContext);
                        // The sdcard root is kept only when it differs from the default root, and
                        // the removable root only when it differs from both, so no root is walked
                        // twice; e.g. if getExternSdcardDir returns the same folder as
                        // getDefaultDir, sdcardDir becomes null.
                        if(sdcardDir != null && !sdcardDir.equals(defaultDir)) {
                            // do nothing.
                        } else {
                            sdcardDir = null;
                        }

                        File removableDir = Utils.getRemovableStorage(true);
                        if(removableDir != null && !removableDir.equals(defaultDir) && (sdcardDir == null || !removableDir.equals(sdcardDir))) {
                            // do nothing.
                        } else {
                            removableDir = null;
                        }
                        if (defaultDir != null){
                            Log.d("", "floder 1:"+defaultDir.getAbsolutePath());
                        }else{
                            Log.d("", "floder 1 null");
                        }
                        if (sdcardDir != null){
                            Log.d("", "floder 2:"+sdcardDir.getAbsolutePath());
                        }else{
                            Log.d("", "floder 2 null");
                        }
                        if (removableDir != null){
                            Log.d("", "floder 3:"+removableDir.getAbsolutePath());
                        }else{
                            Log.d("", "floder 3 null");
                        }
                        // Roots are walked in the order default, sdcard, removable, all feeding
                        // the same lists.
                        if(defaultDir != null && defaultDir.exists()) {
                            scanDirectory(defaultDir);
                        }
                        if(sdcardDir != null && sdcardDir.exists() && sdcardDir.isDirectory()) {
                            scanDirectory(sdcardDir);
                        }

                        if(removableDir != null && removableDir.exists() && removableDir.isDirectory()) {
                            scanDirectory(removableDir);
                        }
                        // Each store is emptied and rewritten from this scan's lists, unless a
                        // requestScan stopped the walk and the lists are partial.
                        if (!needsScan) {
                            FolderCacheDatabase folderCache = FolderCacheDatabase.getInstance(appContext);
                            folderCache.replaceAll(toFiles(folders));
                            VideoCacheDatabase videoCache = VideoCacheDatabase.getInstance(appContext);
                            videoCache.replaceAll(toFiles(allItems));
                        }
                    }
                    // folders and allItems are fields that startScan empties before each scan.
                    dispatchResults(folders, allItems, true);
                    // The listener gets the folders field itself, neither deduplicated nor sorted,
                    // unlike the callback.
                    if (listener != null) {
                        listener.onFilesFound(folders);
                    }
                }
            };
            scanThread.start();
        }
    }

    /**
     * Depth-first walk that returns at once while needsScan is set, so a requestScan keeps it from
     * entering further directories while the current listings finish. The nested loops leave only
     * through the return after the last entry, so they act as one pass over files.
     */
    private void scanDirectory(File dir) {
        if(!this.needsScan) {
            if(dir != null) {
                File[] files = dir.listFiles();
                if(files != null && files.length != 0) {
                    int i = 0;

                    while(true) {
                        while(true) {
                            while(i < files.length) {
                                File file = files[i];
                                if(file != null) {
                                    boolean isDirectory = file.isDirectory();
                                    // Any non-directory under Utils.fileSizeLimit is skipped
                                    // before its name is looked at; directories always go on to
                                    // the next branch.
                                    if(!isDirectory && file.length() < Utils.fileSizeLimit) {
                                        ++i;
                                    } else {
                                        if(isDirectory) {
                                            if(shouldScan(file)) {
                                                scanDirectory(file);
                                            }
                                        } else {
                                            String name = file.getName();
                                            int extensionIndex = name.lastIndexOf('.');
                                            if(extensionIndex != -1) {
                                                // The extension keeps its dot and starts at the last
                                                // one, so "clip.final.mp4" gives ".mp4", and a name
                                                // with no dot is skipped.
                                                String extension = name.substring(extensionIndex);
                                                if(ExtensionChecker.isVideoExtension(extension)) {
                                                    if(this.useParentFolders) {
                                                        File fParent = file.getParentFile();
                                                        folders.add(new MediaItem(fParent));
                                                    } else {
                                                        folders.add(new MediaItem(file));
                                                    }

                                                    allItems.add(new MediaItem(file));
                                                    // Throttled, so results reach the callback in
                                                    // batches, at most once every notifyIntervalMs,
                                                    // while the walk runs.
                                                    dispatchResults(folders, allItems, false);
                                                }
                                            }
                                        }
                                        ++i;
                                    }
                                } else {
                                    ++i;
                                }
                            }

                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts runs of '/' rather than single characters and does not count a trailing one. Example:
     * "/a//b/" has runs at 0, 2-3 and 5, giving 3, minus 1 for the trailing slash, so 2;
     * "/storage/emulated/0/Movies" gives 4. null or "" gives 0.
     */
    public static int pathDepth(String path) {
        if(path != null && !path.isEmpty()) {
            int count = 0;
            boolean lastWasSlash = false;
            int length = path.length();

            for(int i = 0; i < length; ++i) {
                if(path.charAt(i) == '/') {
                    if(!lastWasSlash) {
                        ++count;
                        lastWasSlash = true;
                    }
                } else {
                    lastWasSlash = false;
                }
            }

            if(length > 0 && path.charAt(length - 1) == '/') {
                --count;
            }

            return count;
        } else {
            return 0;
        }
    }

    /**
     * Rejects dot-named entries when MainActivity.scanHiddenFiles is false. It also rejects
     * anything under appDataPath unless scanAppDataFolders is set, and paths deeper than 18 separators.
     */
    public static boolean shouldScan(File file) {
        String name = file.getName();
        if(!MainActivity.scanHiddenFiles && name.startsWith(".")) {
            return false;
        } else {
            String path = file.getAbsolutePath();
            // When appDataPath comes from findStorageRoot it ends with '/', so this rejects
            // entries inside that folder but not the folder itself, whose absolute path has no
            // trailing slash.
            if(!MainActivity.scanAppDataFolders && path.startsWith(MainActivity.appDataPath)) {
                return false;
            } else {
                int depth = pathDepth(path);
                return depth <= 18;
            }
        }
    }

    public static void registerMediaFiles(final Context context, File f) {
        if(f != null) {
            // listFiles is used only for the filter's side effects: directories passing shouldScan
            // are walked recursively, and the array it returns is discarded.
            f.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    String fileName = pathname.getName();
                    int extensionIndex = fileName.lastIndexOf('.');
                    if(pathname.isDirectory()) {
                        if(!shouldScan(pathname)) {
                            return false;
                        }
                        registerMediaFiles(context, pathname);
                        return false;
                    } else if(extensionIndex != -1) {
                        String extension = fileName.substring(extensionIndex);
                        // The two extensions are matched exactly and case-sensitively with
                        // String.equals; each match is registered with EncodeFileManager.addFile.
                        if(!extension.equals(".akkjm") && !extension.equals(".znzv")) {
                            return false;
                        } else {
                            EncodedFile encodedFile = new EncodedFile(pathname.getAbsolutePath());
                            EncodeFileManager.addFile(context, encodedFile);
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Keeps only rows whose path passes MediaStoreHelper.isVideoPath. A bucket's folder item comes
     * from its first file at or above Utils.fileSizeLimit, and smaller files before that are
     * skipped entirely. A smaller file in a known bucket still calls incrementFileCount on its folder but
     * adds no file item.
     */
    private void scanMediaStore() {
        if(!this.needsScan) {
            KKApplication application = KKApplication.getInstance();
            // No projection, selection or sort order, so rows come in the provider's default
            // order, and the first large file met in a bucket becomes that bucket's folder item.
            Cursor cursor = application.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            if(cursor != null) {
                Log.d("", "alexalexalex,start scan..");
                while(cursor.moveToNext()) {
                    long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                    int width = cursor.getInt(cursor.getColumnIndex("width"));
                    int height = cursor.getInt(cursor.getColumnIndex("height"));
                    String bucketId = cursor.getString(cursor.getColumnIndex("bucket_id"));
                    String bucketName = cursor.getString(cursor.getColumnIndex("bucket_display_name"));
                    long dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                    String displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
                    String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    // The path is derived from the row id by MediaStoreHelper, not read from a
                    // column.
                    String path = MediaStoreHelper.pathFromId(id);
                    long size = cursor.getLong(cursor.getColumnIndex("_size"));
                    if (MediaStoreHelper.isVideoPath(path)) {
                        boolean seen = seenBuckets.contains(bucketId);
                        if (!seen) {
                            // Example, with rows of bucket B in the order small, large, small: the
                            // first is skipped and counted nowhere, the second creates the folder
                            // item with a count of 1 plus a file item, and the third raises the
                            // count to 2 without a file item.
                            if (size < Utils.fileSizeLimit)
                                continue;
                            seenBuckets.add(bucketId);
                            MediaItem folderItem = new MediaItem(duration, width, height, bucketName, bucketId, dateModified, displayName, mimeType, id, path, size, true);
                            // The folder's thumbnail is built once, from the first large file of
                            // the bucket.
                            folderItem.setThumb(MediaStoreHelper.buildThumb(KKApplication.getInstance(), folderItem));
                            folderItem.incrementFileCount();
                            folders.add(folderItem);
                        } else {
                            // seenBuckets and folders grow together above, so an index in one
                            // points at the matching entry in the other.
                            int index = seenBuckets.indexOf(bucketId);
                            MediaItem folderItem = folders.get(index);
                            folderItem.incrementFileCount();
                            folders.set(index, folderItem);
                        }
                        if (size < Utils.fileSizeLimit)
                            continue;
                        MediaItem fileItem = new MediaItem(duration, width, height, bucketName, bucketId, dateModified, displayName, mimeType, id, path, size, false);
                        allItems.add(fileItem);
                    }
                }
                Log.d("", "alexalexalex,end scan..");
                cursor.close();
            }
        }
    }

    public static ArrayList<File> toFiles(List<MediaItem> mItems){
        ArrayList<File> files = new ArrayList<File>();
        for (int i=0;i<mItems.size();i++){
            // Order is kept, one File per item.
            files.add(mItems.get(i).getFile());
        }
        return files;
    }

    public static ArrayList<MediaItem> toMediaItems(List<File> files){
        ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
        for (int i=0;i<files.size();i++){
            // Each File gets the same single-argument MediaItem constructor the walk uses, so
            // cached and walked results have the same form.
            MediaItem fItem = new MediaItem(files.get(i));
            mItems.add(fItem);
        }
        return mItems;
    }

    /**
     * Natural order for char arrays: digit runs compare as numbers, other characters by code unit,
     * and when one array runs out the shorter one comes first. Example: "a9" against "a10"
     * compares runs "9" and "10", whose lengths 1 and 2 put "a9" first.
     */
    private static Comparator<char[]> naturalCharComparator = new Comparator<char[]>() {
        @Override
        public int compare(char[] o1, char[] o2) {
            return compareNatural(o1,o2);
        }

        // Returns the end of the digit run starting at idx.index; leading zeros advance idx.index
        public int digitRunEnd(char[] s, IndexHolder idx) {
            int i = idx.index;
            boolean starts = s[i] == '0';
            while (i < s.length) {
                if (s[i] <= '9' && s[i] >= '0') {
                    if (starts && s[i] == '0') {
                        idx.index ++;
                    }
                    i ++;
                } else {
                    break;
                }
            }
            return i;
        }

        public int compareNatural(char[] a, char[] b) {
            if (a != null || b != null) {
                IndexHolder pa = new IndexHolder();
                IndexHolder pb = new IndexHolder();
                int ai = 0, bi = 0, ae, be;
                while(ai < a.length && bi < b.length) {
                    pa.index = ai;
                    pb.index = bi;
                    ae = digitRunEnd(a, pa);
                    be = digitRunEnd(b, pb);
                    if (ae > ai && be > bi) {
                        int ap = pa.index;
                        int bp = pb.index;
                        int alen = ae-ap, blen = be-bp;
                        // Runs with different significant lengths differ in value, so the shorter
                        // run is the smaller number.
                        if (alen != blen)
                            return alen-blen;
                        while (ap<ae) {
                            if (a[ap] != b[bp])
                                return a[ap] - b[bp];
                            ap++;
                            bp++;
                        }
                        // Equal values then compare by how far the zero prefix moved the start:
                        // "a007" against "a7" gives 2 against 0, so "a007" sorts after "a7".
                        int len = pa.index-ai;
                        int len1 = pb.index-bi;
                        if (len != len1)
                            return len-len1;
                        ai = ae;
                        bi = be;
                    } else {
                        if (a[ai]!=b[bi])
                            return a[ai]-b[bi];
                        ai++;
                        bi++;
                    }
                }
            }
            return a.length-b.length;

        }
        class IndexHolder {
            public int index;
        }
    };

    /**
     * Shared instance with foldersFirst on; its caches live as long as it does, so each object's
     * name is computed once and reused even if the object later reports a different one.
     */
    public static NaturalNameComparator naturalNameComparator = new NaturalNameComparator();

    public static class NaturalNameComparator implements Comparator<Object> {

        private static final Collator collator = Collator.getInstance(Locale.CHINA);
        private static final Pattern digitPattern = Pattern.compile("(\\d+)");

        /**
         * Keyed by object identity, not equals, so two equal items are looked up separately.
         */
        private final Map<Object, String> nameCache = new IdentityHashMap<Object, String>();
        private final Map<String, Boolean> chineseCache = new HashMap<String, Boolean>();
        /**
         * Weak keys let an entry go once its name string is unreferenced elsewhere; lists from
         * here are shared between calls and must not be changed.
         */
        private final Map<String, List<NameChunk>> chunkCache = new WeakHashMap<String, List<NameChunk>>();

        /**
         * When true, folders that isFolder accepts sort ahead of everything else before names are
         * compared.
         */
        private final boolean foldersFirst;

        public NaturalNameComparator(boolean foldersFirst) {
            this.foldersFirst = foldersFirst;
        }

        public NaturalNameComparator() {
            this(true);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Nulls sort first: (null, x) gives -1, (x, null) gives 1 and two nulls give 0.
            if (o1 == null || o2 == null)
                return (o1==null)?(o2==null?0:-1):1;
            try {
                if (foldersFirst) {
                    boolean isFolder1 = isFolder(o1);
                    boolean isFolder2 = isFolder(o2);
                    if (isFolder1 != isFolder2)
                        return isFolder1 ? -1 : 1;
                }
                String name1 = nameOf(o1);
                String name2 = nameOf(o2);
                // A name made only of characters from 0x4E00 to 0x9FA5 sorts before every other
                // name; "电影" comes before "a.mp4", while "电影1" is not all-Chinese because of its
                // digit.
                boolean isChinese1 = isChinese(name1);
                boolean isChinese2 = isChinese(name2);
                if (isChinese1 != isChinese2)
                    return isChinese1 ? -1 : 1;
                List<NameChunk> n1 = splitChunks(name1);
                List<NameChunk> n2 = splitChunks(name2);
                int n = Math.min(n1.size(), n2.size());
                for (int i = 0; i < n; i ++) {
                    NameChunk c1 = n1.get(i);
                    NameChunk c2 = n2.get(i);
                    // Example: "ep9" against "ep10" splits into [ep][9] and [ep][10], so 9 < 10
                    // puts "ep9" first. A numeric chunk paired with a text chunk falls through to
                    // the collator on their text.
                    if (c1.numeric && c2.numeric) {
                        // Values of any length compare exactly. Equal values put the longer text
                        // first: "ep007" sorts before "ep7".
                        int cmp = c1.value.compareTo(c2.value);
                        if (cmp != 0)
                            return cmp;
                        if (c1.text.length() != c2.text.length())
                            return -Integer.compare(c1.text.length(), c2.text.length());
                    } else {
                        int cmp = collator.compare(c1.text, c2.text);
                        if (cmp != 0)
                            return cmp;
                    }
                }
                // When all shared chunks match, the name with fewer chunks comes first, so "ep1"
                // precedes "ep1a".
                return Integer.compare(n1.size(), n2.size());
            } catch (Exception ex) {
                // Any exception while comparing makes the pair compare as equal.
                return 0;
            }
        }

        /**
         * Document items use the bucket name when present, otherwise the display name; file items
         * use the file name; other objects and items without a file get "".
         */
        private String nameOf(Object o1) {
            if (nameCache.containsKey(o1))
                return nameCache.get(o1);
            String name = "";
            if (o1 instanceof MediaItem) {
                MediaItem item1 = (MediaItem)o1;
                if (item1.isDocument()) {
                    if (item1.hasBucketName())
                        name = item1.getBucketName();
                    else
                        name = item1.getDisplayName();
                } else {
                    File file1 = item1.getFile();
                    if (file1 != null)
                        name = file1.getName();
                }
            } else if (o1 instanceof File)
                name = ((File)o1).getName();
            nameCache.put(o1, name);
            return name;
        }

        private boolean isChinese(String name) {
            if (chineseCache.containsKey(name))
                return chineseCache.get(name);
            boolean ret = false;
            // null and "" count as not Chinese; the result is cached per name.
            if (name != null && !name.isEmpty()) {
                ret = true;
                for (char c : name.toCharArray()) {
                    if (c < 0X4E00 || c > 0X9FA5) {
                        ret = false;
                        break;
                    }
                }
            }
            chineseCache.put(name, ret);
            return ret;
        }

        /**
         * 对于一个名字进行分割成list
         * @param name
         * @return
         */
        private List<NameChunk> splitChunks(String name) {
            if (chunkCache.containsKey(name))
                return chunkCache.get(name);
            List<NameChunk> chunks = new ArrayList<NameChunk>();
            // \d in a Java Pattern matches ASCII digits only by default, so every numeric group
            // parses as a BigInteger. Example: "ep007-part2.mkv" gives "ep", 007 with value 7,
            // "-part", 2 and ".mkv".
            Matcher matcher = digitPattern.matcher(name);
            int last = 0;
            while (matcher.find()) {
                if (last < matcher.start())
                    chunks.add(new NameChunk(name.substring(last, matcher.start()), false));
                String seq = matcher.group(1);
                chunks.add(new NameChunk(seq, true, new BigInteger(seq)));
                last = matcher.end();
            }
            if (last < name.length())
                chunks.add(new NameChunk(name.substring(last), false));
            chunkCache.put(name, chunks);
            return chunks;
        }

        /**
         * Only directories that Utils.isInWellKnownFolder accepts count. MediaStore items and other
         * types are never folders, and an exception means false.
         */
        private boolean isFolder(Object o) {
            try {
                if(o instanceof MediaItem) {
                    MediaItem item = (MediaItem)o;
                    if(!item.isDocument()) {
                        File file = item.getFile();
                        return file != null && file.isDirectory() && Utils.isInWellKnownFolder(file);
                    }
                } else if(o instanceof File) {
                    File file = (File)o;
                    return file.isDirectory() && Utils.isInWellKnownFolder(file);
                }
            } catch (Exception e) {

            }
            return false;
        }

        /**如果是连续的数字，则value是数字的值，否则就是个字符串**/
        private class NameChunk {
            final String text;
            /**
             * BigInteger holds digit runs of any length without overflow; text chunks carry ZERO,
             * which compare never reads for them.
             */
            final BigInteger value;
            final boolean numeric;

            NameChunk(String text, boolean numeric) { this(text, numeric, BigInteger.ZERO); }
            NameChunk(String text, boolean numeric, BigInteger value) {
                this.text = text;
                this.numeric = numeric;
                this.value = value;
            }
        }

    }

    public static class FileSizeComparator implements Comparator<Object> {
        public int compare(Object o1, Object o2) {
            // o1 alone picks the branch, and o2 is cast to the same type; the larger size sorts
            // first, since the difference is o2 minus o1. Items reporting isDocument use getSize,
            // while other items and Files read the file length from disk at each comparison.
            long diff = 0L;
            if(o1 instanceof MediaItem && ((MediaItem)o1).isDocument()) {
                MediaItem item1 = (MediaItem)o1;
                diff = ((MediaItem)o2).getSize() - item1.getSize();
            } else if (o1 instanceof MediaItem) {
                MediaItem item1 = (MediaItem)o1;
                diff = ((MediaItem)o2).getFile().length() - item1.getFile().length();
            } else if(o1 instanceof File) {
                diff = ((File)o2).length() - ((File)o1).length();
            }

            // Reducing the long difference to -1, 0 or 1 avoids the overflow an int cast could
            // cause; unhandled types compare as equal.
            return  diff > 0L ? 1 :  (diff < 0L ? -1 : 0);
        }

        private FileSizeComparator() {
        }
    }

    public static class ModifiedTimeComparator implements Comparator<Object> {

        public int compare(Object o1, Object o2) {
            long diff = 0L;
            // Newest first: the difference is o2 minus o1, using getDateModified for items
            // reporting isDocument and the file's lastModified otherwise.
            if(o1 instanceof MediaItem && ((MediaItem)o1).isDocument()) {
                MediaItem item1 = (MediaItem)o1;
                diff = ((MediaItem)o2).getDateModified() - item1.getDateModified();
            } else if(o1 instanceof MediaItem) {
                MediaItem item1 = (MediaItem)o1;
                diff = ((MediaItem)o2).getFile().lastModified() - item1.getFile().lastModified();
            } else if(o1 instanceof File) {
                diff = ((File)o2).lastModified() - ((File)o1).lastModified();
            }

            return diff > 0L ? 1 :  (diff < 0L ? -1 : 0);

        }

        private ModifiedTimeComparator() {
        }
    }

    public static class FileWeightComparator implements Comparator<Object> {

        public int compare(Object o1, Object o2) {
            // Both arguments must be MediaItem; the item with the higher TopFileCache index sorts
            // first, e.g. indexes 5 and 2 give 2 - 5 = -3, so the index-5 item comes first.
            int index1 = TopFileCache.getInstance().indexOf(((MediaItem)o1).getFile());
            int index2 = TopFileCache.getInstance().indexOf(((MediaItem)o2).getFile());
            long diff = index2 - index1;
            return  diff > 0L?1: (diff < 0L ?-1 : 0);
        }

        private FileWeightComparator() {
        }
    }

    /**
     * Shared instances; their classes' constructors are private, and these are the only ones this
     * code builds.
     */
    public static FileSizeComparator sizeComparator = new FileSizeComparator();
    public static ModifiedTimeComparator timeComparator = new ModifiedTimeComparator();
    public static FileWeightComparator weightComparator = new FileWeightComparator();
}
