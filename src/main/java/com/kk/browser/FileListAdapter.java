/*
 * Feeds a list view with rows built from FileItem entries, choosing icon, text size, padding and
 * hint line by the current view mode. A parallel list of booleans tracks which rows are checked;
 * setItems replaces both the entries and that list, so the selection calls index into it by the
 * same position. getView reuses recycled rows through a view holder and tags each row's icon and
 * hint views with the file path, which lets the thumbnail and folder hint caches find the right
 * row when their background loads finish.
 */
package com.kk.browser;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.xx.newplayer.R;
import com.kk.xx.player.KKApplication;
import com.kk.xx.player.TopFileCache;
import com.kk.xx.player.Utils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

	private Context context = null;
	private List<FileItem> list = new ArrayList<FileItem>();
	private ViewMode viewMode = ViewMode.NORMAL;
	/**
	 * First parent passed to getView; handed to the caches as the container they search by tag
	 * when an async load completes.
	 */
	private ViewGroup parentView;
	public enum ViewMode{
		NORMAL,VIDEO,FLODER,ENCODE,PIC
	}
	private final boolean enabled= true;
	private boolean selectionMode = false;
	/**
	 * One flag per entry at the same index as list; it is empty until setItems runs, so the
	 * selection methods see no rows before then.
	 */
	private ArrayList<Boolean> selected = new ArrayList<Boolean>();
	
	private boolean showStorageNames =false;
	
    public FileListAdapter(Context context,ViewMode viewMode) {
        this.context = context;
        this.viewMode = viewMode;
    }
    
    public FileListAdapter(Context context,ViewMode viewMode,boolean showStorageNames) {
        this.context = context;
        this.viewMode = viewMode;
        // showStorageNames enables storage names for FLODER rows in getView.
        this.showStorageNames = showStorageNames;
    }
    
    /**
     * Every flag starts false, so replacing the items also drops any earlier selection; three
     * items give [false, false, false]. Nothing here notifies the list, so the view refreshes only
     * when the caller does.
     */
    public void setItems(List<FileItem> list,ViewMode viewMode){
    	// 初始化选择状态
    	selected = new ArrayList<Boolean>();
    	for(int i = 0; i < list.size(); i++){
    		selected.add(false);
    	}
    	this.list = list;
    	this.viewMode = viewMode;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever setItems reorders or replaces
        // entries.
        return position;
    }

    static class ViewHolder {
        public ImageView iconView;
        public CheckBox checkBox;
        public TextView nameView;
        public TextView sizeView;
    }
    
    /**
     * 判断指定位置的item是否被选中
     */
    public boolean isSelected(int position){
    	// Throws IndexOutOfBoundsException for a position outside the current selection list.
    	return selected.get(position);
    }
    
    /**
     * 设置某个位置的item选中/未选中状态
     */
    public void setSelected(int position, boolean isSelected){
    	selected.set(position, isSelected);
    	notifyDataSetChanged();
    }
    
    /**
     * 设置列表为选择模式
     */
    public void setSelectionMode(boolean isSelectionMode){
    	// Only stores the flag; rows show or hide their check boxes the next time getView runs,
    	// since this does not notify the list.
    	this.selectionMode = isSelectionMode;
    }
    
    /**
     * 清除所有选择
     */
    private void clearSelection(){
    	for(int i = 0; i < selected.size(); i++){
    		selected.set(i, false);
    	}
    }
    
    /**
     * 判断所有的item是否都被选中
     */
    public boolean isAllSelected(){
    	// An empty list has no unselected flag, so this returns true when there are no items, just
    	// as isNoneSelected does.
    	for(int i = 0; i < selected.size(); i++){
    		if(!selected.get(i)){
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * 判断是否没有item被选中
     */
    public boolean isNoneSelected(){
    	for(int i = 0; i < selected.size(); i++){
    		if(selected.get(i)){
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * 选择所有的item
     */
    public void selectAll(){
    	for(int i = 0; i < selected.size(); i++){
    		selected.set(i, true);
    	}
    	notifyDataSetChanged();
    }
    
    /**
     * 取消所有item的选择
     */
    public void deselectAll(){
    	clearSelection();
    	notifyDataSetChanged();
    }
    
    /**
     * 获取选择的文件列表
     */
    public ArrayList<File> getSelectedFiles(){
    	ArrayList<File> selectedFiles = new ArrayList<File>();
    	for(int i = 0; i < selected.size(); i++){
    		if(selected.get(i)){
    			// The file comes from the entry's media item and is null for entries built without
    			// one, so the result can hold nulls.
    			selectedFiles.add(list.get(i).getFile());
    		}
    	}
    	return selectedFiles;
    }
    

    @Override
    public View getView(int position, View convertView,ViewGroup parent) {
        ViewHolder holder;
        
        // Keeps only the first parent seen; later calls never replace it.
        if(parentView == null){
        	parentView = parent;
        }

        // Inflates a row only when no recycled view is offered; otherwise the holder stored as the
        // tag avoids repeated findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.iconified_view_item, null);
            holder.iconView = convertView.findViewById(R.id.icon);
            holder.checkBox = convertView.findViewById(R.id.item_cb);
            holder.nameView = convertView.findViewById(R.id.name);
            holder.sizeView = convertView.findViewById(R.id.sizeHint);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // 选择模式下显示CheckBox
        if(selectionMode){
        	holder.checkBox.setVisibility(View.VISIBLE);
        	// Set on every bind because a recycled check box still shows the state of the row it
        	// last displayed.
        	holder.checkBox.setChecked(selected.get(position));
        }
        else{
        	holder.checkBox.setVisibility(View.GONE);
        }
        
        //边距：缩略图模式使用较小的上下边距，其他模式使用较大的上下边距
        int paddingTop;
        int paddingBottom;
        int paddingLeft;
        int paddingRight;
        // Thumbnail modes use the small top and bottom padding, other modes the large one; left
        // and right match in both, and the check box below takes a smaller right padding.
        if(viewMode==ViewMode.VIDEO || viewMode == ViewMode.PIC){
            paddingTop = (int)context.getResources().getDimension(R.dimen.item_padding_top_bottom_4);
            paddingBottom = (int)context.getResources().getDimension(R.dimen.item_padding_top_bottom_4);
            paddingLeft = (int)context.getResources().getDimension(R.dimen.item_padding_left_right_6);
            paddingRight = (int)context.getResources().getDimension(R.dimen.item_padding_left_right_6);
        }else{
            paddingTop = (int)context.getResources().getDimension(R.dimen.item_padding_top_bottom_16);
            paddingBottom = (int)context.getResources().getDimension(R.dimen.item_padding_top_bottom_16);
            paddingLeft = (int)context.getResources().getDimension(R.dimen.item_padding_left_right_6);
            paddingRight = (int)context.getResources().getDimension(R.dimen.item_padding_left_right_6);
        }
        holder.iconView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        
        
        holder.checkBox.setPadding(paddingLeft, paddingTop, (int)context.getResources().getDimension(R.dimen.item_padding_left_right_1), paddingBottom);

        File file  = list.get(position).getFile();
        if(file!=null){
            
            // These tags are what the caches search for: ThumbnailCache finds the icon by path and
            // FolderHintCache finds the hint view by absolute path plus _tag2. Document mode uses
            // getPath except in PIC and ENCODE modes.
            if(Utils.isDocumentMode() && viewMode !=ViewMode.PIC && viewMode !=ViewMode.ENCODE ){
                holder.iconView.setTag(file.getPath());
                holder.sizeView.setTag(file.getPath()+"_tag2");
            }else{
                holder.iconView.setTag(file.getAbsolutePath());
                holder.sizeView.setTag(file.getAbsolutePath()+"_tag2");
            }
            
        }else{
            // Clearing the tags stops a finished async load from matching a recycled row that no
            // longer shows a file.
            holder.iconView.setTag(null);
            holder.sizeView.setTag(null);
        }

        if(viewMode == ViewMode.NORMAL){
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.item_normal_size));
            Drawable iconDrawable = list.get(position).getIcon();
            if(iconDrawable==null){
                // A missing icon falls back to the video drawable here; FLODER and ENCODE below
                // fall back to the folder and lock drawables.
                iconDrawable = context.getResources().getDrawable(R.drawable.video);
            }
            holder.iconView.setImageDrawable(iconDrawable);
        }else if(viewMode == ViewMode.VIDEO){
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.item_normal_size));
            // The cache sets a cached bitmap or a placeholder now and replaces it later when its
            // background decode finishes.
            ThumbnailCache.getInstance().display(list.get(position).getMediaItem(),holder.iconView,parentView,ViewMode.VIDEO);
        }else if(viewMode == ViewMode.PIC){//图片缩略图
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.item_normal_size));
            ThumbnailCache.getInstance().display(list.get(position).getMediaItem(),holder.iconView,parentView,ViewMode.PIC);
        }else if(viewMode == ViewMode.FLODER || viewMode == ViewMode.ENCODE){
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.item_floder_size));
            Drawable iconDrawable = list.get(position).getIcon();
            if(iconDrawable==null){
                if(viewMode == ViewMode.FLODER){
                    iconDrawable = context.getResources().getDrawable(R.drawable.folder);
                }else if(viewMode == ViewMode.ENCODE){
                    iconDrawable = context.getResources().getDrawable(R.drawable.encode_lock);
                }
            }
            holder.iconView.setImageDrawable(iconDrawable);
        }
        
        
        String showName =list.get(position).getName();
        // Storage names replace the entry name only for folders outside document mode.
        if(showStorageNames && viewMode == ViewMode.FLODER){
	        	if(!Utils.isDocumentMode()){
		        	showName = Utils.getStorageName(list.get(position).getFile(), showName);
	        	}
        }
        
        if(viewMode == ViewMode.FLODER ){
        	holder.sizeView.setVisibility(View.VISIBLE);
            // In document mode the count comes straight from the media item; otherwise the folder
            // hint cache shows a cached hint or a loading text and computes the count in the
            // background.
            if(Utils.isDocumentMode() && list.get(position).getMediaItem() != null){
                holder.sizeView.setText(MessageFormat.format(KKApplication.getInstance().getResources().getString(R.string.floder_hint_file),list.get(position).getMediaItem().getFileCount()));
            }else if(file != null){
                FolderHintCache.getInstance().showHint(file.getAbsolutePath(), holder.sizeView, parentView);
            }
        }else{
        	holder.sizeView.setVisibility(View.GONE);
        }

        holder.nameView.setText(showName);
        
        
        // Folders present in the top file cache are drawn bold in light blue; every other case
        // resets to normal black, needed because a recycled row may still carry the highlighted
        // style.
        if(viewMode == ViewMode.FLODER && list.get(position).getFile()!=null){
            
            if(TopFileCache.getInstance().contains(list.get(position).getFile())){
                holder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.nameView.setTextColor(context.getResources().getColor(android.R.color.holo_blue_light));
            }else{
                holder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                holder.nameView.setTextColor(context.getResources().getColor(android.R.color.black));
            }
        
        }else{
            holder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            holder.nameView.setTextColor(context.getResources().getColor(android.R.color.black));
        }

        return convertView;
    }
}
