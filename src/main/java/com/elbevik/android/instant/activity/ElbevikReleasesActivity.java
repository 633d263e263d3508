/*
 * Runs in two modes, chosen in onCreate from the intent's release_type. In list mode, loading goes
 * through Release.loadAll with a ReleasesLoadedCallback, and ReleaseAdapter draws the rows. In
 * form mode, the fields, a photo cropped from the camera screen and two drawn signatures are
 * gathered into a Release. saveRelease validates it and starts drawing its document, and
 * DocumentListener saves it once drawn and either returns it to the caller or switches to the
 * list. The photo field carries the cropped bitmap from onActivityResult to saveRelease.
 */
package com.elbevik.android.instant.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.release.ImageLoadListener;
import com.elbevik.android.instant.release.Release;
import com.elbevik.android.instant.release.ReleaseException;
import com.elbevik.android.instant.upload.ContentItem;
import com.elbevik.android.instant.view.DrawingSignatureView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The member's model releases. With a release_type extra (2 adult, 3 minor) it shows the form that
 * creates one; with is_for_result as well, the saved release goes back to the caller as
 * release_id and release_name. Without one it lists the releases.
 */
public class ElbevikReleasesActivity
extends       ElbevikBaseActivity
implements    View.OnTouchListener
{
    /**
     * Request code that ties onActivityResult to the camera screen started by takePhoto.
     */
    private static final int REQUEST_PHOTO = 1;

    /**
     * Created by showList, so it is null while the form is shown.
     */
    ReleaseAdapter releaseAdapter;

    private int type;
    private boolean forResult;
    /**
     * Cropped model photo set by onActivityResult and handed to the release in saveRelease; null
     * until a photo is taken.
     */
    private Bitmap photo;

    /**
     * The releases with their title and state; one not yet uploaded has an upload button.
     */
    static final class ReleaseAdapter extends ArrayAdapter<Release>
    {
        final ElbevikReleasesActivity owner;

        ReleaseAdapter(ElbevikReleasesActivity owner)
        {
            // The base adapter fills this title view with each Release's toString; getView then
            // overwrites it with the title.
            super(owner, R.layout.elbevik_release_row, R.id.release_row_title);
            this.owner = owner;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            View row = super.getView(position, convertView, parent);
            Release release = getItem(position);
            TextView state = (TextView) row.findViewById(R.id.release_row_state);
            Button button = (Button) row.findViewById(R.id.release_row_upload_button);
            ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.release_row_progress_bar);

            // Rows are reused, so both views are set for every release.
            ((TextView) row.findViewById(R.id.release_row_title)).setText(release.getTitle());
            // Only the uploading-complete status counts as uploaded; every other status shows as
            // local and keeps the upload button.
            boolean uploaded = release.getStatus() == Release.STATUS_UPLOADING_COMPLETE;
            state.setText(uploaded ? R.string.release_state_uploaded : R.string.release_state_local);
            progressBar.setVisibility(View.GONE);
            button.setVisibility(uploaded ? View.GONE : View.VISIBLE);
            // A new callback and click listener are made on each bind, so a reused row never acts
            // on the release it showed before.
            ReleaseProgressCallback callback = new ReleaseProgressCallback(this, progressBar, button);
            button.setOnClickListener(new ReleaseUploadClickListener(this, progressBar, button, release, callback));

            return row;
        }
    }

    /**
     * Refills the list from the releases stored on the device.
     */
    final void loadReleases()
    {
        // The result comes back through ReleasesLoadedCallback, which is given this activity.
        Release.loadAll(new ReleasesLoadedCallback(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.type = getIntent().getIntExtra("release_type", 0);
        this.forResult = getIntent().getBooleanExtra("is_for_result", false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Any other type, including 0 when the extra is missing, opens the list.
        if (type == Release.TYPE_ADULT || type == Release.TYPE_CHILD)
        {
            showForm();
        }
        else
        {
            showList();
        }
    }

    private void showList()
    {
        setContentView(R.layout.activity_elbevik_releases);
        getSupportActionBar().setTitle(R.string.releases_title);

        // A fresh adapter each time, so calling showList again after a save starts from an empty
        // list before reloading.
        releaseAdapter = new ReleaseAdapter(this);
        ((ListView) findViewById(R.id.release_list)).setAdapter(releaseAdapter);
        loadReleases();
    }

    /**
     * The form, with the gender and ethnicity choices that Release accepts, the parent's fields
     * for a minor, and the terms that the model signs.
     */
    private void showForm()
    {
        setContentView(R.layout.activity_elbevik_release_form);
        getSupportActionBar().setTitle(type == Release.TYPE_CHILD ? R.string.release_minor_title : R.string.release_adult_title);

        setOptions(R.id.release_gender, Release.getGenderOptions(this));
        setOptions(R.id.release_ethnicity, Release.getEthnicityOptions(this));
        findViewById(R.id.release_parent_fields).setVisibility(type == Release.TYPE_CHILD ? View.VISIBLE : View.GONE);
        findViewById(R.id.release_model_signature).setOnTouchListener(this);
        findViewById(R.id.release_photographer_signature).setOnTouchListener(this);

        // The terms come from a Release made only to read them; when reading fails the form still
        // opens, with the error shown.
        try
        {
            ((TextView) findViewById(R.id.release_terms)).setText(new Release(this).readTerms());
        }
        catch (ReleaseException e)
        {
            showError(errorMessage(e));
        }
    }

    private void setOptions(int spinnerId, String[] options)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewById(spinnerId)).setAdapter(adapter);
    }

    /**
     * Keeps the form from scrolling while a signature is drawn.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        // Only the touched view's parent is asked, and it passes the request on up the hierarchy;
        // returning false lets the signature view still receive and handle the touch.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    /**
     * The model's photo comes from the camera screen in its crop mode.
     */
    public void takePhoto(View button)
    {
        Intent intent = new Intent(this, ElbevikCameraActivity.class);
        // Mode 1 is the crop mode; MainActivity opens the same screen with mode 0.
        intent.putExtra("camera_activity_mode", 1);
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    /**
     * Cuts the picture that the camera saved to the crop area. The area is in the camera screen's
     * pixels, and the preview spans the screen's width, so it is scaled by the picture's width
     * over the screen's.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera screen leaves the current photo as it was.
        if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK)
        {
            return;
        }

        String path = ElbevikApp.getInstance().getCameraHelper().getPicturePath();
        // The path returned by straightenImage is the one decoded; a missing path and an
        // undecodable file both end in the error below.
        Bitmap picture = path != null ? BitmapFactory.decodeFile(ContentItem.straightenImage(path)) : null;
        if (picture == null)
        {
            showError(getString(R.string.image_loading_failed));
            return;
        }

        Rect area = data.getParcelableExtra("crop_area");
        // For example, a 3000-pixel-wide picture on a 1080-pixel screen gives a scale of about
        // 2.78, so a crop edge at x=100 maps to x=277.
        float scale = picture.getWidth() / (float) getResources().getDisplayMetrics().widthPixels;
        Rect cut = new Rect((int) (area.left * scale), (int) (area.top * scale), (int) (area.right * scale), (int) (area.bottom * scale));
        // intersect clips the cut to the picture; if the scaled area misses the picture entirely,
        // the whole picture is used.
        if (!cut.intersect(0, 0, picture.getWidth(), picture.getHeight()))
        {
            cut.set(0, 0, picture.getWidth(), picture.getHeight());
        }

        photo = Bitmap.createBitmap(picture, cut.left, cut.top, cut.width(), cut.height());
        // createBitmap can hand back the source itself when the cut covers all of it, so the
        // picture is recycled only when a new bitmap was made.
        if (photo != picture)
        {
            picture.recycle();
        }
        ((ImageView) findViewById(R.id.release_photo)).setImageBitmap(photo);
    }

    /**
     * Builds the release from the form, field by field as Release checks them, so that a refused
     * field shows its message. A complete release is drawn as its document, then saved.
     */
    public void saveRelease(View button)
    {
        Release release = new Release(this);
        // field tracks the input being checked, so a thrown ReleaseException can move focus to it;
        // it is advanced before each setter that reads a field.
        int field = R.id.release_title;

        try
        {
            release.setType(type);
            release.setTitle(getInputText(field));
            field = R.id.release_email;
            // A minor's own email may be left out.
            if (type == Release.TYPE_ADULT || getInputText(field).length() > 0)
            {
                release.setEmail(getInputText(field));
            }
            // An empty or malformed birthday reaches setBirthday as null.
            release.setBirthday(readDate(R.id.release_birthday));
            field = R.id.release_country;
            release.setCountry(getInputText(field));
            // The spinners hold the strings from Release's own option lists, so the selected item
            // is passed back unchanged.
            release.setGender((String) ((Spinner) findViewById(R.id.release_gender)).getSelectedItem());
            release.setEthnicity((String) ((Spinner) findViewById(R.id.release_ethnicity)).getSelectedItem());
            if (type == Release.TYPE_CHILD)
            {
                field = R.id.release_parent_name;
                release.setParentName(getInputText(field), 0);
                field = R.id.release_parent_email;
                release.setParentEmail(getInputText(field), 0);
            }

            // The model name, alternate email and record date go together, or not at all.
            if (getInputText(R.id.release_model_name).length() > 0 || getInputText(R.id.release_alternate_email).length() > 0
                    || getInputText(R.id.release_record_date).length() > 0)
            {
                field = R.id.release_model_name;
                release.setModelName(getInputText(field));
                field = R.id.release_alternate_email;
                release.setAlternateEmail(getInputText(field));
                release.setRecordDate(readDate(R.id.release_record_date));
                // Each filled field is accepted on its own above; hasModelFields then judges them
                // as a set, and a failure focuses the record date.
                if (!release.hasModelFields())
                {
                    findViewById(R.id.release_record_date).requestFocus();
                    showError(getString(R.string.release_error_model_fields));
                    return;
                }
            }
        }
        catch (ReleaseException e)
        {
            findViewById(field).requestFocus();
            showError(errorMessage(e));
            return;
        }

        // The photo may still be null here if none was taken; isValid then judges the whole
        // release.
        release.setImage(photo);
        if (!release.isValid())
        {
            showError(getString(R.string.release_error_incomplete));
            return;
        }

        // Signature paths go in after validation: set 0 for the model pad and set 1 for the
        // photographer's.
        release.setImageSet(((DrawingSignatureView) findViewById(R.id.release_model_signature)).getPaths(), 0);
        release.setImageSet(((DrawingSignatureView) findViewById(R.id.release_photographer_signature)).getPaths(), 1);
        // Disabled while the document is drawn, so a second tap saves no second release.
        button.setEnabled(false);
        release.setDocumentListener(new DocumentListener(release));
        // The save finishes in DocumentListener: onBitmap stores the release, and onError
        // re-enables the button.
        release.processImageAsync();
    }

    /**
     * The date typed as YYYY-MM-DD, or null when there is none.
     */
    private Calendar readDate(int id)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing refuses impossible values such as a month of 13, instead of rolling them
        // over into the next year.
        format.setLenient(false);
        try
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(getInputText(id)));
            return calendar;
        }
        catch (ParseException e)
        {
            // An empty field fails to parse too, so blank and malformed input both return null.
            return null;
        }
    }

    /**
     * The message of a ReleaseException code, from the string named after it.
     */
    private String errorMessage(ReleaseException e)
    {
        // The lookup builds a name such as release_error_2011 from the code; getIdentifier returns
        // 0 when no such string exists, and then the exception's own message is used.
        int id = getResources().getIdentifier("release_error_" + e.getErrorCode(), "string", getPackageName());
        return id > 0 ? getString(id) : e.getMessage();
    }

    /**
     * Hears the document that saveRelease has drawn: the release is then saved, and returned to
     * the caller or shown in the list.
     */
    final class DocumentListener implements ImageLoadListener
    {
        private final Release release;

        DocumentListener(Release release)
        {
            this.release = release;
        }

        @Override
        public final void onStart()
        {
        }

        @Override
        public final void onBitmap(Bitmap bitmap)
        {
            // The row is stored first, so that its id is known here; the task then writes the
            // document (status 8) and updates the row.
            release.save();
            release.saveAsync();

            // Other callers stay on this screen, which switches from the form to a freshly loaded
            // list.
            if (forResult)
            {
                Intent intent = new Intent();
                intent.putExtra("release_id", release.getId());
                intent.putExtra("release_name", release.getTitle());
                setResult(RESULT_OK, intent);
                finish();
            }
            else
            {
                showList();
            }
        }

        @Override
        public final void onError()
        {
            // Re-enables the save button that saveRelease disabled, so the user can try again.
            findViewById(R.id.release_save_button).setEnabled(true);
            showError(getString(R.string.release_error_2011));
        }

        @Override
        public final void onFinish()
        {
        }
    }
}
