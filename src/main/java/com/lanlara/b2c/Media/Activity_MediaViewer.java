/*
 * Shows one stored media item, a photo or a video, full screen, with an editable comment field and
 * a delete command. launch() starts it with a shared-element transition and passes the item's
 * database ID as an intent extra. onCreate looks the record up, loads the file into the image or
 * video view and reads the item's metadata, holding the enter transition until that is done.
 * onResume styles the comment and delete views from the shared theme pack and fills in the stored
 * comment, and onPause writes the edited comment back to the metadata. Confirming deletion removes
 * the item's files and database record and closes the screen.
 */
package com.lanlara.b2c.Media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Helpers.Helper_File_IO;
import com.lanlara.b2c.Helpers.YesNo_Dialog;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTCBase;
import com.lanlara.b2c.Theme.ThemeManager;

public class Activity_MediaViewer extends Activity {
	
	/**
	 * Intent extra key shared by launch(), which writes the item ID, and onCreate, which reads it
	 * back with a default of 0.
	 */
	private static final String MEDIA_ID = "save_media_id";
	
	/**
	 * True when the display was wider than tall at creation; passed to ThemeManager and not
	 * updated afterwards by this class.
	 */
	private boolean mLandscape;
	
	private ThemeManager mThemeManager;

	private MetaData mMetaData;
	/**
	 * Path of the metadata file, derived in onCreate from the media file name by swapping the
	 * photo extension for the metadata extension.
	 */
	private String mMetadataFilename;
	private TextView mCommandRemove;
	private EditText mComments;
	
	/**
	 * Static, so they are shared by every instance of this activity; each onCreate overwrites them
	 * with its own views.
	 */
	private static RelativeLayout vContainer;
	private static ImageView vPhotoView; 
	private static VideoView vVideoView; 
	
	private Context mMasterContext;
	
	/**
	 * Static cursor for the looked-up record; it is only read inside onCreate and closed there.
	 */
	private static Cursor cursorVideo;
	
	/**
	 * Ratio of the longer screen side to 1280 px in either orientation, e.g. 1920 / 1280 = 1.5 on
	 * a 1920 x 1080 display.
	 */
	private float mScale;
	
	/**
	 * Full path from the record's media_filename column; the metadata and thumbnail paths used on
	 * delete are derived from it.
	 */
	private String mMediaFileName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// Holds back the shared-element transition started by launch() until the media is in
		// place at the end of onCreate.
		ActivityCompat.postponeEnterTransition(this);
		// Window features have to be requested before setContentView, which is why these calls
		// come before any layout is set; requesting them later throws.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

		mMasterContext = this;
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenWidth = 0;
		// The longer side is taken whichever way the device is held, so the scale comes out the
		// same in portrait and landscape.
		if (metrics.widthPixels > metrics.heightPixels) {
			mLandscape = true;
			screenWidth = metrics.widthPixels;
		}
		else { 
			mLandscape = false;
			screenWidth = metrics.heightPixels;
		}
		mScale = screenWidth / 1280f;
		mThemeManager = new ThemeManager(this, mLandscape, mScale);
		// Publishes the theme pack through a static field on Activity_WebRTCBase; the delete
		// handler, the confirmation dialog and onResume all read it from there.
		Activity_WebRTCBase.mThemePack = mThemeManager.getCurrentThemePack();

		
		Db_Connector dbConnector = new Db_Connector(this);
		
		dbConnector.open();
		// A missing extra yields ID 0.
		cursorVideo = dbConnector.getMediaItem(getIntent().getIntExtra(MEDIA_ID, 0));

		// No matching record: release the cursor and database and close before any layout is set.
		if (!cursorVideo.moveToFirst()) {
			cursorVideo.close();
			dbConnector.close();
			finish();
			return;
		}
		// A touch outside the activity's window bounds finishes it.
		setFinishOnTouchOutside(true);
		
		setContentView(R.layout.activity_mediaviewer);
		
		vContainer = (RelativeLayout)findViewById(R.id.mediaOuterContainer);
		vPhotoView = (ImageView)findViewById(R.id.mediaPhoto);
		vVideoView = (VideoView)findViewById(R.id.mediaVideo);
		
		// Read before the cursor is closed below; later code only uses this copy.
		mMediaFileName = cursorVideo.getString(cursorVideo.getColumnIndex("media_filename"));
		switch (cursorVideo.getInt(cursorVideo.getColumnIndex("media_type"))) {
			case 0: {
				//
				// Load Bitmap from file
				Bitmap photoBMP = BitmapFactory.decodeFile(mMediaFileName);
				vPhotoView.setImageBitmap(photoBMP);
				break;
			}
			// Type 1 is a video: the video view replaces the photo view, gets playback controls
			// anchored to it and starts playing as soon as the player is prepared.
			case 1: {
				vVideoView.setVisibility(View.VISIBLE);
				vPhotoView.setVisibility(View.GONE);
				vVideoView.setVideoPath(mMediaFileName);
				MediaController mediaController = new MediaController(mMasterContext);
				
				mediaController.setAnchorView(vVideoView);
				vVideoView.setMediaController(mediaController);
				vVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						vVideoView.start();
						
					}
				});				
				break;
			}
			// Any other media type closes the activity.
			default: {
				dbConnector.close();
				finish();
				break;
			}
			
		}
		mCommandRemove = (TextView)findViewById(R.id.commandRightButton);
		mCommandRemove.setText("Delete Media");
		// Tapping delete animates the button and asks for confirmation before anything is removed.
		mCommandRemove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Activity_WebRTCBase.mThemePack.animateButtonView(v);
				showRemoveConfirmationDialog();
			}
		});
		// The record has been fully read, so the cursor and connection are released here.
		cursorVideo.close();
		dbConnector.close();
		
		
		mMetadataFilename = mMediaFileName.replace(MediaItem.FILE_EXTENSION_PHOTO, MediaItem.FILE_EXTENSION_METADATA);
		
		mMetaData = new MetaData(this);
		// Loaded once here; onResume reads the comments from it and onPause writes them back.
		mMetaData.loadMetaDataForMedia(mMetadataFilename);

		// Releases the transition postponed at the start, now that the views hold the media.
		ActivityCompat.startPostponedEnterTransition(this);
	}
	
	
	/**
	 * On Yes, stops any playing video, deletes the media file with its metadata and thumbnail
	 * files, removes the database record by file name and closes the viewer. A null file name does
	 * nothing, and No leaves everything as it is.
	 */
	private void showRemoveConfirmationDialog() {
		new YesNo_Dialog(this, new YesNo_Dialog.YesNoListener() {
		
			@Override
			public void onYesClicked() {
				if (vVideoView.isPlaying()) {
					vVideoView.stopPlayback();
				}
				
				if (mMediaFileName != null) {
					String metadataFileName, thumbfileName;
					
					// Companion names come from swapping the extension: a name containing the
					// video extension gets the video metadata and thumbnail names, and any other
					// name is treated as a photo.
					if (mMediaFileName.contains(MediaItem.FILE_EXTENSION_VIDEO)) {
						metadataFileName = mMediaFileName.replace(MediaItem.FILE_EXTENSION_VIDEO, MediaItem.FILE_EXTENSION_METADATA);
						thumbfileName = mMediaFileName.replace(MediaItem.FILE_EXTENSION_VIDEO, MediaItem.FILE_EXTENSION_VIDEO_THUMBNAIL);

					}
					else {						
						metadataFileName = mMediaFileName.replace(MediaItem.FILE_EXTENSION_PHOTO, MediaItem.FILE_EXTENSION_METADATA);
						thumbfileName = mMediaFileName.replace(MediaItem.FILE_EXTENSION_PHOTO, MediaItem.FILE_EXTENSION_PHOTO_THUMBNAIL);
					}
					
			   		Helper_File_IO.deleteFile(mMediaFileName);
		    		Helper_File_IO.deleteFile(metadataFileName);
		    		Helper_File_IO.deleteFile(thumbfileName);
		    		
					Db_Connector tmpDb = new Db_Connector(mMasterContext);
					tmpDb.removeMediaItem_ByFilename(mMediaFileName);
	   		
					finish();
				}
			}
		
			@Override
			public void onNoClicked() {
			}
		}, Activity_WebRTCBase.mThemePack, 
		"Remove:",
		"Are you sure you wish to remove the media item?", 
		"Remove", "Cancel").show();
	}

	 @Override
	 public View onCreateView(String name, Context context, AttributeSet attrs) {
	 return super.onCreateView(name, context, attrs); 
	 }
	 
	 @Override
	 protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	 }
	 
	 
	 @Override
	 public void onEnterAnimationComplete() {
	 }
	 
	 
	 /**
	  * Starts the viewer for the given media ID with a scene transition that pairs transitionView
	  * with the viewer's shared element named cardTransition.
	  */
	 public static void launch(Activity activity, View transitionView, int mediaItemID) {
	  ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, 
	    "cardTransition");
	  Intent intent = new Intent(activity, Activity_MediaViewer.class);
	  
	  intent.putExtra(MEDIA_ID, mediaItemID);
	  
	  ActivityCompat.startActivity(activity, intent, options.toBundle());
	 }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	
	@Override
	public void onResume() {
	  super.onResume();
	  
	  // Looked up here rather than in onCreate; the theme styling below is reapplied every time
	  // the activity resumes.
	  mComments = (EditText)findViewById(R.id.commandBottomCenter);
	  mComments.setTextSize(TypedValue.COMPLEX_UNIT_PX, Activity_WebRTCBase.mThemePack.mFontSizeNormal);
	  mComments.setTextColor(Activity_WebRTCBase.mThemePack.mTextColourLight);
	  mComments.setTypeface(Activity_WebRTCBase.mThemePack.mTypeFace);
	  mComments.setPadding(
			  Activity_WebRTCBase.mThemePack.mElementPadding,
			  Activity_WebRTCBase.mThemePack.mElementPaddingSmall,
			  Activity_WebRTCBase.mThemePack.mElementPadding, 
			  Activity_WebRTCBase.mThemePack.mElementPaddingSmall);
	  
  	  // Delete button width is 240 px times the theme pack's scale, e.g. 360 px at a scale of 1.5.
  	  LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams((int) (240f * Activity_WebRTCBase.mThemePack.mScale), LinearLayout.LayoutParams.WRAP_CONTENT);
  	  layoutParamsButton.setMargins(
  			Activity_WebRTCBase.mThemePack.mElementMargin,
  			Activity_WebRTCBase.mThemePack.mElementMargin,
  			Activity_WebRTCBase.mThemePack.mElementMargin,
  			Activity_WebRTCBase.mThemePack.mElementMargin);

  	  LinearLayout.LayoutParams layoutParamsComments = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  	  layoutParamsComments.setMargins(
			Activity_WebRTCBase.mThemePack.mElementMargin,
			Activity_WebRTCBase.mThemePack.mElementMargin,
			Activity_WebRTCBase.mThemePack.mElementMargin,
			Activity_WebRTCBase.mThemePack.mElementMargin);
  	  mComments.setLayoutParams(layoutParamsComments);
  	  mComments.setBackgroundColor(Activity_WebRTCBase.mThemePack.mThemeColour);
  	  mComments.setVisibility(View.VISIBLE);
  	  
	  // An empty stored comment shows a hint instead, so the field holds no placeholder text that
	  // onPause would save.
	  if (mMetaData.getComments().length() > 0) {
		  mComments.setText(mMetaData.getComments());
	  }
	  else {
		  mComments.setHint("Tap to add comments");
	  }
	  
	  mCommandRemove.setTextSize(TypedValue.COMPLEX_UNIT_PX, Activity_WebRTCBase.mThemePack.mFontSizeNormal);
	  mCommandRemove.setTextColor(Activity_WebRTCBase.mThemePack.mTextColourLight);
	  mCommandRemove.setTypeface(Activity_WebRTCBase.mThemePack.mTypeFace);
	  mCommandRemove.setPadding(
			  Activity_WebRTCBase.mThemePack.mElementPadding,
			  Activity_WebRTCBase.mThemePack.mElementPaddingSmall,
			  Activity_WebRTCBase.mThemePack.mElementPadding, 
			  Activity_WebRTCBase.mThemePack.mElementPaddingSmall);
	  mCommandRemove.setLayoutParams(layoutParamsButton);
	  mCommandRemove.setBackgroundColor(Activity_WebRTCBase.mThemePack.mThemeColour);

	  
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // Saves the trimmed field text to the metadata file on every pause, so edits survive
	    // leaving the screen; an emptied field stores an empty comment.
	    mMetaData.setComments(mComments.getText().toString().trim());
	    mMetaData.save();
	     	    
	}

	@Override
	public void onRestart() {
	    super.onRestart();
	}
	
	
	
	@Override
	public void onBackPressed() {
	    // Stops and hides a playing video before the default back handling finishes the activity.
	    if ((vVideoView != null) && (vVideoView.isPlaying())) { 
	    	vVideoView.stopPlayback();
	    	vVideoView.setVisibility(View.INVISIBLE);
	    }
	    super.onBackPressed();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
	    }
	    else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
	    }
	  }

}
