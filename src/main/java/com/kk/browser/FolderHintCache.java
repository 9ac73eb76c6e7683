/*
 * Caches a per-folder hint text, a formatted count of files in the folder, on disk so list rows
 * can show it without rescanning. showHint shows a cached hint at once, or a loading text while a
 * background task computes the count, stores it through saveHint and writes it into whichever view
 * in the container still carries the folder path plus _tag2. Keys are MD5 hex strings of the path
 * and the folder's last modified time plus a fixed suffix, so a changed folder gets a new key. One
 * shared instance is created lazily and reset by clear.
 */
package com.kk.browser;

import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cache.disk.DiskLruCache;
import com.kk.scan.ExtensionChecker;
import com.kk.xx.media.MediaStoreHelper;
import com.kk.xx.newplayer.R;
import com.kk.xx.player.KKApplication;
import com.kk.xx.player.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.MessageFormat;

/**
 * 文件夹提示信息缓存管理.
 *
 */
public class FolderHintCache {
    private String   cacheDirName = "floder_Hint_lru"; //缓存目录名
    private long   maxBytes = 5 * 1024 * 1024; //允许最大磁盘空间
    private String suffix="ff"; //缓存的文件后缀名
    private String loadingText;
    
    private DiskLruCache diskCache;
    
    private static FolderHintCache instance = null;
    public static synchronized FolderHintCache getInstance(){
        if(instance == null){
            instance = new FolderHintCache();
        }
        return instance;
    }
    
    private FolderHintCache(){
        
        loadingText = KKApplication.getInstance().getResources().getString(R.string.floder_hint_file_loading);
        //初始化LruCache实例
        File externalCacheDir = KKApplication.getInstance().getExternalCacheDir();
        File cacheDir = KKApplication.getInstance().getCacheDir();
        // The internal cache directory is preferred; the external one is used only if getCacheDir
        // returns null.
        File parentDir = cacheDir!=null?cacheDir:externalCacheDir;
        File diskCacheDir = new File(parentDir,cacheDirName);
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }
        
        // If opening fails, diskCache stays null and every later use throws inside a try block, so
        // the cache behaves as empty.
        try {
            diskCache =DiskLruCache.open(diskCacheDir, 1, 1, maxBytes, 5000);
        } catch (Exception e) {
        }
        
        
    }
    /**
     * Writes only when no value is stored for the key, so an existing hint is kept; the edit is
     * committed only if the whole string was written, otherwise aborted so no partial entry
     * remains.
     */
    private void saveHint(String path,String hint){
        
        try {
            String key = buildKey(path);
            if(key==null) return;
            String tmpHint = loadHint(key);
            if(tmpHint==null){
                
                DiskLruCache.Editor diskEditor = diskCache.edit(key);
                if (diskEditor != null) {
                    OutputStream outputStream = diskEditor.newOutputStream(0);
                    boolean ok=writeString(hint, outputStream);
                    if (ok) {
                        diskEditor.commit();
                    } else {
                        diskEditor.abort();
                    }
                }
            }
                
        } catch (Exception e) {
        }
        
        
    }
    /**
     * Reads up to 1000 bytes in one read into a zero-filled buffer; decodeBytes keeps the bytes
     * before the first zero, so the unused tail marks the end of the stored text. Any failure,
     * including a missing entry, returns null and counts as a miss.
     */
    private String loadHint(String key){
        InputStream is =null;
        try {
            
            String value = null;
            DiskLruCache.Snapshot diskSnapshot = diskCache.get(key);
            if (diskSnapshot == null) {
                return null;
            }
            is = diskSnapshot.getInputStream(0);
            byte[] buffer= new byte[1000];
            is.read(buffer, 0, buffer.length);
            value = decodeBytes(buffer);

            return value;
        } catch (Exception e) {
            return null;
        }finally{
            try {
                if(is!=null) is.close();
            } catch (Exception e) {
            }
        }
       
        
    }
    
    /**
     * Outside document mode a null path or missing folder gives a null key, and the text view is
     * left unchanged.
     */
    public synchronized void showHint(final String filePath, final TextView textView, ViewGroup container ) {
        try {
            String key = buildKey(filePath);
            if(key==null) return;
           
            String hint=loadHint(key);
            if(hint!=null){
                textView.setText(hint);
            }else{
                textView.setText(loadingText);
                //缓存中没有时，启动异步加载.
                HintLoadTask loadTask = new HintLoadTask(container);
                loadTask.execute(filePath);
            } 
            
        } catch (Exception e) {
        }
    }
    
    /**
     * computeInBackground runs on a worker thread and applyHint on the UI thread; path is set in
     * the background step and read afterwards to find the target view.
     */
    private class HintLoadTask extends AsyncTask<String, Void, String> {
        private ViewGroup container;
        private String path;
        
        public HintLoadTask(ViewGroup container) {
            this.container = container;
        }
        
        @Override
        protected String doInBackground(String... params) {
            return computeInBackground(params);
        }

        @Override
        protected void onPostExecute(String hint) {
            applyHint(hint);
        }
        
        
        protected void applyHint(String hint) {
            try {
                // Looks up by tag instead of holding the original view, so if the row was recycled
                // for another folder the lookup fails and the hint is dropped.
                TextView textView = container.findViewWithTag(this.path+"_tag2");
                if (textView != null&&hint!=null) {
                    textView.setText(hint);
                }
            } catch (Exception e) {
            }
        };

        protected String computeInBackground(String... params) {
            String hint=null;
            
            try {
                String path = String.valueOf(params[0]);
                this.path=path;
                hint = computeHint(path);
                if (hint != null) {
                    saveHint(path,hint);
                }
            } catch (Exception e) {
            }
            
            return hint;

        };

    }
 
    
    /**
     * Example: an existing folder /sdcard/Movies modified at time t is keyed by md5 of
     * "/sdcard/Movies" followed by decimal t, as 32 hex digits, plus "ff". In document mode a path
     * with no local file is keyed by md5(path) alone.
     */
    private String buildKey(String path){
        String key="";
        
        if(Utils.isDocumentMode()){
            boolean isExist = new File(path).exists();
            if(!isExist){
                return md5(path) + suffix;
            }
        }
        
        //如果是本地文件
        if(path==null) return null;
        File file = new File(path);
        if(!file.exists()) return null;
        
        key+= path;
        key+=file.lastModified();
        
        key=md5(key)+suffix;
        return key;
    }
    private String md5(String string) {
        byte[] hash;
        try {
            // If MD5 is unavailable the raw string becomes the key instead of a hash.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (Exception e) {
            return string;
        }
        return toHex(hash);
    }
    private String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255; single-digit values get a
            // leading zero so each byte is two characters, e.g. 10 becomes "0a".
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }
    
    private boolean writeString(String data,OutputStream os  )
    {
        boolean ok=false;
        try {
            byte[] buff=data.getBytes();
            os.write(buff);
            ok=true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The stream is closed whether or not the write succeeded; ok reports only whether write
        // completed.
        try {
            if(os!=null) os.close();
        } catch (Exception e) {
        }
        return ok;
    }
    private String computeHint(String path){
        String hint=null;
        File file= new File(path);
        // Document mode asks MediaStoreHelper for the count; otherwise only an existing directory
        // is counted, using the video files ExtensionChecker lists, and anything else returns the
        // loading text.
        if(Utils.isDocumentMode()){
            hint = MessageFormat.format(KKApplication.getInstance().getResources().getString(R.string.floder_hint_file),MediaStoreHelper.getFileCount(KKApplication.getInstance(), file));
        }else{
            if (file!=null && file.exists() && file.isDirectory()) {
                File[] fileArray = ExtensionChecker.listVideoFiles(file);
                if (fileArray != null) {
                    hint = MessageFormat.format(KKApplication.getInstance().getResources().getString(R.string.floder_hint_file),fileArray.length);
                } else {
                    hint = loadingText;
                }
            } else {
                hint = loadingText;
            }
        }
        
        return hint;
    }
    
    /**
     * 删除文件的缓存
     */
    public synchronized void evict(String path){
        try {
            String key = buildKey(path);
            if(key==null) return;
            try {
                diskCache.remove(key);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Deletes the whole cache and drops the instance so the next getInstance opens a fresh one; if
     * delete throws, the old instance stays.
     */
    public synchronized void clear(){
        try {
            diskCache.delete();
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    private String decodeBytes(byte[] buffer){
        String value="";
        try {
            int count=0;
            for(int i=0;i<buffer.length;i++){
                if(buffer[i]==0){ //遇到字符串终止符
                    count=i;
                    break;
                }
            }
            value = new String(buffer, 0, count, "UTF-8");
        } catch (Exception e) {
        }
        return value;
    }
}
