/*
 * Caches list thumbnails on disk as PNG files, up to 50 MB, keyed by an MD5 hex string plus a
 * fixed suffix. display sets a cached bitmap at once, or a placeholder while a background task
 * builds the thumbnail for the view mode, stores it with saveToCache and sets it on the image view
 * in the container whose tag equals the item path. Local items are keyed by path and last modified
 * time, remote items by their server and file details. One shared instance is created lazily and
 * reset by clear.
 */
package com.kk.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cache.disk.DiskLruCache;
import com.kk.xx.media.MediaItem;
import com.kk.xx.newplayer.R;
import com.kk.xx.player.KKApplication;
import com.kk.xx.player.VideoThumbnail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * 缩略图缓存管理.
 *
 */
public class ThumbnailCache {
    private String   cacheDirName = "bitmap_lru"; //缓存目录名
    private long   maxBytes = 50 * 1024 * 1024; //允许最大磁盘空间
    private String suffix="bb"; //缓存的文件后缀名
    
    private DiskLruCache diskCache;
    
    private static ThumbnailCache instance = null;
    public static synchronized ThumbnailCache getInstance(){
        if(instance == null){
            instance = new ThumbnailCache();
        }
        return instance;
    }
    
    private ThumbnailCache(){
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
        
        try {
            // If opening fails, diskCache stays null and each cache call throws inside its try
            // block, so thumbnails are rebuilt on every display and never stored.
            diskCache =DiskLruCache.open(diskCacheDir, 1, 1, maxBytes, 1000);
        } catch (Exception e) {
        }
        
        
    }
    /**
     * Skips writing when a readable bitmap is already stored; commits only if PNG compression
     * succeeded, otherwise aborts the edit.
     */
    private void saveToCache(MediaItem mediaItem,Bitmap bitmap){
        
        try {
            String key = buildKey(mediaItem);
            if(key==null) return;
            Bitmap tmpBitmap = loadFromCache(key);
            if(tmpBitmap==null){
                
                DiskLruCache.Editor diskEditor = diskCache.edit(key);
                if (diskEditor != null) {
                    OutputStream outputStream = diskEditor.newOutputStream(0);
                    boolean ok=this.compressPng(bitmap, outputStream);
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
    private Bitmap loadFromCache(String key){
        InputStream is =null;
        try {
            DiskLruCache.Snapshot diskSnapshot = diskCache.get(key);
            if (diskSnapshot == null) {
                return null;
            }
            is = diskSnapshot.getInputStream(0);
            // Returns null when the stored bytes cannot be decoded, which display treats like a
            // missing entry.
            Bitmap bitmap = BitmapFactory.decodeStream(is);

            return bitmap;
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
     * A null key, for a local file that no longer exists, leaves the image view as it was; a null
     * media item throws inside the try and is ignored.
     */
    public synchronized void display(MediaItem mediaItem,ImageView imageView, ViewGroup container,FileListAdapter.ViewMode viewMode) {
        try {
            String key = buildKey(mediaItem);
            if(key==null) return;
           
            Bitmap bm=loadFromCache(key);
            if(bm!=null){
                imageView.setImageBitmap(bm);
            }else{
                imageView.setImageResource(R.drawable.default_img);
                //缓存中没有时，启动异步加载.
                ThumbnailLoadTask loadTask = new ThumbnailLoadTask(container,viewMode);
                loadTask.execute(mediaItem);
            }
        } catch (Exception e) {
        }
    }
    
    private class ThumbnailLoadTask extends AsyncTask<MediaItem, Void, Bitmap> {
        private ViewGroup container;
        private FileListAdapter.ViewMode viewMode;
        private String path;
        
        public ThumbnailLoadTask(ViewGroup container, FileListAdapter.ViewMode viewMode) {
            this.container = container;
            this.viewMode = viewMode;
        }
        
        @Override
        protected Bitmap doInBackground(MediaItem... params) {
            return decodeInBackground(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyThumbnail(bitmap);
        }
        
        
        protected void applyThumbnail(Bitmap bitmap) {
            try {
                // Matches the view by tag so a row recycled for another item does not receive this
                // bitmap.
                ImageView imageView = container.findViewWithTag(path);
                if (imageView != null&&bitmap!=null) {
                    imageView.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
            }
        };

        protected Bitmap decodeInBackground(MediaItem... params) {
            Bitmap bitmap=null;
            
            try {
                MediaItem mediaItem = params[0];

                // Remote items use getPath and local ones the absolute path; the bitmap is applied
                // only if this equals the tag getView set on the icon view.
                if (mediaItem.isRemote()) {
                    path=mediaItem.getFile().getPath();
                }else{
                    path=mediaItem.getFile().getAbsolutePath();
                }
                
                // Modes other than PIC and VIDEO leave bitmap null, so nothing is cached or
                // applied.
                if(viewMode==FileListAdapter.ViewMode.PIC){
                    bitmap = createThumbnail(path,200,138);
                }else if(viewMode==FileListAdapter.ViewMode.VIDEO){
                    bitmap = VideoThumbnail.createThumbnail(KKApplication.getInstance(), path, MediaStore.Images.Thumbnails.MICRO_KIND);
                }

                if (bitmap != null) {
                    saveToCache(mediaItem,bitmap);
                }
            } catch (Exception e) {
            }
            
            return bitmap;

        };

    }
    
 
    /**
     * 创建缩略图
     */
    private static Bitmap createThumbnail(String filePath, int desWidth,int desHeight) {
        // The first pass reads only the image size. Example: a 4000x3000 image with target 200x138
        // gives widthRatio 20 and heightRatio 21; using the smaller, 20, keeps neither side below
        // the target by this ratio alone (200x150), then extractThumbnail crops to exactly 200x138
        // and recycles the intermediate bitmap.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        //按比例计算缩放极值
        int pictureOptionsOutHeight = options.outHeight;
        int pictureOptionsOutWidth = options.outWidth;
        int heightRatio = pictureOptionsOutHeight / desHeight;
        int widthRatio = pictureOptionsOutWidth / desWidth;
        options.inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio; //使用较小的缩放极值
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        
        Bitmap bm = ThumbnailUtils.extractThumbnail(bitmap, desWidth,desHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT); //把原始图像裁剪成规定长宽

        return bm;
    }
    
    private String buildKey(MediaItem mediaItem){
        String key="";
        // Remote keys join host, port, name, size, date and type with the first non-null of url,
        // uri and id, so a change in any of them gives a new key; no local file check is made.
        if(mediaItem.isRemote()){  //如果是网络文件
            key+=mediaItem.getHost();
            key+=mediaItem.getPort();
            key+=mediaItem.getName();
            key+=mediaItem.getSize();
            key+=mediaItem.getDate();
            key+=mediaItem.getType();
            if(mediaItem.getUrl()!=null){
                key+=mediaItem.getUrl();
            }else if(mediaItem.getUri()!=null){
                key+=mediaItem.getUri();
            }else if(mediaItem.getId()!=null){
                key+=mediaItem.getId();
            }
            
            key=md5(key)+suffix;
            return key;
        }
        
        //如果是本地文件
        String path = mediaItem.getFile().getAbsolutePath();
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
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (Exception e) {
            return string;
        }
        return toHex(hash);
    }
    private String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }
    
    private boolean compressPng(Bitmap bitmap,OutputStream os  )
    {
        // PNG is lossless, so the quality value does not change the output; the stream is closed
        // in every case before the result is returned.
        boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        try {
            if(os!=null) os.close();
        } catch (Exception e) {
        }
        return ok;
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
    
}
