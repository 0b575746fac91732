package com.lanlara.b2c.Media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Media_Record;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;

import java.util.List;

/**
 * The media of one questionnaire element. Photos and videos are added for the element through the
 * camera screen and removed with a hold; each change of the count is reported to the caller.
 * Read-only shows the media without either.
 */
public class Activity_MediaBrowser extends Activity {

	private static final String ELEMENT_ID = "browser_element_id";
	private static final String CLAIM_REF = "browser_claim_ref";
	private static final String READ_ONLY = "browser_read_only";

	public interface MediaBrowser_CallBack {
		void mediaCountChanged(int count);
	}

	/**
	 * Static like the other screens' launch values, so the newest launch sets them.
	 */
	private static ThemePack mThemePack;
	private static MediaBrowser_CallBack mCallBack;

	private int mElementId;
	private String mClaimRef;
	private MediaBrowser_ListAdapter mAdapter;
	private int mMediaCount;

	public static void launch(Context context, int elementId, String claimRef, ThemePack themePack, MediaBrowser_CallBack callBack, boolean readOnly) {
		mThemePack = themePack;
		mCallBack = callBack;
		Intent intent = new Intent(context, Activity_MediaBrowser.class);
		intent.putExtra(ELEMENT_ID, elementId);
		intent.putExtra(CLAIM_REF, claimRef);
		intent.putExtra(READ_ONLY, readOnly);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mElementId = getIntent().getIntExtra(ELEMENT_ID, -1);
		mClaimRef = getIntent().getStringExtra(CLAIM_REF);
		boolean readOnly = getIntent().getBooleanExtra(READ_ONLY, true);

		setContentView(R.layout.activity_mediabrowser);

		if (!readOnly) {
			LinearLayout commands = (LinearLayout) findViewById(R.id.mediaBrowserCommands);
			addCaptureButton(commands, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_PHOTO, "Add Photo", Capture.CaptureMode.STILL_PHOTO);
			addCaptureButton(commands, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_VIDEO, "Add Video", Capture.CaptureMode.MOVIE_FILE);
		}

		RecyclerView list = (RecyclerView) findViewById(R.id.mediaBrowserRecycler);
		list.setLayoutManager(new LinearLayoutManager(this));
		mAdapter = MediaBrowser_ListAdapter.createListAdaptor(this, mThemePack, new MediaBrowser_ListAdapter.MediaListCallback() {
			@Override
			public void mediaItemRemoved() {
				refresh();
			}
		}, readOnly);
		list.setAdapter(mAdapter);
		mMediaCount = new Db_Connector(this).getMediaRecordsForElement(mElementId).size();
	}

	private void addCaptureButton(LinearLayout commands, SVGButton.MENU_BUTTON_COMMANDS command, String label, final Capture.CaptureMode mode) {
		SVGButton button = new SVGButton(this, command, (int) (120 * mThemePack.mScale), mThemePack.mSVGButtonBack, 0);
		button.addLabel(label, mThemePack, 0.7f);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mThemePack.animateButtonView(v);
				Intent intent = new Intent(Activity_MediaBrowser.this, CaptureActivity.class);
				intent.putExtra(CaptureActivity.EXTRA_CAPTURE_MODE, mode.ordinal());
				intent.putExtra(CaptureActivity.EXTRA_CLAIMREF, mClaimRef);
				intent.putExtra(CaptureActivity.EXTRA_ELEMENT_ID, mElementId);
				startActivity(intent);
			}
		});
		commands.addView(button);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	private void refresh() {
		List<Media_Record> media = new Db_Connector(this).getMediaRecordsForElement(mElementId);
		mAdapter.setNewData(media);
		if (media.size() != mMediaCount) {
			mMediaCount = media.size();
			mCallBack.mediaCountChanged(mMediaCount);
		}
	}
}
