/*
 * Keeps one model release in memory, checks each field as it is set, and stores part of it (title,
 * image uri, server id, creation time, status, member) as a row in the local releases table. Rows
 * are read back through fromCursor, which findById and ReleaseCursor use. They are written by
 * save, which updates a matching row or inserts a new one. Server lists enter through importAll
 * and fromJson, which mark each entry as upload-complete. The image goes from an ImageProcessor
 * into a JPEG through saveDocument, and uploadImage and downloadImage pass that file to the API
 * client. The name and email setters check against each other, so the order of setting decides
 * which setter reports a duplicate.
 */
package com.elbevik.android.instant.release;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Patterns;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.ElbevikDatabaseHelper;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.signature.SignatureRenderer;
import com.elbevik.android.instant.member.MemberSession;
import com.elbevik.android.instant.upload.ContentItem;
import com.elbevik.android.net.ApiException;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.squareup.picasso.Transformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local model-release record stored in the "releases" table, found by local id or by elbevik_id.
 * Setters check their input and throw ReleaseException with a numeric code: 2000 bad email, 2002
 * bad name, 2003 country, 2004 gender, 2005 ethnicity, 2006 parent name, 2009 duplicate email,
 * 2010 duplicate name.
 */
public final class Release implements Parcelable {

    public static final Parcelable.Creator<Release> CREATOR = new ReleaseCreator();

    /**
     * Log tag for the JSON parse errors in fromJson.
     */
    static final String TAG = "ElbevikRelease";

    /**
     * Set by saveDocument once the JPEG is written and the row is stored; reset() returns status
     * to 0, which matches neither constant.
     */
    public final static int STATUS_SAVED = 8;
    /**
     * Given to each release built from server JSON, so imported rows are marked as already on the
     * server.
     */
    public final static int STATUS_UPLOADING_COMPLETE = 11;

    /**
     * Selects the fields isValid requires and is written as "type" into the image's EXIF comment;
     * any other value, including the default 0, makes isValid false.
     */
    public final static int TYPE_ADULT = 2;
    public final static int TYPE_CHILD = 3;

    /**
     * Holds two renderers created in the public constructor, so only indices 0 and 1 are valid for
     * getImageSet, setImageSet and clearImageSet.
     */
    private ArrayList<SignatureRenderer> imageSets;
    private Context context;
    private int id;
    private long elbevikId;
    private int status;
    private int type;
    private String title;
    private String country;
    private String gender;
    private String ethnicity;
    private Calendar birthday;
    private String email;
    private Calendar recordDate;
    private String alternateEmail;
    private String modelName;
    /**
     * Slots 0 and 1 hold the first and second parent; the setters compare new values against these
     * slots to reject duplicates.
     */
    private String[] parentNames = new String[2];
    private String[] parentEmails = new String[2];
    private SignatureRenderer frontImages = new SignatureRenderer();
    private SignatureRenderer sideImages = new SignatureRenderer();
    private SignatureRenderer extraImages = new SignatureRenderer();
    /**
     * Path of the saved JPEG; in this class it is set by saveDocument and fromCursor, and read by
     * save and uploadImage.
     */
    Uri imageUri;
    private Date creationDate;
    /**
     * Source picture checked by isValid; saveDocument writes the processor's bitmap, not this one.
     */
    private Bitmap image;
    /**
     * Built lazily by saveDocument or replaced by processImageAsync; reset() recycles it and sets
     * it back to null.
     */
    private ImageProcessor processor;
    /**
     * Taken from the member session in the constructor; setModelName and setAlternateEmail reject
     * values equal to the user's own name or email.
     */
    private String userName;
    private String userEmail;
    private float cropX;
    private float cropY;
    /**
     * processImageAsync attaches this listener to each new processor when it is set.
     */
    ImageLoadListener documentListener;

    /**
     * Leaves every field at its default, including context and imageSets, so methods that read
     * those fields need the public constructor.
     */
    Release() {

    }

    /**
     * Reads the signed-in member's name and email once, so later session changes do not reach this
     * object. Example: first name "Ann" and last name "Lee" give userName "Ann Lee".
     */
    public Release(Context context) {
        MemberSession repository = ElbevikApp.getInstance().getInstantRepository();
        this.context = context;
        this.creationDate = new Date();
        this.imageSets = new ArrayList<SignatureRenderer>(2);
        imageSets.add(new SignatureRenderer());
        imageSets.add(new SignatureRenderer());
        this.userName = repository.getFirstName() + " " + repository.getLastName();
        this.userEmail = repository.getEmail();

    }

    /**
     * Runs the processor synchronously when none exists yet, writes its bitmap as a JPEG, marks
     * the release saved, stores the row, then tags the file's EXIF data. Returns true only when
     * every step succeeds; any exception is printed and gives false.
     */
    final boolean saveDocument() {
        boolean saved = false;
        
        JSONObject json = new JSONObject();
        try {
            if(processor == null) {
                processor = new ImageProcessor(this);
                processor.process();
            }
            imageUri = saveBitmap(processor.getBitmap());
            status = STATUS_SAVED;
            // The row is stored before the EXIF step, so an EXIF failure still leaves status 8 and
            // the new uri in the table while the method returns false.
            save();
            ExifInterface exif = new ExifInterface(imageUri.getPath());
            json.put("type", type);
            json.put("platform", "android");
            // The user comment holds a small JSON object such as {"type":2,"platform":"android"},
            // which is plain ASCII text.
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, new String(json.toString().getBytes(), "ASCII"));
            // The dimensions come from the processor, not from the Bitmap that was compressed.
            exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(processor.getWidth()));
            exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(processor.getHeight()));
            exif.saveAttributes();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * Wraps a query cursor so callers can read the row at its current position as a Release.
     */
    public final static class ReleaseCursor extends CursorWrapper {

        public ReleaseCursor(Cursor cursor) {
            super(cursor);
        }

        public final Release getCurrentRelease() {
            // Gives null when the cursor is before the first row or after the last one, so callers
            // can move the cursor and then test for null.
            return isBeforeFirst() || isAfterLast() ? null : fromCursor(this);
        }
    }

    /**
     * Looks up one row by local id, limited to the current member. Returns null when no row
     * matches, and the cursor is closed in both cases.
     */
    public static Release findById(int releaseId) {
        ElbevikApp app = ElbevikApp.getInstance();
        ElbevikDatabaseHelper helper = app.getDatabaseHelper();
        SQLiteDatabase database = helper.getReadableDatabase();
        MemberSession repository = app.getInstantRepository();
        String sql = "select * from releases where id=? and member_id=? " ;
        String[] args = new String[]{String.valueOf(releaseId), String.valueOf(repository.getMemberId())};
        // database is declared as SQLiteDatabase, so the instrumented call is the one taken
        // whenever the handle is non-null; save uses the same pattern.
        Cursor cursor = !(database instanceof SQLiteDatabase) ? database.rawQuery(sql, args) : SQLiteInstrumentation.rawQuery(database, sql, args);

        Release release = null;
        
        if(cursor.moveToFirst()) {
            release = fromCursor(cursor);
        }

        cursor.close();
        
        return release;
    }

    /**
     * Builds a Release from one server entry. On a JSON error, the fields not yet read keep their
     * defaults (elbevikId 0, title null), and the release is still returned. A creation time in
     * the wrong format falls back to the current time.
     */
    private static Release fromJson(JSONObject json) {
        ElbevikApp app = ElbevikApp.getInstance();
        Release release = new Release(app);
        try {
            release.elbevikId = json.getLong("release_id");
            release.title = json.getString("release_name");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.getDefault());
            release.creationDate = format.parse(json.getString("release_creation"));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Problem while parsing json ");
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "Problem while parsing json ");
            release.creationDate = new Date();
        }
        
        // Set after the try, so a partly parsed entry is still marked upload-complete.
        release.status = STATUS_UPLOADING_COMPLETE;
        
        return release;
    }

    /**
     * Runs the query in a background task and passes the list to the callback. Titles sort
     * case-insensitively, and the query has no member_id condition, unlike findById.
     */
    public static void loadAll(ContentItem.ListCallback<Release> callback) {
        ReleaseListTask releaseListTask = new ReleaseListTask("select * from releases order by title COLLATE NOCASE ", new String[] { }, callback);
        releaseListTask.execute();
    }

    /**
     * Each entry has id 0 and its server id, so save() looks it up by elbevik_id. Importing the
     * same list again updates those rows instead of adding copies. An entry whose id failed to
     * parse is inserted as a new row. A JSON error stops the loop, and earlier entries stay saved.
     */
    public static void importAll(JSONArray response) {
        try {
            for(int i = 0; i < response.length(); i++) {
                JSONObject jsonObject = response.getJSONObject(i);
                Release release = fromJson(jsonObject);

                // try to merge checking elbevik ids
                release.save();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The leading empty string is the blank choice. setGender accepts any of these three exact
     * localized strings, but isValid then rejects the blank one.
     */
    public static String[] getGenderOptions(Context context) {
        return new String[]{"", context.getString(R.string.gender_female), context.getString(R.string.gender_male)};
    }

    /**
     * The file name is "MR_<title>_<millis>.jpg" in the app's external files directory. Whitespace
     * runs and separators become '_', so a title cannot create subdirectories. Example: title
     * "Beach / Day" at time 1000 gives "MR_Beach___Day_1000.jpg". An IOException becomes
     * ReleaseException 2011.
     */
    Uri saveBitmap(Bitmap bitmap) throws ReleaseException {
        String releaseRelativePath = normalize("MR_" + title + "_" + creationDate.getTime() + ".jpg").replaceAll("\\s+", "_")
                .replace(File.separatorChar, '_').replace('/', '_');
        // FileOutputStream truncates an existing file, so a second save with the same title and
        // creation time overwrites the earlier JPEG.
        File file = new File(context.getExternalFilesDir(null), releaseRelativePath);

        try {
            Uri uri = Uri.fromFile(file);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                // Writes a JPEG at quality 90 out of 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                // The stream is closed even when compress or flush throws; an IOException from
                // either then surfaces as 2011.
                fileOutputStream.close();
            }

            return uri;
        } catch (IOException e) {
           throw new ReleaseException("Unable to save release", 2011);
        }
    }

    /**
     * Fills only the six stored columns, so model details, emails, parent names and images stay at
     * their defaults. Context, user name and user email come from the app and the session.
     */
    private static Release fromCursor(Cursor cursor) {
        ElbevikApp app = ElbevikApp.getInstance();
        Release release = new Release(app);

        // save() writes "" when there is no uri, so for rows it wrote this column holds an empty
        // string, not null.
        release.imageUri = Uri.parse(cursor.getString(cursor.getColumnIndex("uri")));
        release.creationDate = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        release.title = cursor.getString(cursor.getColumnIndex("title"));
        release.status = cursor.getInt(cursor.getColumnIndex("status"));
        release.elbevikId = cursor.getLong(cursor.getColumnIndex("elbevik_id"));
        release.id = cursor.getInt(cursor.getColumnIndex("id"));

        return release;
    }

    /**
     * Picasso transformation that cuts a fixed 100 by 100 region with its top-left corner at (40,
     * 147); the source must be at least 140 wide and 247 tall, or createBitmap throws.
     */
    public final static class FixedCrop implements Transformation {
        @Override
        public final Bitmap transform(Bitmap source) {
            Bitmap output = Bitmap.createBitmap(source, 40, 147, 100, 100);
            // Picasso expects the source to be recycled when a new bitmap is returned;
            // createBitmap can return the source itself, which must then stay alive.
            if (output != source) {
                source.recycle();
            }
            return output;
        }

        @Override
        public final String key() {
            // Picasso uses this key to cache the result, so the key must change if the crop region
            // changes.
            return "fixedCrop()";
        }
    }

    /**
     * Keeps the top-left square whose side is the shorter edge. Example: a 300 by 200 source gives
     * the 200 by 200 region from (0, 0), dropping the right 100 columns.
     */
    public final static class SquareCrop implements Transformation {
        @Override
        public final Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());

            Bitmap output = Bitmap.createBitmap(source, 0, 0, size, size);
            if (output != source) {
                source.recycle();
            }

            return output;
        }

        @Override
        public final String key() {
            return "square()";
        }
    }

    /**
     * A blank first entry, then nine localized labels; setEthnicity accepts these exact strings or
     * null.
     */
    public static String[] getEthnicityOptions(Context context) {
        return new String[]{"", context.getString(R.string.ethnicity_asian),
                context.getString(R.string.ethnicity_caucasian),
                context.getString(R.string.ethnicity_latin),
                context.getString(R.string.ethnicity_middle_eastern),
                context.getString(R.string.ethnicity_native_american),
                context.getString(R.string.ethnicity_pacific_islander),
                context.getString(R.string.ethnicity_black),
                context.getString(R.string.ethnicity_mixed),
                context.getString(R.string.ethnicity_african_american)};
    }

    /**
     * Trims the value and collapses each whitespace run to one space; null passes through.
     * Example: "  Ann   Lee " becomes "Ann Lee". The duplicate checks apply it to lower-cased
     * values.
     */
    private static String normalize(String value) {
        if(value == null) {
           return value;
        }

        return value.trim().replaceAll("\\s+", " ");
    }

    /**
     * Clears exactly the three fields hasModelFields tests, so hasModelFields returns false
     * afterwards.
     */
    public final void clearModelFields() {
        this.modelName = null;
        this.alternateEmail = null;
        this.recordDate = null;
    }

    public final String getUserName() {
        return userName;
    }

    public final String getUserEmail() {
        return userEmail;
    }

    public final SignatureRenderer getExtraImages() {
        return extraImages;
    }

    /**
     * Passing null to setPaths is how each clear method here empties a renderer.
     */
    public final void clearExtraImages() {
        extraImages.setPaths(null);
    }

    public final Uri getImageUri() {
        return imageUri;
    }

    /**
     * Always replaces any previous processor. The document listener is attached before the task
     * starts so the task reports to it.
     */
    public final void processImageAsync() {
        processor = new ImageProcessor(this);
        if(documentListener != null) {
            processor.setListener(documentListener);
        }
        // ProcessTask is an inner class, so the task is bound to this processor instance.
        ImageProcessor.ProcessTask task = processor.new ProcessTask();
        task.execute();
    }

    /**
     * Hands this release to a background task and returns at once.
     */
    public final void saveAsync() {
        ReleaseSaveTask task = new ReleaseSaveTask(this);
        task.execute();
    }

    /**
     * Insert-or-update. Lookup uses the local id when set, else elbevik_id. With both at 0, a new
     * row is always inserted. After an insert, id holds the new row id, or -1 if SQLite rejected
     * the insert.
     */
    public final void save() {
        ElbevikApp app = ElbevikApp.getInstance();
        ElbevikDatabaseHelper helper = app.getDatabaseHelper();
        MemberSession repository = app.getInstantRepository();
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        Cursor cursor = null;

        // look up an existing row by local id, else by elbevik id
        if(id != 0) {
            String query = "select * from releases where id=?;";
            String[] idArgs = new String[]{String.valueOf(this.id)};
            cursor = !(database instanceof SQLiteDatabase) ? database.rawQuery(query, idArgs) : SQLiteInstrumentation.rawQuery(database, query, idArgs);
        } else if (elbevikId != 0) {
            String query = "select * from releases where elbevik_id=?;";
            String[] args = new String[]{String.valueOf(this.elbevikId)};
            cursor = !(database instanceof SQLiteDatabase) ? database.rawQuery(query, args) : SQLiteInstrumentation.rawQuery(database, query, args);
        }

        Release matchingRelease = null;
        if(cursor != null) {
            ReleaseCursor releaseCursor = new ReleaseCursor(cursor);
            if(releaseCursor.moveToFirst()) {
                matchingRelease = releaseCursor.getCurrentRelease();
            }
            releaseCursor.close();
        }

        // Stays an empty string when neither this release nor the stored row has an image.
        String uri = "";
        if(imageUri == null) {
            // without an image of its own, keep the stored uri
            if(matchingRelease != null && matchingRelease.imageUri != null) {
                uri = matchingRelease.imageUri.getPath();
            }
        } else {
            uri = imageUri.getPath();
        }
        // member_id is written as text from the current session, so every save assigns the row to
        // the signed-in member.
        contentValues.put("member_id", String.valueOf(repository.getMemberId()));
        contentValues.put("title", title);
        contentValues.put("uri", uri);
        contentValues.put("elbevik_id", elbevikId);
        // Stored as epoch milliseconds; fromCursor rebuilds the Date from the same value.
        contentValues.put("date", creationDate.getTime());
        contentValues.put("status", status);
        if(matchingRelease == null) {
            // insert returns a long row id or -1; the cast to int keeps it in id for later saves
            // and lookups.
            this.id = (int) (!(database instanceof SQLiteDatabase) ? database.insert("releases", null, contentValues) : SQLiteInstrumentation.insert(database, "releases", null, contentValues));
        } else {
            String where;
            String whereValue;

            // Uses the same key as the lookup above, so the row that was found is the one updated.
            if(this.id != 0) {
                where = "id=?";
                whereValue = String.valueOf(this.id);
            } else {
                where = "elbevik_id=?";
                whereValue = String.valueOf(this.elbevikId);
            }

            if(!(database instanceof SQLiteDatabase)) {
                database.update("releases", contentValues, where, new String[] { whereValue });
            } else {
                SQLiteInstrumentation.update(database, "releases", contentValues, where, new String[] { whereValue });
            }
        }
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Reads the raw terms resource line by line. Each line, including the last, ends in "\n",
     * whatever the file's line endings are. An IOException becomes ReleaseException 2008.
     */
    public final String readTerms() throws ReleaseException {
        InputStream inputStream = context.getResources().openRawResource(R.raw.terms);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        // The reader, and with it the raw resource stream, is closed on both the normal path and
        // the error path.
        try (bufferedReader) {
            while(true) {
                String line;
                if ((line = bufferedReader.readLine()) == null) {
                    break;
                }
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
        } catch (IOException e) {
            throw new ReleaseException("Unable to get terms text", 2008);
        }
        return stringBuilder.toString();
    }

    /**
     * True only when all three are set; setModelName, setAlternateEmail and setRecordDate set
     * them.
     */
    public final boolean hasModelFields() {
        return modelName != null && alternateEmail != null && recordDate != null;
    }

    /**
     * Checks only that the fields are present; the setters already checked format and duplicates,
     * and image must be set through setImage.
     */
    public final boolean isValid() {
        boolean valid = false;

        switch (type) {
            // An adult release needs the model's own email.
            case TYPE_ADULT:
                valid = title != null && email != null
                        && birthday != null && country != null
                        && gender != null
                        && image != null && gender.length() > 0;

                break;

            // A child release needs no email of its own but needs a non-empty first parent name
            // and email; the second parent is optional.
            case TYPE_CHILD:
                valid = title != null && birthday != null && country != null
                        && gender != null
                        && image != null && gender.length() > 0
                        && parentNames[0] != null && parentNames[0].length() > 0
                        && parentEmails[0] != null && parentEmails[0].length() > 0;
                break;
        }

        return valid;
    }

    public final long getElbevikId() {
        return elbevikId;
    }

    /**
     * Stored only for the getters; nothing in this class applies the offsets.
     */
    public final void setCropOffset(float cropX, float cropY) {
        this.cropX = cropX;
        this.cropY = cropY;
    }

    public final void setElbevikId(long elbevikId) {
        this.elbevikId = elbevikId;
    }

    public final void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * An ApiException while starting the request is reported to the listener at once. A response
     * is handled by ReleaseDownloadCallback, which stores the image and updates the row.
     */
    public final void downloadImage(UploadCallback listener) {
        ReleaseDownloadCallback callback = new ReleaseDownloadCallback(this, listener);
        
        try {
            ElbevikApp.getInstance().getApiClient().downloadRelease(elbevikId, true, callback);
        } catch (ApiException e) {
            listener.onUploadFailure();
        }
    }

    public final void setDocumentListener(ImageLoadListener listener) {
        this.documentListener = listener;
    }

    /**
     * Rejects null or empty, then compares the title case-insensitively, after whitespace
     * normalization, with the model name and both parent names. Example: modelName "Ann Lee" makes
     * title " ann  LEE" fail with 2010. The stored title is normalized but keeps its case.
     */
    public final void setTitle(String title) throws ReleaseException {
        if (title == null || title.length() <= 0) {
            throw new ReleaseException("Model name is invalid", 2002);
        }

        String currentModelName = modelName != null ? normalize(modelName.toLowerCase()) : null;
        String currentParentName = parentNames[0] != null ? normalize(parentNames[0].toLowerCase()) : null;
        String currentParentName2 = parentNames[1] != null ? normalize(parentNames[1].toLowerCase()) : null;
        String currentTitle = normalize(title.toLowerCase());

        if((currentModelName != null && currentModelName.equals(currentTitle)) ||
           (currentParentName != null && currentParentName.equals(currentTitle)) ||
           (currentParentName2 != null && currentParentName2.equals(currentTitle))
        ) {
            throw new ReleaseException("Name already exists", 2010);
        }

        this.title = normalize(title);
    }

    /**
     * Compares the new name with the title, the other parent and the model name, all lower-cased
     * and normalized; a duplicate gives 2010.
     */
    public final void setParentName(String name, int index) throws ReleaseException {
        // Index 1 is compared with slot 0, and any other index with slot 1.
        int opposite = index == 1 ? 0 : 1;

        if (parentNames.length < index || name == null || name.length() <= 0) {
            // For index 0 or 1, a null or empty name clears that slot before the exception, so a
            // failed set leaves no old parent name behind.
            parentNames[index] = null;
            throw new ReleaseException("Model's parent name is invalid", 2006);
        }

        String currentTitle = title != null ? normalize(title.toLowerCase()) : null;
        String otherParentName = parentNames[opposite] != null ? normalize(parentNames[opposite].toLowerCase()): null;
        String currentModelName = modelName != null ? normalize(modelName.toLowerCase()) : null;
        String newParentName = normalize(name.toLowerCase());

        if((currentTitle != null && currentTitle.equals(newParentName)) ||
                (otherParentName != null && otherParentName.equals(newParentName)) ||
                (currentModelName != null && currentModelName.equals(newParentName))
        ) {
            throw new ReleaseException("Name already exists", 2010);
        }

        parentNames[index] = normalize(name);
    }

    public final void setFrontImages(ArrayList<Path> paths) {
        frontImages.setPaths(paths);
    }

    /**
     * index must be 0 or 1; other values throw IndexOutOfBoundsException from the list.
     */
    public final void setImageSet(ArrayList<Path> paths, int index) {
        imageSets.get(index).setPaths(paths);
    }

    public final void setBirthday(Calendar birthday) {
        this.birthday = birthday;
    }

    public final float getCropX() {
        return cropX;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * Needs imageUri set by saveDocument or by a download. Exceptions while starting the upload are
     * printed and reported to the listener as a failure.
     */
    public final void uploadImage(UploadCallback listener) {
        try {
            File file = new File(imageUri.getPath());
            ReleaseHandler releaseHandler = new ReleaseHandler(this, this, listener);
            ElbevikApp app = ElbevikApp.getInstance();
            app.getApiClient().uploadRelease(title, file, true, releaseHandler);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onUploadFailure();
        }
    }

    /**
     * Rejects values the platform email pattern does not match, then duplicates of the alternate
     * email or either parent email, compared case-insensitively. The address is stored exactly as
     * given, not lower-cased.
     */
    public final void setEmail(String email) throws ReleaseException {
        if (email == null || email.length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new ReleaseException("Email address is invalid", 2000);
        }

        String currentAlternateEmail = alternateEmail != null ? normalize(alternateEmail.toLowerCase()) : null;
        String currentParentEmail = parentEmails[0] != null ? normalize(parentEmails[0].toLowerCase()) : null;
        String currentParentEmail2 = parentEmails[1] != null ? normalize(parentEmails[1].toLowerCase()) : null;
        String currentEmail = normalize(email.toLowerCase());

        if((currentAlternateEmail != null && currentAlternateEmail.equals(currentEmail)) ||
                (currentParentEmail != null && currentParentEmail.equals(currentEmail)) ||
                (currentParentEmail2 != null && currentParentEmail2.equals(currentEmail))
        ) {
            throw new ReleaseException("Email address already exists", 2009);
        }

        this.email = email;
    }

    public final void setParentEmail(String email, int position) throws ReleaseException {
        // Position 1 is compared with slot 0, and any other position with slot 1.
        int opposite = position == 1 ? 0 : 1;

        // An empty string fails the pattern match, so it is rejected too. Unlike setParentName, a
        // failure here leaves the old slot unchanged.
        if (parentEmails.length < position || email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new ReleaseException("Email address is invalid", 2000);
        }

        String newParentEmail = normalize(email.toLowerCase());
        String currentAlternateEmail = alternateEmail != null ? normalize(alternateEmail.toLowerCase()) : null;
        String currentEmail = this.email != null ? normalize(this.email.toLowerCase()) : null;
        String otherParentEmail = parentEmails[opposite] != null ? normalize(parentEmails[opposite].toLowerCase()) : null;

        if((currentAlternateEmail != null && currentAlternateEmail.equals(newParentEmail)) ||
           (currentEmail != null && currentEmail.equals(newParentEmail)) ||
           (otherParentEmail != null && otherParentEmail.equals(newParentEmail))
        ) {
            throw new ReleaseException("Email address already exists", 2009);
        }

        parentEmails[position] = email;
    }

    public final void setSideImages(ArrayList<Path> paths) {
        sideImages.setPaths(paths);
    }

    public final void setRecordDate(Calendar calendar) {
        recordDate = calendar;
    }

    public final float getCropY() {
        return cropY;
    }

    public final void setType(int type) {
        this.type = type;
    }

    /**
     * Any non-empty text is accepted; no list of countries is checked.
     */
    public final void setCountry(String country) throws ReleaseException {
        if (country == null || country.length() <= 0) {
            throw new ReleaseException("Model country is invalid", 2003);
        }

        this.country = country;
    }

    public final void setExtraImages(ArrayList<Path> paths) {
        extraImages.setPaths(paths);
    }

    public final int getId() {
        return id;
    }

    /**
     * Positions of 2 or more give null; a negative position throws.
     */
    public final String getParentName(int position) {
        return parentNames.length > position ? parentNames[position] : null;
    }

    /**
     * Compares against the localized options from this release's context, so a label from another
     * locale fails with 2004.
     */
    public final void setGender(String gender) throws ReleaseException {
        List<String> options = Arrays.asList(getGenderOptions(context));

        if (gender == null || !options.contains(gender)) {
            throw new ReleaseException("Model gender is invalid", 2004);
        }

        this.gender = gender;
    }

    @Override
    public final int describeContents() {
        // Returns 0 because no file descriptors are carried in the parcel.
        return 0;
    }

    public final String getParentEmail(int index) {
        return parentEmails.length > index ? parentEmails[index] : null;
    }

    public final Date getCreationDate() {
        return creationDate;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
    }

    /**
     * null is allowed and clears the value; any other string must be one of the localized options,
     * including the blank first entry.
     */
    public final void setEthnicity(String ethnicity) throws ReleaseException {
        List<String> options = Arrays.asList(getEthnicityOptions(context));

        if (ethnicity != null && !options.contains(ethnicity)) {
            throw new ReleaseException("Model ethnicity is invalid", 2005);
        }

        this.ethnicity = ethnicity;
    }

    public final int getStatus() {
        return status;
    }

    public final SignatureRenderer getImageSet(int position) {
        return imageSets.get(position);
    }

    /**
     * Besides the title and both parent names, this also rejects the signed-in user's own name;
     * the stored value is normalized.
     */
    public final void setModelName(String modelName) throws ReleaseException {
        if (modelName == null || modelName.length() <= 0) {
            throw new ReleaseException("Model name is invalid", 2002);
        }

        String currentModelName = normalize(modelName.toLowerCase());
        String currentUserName = userName != null ? normalize(userName.toLowerCase()) : null;
        String currentTitle = title != null ? normalize(title.toLowerCase()) : null;
        String currentParentName = parentNames[0] != null ? normalize(parentNames[0].toLowerCase()) : null;
        String currentParentName2 = parentNames[1] != null ? normalize(parentNames[1].toLowerCase()) : null;

        if((currentTitle != null && currentTitle.equals(currentModelName)) ||
           (currentParentName != null && currentParentName.equals(currentModelName)) ||
           (currentParentName2 != null && currentParentName2.equals(currentModelName)) ||
           (currentUserName != null && currentUserName.equals(currentModelName))
        ) {
            throw new ReleaseException("Name already exists", 2010);
        }

        this.modelName = normalize(modelName);
    }

    public final int getType() {
        return type;
    }

    public final void clearImageSet(int index) {
        imageSets.get(index).setPaths(null);
    }

    /**
     * Besides the model email and both parent emails, this also rejects the signed-in user's
     * email; the address is stored as given.
     */
    public final void setAlternateEmail(String email) throws ReleaseException {
        if (email == null || email.length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new ReleaseException("Email address is invalid", 2000);
        }

        String currentEmail = normalize(email.toLowerCase());
        String currentModelEmail = this.email != null ? normalize(this.email.toLowerCase()) : null;
        String currentUserEmail = userEmail != null ? normalize(userEmail.toLowerCase()) : null;
        String currentParentEmail = parentEmails[0] != null ? normalize(parentEmails[0].toLowerCase()) : null;
        String currentParentEmail2 = parentEmails[1] != null ? normalize(parentEmails[1].toLowerCase()) : null;

        if((currentModelEmail != null && currentModelEmail.equals(currentEmail)) ||
           (currentUserEmail != null && currentUserEmail.equals(currentEmail)) ||
           (currentParentEmail != null && currentParentEmail.equals(currentEmail)) ||
           (currentParentEmail2 != null && currentParentEmail2.equals(currentEmail))
        ) {
            throw new ReleaseException("Email address already exists", 2009);
        }

        this.alternateEmail = email;
    }

    /**
     * The image and the processor's bitmaps are recycled, so earlier references to them must not
     * be used again. The next saveDocument or processImageAsync builds a new processor.
     */
    public final void reset() {
        // 0 matches neither status constant.
        this.status = 0;

        if(image != null) {
            this.image.recycle();
            this.image = null;
        }

        if(processor != null) {
            processor.recycle();
            processor = null;
        }
    }

    public final String getTitle() {
        return title;
    }

    public final String getEmail() {
        return email;
    }

    public final Calendar getBirthday() {
        return birthday;
    }

    public final String getCountry() {
        return country;
    }

    public final String getGender() {
        return gender;
    }

    public final String getEthnicity() {
        return ethnicity;
    }

    public final Bitmap getImage() {
        return image;
    }

    /**
     * Gives 2 only when both the second name and the second email are set, and otherwise 1, even
     * when no parent is set.
     */
    public final int countParents() {
        return !(parentNames[1] == null || parentEmails[1] == null) ? 2 : 1;
    }

    public final String getFirstParentName() {
        return getParentName(0);
    }

    public final String getFirstParentEmail() {
        return getParentEmail(0);
    }

    public final SignatureRenderer getFrontImages() {
        return frontImages;
    }

    public final void clearFrontImages() {
        this.frontImages.setPaths(null);
    }

    /**
     * Slot 0 of imageSets.
     */
    public final SignatureRenderer getFirstImageSet() {
        return getImageSet(0);
    }

    public final String getModelName() {
        return modelName;
    }

    public final String getAlternateEmail() {
        return alternateEmail;
    }

    public final Calendar getRecordDate() {
        return recordDate;
    }

    public final SignatureRenderer getSideImages() {
        return sideImages;
    }

    public final void clearSideImages() {
        this.sideImages.setPaths(null);
    }
}
