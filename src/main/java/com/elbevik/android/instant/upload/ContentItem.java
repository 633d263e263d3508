/*
 * Models one media item as held in the local SQLite "contents" and "content_releases" tables and
 * as returned in JSON by the remote API client. Static methods run the table queries (by id, by
 * status, the active set and counts), build image file paths, and start searches and media-page
 * downloads. Instance methods load and save the row, copy and straighten the image file, carry
 * EXIF fields over with Sanselan, and send the file and then its indexing data to the API. The
 * static uploadedCount cache is shared by every instance and reset by save and deleteFromDb. Step
 * results from API calls reach the optional StepListener field.
 */
package com.elbevik.android.instant.upload;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.astuetz.util.SearchQuery;
import com.bitmap.jni.BitmapEditor;
import com.elbevik.android.net.ApiException;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.HttpStatusException;
import com.elbevik.android.net.IndexationData;
import com.elbevik.android.net.ResponseListener;
import com.elbevik.android.net.SearchParams;
import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.ElbevikDatabaseHelper;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.StepListener;
import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.member.MemberSession;
import com.elbevik.android.instant.release.Release;
import com.elbevik.android.instant.storage.StorageException;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.byteSources.ByteSourceFile;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A media item known locally by contentId, its row id in "contents", and remotely by elbevikId.
 * elbevikId 0 means not yet uploaded, and countUploaded relies on that.
 */
public final class ContentItem {

    /**
     * Used by copyImageTo to open the content URI; every constructor sets it, and the JSON
     * constructor always uses the application instance.
     */
    final Context context;
    private final static String LOG_TAG = "ElbevikImage";
    private String thumbnailUrl;
    private String thumbnail400Url;
    private String creatorName;
    /**
     * -1 means no status yet. statusArgs includes -1, so a freshly picked item counts as active,
     * and statusLabel falls to its default and shows it as pending.
     */
    int status = -1;
    private int nbDownloads;
    private int nbViews;
    /**
     * Stored in and read from the internal_status column; nothing in this class interprets the
     * value.
     */
    private int internalStatus;
    /**
     * Row id in "contents"; 0 until the first save inserts a row. save uses it as the lookup key
     * when non-zero, and equals compares only this field.
     */
    long contentId;
    long elbevikId;
    String title;
    int categoryId;
    int languageId;
    private StepListener listener;
    private Date creationDate;

    /**
     * Duplicates are refused by text through Keyword.equals. save writes the list as a JSON array
     * of x, y and text into the keywords column.
     */
    ArrayList<Keyword> keywords = new ArrayList<Keyword>();
    /**
     * saveReleases writes this list to content_releases with each release's crop offset, and
     * loadReleases rebuilds it from there.
     */
    ArrayList<Release> releases = new ArrayList<Release>();

    // Local fields to the filesystem

    // this field is only valid if elbevikId = 0
    Uri uri;


    /**
     * Leaves uri null, both ids 0 and status -1. creationDate stays null, so save writes the time
     * of the save.
     */
    public ContentItem(final Context context)
    {
        this.context = context;
    }


    /**
     * For a newly picked image: elbevikId stays 0, which keeps uri valid, and the keyword language
     * comes from the member session.
     */
    public ContentItem(final Context context, final Uri uri)
    {
        this.context = context;
        this.uri = uri;
        final ElbevikApp app = ElbevikApp.getInstance();
        final MemberSession member = app.getInstantRepository();
        languageId = member.getKeywordLanguage();

        uri.getLastPathSegment();

        // The creation date is the phone date
        this.creationDate = new Date();
    }

    /**
     * A missing "id" gives elbevikId 0. The context is the application instance.
     */
    public ContentItem(final JSONObject json) {
        this.context = ElbevikApp.getInstance();
        elbevikId = json.optInt("id");
        parseJson(json);
    }


    /**
     * Because Keyword.equals compares only the text, adding "sea" at 0.2,0.3 while "sea" is held
     * at 0,0 keeps the old position and adds nothing.
     */
    public void addKeyword(final float x, final float y, final String text) {
        final Keyword keyword = new Keyword(x, y, text);
        if (!keywords.contains(keyword)) {
            keywords.add(keyword);
        }
    }

    public void setInternalStatus(final int iStatus) {
        internalStatus = iStatus;
    }

    /**
     * The crop offset is set on the looked-up release before the duplicate check, so the lookup
     * result gets the new offset even when an equal release is already listed and nothing is
     * added.
     */
    public void addRelease(final int releaseId, final float x, final float y) {
        final Release release = Release.findById(releaseId);
        release.setCropOffset(x, y);

        if (!releases.contains(release)) {
            releases.add(release);
        }
    }

    /**
     * Receives one item; loadByStatusAsync passes this to its task.
     */
    public interface ItemCallback {
        void onItem(ContentItem item);
    }

    /**
     * Receives a whole list; used by the table loaders and by search, which hands it an empty list
     * when the API call throws.
     */
    public interface ListCallback<T> {
        void onResult(ArrayList<T> items);
    }

    // Statics

    public static ContentItem findById(final int contentId) {
        final ElbevikApp app = ElbevikApp.getInstance();
        final ElbevikDatabaseHelper helper = app.getDatabaseHelper();
        final SQLiteDatabase db = helper.getWritableDatabase();

        final String[] args = new String[1];
        args[0] = "" + contentId;

        final Cursor cursor = SQLiteInstrumentation.rawQuery(db, "select * from contents where id =? ;", args);
        ContentCursor cContentCursor = null;
        ContentItem content = null;
        if (cursor != null) {
            cContentCursor = new ContentCursor(cursor);
        }

        // moveToFirst must succeed before getContent, which returns null while the cursor is
        // before the first row.
        if (!cContentCursor.moveToFirst()) {
            cContentCursor.close();
        } else {
            content = cContentCursor.getContent();
            cContentCursor.close();
        }

        return content;
    }

    /**
     * The four statuses treated as active: refused (5), accepted (4), moderation (2) and unset
     * (-1). The array has exactly four entries to match the four placeholders in loadActive and
     * countActive.
     */
    private static String []statusArgs(){
        final String []args = new String[4];
        args[0] = Integer.toString(5);
        args[1] = Integer.toString(4);
        args[2] = Integer.toString(2);
        args[3] = Integer.toString(-1);
        return args;
    }

    /**
     * The query runs on the calling thread. The cursor is then handed to LoadCursorTask, which
     * receives the callback as well.
     */
    private static void loadFromCursorAsync(Cursor retrieve, final ListCallback<ContentItem> callback) {
        new LoadCursorTask(retrieve, callback).execute();
    }

    /**
     * Rows are ordered by the creation column, which holds milliseconds, so the newest items come
     * first.
     */
    public static void loadByStatus(final int status, final ListCallback<ContentItem> callback) {
        final ElbevikApp app = ElbevikApp.getInstance();
        final ElbevikDatabaseHelper helper = app.getDatabaseHelper();
        final SQLiteDatabase db = helper.getWritableDatabase();


        final String[] args = new String[1];
        args[0] = Integer.toString(status);

        final Cursor retrieve = SQLiteInstrumentation.rawQuery(db, "SELECT * FROM contents WHERE (status=?)" + " ORDER BY creation DESC", args);

        loadFromCursorAsync(retrieve, callback);
    }



    /**
     * Unlike loadByStatus, nothing is queried here; the status and an ItemCallback go straight to
     * LoadByStatusTask.
     */
    public static void loadByStatusAsync(final int status, final ItemCallback callback) {
        new LoadByStatusTask(status, callback).execute();
    }

    /**
     * Selects every row whose status is one of the four from statusArgs, newest first, and loads
     * them through the same cursor task as loadByStatus.
     */
    public static void loadActive(final ListCallback<ContentItem> callback) {
        final ElbevikApp app = ElbevikApp.getInstance();
        final ElbevikDatabaseHelper helper = app.getDatabaseHelper();
        final SQLiteDatabase db = helper.getWritableDatabase();

        final String[] args = statusArgs();
        final Cursor retrieve = SQLiteInstrumentation.rawQuery(db, "SELECT * FROM contents WHERE (status=? OR status=? OR status=? OR status=?)" + " ORDER BY creation DESC", args);

        loadFromCursorAsync(retrieve, callback);

    }

    /**
     * The count is queried once and kept in uploadedCount. Later calls return the cached value
     * until a save or a delete sets it back to -1.
     */
    public static int countUploaded(boolean bSync) {
        // -1 marks the cache as unknown; any other value, including 0, is returned without a
        // query.
        if (uploadedCount == -1) {
            final ElbevikApp app = ElbevikApp.getInstance();
            final ElbevikDatabaseHelper helper = app.getDatabaseHelper();
            final SQLiteDatabase db = helper.getWritableDatabase();

            // A row counts as uploaded when its elbevik_id is non-zero, following the class rule
            // that 0 means not yet uploaded.
            final Cursor cursor = SQLiteInstrumentation.rawQuery(db,"SELECT count(*) FROM contents " + " WHERE (elbevik_id != 0) ",null);
            // count(*) always yields exactly one row, so moveToFirst lands on it even when the
            // table is empty, and the result is then 0.
            cursor.moveToFirst();
            uploadedCount = cursor.getInt(0);
            cursor.close();
        }
        return uploadedCount;
    }

    /**
     * Shared by all instances. save and deleteFromDb set it back to -1 so the next countUploaded
     * queries again.
     */
    private static int uploadedCount = -1;

    /**
     * Has no cache, so unlike countUploaded it queries on every call.
     */
    public static int countActive() {
        final ElbevikApp app = ElbevikApp.getInstance();
        final ElbevikDatabaseHelper helper = app.getDatabaseHelper();
        final SQLiteDatabase db = helper.getWritableDatabase();

        final String []args = statusArgs();
        final Cursor cursor = SQLiteInstrumentation.rawQuery(db,"SELECT count(*) FROM contents " + " WHERE (status=? or status=? or status=? or status=?) ",args);
        cursor.moveToFirst();
        int ret = cursor.getInt(0);
        cursor.close();
        return ret;
    }

    /**
     * Only builds a path of the form FI_yyyyMMdd_HHmmss.jpg in the app's private files directory
     * and creates no file. Two calls within the same second return the same path.
     */
    public static String newTempPath() {
        final SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        final String timeStamp = timeStampFormat.format(new Date());
        final String imageFileName = "FI_" + timeStamp + ".jpg";

        return ElbevikApp.getInstance().getFilesDir().getPath() + File.separator + imageFileName;
    }

    /**
     * Creates the file under the public DCIM/ElbevikInstant directory. mkdir makes only that last
     * level. createTempFile adds a unique suffix, so two calls in the same second get different
     * names.
     */
    public static File createTempFile() throws UploadJobException {
        // Create an image file name
        final SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        final String timeStamp = timeStampFormat.format(new Date());
        final String imageFileName = "FI_" + timeStamp;

        // The directory is built under the public DCIM directory, not the private files directory
        // that newTempPath uses.
        final File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "ElbevikInstant");

        try {
            if (!storageDir.exists() ) {
                // Failing to create the directory is reported as code 3002, set apart from the
                // 3003 used when the file itself cannot be created.
                if(!storageDir.mkdir())
                {
                    throw new UploadJobException("Unable to create image directory", 3002);
                }
            }

            return File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (java.io.IOException ioe) {
            throw new UploadJobException("Unable to create image file", 3003);
        }
    }

    public int getStatus() {
        return status;
    }

    public long getLanguageId() {
        return languageId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    /**
     * Only 2, 4 and 5 have their own labels. Every other value, including the unset -1, keeps the
     * pending label set on the first line.
     */
    public static String statusLabel(final Context context, final int status) {
        String sCurStatus = context.getString(R.string.image_status_pending);
        switch (status) {
            case 2:
                sCurStatus = context.getString(R.string.image_status_moderation);
                break;
            case 5:
                sCurStatus = context.getString(R.string.image_status_refused);
                break;
            case 4:
                sCurStatus = context.getString(R.string.image_status_accepted);
                break;
        }
        return sCurStatus;
    }

    /**
     * Sends the query offset and words, the "instant" collection and the member's keyword
     * language, plus the order when the query has one. Results reach the callback through
     * ImageListCallback; an ApiException gives the callback an empty list at once.
     */
    public static void search(final SearchQuery query, final ListCallback<ContentItem> callback) {
        final SearchParams params = new SearchParams();



        params.put("offset", Long.toString(query.offset));
        params.put("words", query.words);
        params.addCollection("instant");
        final ElbevikApp app = ElbevikApp.getInstance();
        final MemberSession repository = app.getInstantRepository();
        params.put("language_id", Long.toString(repository.getKeywordLanguage()));

        if (query.order != null) {
            params.put("order", query.order);
        }

        final long creatorId = 0L;
        if (creatorId != 0) {
            params.put("creator_id", Long.toString(creatorId));
        }

        final ImageListCallback listener = new ImageListCallback(callback);

        try {
            ElbevikApp.getInstance().getApiClient().search(params,true, listener);
        }catch (ApiException apie) {
            callback.onResult(new ArrayList<ContentItem>());
        }

    }

    // The app's own EXIF tag, which holds the app name and version
    private static final class TagConstants {
        /**
         * Declared as an ASCII field so that addAppInfo can write its JSON text under this tag.
         */
        static final TagInfo APP_INFO_TAG = new TagInfo("AppInfo", 0xC350,
                TiffFieldTypeConstants.FIELD_TYPE_ASCII, -1);
    }

    /**
     * Writes {"app": ..., "version": ...} as the tag value. The old field is removed first so
     * repeated calls leave one copy. Any exception, including a null directory or missing package
     * info, is swallowed and leaves the metadata as it was.
     */
    private static void addAppInfo(final TiffOutputDirectory entry) {
        try {
            final ElbevikApp app = ElbevikApp.getInstance();
            final String pkg = app.getPackageName();
            final String version = app.getPackageManager().getPackageInfo(pkg, 0).versionName;
            final JSONObject json = new JSONObject();
            json.put("app", "Elbevik Instant Android");
            json.put("version", version);

            entry.removeField(TagConstants.APP_INFO_TAG);

            final String value = json.toString();
            entry.add(new TiffOutputField(TagConstants.APP_INFO_TAG,
                                       TiffFieldTypeConstants.FIELD_TYPE_ASCII,
                                       value.length(),
                                       value.getBytes()));
        } catch (final Exception e) {
            // Ignore
        }
    }

    /**
     * Rewrites the EXIF block without touching the image data into a sibling ".tmp" file, then
     * swaps it in. All errors are swallowed, so the caller cannot tell whether the metadata was
     * written.
     */
    private static void writeMetadata(final TiffOutputSet metadata, final File file) {
        // Writes the metadata to the file
        String tmpFilePath = file.getAbsolutePath() + ".tmp";
        File tmpFile = null;
        BufferedOutputStream out = null;
        try {
            tmpFile = new File(tmpFilePath);
            out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            ExifRewriter helper = new ExifRewriter();
            helper.updateExifMetadataLossless(new ByteSourceFile(file), out, metadata);
            out.close();
            // The original is removed first so the rename has a free target. If the delete fails,
            // the original stays unchanged and the finally block removes the temporary file.
            if (file.delete()) {
                tmpFile.renameTo(file);
            }
        } catch (Exception e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                }
            }
            // Also covers a failed rename or an exception part-way, so no ".tmp" file is left
            // beside the image.
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }


    /**
     * Returns the destination's directory of the same type as entry, adding an empty one when none
     * exists. It returns null only when adding fails, and copyMetadata then skips that directory.
     */
    private static TiffOutputDirectory getOrCreateDirectory(TiffOutputSet metadata, final TiffOutputDirectory entry) {
        TiffOutputDirectory dest = metadata.findDirectory(entry.type);
        if (dest == null) {
            dest = new TiffOutputDirectory(entry.type);
            try {
                metadata.addDirectory(dest);
            } catch (ImageWriteException e) {
                dest = null;
            }
        }
        return dest;
    }

    // Reads the EXIF metadata of a file into a writable set, empty if there is none
    private static TiffOutputSet readMetadata(final File file)
        throws IOException, ImageReadException, ImageWriteException {
        // Sanselan returns null when the file has no metadata; that case and a JPEG without EXIF
        // both end in an empty set below.
        JpegImageMetadata jpeg = (JpegImageMetadata) Sanselan.getMetadata(file, null);
        TiffOutputSet metadata = null;
        if (jpeg != null) {
            final TiffImageMetadata rawMetadata = jpeg.getExif();
            if (rawMetadata != null) {
                // The set keeps the file's own byte order so the rewritten fields match the rest
                // of the file.
                final int byteOrder = rawMetadata.contents.header.byteOrder;
                metadata = new TiffOutputSet(byteOrder);
                final ArrayList entries = rawMetadata.getDirectories();
                for (int i = 0; i < entries.size(); i++) {
                    final TiffImageMetadata.Directory entry = (TiffImageMetadata.Directory) entries.get(i);
                    // Only the first directory of each type is kept; a later one of the same type
                    // is ignored.
                    if (metadata.findDirectory(entry.type) == null) {
                        final TiffOutputDirectory dest = entry.getOutputDirectory(byteOrder);
                        metadata.addDirectory(dest);
                    }
                }
            }
        }
        if (metadata == null) {
            // With no EXIF in the file, an empty set is returned, so callers can always add
            // directories and fields to it.
            metadata = new TiffOutputSet();
        }
        return metadata;
    }

    /**
     * Used after straightening: the re-encoded JPEG carries little or no EXIF, so each field of
     * the original is copied onto it, replacing any field with the same tag, and the app-info tag
     * is added last. Every failure is swallowed and leaves the destination as it was.
     */
    private static void copyMetadata(final File source, final File destination) {
        // Keeps most metadata by copying them from the source File to the destination file

        try {
            final TiffOutputSet src = readMetadata(source);
            final TiffOutputSet dest = readMetadata(destination);

            // Ensures the root directory exists
            if (dest.findDirectory(TiffDirectoryConstants.DIRECTORY_TYPE_ROOT) == null) {
                dest.addDirectory(new TiffOutputDirectory(TiffDirectoryConstants.DIRECTORY_TYPE_ROOT));
            }

            // Ensures the EXIF directory exists
            if (dest.findDirectory(TiffDirectoryConstants.DIRECTORY_TYPE_EXIF) == null) {
                // The EXIF directory must exist so that addAppInfo below gets a directory; with
                // null, its exception would be swallowed and no app-info tag written.
                dest.getOrCreateExifDirectory();
            }

            // Processes the directories of the original file
            final List<TiffOutputDirectory> directories = src.getDirectories();
            for (TiffOutputDirectory directory : directories) {
                // Checks if the destination file should be updated
                TiffOutputDirectory destDirectory = getOrCreateDirectory(dest, directory);
                if (destDirectory == null) {
                    // Skips
                    continue;
                }
                final ArrayList<TiffOutputField> entries = directory.getFields();
                // removeField runs before the Orientation check, so an Orientation tag already in
                // the destination is dropped too. A straightened image tagged ROTATE_90 would
                // otherwise be turned again by viewers.
                for (TiffOutputField entry : entries) {
                    // Selecting the same tag as destination
                    destDirectory.removeField(entry.tagInfo);

                    // The orientation is not copied, the image is already straight
                    if (entry.tagInfo.name.equals("Orientation")) continue;

                    destDirectory.add(entry);
                }
            }

            // Adds the application name and version to the EXIF directory
            addAppInfo(dest.findDirectory(TiffDirectoryConstants.DIRECTORY_TYPE_EXIF));

            // Write the file
            writeMetadata(dest, destination);

        } catch(Exception exn) {

        }

    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1, then flushes. It does not close
     * either stream; the caller owns both. A null input and any IOException both become code 3001.
     */
    private static void copyStream(final InputStream in, final OutputStream out)
            throws UploadJobException {
        try {
            final byte[] buf = new byte[1024];

            if (in == null) {
                throw new UploadJobException("Unable to open input stream", 3001);
            }

            while (true) {
                final int count = in.read(buf, 0, 1024);
                if (count > 0) {
                    out.write(buf, 0, count);
                } else {
                    break;
                }
            }

            out.flush();
        }
        catch (IOException e) {
            throw new UploadJobException("Unable to copy image " + e.getMessage(),3001);
        }
    }

    /**
     * Asks for a page of 100 of the member's media older than beforeId (0: the newest). An
     * ApiException is reported through onUploadFailure.
     */
    public static void downloadMedia(final int beforeId, final int contentStatus, final UploadCallback callback) {
        // The page size of 100 is passed both to the listener and to the API request, so they
        // agree on it.
        final ImagesResponseCallback listener = new ImagesResponseCallback(100, callback);
        try {
            ElbevikApp.getInstance().getApiClient().getMedia(beforeId, 100, true, listener);
        } catch (ApiException apie) {
            callback.onUploadFailure();
        }
    }

    /**
     * Each id is a multiple of 1000000. Any id not listed, such as 0 from parseJson when "cat1" is
     * missing, gives an empty string.
     */
    public static String categoryName(final Context context, final int categoryId) {
        String ret = "";

        switch (categoryId) {
            case 10000000:
                ret = context.getString(R.string.category_abstract);
                break;

            case 4000000:
                ret = context.getString(R.string.category_fauna);
                break;

            case 2000000:
                ret = context.getString(R.string.category_architecture);
                break;

            case 7000000:
                ret = context.getString(R.string.category_food);
                break;

            case 1000000:
                ret = context.getString(R.string.category_landscape);
                break;

            case 5000000:
                ret = context.getString(R.string.category_objects);
                break;

            case 3000000:
                ret = context.getString(R.string.category_people);
                break;

            case 8000000:
                ret = context.getString(R.string.category_sports);
                break;

            case 9000000:
                ret = context.getString(R.string.category_textures);
                break;

            case 6000000:
                ret = context.getString(R.string.category_transportation);
                break;

        }
        return ret;
    }

    /**
     * Returns the path of a straightened JPEG copy, or photopath itself when no rotation is needed
     * or any step fails. The copy always goes to the same ElbevikInstant/temp file, so each call
     * overwrites the previous result.
     */
    public static String straightenImage(final String photopath) {

        // This folder sits at the root of external storage, not under DCIM as in createTempFile; a
        // failed mkdir is only logged, and the later write then fails and returns the original
        // path.
        String album_dir = Environment.getExternalStorageDirectory() + File.separator + "ElbevikInstant";
        final File album_folder = new File(album_dir);

        if (!album_folder.exists()) {
            if(!album_folder.mkdir()) Log.e(LOG_TAG, "problem creation album_dir");
        }

        // The output is a fixed file named "temp", with no extension, inside that folder.
        album_dir += File.separator;
        album_dir += "temp";

        //Getting the Rotation of the image
        ExifInterface exif = null;
        try {
            // An image whose EXIF cannot be read is returned unchanged.
            exif = new ExifInterface(photopath);

        } catch (IOException e) {
            e.printStackTrace();
            return photopath;
        }

        // A missing orientation tag reads as ORIENTATION_NORMAL, so the method returns the
        // original path without decoding.
        final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        final Matrix matrix = new Matrix();
        // Positive degrees turn clockwise on screen. A 4000x3000 image tagged ROTATE_90 comes out
        // 3000x4000; ROTATE_270 uses -90 for the opposite turn.
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return photopath;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // Mirrors across the vertical axis; createBitmap moves the result back into
                // positive coordinates.
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A vertical flip is built as a half turn followed by a horizontal mirror.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose is built as a quarter turn clockwise followed by a mirror, and
                // transverse below as a quarter turn counter-clockwise followed by a mirror.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return photopath;
        }

        Bitmap bmp = null;
        try {
            // Decodes the full-size image; running out of memory here gives up and returns the
            // original path.
            bmp = BitmapFactoryInstrumentation.decodeFile(photopath);
        } catch (java.lang.OutOfMemoryError error) {
            Log.e(LOG_TAG, "Out of memory error on BitmapFactory.decodeFile(photopath); in putImageStraight " + error);
            return photopath;
        }

        Bitmap rotatedBitmap = null;

        try {
            // filter=true smooths the pixels when the matrix is applied; this second full-size
            // bitmap is the usual point of running out of memory.
            rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        } catch (java.lang.OutOfMemoryError error) {
            Log.e(LOG_TAG, "Out of memory error on  Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true); in putImageStraight " + error);
            error.printStackTrace();

            // Falls back to rotating the bitmap in native memory
            try {
                // The fallback performs quarter turns only. FLIP_HORIZONTAL has no case in the
                // switch below, so it reaches the default and returns the original path.
                BitmapEditor editor = new BitmapEditor();
                editor.storeBitmap(bmp);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        editor.rotateCounterClockwise();
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        editor.rotateClockwise();
                        editor.rotateClockwise();
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        editor.rotateClockwise();
                        break;
                    default:
                        return photopath;
                }
                // Replaces the failed createBitmap result so that the write below uses the rotated
                // pixels.
                rotatedBitmap = editor.getBitmap();
            } catch (java.lang.OutOfMemoryError nativeError) {
                Log.e(LOG_TAG, "Out of memory error on jni solution " + nativeError);
                nativeError.printStackTrace();
                return photopath;
            }

        }

        FileOutputStream fos = null;

        try {
            // Overwrites the same temp file on every call; a missing folder makes this throw
            // FileNotFoundException, which returns the original path.
            fos = new FileOutputStream(album_dir);
            // JPEG at quality 100; the new file carries no EXIF of its own until copyMetadata
            // writes it.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // Carries the original's EXIF fields over, except Orientation, and adds the app-info
            // tag.
            copyMetadata(new File(photopath), new File(album_dir));
            fos.flush();
        } catch (FileNotFoundException fnfe) {
            return photopath;
        } catch (IOException e) {
            return photopath;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (final IOException e) {
                    // Ignore
                }
            }
        }

        // Returned only after the bitmap and metadata were written; every earlier failure returns
        // photopath instead.
        return album_dir;
    }

    /**
     * Requires uri to hold a file path. The app-info tag is added in place on that file, and any
     * failure, including a null uri, is swallowed.
     */
    void addAppInfoToImage() {
        try {
            final File file = new File(uri.getPath());
            final TiffOutputSet metadata = readMetadata(file);
            addAppInfo(metadata.findDirectory(TiffDirectoryConstants.DIRECTORY_TYPE_EXIF));
            writeMetadata(metadata, file);
        } catch (Exception e) {
        }
    }

    /**
     * The target must not exist yet: createNewFile returning false gives code 3001. Both streams
     * are closed by the try-with-resources block, in, then out; a null in is skipped on close, and
     * copyStream reports it as 3001.
     */
    void copyImageTo(final File file) throws UploadJobException {
        try {
            if (!file.createNewFile()) {
                throw new UploadJobException("Unable to create image file", 3001);
            }
            final FileOutputStream out = new FileOutputStream(file);
            final InputStream in = context.getContentResolver().openInputStream(uri);
            try (out; in) {
                copyStream(in, out);
            }
        } catch (IOException e) {
            throw new UploadJobException("Unable to copy image " + e.getMessage(), 3001);
        }
    }

    /**
     * Broadcasts progress 0 with the item's contentId before the request, so listeners can show
     * the upload starting. The file length, as a float, goes to UploadProgressCallback; an
     * ApiException is broadcast as "upload-failure" with the same imageId.
     */
    void uploadFile(final String path) {
        final File file = new File(path);
        final float size = file.length();
        final Intent intent = new Intent("upload-progress");
        intent.putExtra("progress", 0);
        intent.putExtra("imageId", contentId);
        LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(intent);
        final UploadProgressCallback progressListener = new UploadProgressCallback(this, size, this);
        try {
            ElbevikApp.getInstance().getApiClient().upload(file, true, progressListener);
        } catch (ApiException apie) {
            final Intent failure = new Intent("upload-failure");
            failure.putExtra("imageId", contentId);
            LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(failure);
        }
    }

    /**
     * Sends the item's indexing data for the remote id in elbevikId, so it relies on that id being
     * set. The title is sent both as given_name and as description, alongside fixed values for
     * type, licence and prices.
     */
    void sendContentInfo() {
        final MemberSession repository = ElbevikApp.getInstance().getInstantRepository();
        final IndexationData params = new IndexationData(elbevikId);
        final ArrayList<Long> releaseIds = new ArrayList<Long>();
        final ArrayList<String> words = new ArrayList<String>();
        params.put("given_name", title);
        params.put("description", title);
        params.put("content_type_id", "5");
        params.put("country_id", String.valueOf(repository.getCountryId()));
        params.put("language_id", String.valueOf(languageId));
        params.put("representative_category_id", String.valueOf(categoryId));
        params.put("available_for_free", "0");
        params.put("is_exclusive", "0");
        params.put("prices][1", "1");
        params.put("prices][2", "30");
        params.put("extended_license", "1");
        params.put("accept_contract", "1");
        params.put("edit_type", "2");
        // release_ids are set only when the list is non-empty; keywords below are always set,
        // possibly as an empty list.
        if (releases.size() > 0) {
            for (final Release release : releases) {
                releaseIds.add(Long.valueOf(release.getElbevikId()));
            }
            params.setReleaseIds(releaseIds);
        }
        for (final Keyword keyword : keywords) {
            words.add(keyword.getText());
        }
        params.setKeywords(words);
        final UploadResultCallback callback = new UploadResultCallback(this);
        try {
            // The outcome of the request reaches UploadResultCallback, which holds this item; an
            // ApiException is broadcast as "upload-failure" with the item's contentId.
            ElbevikApp.getInstance().getApiClient().updateMedia(params, true, callback);
        } catch (ApiException apie) {
            final Intent intent = new Intent("upload-failure");
            intent.putExtra("imageId", contentId);
            LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * Bound to the enclosing item: a successful response is parsed into that item and its listener
     * gets the percent given at construction. An HttpStatusException from the body is turned into
     * a failure carrying the HTTP status code.
     */
    class MediaDataListener implements ResponseListener {
        private int percent = 0;
        private ContentItem owner;

        public MediaDataListener(final int percent) {
            this.percent = percent;
            this.owner = ContentItem.this;
        }

        @Override
        public void onSuccess(final ApiResponse response) {

            try {
                final JSONObject json = response.toJsonObject();
                owner.parseJson(json);

                if (owner.listener != null) {
                    owner.listener.onStepDone(percent);
                }
            } catch   (HttpStatusException httpSe) {
                // Case it was a restricted content
                response.setState(httpSe.getStatusCode());
                // The state is set to the HTTP status just before, so the listener's onStepFailed
                // receives that code.
                onFailure(response);
            }


        }

        @Override
        public void onFailure(final ApiResponse response) {
            if (owner.listener != null) {
                owner.listener.onStepFailed(response.getState());

            }
        }
    }

    /**
     * Items that were never saved both have contentId 0 and so compare equal.
     */
    @Override
    public boolean equals(final Object item) {
        return item instanceof ContentItem && ((ContentItem)item).contentId == contentId;
    }

    public void persistAsync() {
        new PersistTask(this).execute();
    }

    /**
     * Replaces the item's rows in content_releases: delete all, then insert one row per release
     * with its crop offset. An empty list skips both steps, so rows already stored stay. contentId
     * must already be the saved row id for the rows to link to it.
     */
    public void saveReleases() {
        final ElbevikApp app = ElbevikApp.getInstance();
        final ElbevikDatabaseHelper helper = app.getDatabaseHelper();
        final SQLiteDatabase db = helper.getWritableDatabase();

        if ((db != null) && (releases != null) && (releases.size() > 0)) {
            // deleting all releases attached to this content
            final String[] args = new String[1];
            args[0] = String.valueOf(contentId);
            SQLiteInstrumentation.delete(db, "content_releases", "content_id=?", args);

            // setting again :
            for (int i = 0; i< releases.size(); ++i) {
                final Release release = releases.get(i);
                final ContentValues values = new ContentValues();
                values.put("content_release_x", release.getCropX());
                values.put("content_release_y", release.getCropY());
                values.put("content_id", contentId);
                values.put("release_id", release.getId());

                SQLiteInstrumentation.insert(db, "content_releases", null, values);
            }
        }
    }


    /**
     * Hands this item and the callback to CopyImageTask, which runs the copy.
     */
    public void copyImage(final UploadCallback callback) {
        new CopyImageTask(this,callback).execute();
    }

    // Reads the row and the releases again, dropping unsaved changes
    public void reload() {
        loadFromDatabase();
        loadReleases();
    }


    // Instance
    public final class Keyword {
        private float x;
        private float y;
        private String text;

        public Keyword(final float x, final float y, final String text) {
            this.x = x;
            this.y = y;
            this.text = text;
        }

        /**
         * Used for keywords that have no position; they sit at 0,0.
         */
        public Keyword(final String text) {
            this.x = 0;
            this.y = 0;
            this.text = text;
        }


        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public String getText() {
            return text;
        }

        @Override
        public boolean equals(final Object item) {
            if (item instanceof Keyword) {
                return text.equals(((Keyword)item).text);
            } else {
                return false;
            }
        }
    }

    /**
     * getContent builds a new item from the "id" column through the id constructor, which reloads
     * the full row and its releases; it returns null when the cursor is not on a row.
     */
    public static final class ContentCursor extends CursorWrapper {

        public ContentCursor(Cursor cursor) {
            super(cursor);
        }


        public ContentItem getContent()
        {
            ContentItem content = null;
            if (!isBeforeFirst() && !isAfterLast())
            {
                final int contentId = getInt(getColumnIndex("id"));
                // The id is read as an int and widened to long for the constructor.
                content = new ContentItem(ElbevikApp.getInstance(),contentId);
            }

            return content;
        }
    }

    public void setListener(final StepListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * Loads the row and the releases for the id. When no row exists, the fields keep their
     * defaults: status -1, uri null, elbevikId 0.
     */
    public ContentItem(final Context context, final long contentId) {
        this.context = context;
        this.contentId = contentId;
        loadFromDatabase();
        loadReleases();
    }

    // Marks the item accepted (status 4)
    public void markAccepted(final int acceptedStatus) {
        status = 4;
    }

    public int getInternalStatus() {
        return internalStatus;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(final int categoryId) {
        this.categoryId = categoryId;
    }

    public void setLanguageId(final int lang) {
        languageId = lang;
    }

    public long getContentId() {
        return contentId;
    }

    public long getElbevikId() {
        return elbevikId;
    }

    public void setElbevikId(final long id) {
        elbevikId = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }


    /**
     * The image file is removed before the row. A StorageException with code 5001 still deletes
     * the row; any other code gives 3011 and keeps the row.
     */
    public  static void delete(final int contentId) throws UploadJobException {
        try {
            final ContentItem content = ContentItem.findById(contentId);
            content.loadFromDatabase();

            if (content.uri != null) {
                SearchQuery.deleteFile(content.uri);
            }
            deleteFromDb(contentId);
        } catch (StorageException e) {
            switch(e.getErrorCode()) {
                case 5001:
                {
                    // Not readable file, acceptable
                    deleteFromDb(contentId);
                    break;
                }
                default:
                    throw new UploadJobException("Unable to delete file", 3011);
            }
        }
    }

    /**
     * Deletes only the "contents" row and resets the uploaded count so the next countUploaded
     * queries again.
     */
    private static void deleteFromDb(final int contentId) {
        final ElbevikApp app = ElbevikApp.getInstance();
        final ElbevikDatabaseHelper helper = app.getDatabaseHelper();
        final SQLiteDatabase db = helper.getWritableDatabase();

        final String[] args = new String[1];
        args[0] = String.valueOf(contentId);
        if (db != null) {
            SQLiteInstrumentation.delete(db, "contents", "id=?", args);
        }
        uploadedCount = -1;
    }


    /**
     * A null string leaves the list untouched. The list is cleared once the array parses, so a bad
     * entry keeps those before it: for [{x:0.1,y:0.2,text:"sea"},{x:0.3}] only "sea" is held.
     */
    private void parseKeywords(final String keywords) {
        if (keywords != null) {
            try {
                final JSONArray words = JSONArrayInstrumentation.init(keywords);
                this.keywords.clear();
                for (int i = 0; i< words.length(); ++i) {
                    final JSONObject item = words.getJSONObject(i);
                    final float x = (float)item.getDouble("x");
                    final float y = (float)item.getDouble("y");
                    final String text = item.getString("text");
                    final Keyword keyword = new Keyword(x,y,text);
                    this.keywords.add(keyword);
                }
            } catch (JSONException jse) {
                jse.printStackTrace();
            }
        }
    }

    /**
     * Writes each keyword as {x, y, text}, the shape parseKeywords reads back. A JSONException
     * stops the loop, and the keywords added so far are returned.
     */
    private String keywordsToJson() {
        final JSONArray keywords = new JSONArray();

        try {
            for (final Keyword keyword : this.keywords) {
                final JSONObject json = new JSONObject();
                json.put("x", keyword.getX());
                json.put("y", keyword.getY());
                json.put("text", keyword.getText());
                keywords.put(json);
            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }
        if (!(keywords instanceof JSONArray)) {
            return keywords.toString();
        } else {
            return JSONArrayInstrumentation.toString(keywords);
        }
    }

    /**
     * Overwrites the fields from the row with this contentId; with no row, nothing changes.
     * creatorName, thumbnail400Url, nbDownloads and nbViews have no column and are left as they
     * are.
     */
    private void loadFromDatabase() {
        final ElbevikApp app = ElbevikApp.getInstance();
        final ElbevikDatabaseHelper helper = app.getDatabaseHelper();
        final SQLiteDatabase db = helper.getReadableDatabase();
        final String[] args = new String[1];
        args[0] = String.valueOf(contentId);

        final Cursor cursor = SQLiteInstrumentation.query(db, "contents", ElbevikDatabaseHelper.contentColumns, "id=?", args, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                // A null column, as save writes for items with a thumbnail, sets uri back to null.
                final String sUri = cursor.getString(cursor.getColumnIndex("uri"));
                uri = null;
                if (sUri != null) {
                    uri = Uri.parse(sUri);
                }

                contentId = cursor.getInt(cursor.getColumnIndex("id"));
                // Read as int, so an id above the int range would not survive the round trip.
                elbevikId = cursor.getInt(cursor.getColumnIndex("elbevik_id"));
                categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
                // The column holds milliseconds since the epoch, as save writes it.
                creationDate = new Date(cursor.getLong(cursor.getColumnIndex("creation")));
                status = cursor.getInt(cursor.getColumnIndex("status"));
                internalStatus = cursor.getInt(cursor.getColumnIndex("internal_status"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnail"));
                languageId = cursor.getInt(cursor.getColumnIndex("keywording_language_id"));

                final String keywords = cursor.getString(cursor.getColumnIndex("keywords"));
                // Replaces the in-memory keywords with the stored JSON when it parses.
                parseKeywords(keywords);

                cursor.close();
            } else {
                cursor.close();
            }
        }
    }

    /**
     * The list is cleared first, so it mirrors the table. A release id that Release.findById
     * cannot find is skipped.
     */
    private void loadReleases() {
        releases.clear();

        final ElbevikApp app = ElbevikApp.getInstance();
        final ElbevikDatabaseHelper helper = app.getDatabaseHelper();
        final SQLiteDatabase db = helper.getReadableDatabase();
        final String[] args = new String[1];
        args[0] = String.valueOf(contentId);



        if (db != null) {
            final Cursor cursor = SQLiteInstrumentation.query(db, "content_releases", null, "content_id=?", args, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        final int releaseId = cursor.getInt(cursor.getColumnIndex("release_id"));
                        final float x = cursor.getFloat(cursor.getColumnIndex("content_release_x"));
                        final float y = cursor.getFloat(cursor.getColumnIndex("content_release_y"));

                        final Release release = Release.findById(releaseId);
                        if (release != null) {
                            release.setCropOffset(x,y);
                            releases.add(release);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
    }

    /**
     * Keywords not yet held are added at position 0,0; those already held keep theirs. Category
     * is 0 when "cat1" is missing. Status changes only if "state" is present, so otherwise it stays -1. An empty
     * creation_date means now. If both date formats fail, creationDate keeps its previous value,
     * which is null for the JSON constructor.
     */
    private void parseJson(final JSONObject json) {
        // Both formats use the default locale and time zone. A value with fractional seconds
        // parses here; one without fails and goes to the fallback below.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.getDefault());
        final String creation_date = json.optString("creation_date");
        int category = 0;
        try {
            // A missing "cat1" object throws and keeps category 0; a "cat1" without "id" also
            // gives 0 through optInt.
            category = json.getJSONObject("cat1").optInt("id");
        } catch (JSONException jsone) {
            // Ok
        }

        try {
            final JSONArray keywords = json.getJSONArray("keywords");
            for (int k = 0;k< keywords.length(); ++k) {
                final JSONObject jsonKw = keywords.getJSONObject(k);
                addKeyword(0, 0, jsonKw.getString("name"));
            }
        } catch (JSONException jse) {
            // Ok
        }

        // optString returns "" for missing keys, so these fields become empty strings, never null.
        creatorName = json.optString("creator_name");
        title= json.optString("title");
        categoryId = category;
        thumbnailUrl = json.optString("thumbnail_url");
        thumbnail400Url = json.optString("thumbnail_400_url");
        nbDownloads = json.optInt("nb_downloads");
        nbViews = json.optInt("nb_views");

        // Gets state
        if (json.has("state")) {
            // has is checked first so a response without "state" keeps the current status, not 0.
            status = json.optInt("state");
        }

        try {
            if (creation_date.length() > 0) {
                creationDate = dateFormat.parse(creation_date);
            } else {
                creationDate = new Date();
            }
        } catch (final  ParseException e) {
            // Try without milliseconds
            final SimpleDateFormat noMs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                creationDate = noMs.parse(creation_date);
            } catch (ParseException pe) {
                // Ouch
            }
        }
    }

    /**
     * Only uploaded items (elbevikId > 0) with status 4 request the 400 preview. API errors go to
     * the listener as a removal with the error code.
     */
    public void requestPreview() {
        if (elbevikId > 0) {
            final ElbevikApp app = ElbevikApp.getInstance();
            try {
                if (status == 4) {
                    final ResponseListener callback = new MediaDataListener(100);
                    // Requests the 400 size in the member's keyword language;
                    // MediaDataListener(100) reports 100 on success after parsing the reply into
                    // this item.
                    app.getApiClient().getMediaData(elbevikId, 400, app.getInstantRepository().getKeywordLanguage(), true, callback);
                }
            } catch (ApiException apie) {
                if (listener != null) {
                    listener.onStepFailed(apie.getCode());
                }
            }
        }
    }

    // Returns the number of pixels of the image, read from its bounds only
    public int getPixelCount() throws UploadJobException {
        // With inJustDecodeBounds only the header is read, so no pixel memory is used. A 4000x3000
        // image returns 12000000.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            final Uri source = uri;
            final String path = source.getPath();
            final InputStream in;
            // A uri without a scheme, as Uri.parse gives for the plain path stored by save, is
            // opened as a file; any other goes through the content resolver.
            if (source.getScheme() == null) {
                final File file = new File(path);
                in = new FileInputStream(file);
            } else {
                in = ElbevikApp.getInstance().getContentResolver().openInputStream(source);
            }
            BitmapFactoryInstrumentation.decodeStream(in, null, options);
            in.close();
            // The decoder leaves -1 in the bounds when the data is not an image it can read.
            if (options.outHeight == -1 || options.outWidth == -1) {
                throw new UploadJobException("Unable to load image", 3009);
            }
            return options.outWidth * options.outHeight;
        } catch (Exception e) {
            throw new UploadJobException("Unable to load image", 3009);
        }
    }

    // Getters

    public Uri getUri() {
        // A null uri makes the getter read the row again; for an item with no stored uri it stays
        // null and the query repeats on each call.
        if (uri == null) {
            loadFromDatabase();
        }
        return uri;
    }

    /**
     * Changes only the in-memory list; the stored keywords change at the next save.
     */
    public void clearKeywords() {
        keywords.clear();
    }

    /**
     * Changes only the in-memory list; since saveReleases skips an empty list, the stored rows
     * stay after a save.
     */
    public void clearReleases() {
        releases.clear();
    }



    /**
     * Returns the live list, not a copy, so changes by the caller change this item.
     */
    public ArrayList<Release> getReleases() {
        return releases;
    }

    /**
     * Returns the live list, not a copy; save stores whatever it holds at that time.
     */
    public ArrayList<Keyword> getKeywords() {
        return keywords;
    }

    /**
     * Joins the texts with ", ": "sea", "sky" gives "sea, sky"; no keywords give "".
     */
    public String keywordsText() {
        String keys= "";
        int i = 0;
        for (final Keyword keyword : keywords) {
            if (i != 0 ) {
                keys += ", ";
            }
            keys += keyword.getText();
            ++i;
        }
        return keys;
    }

    /**
     * Upserts the row, keyed on contentId if set, else elbevikId. With both 0, no lookup runs, so
     * a new row is always inserted. After an insert, contentId takes the new row id, which
     * SQLiteDatabase.insert reports as -1 on failure.
     */
    public void save() {
        final ElbevikApp app = ElbevikApp.getInstance();
        final ElbevikDatabaseHelper helper = app.getDatabaseHelper();
        final MemberSession member = app.getInstantRepository();
        final SQLiteDatabase base = helper.getWritableDatabase();
        final ContentValues values = new ContentValues();

        Cursor cursor = null;
        // contentId takes priority; elbevikId is used only for items built from JSON that have no
        // local row yet.
        if (contentId != 0) {
            String[] requestArray = new String[1];
            requestArray[0] = contentId + "";
            cursor = SQLiteInstrumentation.rawQuery(base, "select * from contents where id=?;",requestArray);
        } else if (elbevikId != 0) {
            final String[] requestArray = new String[1];
            requestArray[0] = elbevikId + "";
            cursor = SQLiteInstrumentation.rawQuery(base, "select * from contents where elbevik_id=?;",requestArray);
        }

        ContentCursor contentCursor = null;
        ContentItem origin = null;

        // origin is the stored item, read again through the id constructor, and decides below
        // between insert and update.
        if (cursor != null) {
            contentCursor = new ContentCursor(cursor);
            if (contentCursor.moveToFirst()) {
                origin = contentCursor.getContent();
            }
            contentCursor.close();
        }


        // No uri is written when a thumbnail is set
        String uriWrite = null;
        // Precondition: with no thumbnailUrl, uri must be set. When a thumbnail exists, the stored
        // uri is cleared. The earlier row's uri is first passed to SearchQuery.deleteFile, and a
        // StorageException from that call does not stop the save.
        if (thumbnailUrl == null) {
            // Only the path is stored. loadFromDatabase parses it back with Uri.parse, so a
            // content URI comes back as a bare path with no scheme.
            uriWrite = uri.getPath();
        } else if ((origin != null) && (origin.uri != null)) {
                try {
                    SearchQuery.deleteFile(origin.uri);
                    uriWrite = null;
                } catch (StorageException e) {
                    uriWrite = null;
                }
        }

        values.put("uri", uriWrite);
        values.put("member_id", member.getMemberId());

        // An item built by the context-only constructor has no date and gets the time of this
        // save.
        if (creationDate != null) {
            values.put("creation", creationDate.getTime());
        } else {
            // Using date at time at which is called
            values.put("creation", (new Date().getTime()));
        }

        values.put("status", status);
        values.put("internal_status", internalStatus);
        values.put("elbevik_id", elbevikId);
        values.put("category_id", categoryId);
        values.put("title", title);
        // Keywords are stored as JSON text in one column, in the shape parseKeywords reads back.
        values.put("keywords", keywordsToJson());
        values.put("thumbnail", thumbnailUrl);
        values.put("keywording_language_id", languageId);

        if (origin == null) {
            // A new image
            contentId = SQLiteInstrumentation.insert(base, "contents", null, values);
        } else {
            // supposingly elbevikId or contentId are set
            final String idName = (contentId != 0) ? "id=?" : "elbevik_id=?";
            // The same priority as the lookup above: contentId when set, else elbevikId.
            final String value = (contentId != 0) ? String.valueOf(contentId) : String.valueOf(elbevikId);
            SQLiteInstrumentation.update(base, "contents", values, idName, new String[] { value});
        }
        // Any save may change elbevik_id, so the uploaded count is recomputed on its next request.
        uploadedCount = -1;
    }

    /**
     * Only releases in STATUS_SAVED are queued; the final outcome goes to ReleasesUploadedCallback
     * for this item.
     */
    public void uploadSavedReleases() {
        final UploadCallback callback = new ReleasesUploadedCallback(this);
        final ArrayList<Release> processQueue = new ArrayList<Release>();
        for (final Release candidate : releases) {
            if (candidate.getStatus() == Release.STATUS_SAVED) {
                processQueue.add(candidate);
            }
        }
        // Starts the chain at index 0, so an empty queue reports success at once.
        processReleases(processQueue, 0, callback);
    }

    /**
     * Each step chains the next index through NextReleaseCallback. An empty list reports success at
     * once.
     */
    void processReleases( final ArrayList<Release> releases, final int index, final UploadCallback callback) {
        // release upload
        if (index >= releases.size()) {
            // EOF
            callback.onUploadSuccess();
        } else {
            // next item
            UploadCallback next = new NextReleaseCallback(this, releases,index,callback);
            final Release release = releases.get(index);
            // The callback passed in is not called here; this release's outcome reaches it through
            // next.
            release.uploadImage(next);
        }
    }


    public void startUpload() {

        // getUri may read the row again when uri is null.
        final String path = getUri().getPath();


        final Intent intent = new Intent("upload-start");
        // "upload-start" is broadcast before the task starts, without an item id.
        LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(intent);

        // UploadFileTask receives the item and the local path read above.
        new UploadFileTask(this,path).execute();
    }

    /**
     * Order: local file, then the 400 thumbnail, then the small one. JSON-built items hold ""
     * rather than null for missing URLs, so an empty 400 thumbnail falls through to the small one.
     */
    public String getImageUrl() {
        String url = "";
        if (uri != null) {
            url = uri.getPath();
            url = "file://" + url;
        } else if (!TextUtils.isEmpty(this.thumbnail400Url)) {
            url = this.thumbnail400Url;
        } else if (this.thumbnailUrl != null) {
            url = this.thumbnailUrl;
        }

        return url;
    }

    /**
     * Set only by parseJson; items loaded from the table report 0 because no column holds it.
     */
    public int getDownloads() {
        return nbDownloads;
    }

    /**
     * Set only by parseJson, like the download count, so items loaded from the table report 0.
     */
    public int getViews() {
        return nbViews;
    }


}
