/*
 * Binds lists of Media_Record to cards for the submission screen. setNewData replaces the list and
 * redraws. Each card's checkbox writes the tick into its record and passes the record id to the
 * callback, and thumbnails load on the AsyncTask thread pool. The holder builds the checkbox, and
 * the Remove button where allowed, once per card view; binding then points them at the current
 * record. Removal deletes the files and the row and leaves the refresh to the callback.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Media_Record;
import com.lanlara.b2c.Helpers.Helper_File_IO;
import com.lanlara.b2c.Media.Activity_MediaViewer;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;

import java.util.List;

/**
 * Cards of the claim's media with a tick for upload. A tap on the thumbnail opens the media
 * viewer; where removal is allowed, a hold on Remove deletes the media, its metadata, its
 * thumbnail and its row. Records with a negative media type have no media to show.
 */
public class SelectMediaUpload_ListAdapter extends RecyclerView.Adapter<SelectMediaUpload_ListAdapter.CardViewHolder> {

    /**
     * mediaItemRemoved follows a deletion; mediaItemSelected gets the record's ID and its new tick
     * state.
     */
    public interface MediaListCallback {
        void mediaItemRemoved();
        void mediaItemSelected(int id, boolean bChecked);
    }

    private final Activity mActivity;
    private final ThemePack mThemePack;
    private final MediaListCallback mCallback;
    /**
     * When false, cards get no Remove button and vRemoveButton stays null.
     */
    private final boolean mAllowRemove;
    /**
     * Null until setNewData; until then the adapter shows no cards.
     */
    private List<Media_Record> mRecords;

    /**
     * Protected so the questionnaire adapter can extend this one.
     */
    protected SelectMediaUpload_ListAdapter(Activity activity, ThemePack themePack, MediaListCallback callback, boolean allowRemove) {
        mActivity = activity;
        mThemePack = themePack;
        mCallback = callback;
        mAllowRemove = allowRemove;
    }

    /**
     * The viewer is opened from launchActivity.
     */
    public static SelectMediaUpload_ListAdapter createListAdaptor(Activity activity, Activity launchActivity, ThemePack themePack, MediaListCallback callback, boolean allowRemove) {
        return new SelectMediaUpload_ListAdapter(launchActivity, themePack, callback, allowRemove);
    }

    public void setNewData(List<Media_Record> records) {
        mRecords = records;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mRecords == null ? 0 : mRecords.size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_media, parent, false));
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {
        final Media_Record record = mRecords.get(position);
        holder.vTitle.setText(record.getTitle());
        holder.vDescription.setText(record.getDescription());
        // The listener is cleared before setChecked because a recycled holder still has the
        // previous record's listener, which would otherwise fire with the old record.
        holder.vUpload.setOnCheckedChangeListener(null);
        holder.vUpload.setChecked(record.getUploadSelected());
        holder.vUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                record.setUploadSelected(isChecked);
                mCallback.mediaItemSelected(record.getID(), isChecked);
            }
        });
        // Remove reads its record from this tag at hold time, so every bind must update the tag.
        if (holder.vRemoveButton != null)
            holder.vRemoveButton.setTag(record);
        // Clearing the image keeps a recycled card from showing the last record's thumbnail while
        // the new one loads.
        holder.vThumbImage.setImageBitmap(null);
        holder.vThumbImage.setTag(record.getID());
        // Records with a negative media type, as the questionnaire cards use, get no thumbnail
        // task.
        if (record.getMediaType() >= 0)
            new ThumbnailTask(holder.vThumbImage, record.getFilename()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads one thumbnail off the main thread and sets it on the view it was given; a null result
     * leaves the view empty.
     */
    private static class ThumbnailTask extends AsyncTask<Object, Object, Bitmap> {
        private final ImageView mView;
        private final String mFilename;

        ThumbnailTask(ImageView view, String filename) {
            mView = view;
            mFilename = filename;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            MediaItem item = MediaItem.newInstance(mView.getContext(), mFilename);
            return item == null ? null : item.getThumbnail();
        }

        @Override
        protected void onPostExecute(Bitmap thumbnail) {
            mView.setImageBitmap(thumbnail);
        }
    }

    /**
     * Styling and listeners are set once per view here; onBindViewHolder changes only content and
     * tags.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {
        protected TextView vTitle;
        protected TextView vDescription;
        protected ImageView vThumbImage;
        protected CheckBox vUpload;
        protected SVGButton vRemoveButton;

        public CardViewHolder(View v) {
            super(v);
            LinearLayout container = (LinearLayout) v.findViewById(R.id.detailsContainer);
            vTitle = (TextView) v.findViewById(R.id.txtTitle);
            vDescription = (TextView) v.findViewById(R.id.txtDescription);
            vThumbImage = (ImageView) v.findViewById(R.id.cardImage);

            container.setBackgroundColor(mThemePack.mThemeColourDark);
            // Half the theme margin on each side; a margin of 24 gives 12.
            container.setPadding(mThemePack.mElementMargin >> 1, mThemePack.mElementMargin >> 1, mThemePack.mElementMargin >> 1, mThemePack.mElementMargin >> 1);
            vTitle.setTypeface(mThemePack.mTypeFace);
            vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
            vDescription.setTypeface(mThemePack.mTypeFace);
            vDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);

            // The checkbox is made in code and appended to the details container.
            vUpload = new CheckBox(v.getContext());
            vUpload.setText("Upload");
            vUpload.setTextColor(mThemePack.mTextColourLight);
            vUpload.setTypeface(mThemePack.mTypeFace);
            container.addView(vUpload);

            vThumbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The record is looked up by the card's current position at click time.
                    Media_Record record = mRecords.get(getAdapterPosition());
                    if (record.getMediaType() >= 0)
                        Activity_MediaViewer.launch(mActivity, view, record.getID());
                }
            });

            if (mAllowRemove) {
                // Button size is 88 scaled by the theme; a scale of 1.5 gives 132.
                vRemoveButton = new SVGButton(v.getContext(), SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_PHOTO, (int) (88f * mThemePack.mScale), mThemePack.mSVGButtonBack, 0);
                vRemoveButton.addLabel("REMOVE\n(Hold)", mThemePack, 0.5f);
                ((FrameLayout) v.findViewById(R.id.frame_btnRemove)).addView(vRemoveButton);
                vRemoveButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        mThemePack.animateButtonView(view);
                        // Returning true consumes the hold.
                        removeMedia(view, (Media_Record) view.getTag());
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Deletes the media file, its metadata file and the thumbnail of the matching kind, then the
     * database row. deleteFile skips a null or absent path, so missing files don't stop the rest.
     * The adapter's list is not changed here; the callback must refresh it.
     */
    private void removeMedia(View view, Media_Record record) {
        String filename = record.getFilename();
        // Video is judged by extension alone, and that choice picks which thumbnail extension is
        // deleted.
        boolean video = MediaItem.FILE_EXTENSION_VIDEO.equals(MediaItem.getExtension(filename));
        Helper_File_IO.deleteFile(filename);
        Helper_File_IO.deleteFile(MediaItem.changeFilenameExtension(filename, MediaItem.FILE_EXTENSION_METADATA));
        Helper_File_IO.deleteFile(MediaItem.changeFilenameExtension(filename, video ? MediaItem.FILE_EXTENSION_VIDEO_THUMBNAIL : MediaItem.FILE_EXTENSION_PHOTO_THUMBNAIL));

        Db_Connector db = new Db_Connector(view.getContext());
        db.open();
        db.removeMediaItem(record.getID());
        db.close();
        mCallback.mediaItemRemoved();
    }
}
