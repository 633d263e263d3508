/*
 * Renders a release as one document image and keeps it for the caller. process first measures
 * every piece: the wrapped text lines, the scaled photo and the signature thumbnails in a grid. It
 * then sizes one bitmap to fit them all and draws them with a running y offset. The result is read
 * through getBitmap, getWidth and getHeight and freed with recycle. ProcessTask runs process in
 * the background and reports to the listener set through setListener, which must be set before the
 * task starts to hear onStart.
 */
package com.elbevik.android.instant.release;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.elbevik.android.instant.signature.SignatureRenderer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Draws a release's document on one white bitmap, top to bottom: the title, the model's photo,
 * the details, the terms and the signature thumbnails.
 */
final class ImageProcessor {
    /**
     * Output width in pixels. Every layout width below comes from this and the margin.
     */
    private static final int WIDTH = 1240;
    /**
     * Space kept on the left, top and bottom. Text and thumbnails start at x = MARGIN.
     */
    private static final int MARGIN = 60;
    /**
     * Vertical space between sections, and spacing between thumbnails in both directions.
     */
    private static final int GAP = 30;
    /**
     * Bounding box for the photo. Its longer side is scaled to this many pixels and the aspect
     * ratio is kept.
     */
    private static final int PHOTO_SIZE = 400;

    private final Release release;
    /**
     * Null until process succeeds, and null again after recycle. getWidth and getHeight
     * dereference it, so they need a processed bitmap.
     */
    private Bitmap bitmap;
    /**
     * Only ProcessTask reads this. process itself never calls the listener.
     */
    private ImageLoadListener listener;

    ImageProcessor(Release release) {
        this.release = release;
    }

    /**
     * Draws the document into a new bitmap. Details without a value are left out, and so are the
     * signature sets without paths. A terms resource that cannot be read throws ReleaseException
     * 2008.
     */
    final void process() throws ReleaseException {
        // 1240 - 2 * 60 = 1120 pixels are available for text and thumbnails.
        int textWidth = WIDTH - 2 * MARGIN;
        Paint titlePaint = newPaint(44);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint detailPaint = newPaint(26);
        Paint termsPaint = newPaint(20);

        ArrayList<String> details = new ArrayList<String>();
        for (String line : detailLines()) {
            wrap(line, detailPaint, textWidth, details);
        }
        ArrayList<String> terms = new ArrayList<String>();
        // readTerms is the step that can throw, and it does so before any output bitmap is
        // allocated. Each paragraph is wrapped on its own, so a blank line in the terms becomes
        // one empty line.
        for (String paragraph : release.readTerms().split("\n")) {
            wrap(paragraph, termsPaint, textWidth, terms);
        }
        // The thumbnails are rendered before drawing starts, because the grid height depends on
        // the tallest one.
        ArrayList<Bitmap> signatures = new ArrayList<Bitmap>();
        addSignature(release.getImageSet(0), signatures);
        addSignature(release.getImageSet(1), signatures);
        addSignature(release.getFrontImages(), signatures);
        addSignature(release.getSideImages(), signatures);
        addSignature(release.getExtraImages(), signatures);

        Bitmap photo = release.getImage();
        int photoHeight = 0;
        int photoWidth = 0;
        if (photo != null) {
            // Fits the photo inside 400 x 400. For example, a 1600 x 1200 photo gives min(0.25,
            // 0.333) = 0.25 and is drawn at 400 x 300. A smaller photo is scaled up by the same
            // rule.
            float scale = Math.min((float) PHOTO_SIZE / photo.getWidth(), (float) PHOTO_SIZE / photo.getHeight());
            photoWidth = Math.round(photo.getWidth() * scale);
            photoHeight = Math.round(photo.getHeight() * scale);
        }
        int signatureHeight = 0;
        for (Bitmap signature : signatures) {
            signatureHeight = Math.max(signatureHeight, signature.getHeight());
        }
        // Thumbnails per row: (1120 + 30) / (215 + 30) = 1150 / 245 = 4. The max keeps at least
        // one per row when the width is too small.
        int perRow = Math.max(1, (textWidth + GAP) / (215 + GAP));
        // Ceiling division. With 4 per row, 5 thumbnails give (5 + 3) / 4 = 2 rows, and no
        // thumbnails give 0 rows.
        int signatureRows = (signatures.size() + perRow - 1) / perRow;

        // This sum must match exactly how far the drawing below advances y; otherwise the last
        // section is clipped or blank space is left. Each thumbnail row is counted at the tallest
        // thumbnail's height plus a gap.
        int height = MARGIN + lineHeight(titlePaint) + GAP
                + (photo != null ? photoHeight + GAP : 0)
                + details.size() * lineHeight(detailPaint) + GAP
                + terms.size() * lineHeight(termsPaint) + GAP
                + signatureRows * (signatureHeight + GAP) + MARGIN;

        Bitmap output = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);

        int y = MARGIN;
        // drawLine returns the top of the next line, so y always points at the next free row.
        y = drawLine(canvas, release.getTitle() != null ? release.getTitle() : "", titlePaint, y) + GAP;
        if (photo != null) {
            // The destination rect rescales the photo to the size computed above. A null source
            // rect takes the whole photo.
            canvas.drawBitmap(photo, null, new Rect(MARGIN, y, MARGIN + photoWidth, y + photoHeight), detailPaint);
            y += photoHeight + GAP;
        }
        for (String line : details) {
            y = drawLine(canvas, line, detailPaint, y);
        }
        y += GAP;
        for (String line : terms) {
            y = drawLine(canvas, line, termsPaint, y);
        }
        y += GAP;
        // The thumbnails hold coverage only, so they are drawn in the paint's black
        for (int i = 0; i < signatures.size(); i++) {
            int x = MARGIN + (i % perRow) * (215 + GAP);
            int top = y + (i / perRow) * (signatureHeight + GAP);
            canvas.drawBitmap(signatures.get(i), x, top, detailPaint);
            // Each thumbnail is recycled as soon as its pixels are copied onto the output. The
            // list is local and is not read again.
            signatures.get(i).recycle();
        }

        // Assigned only at the end, so a process that throws leaves the field as it was.
        bitmap = output;
    }

    // The details as "label: value" lines, in the order of the release form
    private ArrayList<String> detailLines() {
        ArrayList<String> lines = new ArrayList<String>();
        // A type other than adult or child adds no type line.
        if (release.getType() == Release.TYPE_ADULT) {
            lines.add("Type: Adult");
        } else if (release.getType() == Release.TYPE_CHILD) {
            lines.add("Type: Minor");
        }
        addDetail(lines, "Email", release.getEmail());
        addDetail(lines, "Birthday", formatDate(release.getBirthday()));
        addDetail(lines, "Country", release.getCountry());
        addDetail(lines, "Gender", release.getGender());
        addDetail(lines, "Ethnicity", release.getEthnicity());
        // Parents are numbered from 1, so index 0 gives the labels "Parent 1" and "Parent 1
        // email".
        for (int i = 0; i < release.countParents(); i++) {
            addDetail(lines, "Parent " + (i + 1), release.getParentName(i));
            addDetail(lines, "Parent " + (i + 1) + " email", release.getParentEmail(i));
        }
        addDetail(lines, "Model name", release.getModelName());
        addDetail(lines, "Alternate email", release.getAlternateEmail());
        addDetail(lines, "Record date", formatDate(release.getRecordDate()));
        addDetail(lines, "Photographer", release.getUserName());
        addDetail(lines, "Photographer email", release.getUserEmail());
        return lines;
    }

    private static void addDetail(ArrayList<String> lines, String label, String value) {
        // Null and empty values are skipped. This is also how a missing date drops out, since
        // formatDate returns null for it.
        if (value != null && value.length() > 0) {
            lines.add(label + ": " + value);
        }
    }

    private static String formatDate(Calendar calendar) {
        // Formats as year-month-day using the default locale. A null calendar gives null.
        return calendar != null ? new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime()) : null;
    }

    private static void addSignature(SignatureRenderer renderer, ArrayList<Bitmap> signatures) {
        // A renderer without paths adds nothing, so there can be anywhere from 0 to 5 thumbnails.
        // 215 is the same value the grid spacing uses.
        if (renderer.getPaths() != null) {
            signatures.add(renderer.renderThumbnail(215));
        }
    }

    private static Paint newPaint(float size) {
        // Anti-aliased black paint. Only the text size differs between the title, the details and
        // the terms.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        return paint;
    }

    private static int lineHeight(Paint paint) {
        // Rounded up so stacked lines never overlap. The same value is used for measuring and for
        // drawing, which keeps the height sum exact.
        return (int) Math.ceil(paint.getFontSpacing());
    }

    // Breaks the text into lines that fit the width, at spaces where it can. An empty text gives
    // one empty line.
    private static void wrap(String text, Paint paint, int width, ArrayList<String> lines) {
        String rest = text;
        do {
            // breakText gives how many leading characters fit within width when measured forward.
            int count = paint.breakText(rest, true, width, null);
            if (count < rest.length()) {
                // Backs up to the last space at or before the cut so words stay whole. With no
                // space, or a space only at index 0, the hard cut is kept.
                int space = rest.lastIndexOf(' ', count);
                if (space > 0) {
                    count = space;
                }
                // Takes at least one character per line, so even a first character wider than the
                // width moves the loop forward.
                count = Math.max(count, 1);
            }
            lines.add(rest.substring(0, count));
            // trim drops the space at the break and any spaces after it. For example, "one two"
            // cut at 3 gives "one", then "two".
            rest = rest.substring(count).trim();
        } while (rest.length() > 0);
    }

    // Draws one line below y and returns the top of the next one
    private static int drawLine(Canvas canvas, String text, Paint paint, int y) {
        // Text is drawn on its baseline. Subtracting the ascent, which is negative, puts the top
        // of the glyphs at y.
        canvas.drawText(text, MARGIN, y - paint.ascent(), paint);
        return y + lineHeight(paint);
    }

    final Bitmap getBitmap() {
        return bitmap;
    }

    final int getWidth() {
        // Valid only after process; before that the bitmap is null.
        return bitmap.getWidth();
    }

    final int getHeight() {
        return bitmap.getHeight();
    }

    final void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Frees the pixels and clears the field, so a second call does nothing.
     */
    final void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Runs process off the main thread. The listener hears onStart before, then onBitmap with the
     * document or onError, then onFinish, all on the main thread.
     */
    final class ProcessTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected final void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground.
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected final Bitmap doInBackground(Void... params) {
            // process and the bitmap field are used on the background thread. The result reaches
            // the main thread as the return value.
            try {
                process();
                return bitmap;
            } catch (ReleaseException e) {
                // The exception's state is dropped, so the listener only learns that drawing
                // failed.
                return null;
            }
        }

        @Override
        protected final void onPostExecute(Bitmap result) {
            // With no listener the result is simply not reported, and the bitmap stays in the
            // processor.
            if (listener != null) {
                if (result != null) {
                    listener.onBitmap(result);
                } else {
                    listener.onError();
                }
                listener.onFinish();
            }
        }
    }
}
