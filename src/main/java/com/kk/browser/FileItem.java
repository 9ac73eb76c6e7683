/*
 * Holds one list entry's display name, icon and optional media item, and sorts entries by name so
 * a list of them can be ordered before it reaches the list adapter.
 */
package com.kk.browser;

import android.graphics.drawable.Drawable;

import com.kk.xx.media.MediaItem;

import java.io.File;

public class FileItem implements Comparable<FileItem> {

    private String name = "";
    private Drawable icon = null;
    private File file = null;
    private MediaItem mediaItem = null;
    @Override
    public int compareTo(FileItem another) {
    	// Orders by name only; an item with a null name sorts after one with a name.
    	return compareName(another);
    }
    
    /**
     * The file is taken from the media item, so an entry built with a null media item keeps a null
     * file and getFile returns null.
     */
    public FileItem(String name,Drawable iconDrawable,MediaItem mediaItem){
    	icon=iconDrawable;
    	this.name=name;
    	if(mediaItem!=null){
	    	this.file=mediaItem.getFile();
    	}
    	this.mediaItem = mediaItem;
    }

    public String getName() {
        return name;
    }

    public File getFile(){
    	return file;
    }
    
    public MediaItem getMediaItem(){
    	return this.mediaItem;
    }
    
    public Drawable getIcon(){
    	return icon;
    }
    
    public int compareName(FileItem another){
    	if(this.name!=null){
    		return another.getName()!=null ? this.name.compareTo(another.getName()) : -1;
    	}else{
    		return another.getName()!=null ? 1 : 0;
    	}
    	
    }
}
