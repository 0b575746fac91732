/*
 * Feeds a RecyclerView with cards for stored media records, each showing a title, a description
 * and a thumbnail built in the background. Adapters are created through createListAdaptor, which
 * also sets the static theme pack, preview flag and removal callback that every view holder reads
 * when it is constructed, and makes sure the video thumbnail folder exists. onBindViewHolder tags
 * the card views with the record ID and starts a photo or video thumbnail task, which decodes a
 * cached thumbnail file when it is non-empty and otherwise generates and writes one. Tapping a
 * thumbnail opens Activity_MediaViewer; outside preview mode, long-pressing the remove button
 * deletes the item and notifies the callback.
 */
package com.lanlara.b2c.Media;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Media_Record;
import com.lanlara.b2c.Helpers.Helper_File_IO;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class MediaBrowser_ListAdapter extends RecyclerView.Adapter<MediaBrowser_ListAdapter.MediaViewHolder> {

	private List<Media_Record> mediaList;	
	private Activity mActivity;
	/**
	 * Fixed paths on external storage; createListAdaptor creates the video thumbnail folder, with
	 * its parents, when it is missing.
	 */
	public static final String PATH_MEDIA = "/sdcard/B2C/Media";
	public static final String PATH_VIDEOS = "/sdcard/B2C/Media/Videos";
	public static final String PATH_VIDEO_THUMBS = "/sdcard/B2C/Media/Videos/Thumbs";

	
    /**
     * Static, so every adapter shares the last values given to createListAdaptor; view holders
     * read them in their constructor.
     */
    private static MediaListCallback mCallBack; 
	private static boolean mPreviewMode;
	
    /**
     * Notified after a card's remove button has deleted an item, so the owner can refresh its
     * list.
     */
    public interface MediaListCallback {  
        void mediaItemRemoved();
    } 
	
	private static ThemePack mThemePack;
	
	/**
	 * Stores the shared settings before returning the new adapter, so view holders created for it
	 * see them.
	 */
	public static MediaBrowser_ListAdapter createListAdaptor(Activity activity, ThemePack themePack, MediaListCallback callback, boolean previewMode){

		File tmpVideoDir = new File(PATH_VIDEO_THUMBS);
		if (!tmpVideoDir.isDirectory()) {
    		tmpVideoDir.mkdirs();
    	}
		
		mPreviewMode = previewMode;
		mThemePack = themePack;
		mCallBack = callback;
		return new MediaBrowser_ListAdapter(activity);
	}

	
	private MediaBrowser_ListAdapter(Activity activity) {
		super();
		mActivity = activity;
	}

	
	/**
	 * Loads or builds the thumbnail for a video file off the UI thread and fades it into the
	 * card's image view; the view's tag is captured at construction for the recycling check in
	 * onPostExecute.
	 */
	private class getVideoThumb extends AsyncTask<Object, Object, Bitmap> {
		private ImageView mView;
		private String mVideoFileName;
		private Object mItemID;
		
		public getVideoThumb(ImageView thumbView, String videoFileName) {
			super();
			mView = thumbView;
			mVideoFileName = videoFileName;
			mItemID = thumbView.getTag();
		}
		
		@Override
		protected Bitmap doInBackground(Object... params) {
	        try {	
	        		// The thumbnail sits beside the video under the same name with the thumbnail
	        		// extension; only a dot-prefixed extension match is replaced.
	        		String videoThumbFileName = mVideoFileName.replace("." + MediaItem.FILE_EXTENSION_VIDEO, "." + MediaItem.FILE_EXTENSION_VIDEO_THUMBNAIL);
	        		File f = new File(videoThumbFileName);
	        		// length() is 0 both for a missing file and for an empty one, so either case
	        		// regenerates the thumbnail; a non-empty file is decoded as the cache.
	        		if (f.length() == 0) {
	        			Bitmap bmThumbnail;
	        			// The empty file is created before the thumbnail is generated. If
	        			// generation fails, it stays behind as an empty file, and the next load
	        			// tries again.
	        			f.createNewFile();

	        			// MINI_KIND: 512 x 384, or MICRO_KIND as 96 x 96
	        			bmThumbnail = ThumbnailUtils.createVideoThumbnail(mVideoFileName, MediaStore.Video.Thumbnails.MINI_KIND);
	        			if (bmThumbnail == null)
	        				return null;

	        			FileOutputStream stream = new FileOutputStream(f);
	        			// Written as JPEG at quality 50; the bitmap already in memory is returned
	        			// rather than decoded again.
	        			bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 50 , stream);
	        			stream.flush();
	        			stream.close();
	        			return bmThumbnail;
	        		}
	        		return BitmapFactory.decodeFile(videoThumbFileName);
	        }
	        catch(Exception ex) {
	            ex.printStackTrace();
	        }
	        return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A card recycled for another item since keeps that item's thumbnail.
			if (!mItemID.equals(mView.getTag()))
				return;
            mView.setImageBitmap(bitmap);
	        mView.setAlpha(0f);
	        // Fades the thumbnail in from transparent over 500 ms.
	        mView.animate().alpha(1f).alphaBy(1f).setDuration(500).setInterpolator(new DecelerateInterpolator()).start();

		}
		
	}
	
	/**
	 * Same cache-or-generate flow as the video task, but the thumbnail is scaled down from the
	 * decoded full-size photo.
	 */
	private class getPhotoThumb extends AsyncTask<Object, Object, Bitmap> {
		private ImageView mView;
		private String mPhotoFileName;
		private Object mItemID;
		
		public getPhotoThumb(ImageView thumbView, String photoFileName) {
			super();
			mView = thumbView;
			mPhotoFileName = photoFileName;
			mItemID = thumbView.getTag();
		}
		
		@Override
		protected Bitmap doInBackground(Object... params) {
	        try {	
	        		String thumbFileName = mPhotoFileName.replace("." + MediaItem.FILE_EXTENSION_PHOTO, "." + MediaItem.FILE_EXTENSION_PHOTO_THUMBNAIL);
	        		File f = new File(thumbFileName);
	        		if (f.length() == 0) {
	        			f.createNewFile();
	        			Bitmap fullSizeBMP = BitmapFactory
									.decodeFile(mPhotoFileName);
	        			// Centre-cropped to 512 x 384 (16 x 32 by 12 x 32), a 4:3 size in line
	        			// with the video MINI_KIND thumbnails.
	        			Bitmap bmThumbnail = ThumbnailUtils.extractThumbnail(fullSizeBMP, 16 * 32, 12 * 32);  	        			
	        			if (bmThumbnail == null)
	        				return null;
	        			FileOutputStream stream = new FileOutputStream(f);
	        			bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 50 , stream);
	        			stream.flush();
	        			stream.close();
	        			return bmThumbnail;
	        		}
	        		return BitmapFactory.decodeFile(thumbFileName);
	        }
	        catch(Exception ex) {
	            ex.printStackTrace();
	        }
	        return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A card recycled for another item since keeps that item's thumbnail.
			if (!mItemID.equals(mView.getTag()))
				return;
            mView.setImageBitmap(bitmap);
	        mView.setAlpha(0f);
	        mView.animate().alpha(1f).alphaBy(1f).setDuration(500).setInterpolator(new DecelerateInterpolator()).start();
		}
		
	}
	/**
	 * Replaces the list and redraws every card; a null list shows no items.
	 */
	public void setNewData(List<Media_Record> newMediaList) {
		this.mediaList = newMediaList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemCount() {
		return (mediaList == null) ? 0 : mediaList.size();
	}

	@Override
	public void onBindViewHolder(final MediaViewHolder customViewHolder, final int i) {
		
		// Positions past the end of the current list are skipped, leaving the card as it was last
		// bound.
		if (i < mediaList.size()) {
			
			customViewHolder.vTitle.setText(mediaList.get(i).getTitle());
			customViewHolder.vDescription.setText(mediaList.get(i).getDescription());
			
			// Store ID for Removal
			if (!mPreviewMode) {
				customViewHolder.vRemoveButton.setTag(mediaList.get(i).getID());
			}
			// Store ID for Preview
			customViewHolder.vThumbImage.setTag(mediaList.get(i).getID());
			customViewHolder.vContainer.setTag(mediaList.get(i).getID());
			
			// Start Executing Bitmap Generation Thread
			switch (mediaList.get(i).getMediaType()) {
			case 0: {
				// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool
				// is used to build several thumbnails in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {					
					new getPhotoThumb(customViewHolder.vThumbImage, mediaList.get(i).getFilename()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
				}
				else {
					new getPhotoThumb(customViewHolder.vThumbImage, mediaList.get(i).getFilename()).execute(0);
				}
				break;
			}
			case 1: {				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new getVideoThumb(customViewHolder.vThumbImage, mediaList.get(i).getFilename()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
				}
				else {
					new getVideoThumb(customViewHolder.vThumbImage, mediaList.get(i).getFilename()).execute(0);
				}				
				break;
			}
			// Other media types start no thumbnail task.
			default: {
				break;
			}
			}
		}
	}

	@Override
	public MediaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View mediaContainer = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_media, viewGroup, false);
		return new MediaViewHolder(mediaContainer);
	}

	/**
	 * Holds one card's views and styles them once from the static theme pack; paddings use the
	 * margin halved or quartered by shifts, e.g. a margin of 20 gives 10 and 5 px.
	 */
	public class MediaViewHolder extends RecyclerView.ViewHolder {
		protected View vContainer;
		protected TextView vTitle;
		protected TextView vDescription;
		protected ImageView vThumbImage;
		protected FrameLayout vRemoveFrame;
		protected SVGButton vRemoveButton;
		
		public MediaViewHolder(View v) {
			super(v);
			
			vContainer = v.findViewById(R.id.detailsContainer);
			vTitle =  (TextView) v.findViewById(R.id.txtTitle);
			vDescription = (TextView) v.findViewById(R.id.txtDescription);
			vThumbImage = (ImageView) v.findViewById(R.id.cardImage);
			vRemoveFrame = (FrameLayout) v.findViewById(R.id.frame_btnRemove);
			
			
			vTitle.setBackgroundColor(mThemePack.mThemeColour);
			vTitle.setPadding(0, 0, mThemePack.mElementMargin >> 1, mThemePack.mElementMargin >> 1);

			vDescription.setBackgroundColor(mThemePack.mThemeColour);
			vDescription.setPadding(0, mThemePack.mElementMargin >> 2, mThemePack.mElementMargin >> 1, 0);
			
			vContainer.setPadding(mThemePack.mElementMargin >> 1, mThemePack.mElementMargin >> 1, mThemePack.mElementMargin >> 1, mThemePack.mElementMargin >> 1);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin);
			vContainer.setLayoutParams(params);
			vTitle.setTypeface(mThemePack.mTypeFace);
			vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);

			vDescription.setTypeface(mThemePack.mTypeFace);
			vDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
			
			vContainer.setBackgroundColor(mThemePack.mThemeColourDark);
			
			// Preview mode creates no remove button, so vRemoveButton stays null and
			// onBindViewHolder skips tagging it.
			if (!mPreviewMode) {			
				// Button size is 88 px times the theme scale.
				vRemoveButton = new SVGButton(vContainer.getContext(), SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_PHOTO, (int)(88f * mThemePack.mScale), mThemePack.mSVGButtonBack, 0);
				vRemoveButton.addLabel("REMOVE\n(Hold)", mThemePack, 0.5f);
				vRemoveFrame.addView(vRemoveButton);
				vRemoveFrame.setPadding(0, mThemePack.mElementMargin >> 1, mThemePack.mElementMargin >> 1, 0);

				// A long press plays the theme's button animation, then deletes the tagged item's
				// media file and database record and calls the removal callback; with no tag it
				// returns false and the press is not consumed.
				vRemoveButton.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
				        v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
				        v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                	
				        v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
				        	.alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
				        	.setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
				        	.setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();

				        Db_Connector tmpDB = new Db_Connector(v.getContext());
				        tmpDB.open();

						if (v.getTag() == null) {
							return false;
						}
						
						int mediaItemID = (Integer)v.getTag();	
				        
						Cursor mediaRecord = tmpDB.getMediaItem(mediaItemID);
							
						if (mediaRecord.moveToFirst()) {
							
							// Only the file named in the record is deleted here, before the record
							// itself is removed.
							Helper_File_IO.deleteFile(mediaRecord.getString(mediaRecord.getColumnIndex("media_filename")));
							tmpDB.removeMediaItem(mediaItemID);
						}
						mediaRecord.close();
						tmpDB.close();
						mCallBack.mediaItemRemoved();
						return true;
					    }
				});
			}

			vThumbImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The thumbnail's tag, set in onBindViewHolder, is the record ID the viewer
					// looks up.
					Activity_MediaViewer.launch(mActivity, v, (Integer)v.getTag());					
				}
			});
		}
	}
}
