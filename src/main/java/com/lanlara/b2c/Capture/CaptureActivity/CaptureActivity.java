/*
 * Runs the camera screen: it captures a still photo or records an MPEG-4 video for a claim
 * reference, writes a JSON metadata file beside the media, and inserts a row into the media table.
 * onCreate reads the mode, claim reference and element id from the intent, checks storage, builds
 * the preview and a command bar whose buttons all share one click listener, and creates a location
 * manager that starts recording fixes once it connects. The capture button goes to takePhoto, or
 * to startRecording or stopRecording depending on whether mRecorder is set; a non-null mRecorder
 * also locks the flip and quality buttons. Both capture paths end in storeMedia, which reads
 * mQuality and the latest fix at save time. onResume and onPause start and stop the preview and
 * the location manager, and onPause first ends any recording.
 */
package com.lanlara.b2c.Capture.CaptureActivity;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.Capture.CaptureActivity.location.LanlaRaLocationManager;
import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Capture.media.Storage;
import com.lanlara.b2c.Capture.secure.Settings;
import com.lanlara.b2c.Capture.util.AppBundle;
import com.lanlara.b2c.Capture.util.Image;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.CameraPreview;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The camera screen. It takes a photo or records a video for the claim (and, from the media
 * browser, for one questionnaire element), storing the file in the media library with its metadata
 * file and its media row. The mode arrives as the ordinal of Capture.CaptureMode.
 */
public class CaptureActivity extends Activity {

	/**
	 * Intent extra keys. The mode extra carries a Capture.CaptureMode ordinal, and a missing
	 * element id becomes -1, which matches the media table's default for element_id.
	 */
	public static final String EXTRA_CAPTURE_MODE = "com.lanlara.CAPTURE_MODE";
	public static final String EXTRA_CLAIMREF = "com.lanlara.CLAIMREF";
	public static final String EXTRA_ELEMENT_ID = "com.lanlara.ELEMENT_ID";

	/**
	 * Photo widths per quality; High keeps the camera's own size.
	 */
	private static final String[] QUALITY_NAMES = {"Low", "Medium", "High"};
	/**
	 * Indexed in parallel with QUALITY_NAMES by mQuality; a width of 0 means the photo is not
	 * scaled down.
	 */
	private static final int[] QUALITY_WIDTHS = {640, 1280, 0};

	/**
	 * Formats the capture time for the media row's description as day-month-year with 24-hour
	 * time.
	 */
	private static final SimpleDateFormat mDescriptionFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	private Capture.CaptureMode mMode;
	private String mClaimRef;
	private int mElementId;
	private ThemePack mThemePack;
	private CameraPreview mPreview;
	private LanlaRaLocationManager mLocationManager;
	private MediaRecorder mRecorder;
	/**
	 * Set when recording starts and read when it stops, so the stored video keeps the name and
	 * start time chosen at the start.
	 */
	private String mVideoFilename;
	private Date mVideoStart;
	/**
	 * Index into both quality arrays, starting at Medium; its name is also written to the metadata
	 * as the resolution.
	 */
	private int mQuality = 1;
	/**
	 * Kept so the label can switch between Record and Stop; the other buttons are reached through
	 * the click listener's view argument.
	 */
	private SVGButton mCaptureButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The extra must be a valid CaptureMode ordinal; when it is absent the screen takes still
		// photos.
		mMode = Capture.CaptureMode.values()[getIntent().getIntExtra(EXTRA_CAPTURE_MODE, Capture.CaptureMode.STILL_PHOTO.ordinal())];
		// Must be set, because newFilename calls replace on it and storeMedia writes it into both
		// the metadata and the media row.
		mClaimRef = getIntent().getStringExtra(EXTRA_CLAIMREF);
		mElementId = getIntent().getIntExtra(EXTRA_ELEMENT_ID, -1);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		boolean landscape = metrics.widthPixels > metrics.heightPixels;
		// The theme scale is the longer screen side relative to 1280 px, so a 1920x1080 screen
		// gives 1.5.
		mThemePack = new ThemeManager(this, landscape, Math.max(metrics.widthPixels, metrics.heightPixels) / 1280f).getCurrentThemePack();

		// Leaves before any view, preview or location manager is created, when there is no free
		// space or the media library folder fails its check.
		if (Storage.getAvailableBytes() == 0 || MediaItem.verifyMediaLibraryFolder(this) != MediaItem.MEDIA_LIBRARY_OK) {
			StaticPopups.showToastMessage("Storage not available.", this, mThemePack, Toast.LENGTH_LONG);
			finish();
			return;
		}

		setContentView(R.layout.activity_capture);

		mPreview = new CameraPreview(this, false, metrics.widthPixels);
		((FrameLayout) findViewById(R.id.previewFrame)).addView(mPreview);

		AppBundle bundle = AppBundle.sharedAppBundle(this);
		TextView topLabel = (TextView) findViewById(R.id.txtTopLabel);
		topLabel.setText(bundle.getTopLabel(mMode));
		topLabel.setTypeface(mThemePack.mTypeFace);
		topLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
		topLabel.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

		LinearLayout commandBar = (LinearLayout) findViewById(R.id.commandBar);
		// The first button's label depends on the mode; the capture handler later switches it
		// between Record and Stop.
		mCaptureButton = addCommand(commandBar, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_CAPTURE, mMode == Capture.CaptureMode.STILL_PHOTO ? "Capture" : "Record");
		addCommand(commandBar, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_FLASH, "Flash Off");
		addCommand(commandBar, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_FLIP, "Back Camera");
		addCommand(commandBar, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_QUALITY, QUALITY_NAMES[mQuality]);

		// Once the client connects, recording starts with no change listener, because storeMedia
		// only needs the latest fix. Play Services errors are ignored, so getLocation stays null
		// and no coordinates are stored.
		mLocationManager = new LanlaRaLocationManager(this, new LanlaRaLocationManager.LocationManagerListener() {
			@Override
			public void onGooglePlayServicesError(int errorCode) {
			}

			@Override
			public void onConnected() {
				mLocationManager.startRecordingLocations(null);
			}
		}, bundle.getLocationUpdateInterval(mMode), bundle.getLocationUpdateDistance(mMode));
	}

	private SVGButton addCommand(LinearLayout commandBar, SVGButton.MENU_BUTTON_COMMANDS command, String label) {
		// Buttons are 120 px at theme scale 1 and grow with the screen.
		SVGButton button = new SVGButton(this, command, (int) (120 * mThemePack.mScale), mThemePack.mSVGButtonBack, 0);
		button.addLabel(label, mThemePack, 0.7f);
		button.setOnClickListener(mCommandListener);
		commandBar.addView(button);
		return button;
	}

	private final View.OnClickListener mCommandListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mThemePack.animateButtonView(v);
			SVGButton button = (SVGButton) v;
			switch (button.getCommand()) {
				// For video, the presence of mRecorder decides whether this press starts or stops
				// the recording.
				case SVG_BUTTON_COMMAND_CAPTURE:
					if (mMode == Capture.CaptureMode.STILL_PHOTO)
						takePhoto();
					else if (mRecorder == null)
						startRecording();
					else
						stopRecording();
					break;
				case SVG_BUTTON_COMMAND_FLASH:
					// The label follows the boolean that toggleFlash returns.
					button.changeLabel(mPreview.toggleFlash() ? "Flash On" : "Flash Off");
					break;
				case SVG_BUTTON_COMMAND_FLIP:
					// Flipping and quality changes are ignored while recording: the recorder holds
					// the unlocked camera, and the quality stored with the video stays the one in
					// effect when recording began.
					if (mRecorder == null)
						button.changeLabel(mPreview.switchCameras() ? "Front Camera" : "Back Camera");
					break;
				case SVG_BUTTON_COMMAND_QUALITY:
					if (mRecorder == null) {
						// Cycles Medium, High, Low, Medium: (1+1)%3 = 2, then (2+1)%3 = 0.
						mQuality = (mQuality + 1) % QUALITY_NAMES.length;
						button.changeLabel(QUALITY_NAMES[mQuality]);
					}
					break;
			}
		}
	};

	/**
	 * The photo is stored as a plain JPEG, scaled down to the quality's width.
	 */
	private void takePhoto() {
		Camera camera = mPreview.getCamera();
		// With no open camera the press does nothing.
		if (camera == null)
			return;
		// Taken at the press, so the filename and start time reflect the shutter, not the later
		// callback.
		final Date taken = new Date();
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// The camera stops its preview after takePicture, so the preview is restarted
				// before the slower decode and save.
				camera.startPreview();
				Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (photo == null) {
					StaticPopups.showToastMessage("Capture failed.", CaptureActivity.this, mThemePack, Toast.LENGTH_LONG);
					return;
				}
				// With Medium, a 4000x3000 photo is resized to width 1280 and height
				// 3000*1280/4000 = 960. A photo already 1280 wide or narrower, or any photo at
				// High, is kept as it is.
				int width = QUALITY_WIDTHS[mQuality];
				if (width > 0 && photo.getWidth() > width)
					photo = Image.getResizedBitmap(photo, photo.getHeight() * width / photo.getWidth(), width);

				String filename = newFilename(taken, MediaItem.MediaItemType.Photo);
				try {
					FileOutputStream out = new FileOutputStream(filename);
					photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
				} catch (IOException e) {
					StaticPopups.showToastMessage("Capture failed.", CaptureActivity.this, mThemePack, Toast.LENGTH_LONG);
					return;
				}
				// Must come after the file is written, because MetaData.save writes nothing unless
				// a photo or video file of the same name exists.
				storeMedia(filename, MediaItem.MediaItemType.Photo, taken);
			}
		});
	}

	private void startRecording() {
		Camera camera = mPreview.getCamera();
		if (camera == null)
			return;
		mVideoStart = new Date();
		mVideoFilename = newFilename(mVideoStart, MediaItem.MediaItemType.Video);
		// The camera must be unlocked before MediaRecorder.setCamera; releaseRecorder locks it
		// again. The setter order that follows (sources, then format, then encoders and output) is
		// the order MediaRecorder requires.
		camera.unlock();
		mRecorder = new MediaRecorder();
		mRecorder.setCamera(camera);
		mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mRecorder.setOutputFile(mVideoFilename);
		mRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
		try {
			mRecorder.prepare();
			mRecorder.start();
			// The label changes only once start has succeeded.
			mCaptureButton.changeLabel("Stop");
		} catch (IOException | RuntimeException e) {
			// On failure the recorder is released and cleared, so the next press tries to start
			// again.
			releaseRecorder();
			StaticPopups.showToastMessage("Recording failed.", this, mThemePack, Toast.LENGTH_LONG);
		}
	}

	private void stopRecording() {
		mRecorder.stop();
		releaseRecorder();
		mCaptureButton.changeLabel("Record");
		// Stored only after stop, so the MPEG-4 file is finished before its metadata and row are
		// written.
		storeMedia(mVideoFilename, MediaItem.MediaItemType.Video, mVideoStart);
	}

	private void releaseRecorder() {
		mRecorder.release();
		// Clearing the field ends the recording state that the capture, flip and quality handlers
		// check.
		mRecorder = null;
		// Gives the camera back to this process so the preview can use it again.
		mPreview.getCamera().lock();
	}

	/**
	 * A name in the media library under MediaItem's naming, a second later while one is taken.
	 */
	private String newFilename(Date date, MediaItem.MediaItemType type) {
		String filename;
		long time = date.getTime();
		do {
			// Dashes in the claim reference become underscores. If the name for a time already
			// exists, the loop tries one second later, so two photos taken in the same second get
			// names for t and t+1 s.
			filename = MediaItem.getFilename(this, mClaimRef.replace('-', '_'), new Date(time), type);
			time += 1000;
		} while (new File(filename).exists());
		return filename;
	}

	private void storeMedia(String filename, MediaItem.MediaItemType type, Date taken) {
		MetaData metaData = new MetaData(this);
		// Loads any existing details for this media file, or starts empty, and sets the metadata
		// filename that save writes to.
		metaData.loadMetaDataForMedia(filename);
		metaData.setCaseNumber(mClaimRef);
		metaData.setAuthor(Settings.getLoggedInUser(this));
		metaData.setStartTime(taken);
		metaData.setResolutionString(QUALITY_NAMES[mQuality]);
		// Null until the location manager has had a fix; the coordinates are then left out.
		Location location = mLocationManager.getLocation();
		if (location != null)
			metaData.setLocation(location.getLatitude(), location.getLongitude());
		metaData.save();

		String title = type == MediaItem.MediaItemType.Photo ? "Photo" : "Video";
		ContentValues values = new ContentValues();
		values.put("claim_ref", mClaimRef);
		values.put("element_id", mElementId);
		values.put("media_filename", filename);
		// Photo is stored as 0 and video as 1.
		values.put("media_type", type == MediaItem.MediaItemType.Photo ? 0 : 1);
		values.put("media_title", title);
		values.put("media_description", mDescriptionFormat.format(taken));
		Db_Connector db = new Db_Connector(this);
		db.open();
		db.insertNewMedia(values);
		db.close();

		StaticPopups.showToastMessage(title + " saved.", this, mThemePack, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the camera preview and reconnects the location client each time the screen
		// returns.
		mPreview.resume();
		mLocationManager.start();
	}

	@Override
	protected void onPause() {
		// A running recording is stopped and stored before the preview is paused.
		if (mRecorder != null)
			stopRecording();
		mPreview.pause();
		mLocationManager.stop();
		super.onPause();
	}
}
