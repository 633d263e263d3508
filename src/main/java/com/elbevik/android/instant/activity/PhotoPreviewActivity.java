/*
 * Full-screen preview of one content item, with an info list below it. launch packs the item's URL
 * and ids into an intent; onCreate builds the ContentItem from them and loads the picture.
 * onResume creates a fresh adapter, attaches a step listener and fills the list, which
 * populateInfo rebuilds whenever the item reports step 100. In review mode the screen shows
 * upload-now and upload-later buttons and a terms row whose click opens a terms overlay; back and
 * the home button close that overlay before leaving. onPause detaches the listener so no refresh
 * lands while paused.
 */
package com.elbevik.android.instant.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elbevik.android.instant.AlertDialogFragment;
import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.StepListener;
import com.elbevik.android.instant.release.Release;
import com.elbevik.android.instant.upload.ContentItem;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.Trace;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PhotoPreviewActivity extends ElbevikBaseActivity
{
    /**
     * Adapter that binds each InfoItem to a title/text row and reuses recycled row views; a row is
     * enabled and clickable only when its item carries a click listener.
     */
    final class InfoAdapter extends ArrayAdapter<InfoItem>
    {
        private PhotoPreviewActivity activity;

        @Override
        @Trace
        public final View getView(final int position, View view, ViewGroup parent)
        {
            if (view == null)
            {
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(R.layout.view_picture_info, parent, false);
            }

            if (view != null)
            {
                // Every part of the row is set on each call, a null listener included, because a
                // recycled view still holds the previous row's title, text, state and listener.
                TextView titleView = (TextView)view.findViewById(R.id.picture_info_title);
                TextView textView = (TextView)view.findViewById(R.id.picture_info_text);
                InfoItem infoItem = getItem(position);
                titleView.setText(infoItem.title);
                textView.setText(infoItem.text);

                if (infoItem.clickListener != null)
                {
                    view.setEnabled(true);
                    view.setClickable(true);
                }
                else
                {
                    view.setEnabled(false);
                    view.setClickable(false);
                }
                view.setOnClickListener(infoItem.clickListener);
                view.invalidate();
            }

            return view;
        }

        /**
         * Resource id 0 is passed because getView inflates its own layout.
         */
        public InfoAdapter(Context context, ArrayList<InfoItem> infoItems)
        {
            super(context, 0, infoItems);
            this.activity = PhotoPreviewActivity.this;
        }
    }

    /**
     * One info row; title may stay null when addInfoRow got no title, and a null clickListener
     * makes the row inert.
     */
    final class InfoItem
    {
        public View.OnClickListener clickListener;
        public String text;
        public String title;
    }


    /**
     * Refreshes the info list only when the item reports step 100. Every other step and all
     * failures are ignored.
     */
    final class UploadStateListener implements StepListener
    {
        private PhotoPreviewActivity activity;

        @Override
        public final void onStepDone(int step)
        {
            if (step == 100)
            {
                activity.populateInfo();
            }
        }

        @Override
        public final void onStepFailed(int code)
        {
        }


        /**
         * Private, so only this activity creates it; it captures the enclosing activity for
         * populateInfo.
         */
        private UploadStateListener()
        {
            activity = PhotoPreviewActivity.this;
        }
    }

    private InfoAdapter adapter;
    /**
     * Item being previewed, built in onCreate from the intent ids.
     */
    private ContentItem image;

    /** Set when the preview is shown for a review before the upload */
    private boolean reviewMode;

    /**
     * Terms overlay, looked up in onResume; handleBack and the home button test its visibility to
     * choose between closing it and leaving.
     */
    private ScrollView termsScrollView;

    /**
     * Tracks whether the info list is shown; toggleImageInfo flips it.
     */
    private boolean infoVisible = true;


    /**
     * Launches the image preview activity for a given image
     * @param activity the caller activity
     * @param contentItem the content item
     */
    @Trace
    public static void launch(Activity activity, ContentItem contentItem)
    {
        // Plain launches are never in review mode.
        launch(activity, contentItem, false);
    }


    /**
     * Launches the image preview activity for a given image
     * @param activity the caller activity
     * @param contentItem the content item
     * @param reviewBeforeUpload if true the preview is launched for the review wizard
     */
    @Trace
    public static void launch(Activity activity, ContentItem contentItem, boolean reviewBeforeUpload)
    {
        // Launching from a preview does nothing, so previews never stack on one another.
        if (!(activity instanceof PhotoPreviewActivity))
        {
            Intent intent = new Intent(activity, PhotoPreviewActivity.class);
            // The URL only feeds the picture load; the ids let onCreate rebuild the item, and a
            // zero id reads as absent there.
            intent.putExtra("url", contentItem.getImageUrl());
            intent.putExtra("image_id", contentItem.getContentId());
            intent.putExtra("elbevik_image_id", contentItem.getElbevikId());
            intent.putExtra("reviewBeforeUpload", reviewBeforeUpload);
            activity.startActivity(intent);
        }
    }

    /**
     * Adds a row to the list of image data
     */
    @Trace
    private void addInfoRow(String title, String content, View.OnClickListener onClickListener)
    {
        InfoItem item = new InfoItem();
        // A row is added only when its content is non-empty; an empty title alone just leaves
        // item.title null. For example, keywords text "" adds nothing, and a null releaseText for
        // an item without releases adds nothing either.
        boolean addRow = false;

        if (title != null && title.length() > 0) item.title = title;

        if (content != null && content.length() > 0)
        {
            item.text = content;
            addRow = true;
        }
        item.clickListener = onClickListener;

        if (addRow)
        {
            adapter.add(item);
        }
    }


    /**
     * Populates the info based on the image state
     */
    @Trace
    private void populateInfo()
    {
        TextView titleView = (TextView)findViewById(R.id.photo_preview_title);
        TextView subtitleView = (TextView)findViewById(R.id.photo_preview_subtitle);
        // Status 4 is the only case that gets a creator-name subtitle and a stats row.
        int state = image.getStatus();

        // Clearing first lets the method run again on each step-100 report without duplicating
        // rows.
        adapter.clear();

        // Review mode hides the header views (see onResume), so the title goes into the list
        // instead.
        if (reviewMode)
        {
            addInfoRow(getString(R.string.generic_title), image.getTitle(), null);
        }
        else
        {
            String subTitle;

            if (state == 4)
            {
                subTitle = getString(R.string.instant_collection_creator_name, image.getCreatorName());
            }
            else
            {
                subTitle = ContentItem.statusLabel(this, state);
            }

            titleView.setText(image.getTitle());
            subtitleView.setText(subTitle);
        }

        // Keywords
        addInfoRow(getString(R.string.photo_preview_keywords), image.keywordsText(), null);

        // Category
        addInfoRow(getString(R.string.photo_preview_category), ContentItem.categoryName(this, image.getCategoryId()), null);


        // Releases
        String releaseText = null;

        // Each release title is trimmed and prefixed with "- ", one per line: titles "A " and "B"
        // give "- A\n- B". With no releases the text stays null and no row appears.
        if (image.getReleases().size() > 0)
        {
            int count = 0;
            releaseText = "";

            for (Release release : image.getReleases())
            {
                if (count != 0) releaseText += "\n";
                releaseText += "- " + release.getTitle().trim();
                count++;
            }
        }
        addInfoRow(getString(R.string.photo_preview_models), releaseText, null);

        // Views & downloads
        if (state == 4)
        {

            // releaseText is reused here for the formatted downloads and views figures.
            releaseText = getString(R.string.photo_preview_sales_views, image.getDownloads(), image.getViews());
            addInfoRow(getString(R.string.photo_preview_stats), releaseText, null);
        }

        // Terms and conditions
        if (reviewMode)
        {
            // Only the terms row is clickable; its listener opens the terms overlay.
            View.OnClickListener onClickListener = new TermsClickListener(this);
            addInfoRow(getString(R.string.photo_preview_warning_title), getString(R.string.photo_preview_warning), onClickListener);
        }
    }

    /**
     * Handles the back event - hides terms & conditions if needed or terminates the activity
     */
    @Trace
    private void handleBack()
    {
        // Back first closes an open terms overlay and restores the preview title; only a second
        // back finishes.
        if (termsScrollView.getVisibility() == View.VISIBLE)
        {
            termsScrollView.setVisibility(View.GONE);
            getSupportActionBar().setTitle(getString(R.string.photo_preview_activity_title));
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        handleBack();
    }

    @Override
    @Trace
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        NewRelic.setInteractionName("PhotoPreviewActivity");

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // 0 means the extra is absent. imageId wins over elbevikImageId. If both are 0, image
        // stays null and the item work in onResume and onPause is skipped.
        long imageId = intent.getLongExtra("image_id", 0);
        long elbevikImageId = intent.getLongExtra("elbevik_image_id", 0);
        // Review mode is fixed for the activity's lifetime once read here.
        reviewMode = intent.getBooleanExtra("reviewBeforeUpload", false);

        if (imageId != 0)
        {
            image = new ContentItem(this, imageId);
        }
        else if (elbevikImageId != 0)
        {
            // This item has no local id, so only its Elbevik id identifies it.
            image = new ContentItem(this);
            image.setElbevikId(elbevikImageId);
            // The item is marked accepted with the value 4, the same value populateInfo checks for
            // its creator and stats rows.
            image.markAccepted(4);
        }

        ImageView view = (ImageView)findViewById(R.id.photo_preview_image_view);
        // Picasso scales the picture to fit within 1000 by 1000 and keeps its aspect ratio, so a
        // 4000x3000 photo loads at 1000x750.
        Picasso.with(this).load(url).resize(1000, 1000).centerInside().into(view);
    }

    @Override
    @Trace
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up navigates away only when the terms overlay is closed; otherwise it behaves
                // like back and closes the overlay.
                if (termsScrollView.getVisibility() != View.VISIBLE)
                {
                    navigateUp();
                }
                else
                {
                    handleBack();
                }

                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (image != null)
        {
            // The listener is dropped on pause and a new one is set on resume, so step reports
            // only refresh a visible screen.
            image.clearListener();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ActionBar actionBar = getSupportActionBar();

        // Views are looked up on every resume; termsScrollView must be set here before any back
        // press reads it.
        termsScrollView = (ScrollView)findViewById(R.id.photo_preview_terms_scroll_view);
        Button button = (Button)findViewById(R.id.photo_preview_overlay_button);

        TextView titleView = (TextView)findViewById(R.id.photo_preview_title);
        TextView subtitleView = (TextView)findViewById(R.id.photo_preview_subtitle);

        LinearLayout buttonsView = (LinearLayout)findViewById(R.id.upload_buttons_layout);
        ListView listView = (ListView)findViewById(R.id.photo_preview_list_view);

        // A new empty adapter on each resume; populateInfo below refills it.
        ArrayList<InfoItem> items = new ArrayList();
        adapter = new InfoAdapter(this, items);
        listView.setAdapter(adapter);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        if (reviewMode)
        {
            actionBar.setTitle(getString(R.string.photo_preview_activity_title));
            button.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
            buttonsView.setVisibility(View.VISIBLE);
        }

        // Loads the image states and the image
        if (image != null)
        {
            // The listener is attached before the preview request so its step reports reach
            // populateInfo; the list is also filled right away from the current data.
            image.setListener(new UploadStateListener());
            image.requestPreview();
            populateInfo();
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the wizard buttons
     * @param button the button which has been tapped
     */
    @Trace
    public void onUploadClick(View button)
    {
        int id = button.getId();
        boolean finish = true;

        if (id == R.id.upload_now_button)
        {
            // Only repository states 1 to 3 allow an upload; 0, negative values and values above 3
            // instead prompt for profile completion and keep the screen open.
            int status = ElbevikApp.getInstance().getInstantRepository().getState();

            if (status > 0 && status <= 3)
            {
                image.startUpload();
            }
            else
            {
                String message = getString(R.string.image_error_profile_completion);
                String yes = getString(R.string.generic_profile_completion_link);
                String no = getString(R.string.cancel);
                ProfileDialogListener positiveListener = new ProfileDialogListener(this);
                AlertDialogFragment.showWithNegative(getSupportFragmentManager(), null, message, positiveListener, yes, no);
                // The screen stays open behind the dialog.
                finish = false;
            }
        }

        if (finish)
        {
            // Upload later and a started upload now both end here: the activity finishes,
            // MainActivity starts, both buttons are disabled and greyed against further taps, and
            // the gallery and member broadcasts tell other screens to refresh.
            Intent intent = new Intent(this, MainActivity.class);
            finish();
            startActivity(intent);

            Button laterButton = (Button)findViewById(R.id.upload_later_button);
            Button nowButton = (Button)findViewById(R.id.upload_now_button);
            int disabled = getResources().getColor(R.color.disabled_button);

            if (laterButton != null)
            {
                laterButton.setEnabled(false);
                laterButton.setBackgroundColor(disabled);
            }
            if (nowButton != null)
            {
                nowButton.setEnabled(false);
                nowButton.setBackgroundColor(disabled);
            }
            LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(new Intent("refreshed-gallery"));
            LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(new Intent("member-update"));
        }
    }

    /**
     * Toggles the image infos
     *
     * @param clickedView clicked view
     */
    public void toggleImageInfo(View clickedView)
    {
        ListView listView = (ListView)findViewById(R.id.photo_preview_list_view);
        // The list is shown unless it was just hidden. INVISIBLE keeps its space in the layout.
        int visibility = View.VISIBLE;

        // The first tap hides the list; the next tap shows it again.
        if (infoVisible)
        {
            infoVisible = false;
            visibility = View.INVISIBLE;
        }
        else
        {
            infoVisible = true;
        }

        listView.setVisibility(visibility);
    }
}
