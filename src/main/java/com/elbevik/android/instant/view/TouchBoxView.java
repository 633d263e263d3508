package com.elbevik.android.instant.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevik.android.instant.R;

/**
 * A touchable layout who will display an editable text inside. It has tree
 * primary behaviors :
 * <ul>
 * <li>touch on the cancel button will remove this box</li>
 * <li>touch on the body will move this box</li>
 * <li>touch on the edit text box will focus on it to display the keyboard</li>
 * </ul>
 */
public class TouchBoxView extends LinearLayout implements TextWatcher,
        View.OnFocusChangeListener,
        View.OnTouchListener,
        TextView.OnEditorActionListener {

    /**
     * Notify about box states
     */
    public interface TouchBoxListener {

        /**
         * Once edition is validated
         * 
         * @param box
         *            Modified box
         */
        void onTextCommitted(TouchBoxView box);

        /**
         * Once box was removed
         * 
         * @param box
         *            Removed box
         */
        void onRemoved(TouchBoxView box);

    }

    /** User touch was detected, waiting for release */
    private static final int STATE_TOUCHED = 1;

    /** User moved on the screen */
    private static final int STATE_MOVED = 2;

    /** Difference for register moving mode */
    private static final int DIFFERENCE_REFERENCE = 15;

    /** Associated context */
    private Context context;

    /** Current touch state */
    private int touchState;

    /** Current touch x last detected value */
    private int downX;

    /** Current touch y last detected value */
    private int downY;

    /** Is this box is already removed ? */
    private boolean removed;

    /** Absolute x position */
    private float posX;

    /** Absolute y position */
    private float posY;

    /** Area text */
    protected String text;

    /** Is checked ? */
    private boolean checked;

    /** Is valid ? */
    private boolean valid;

    /** Associated listener */
    private TouchBoxListener listener;

    /**
     * Default.
     * 
     * @param context
     *            Associated context
     */
    public TouchBoxView(Context context) {
        super(context);

        // Initial states
        this.removed = false;
        this.valid = false;
        // Stays true until the first text change; afterTextChanged clears it, so isChecked reports
        // whether the box was never edited.
        this.checked = true; // just after creation
        // A release that arrives without a prior press is still handled as a tap on the view under
        // the finger.
        this.touchState = STATE_TOUCHED;

        // Current context
        this.context = context;

        // Associated listener
        setOnFocusChangeListener(this);
    }

    /**
     * With layout attributes.
     * 
     * @param context
     *            Associated context
     * @param attributes
     *            Layout attributes
     */
    public TouchBoxView(Context context,
            AttributeSet attributes) {
        super(context, attributes);

        // Initial states
        this.removed = false;
        this.valid = false;
        this.checked = true; // just after creation
        this.touchState = STATE_TOUCHED;

        // Current context
        this.context = context;

        // Associated listener
        setOnFocusChangeListener(this);
    }

    /**
     * Find focusable view at given position
     * 
     * @param inView
     *            View to find
     * @param x
     *            x position in pixels
     * @param y
     *            y position in pixels
     * @return View at this position or null
     */
    private View findFocusableAt(View inView,
            int x,
            int y) {
        // A group itself is never returned. It yields the first descendant, in child order, that
        // lies under the point and is focusable in touch mode.
        if (inView instanceof ViewGroup) {
            ViewGroup vgroup = (ViewGroup) inView;
            for (int i = 0; i < vgroup.getChildCount(); i++) {
                View findTemp = vgroup.getChildAt(i);
                inView = findFocusableAt(findTemp, x, y);
                if (inView != null && inView.isFocusableInTouchMode()) return inView;
            }
            return null;
        }
        // x and y are tested against the global visible rect, so callers must pass raw event
        // coordinates, not view-local ones.
        Rect rtemp = new Rect();
        inView.getGlobalVisibleRect(rtemp);
        if (rtemp.contains(x, y)) return inView;
        return null;
    }

    /**
     * Remove this box from its parent
     */
    private void removeFromParent() {
        // The listener is told only when the box really had a parent; removing a detached box does
        // nothing.
        ViewParent parent = getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(this);
            if (this.listener != null) this.listener.onRemoved(this);
        }
    }

    /**
     * Get the current internal text
     * 
     * @return the current internal text
     */
    public final String getText() {
        return text;
    }

    /**
     * Assign a new listener
     * 
     * @param listener
     *            New user listener
     */
    public final void setListener(TouchBoxListener listener) {
        this.listener = listener;
    }

    /**
     * When edition is finished
     * 
     * @param s
     *            New text value
     * 
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    public void afterTextChanged(Editable s) {
        if (this.checked) this.checked = false;

        // A null Editable leaves text null; otherwise it is stored trimmed, so "  sky " becomes
        // "sky".
        String stext = (s != null ? s.toString() : null);
        text = (stext != null ? stext.trim() : null);
    }

    /**
     * Is this box has a valid area text ?
     * 
     * @return True if the area text is valid
     */
    public final boolean isValid() {
        return this.valid;
    }

    /**
     * Before text change
     * 
     * @param s
     *            Current text
     * @param start
     *            Index of the start char
     * @param count
     *            Size of current text
     * @param after
     *            Size of text after edit
     * 
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
     *      int, int, int)
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Empty on purpose
    }

    /**
     * Has it never been edited
     * 
     * @return True until the text is first changed, and again once the box has been validated
     */
    public final boolean isChecked() {
        return this.checked;
    }

    /**
     * To know the equality between two box
     * 
     * @param o
     *            Other box to compare
     * 
     * @return True if they are the same
     */
    public boolean equals(Object o) {
        if (o instanceof TouchBoxView) {
            TouchBoxView tbox = (TouchBoxView) o;
            // The other box's position must match exactly as floats. A null text on the other box
            // matches any text.
            return tbox.getX() == this.posX
                    && tbox.getY() == this.posY
                    && (tbox.text == null || (tbox.text.equals(this.text)));
        }
        return false;
    }

    /**
     * Get the x position
     * 
     * @return Current x position
     */
    public float getX() {
        // Returns the stored absolute centre, which onLayout uses to place the box, not the
        // laid-out left edge.
        return this.posX;
    }

    /**
     * Return the current y position
     * 
     * @return Current y position
     */
    public float getY() {
        return this.posY;
    }

    /**
     * New edit
     * 
     * @param view
     *            Selected text field
     * @param actionId
     *            User event
     * @param event
     *            User event
     * 
     * @return True when handled
     * 
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView,
     *      int, android.view.KeyEvent)
     */
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only DONE is consumed; other actions return false so the editor applies its default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            // Clear focus here from touch
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Clearing focus fires onFocusChange on the input with hasFocus false, which commits
            // or removes the box.
            view.clearFocus();
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
            return true;
        }
        return false;
    }

    /**
     * On change focus
     * 
     * @param view
     *            Associated view
     * @param hasFocus
     *            Has it the focus ?
     * 
     * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View,
     *      boolean)
     */
    public void onFocusChange(View view, boolean hasFocus) {
        final int id = view.getId();
        final InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        final EditText textarea = (EditText) findViewById(R.id.touch_box_input);

        // Membership is tested with equals, so a sibling with the same position and text also
        // counts as this box.
        if (hasFocus && view.equals(this)) {

            // Look whether the parent already holds this box
            final ViewGroup vgroup = (ViewGroup) getParent();
            boolean added = false;
            if (vgroup != null) {
                for (int i = 0; i < vgroup.getChildCount(); i++) {
                    final View child = vgroup.getChildAt(i);
                    if (child != null && this.equals(child)) {
                        added = true;
                        break;
                    }
                }
            }

            // Is this parent has this child, so
            // we can rise up the keyboard now
            if (added) {
                // Focus is moved to the input and the keyboard shown, skipping the update below.
                textarea.requestFocus();
                imm.showSoftInput(textarea, 0);
                return;
            }
        }

        // Otherwise just update
        switch (id) {
            // Only the input's focus changes are handled; the box's own changes fall through with
            // no effect.
            case R.id.touch_box_input:
                if (hasFocus == false) {
                    Editable data = ((EditText) view).getText();
                    String stext = (data != null ? data.toString() : null);

                    // Clear focus from direct (or not) touch
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // When no data, just remove it
                    if (!this.removed) {
                        // Whitespace-only text has a non-zero length, so it is committed as an
                        // empty trimmed string rather than removing the box.
                        if (stext != null && stext.length() > 0) {
                            text = stext.trim();

                            // Change mode
                            if (this.listener != null) {
                                this.listener.onTextCommitted(this);
                            }
                        } else {
                            // The flag is set before removal so a later focus loss or close tap
                            // cannot remove or notify twice.
                            this.removed = true;
                            removeFromParent();
                        }
                    }
                } else {

                    // Apply focus on the linked view
                    view.requestFocus();
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                break;
        }
    }

    /**
     * Refresh layout
     * 
     * @param changed
     *            Enclosing view system this view was added
     * @param left
     *            Left x position
     * @param top
     *            Top y position
     * @param right
     *            Right x position
     * @param bottom
     *            Bottom y position
     * 
     * @see android.widget.LinearLayout#onLayout(boolean, int, int, int, int)
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The work below runs only when size or position changed.
        super.onLayout(changed, left, top, right, bottom);

        // When change set some listener
        if (changed) {

            // Associate all listeners to the input
            final EditText input = (EditText) findViewById(R.id.touch_box_input);
            input.setOnTouchListener(this);
            input.setOnFocusChangeListener(this);
            input.setOnEditorActionListener(this);
            input.removeTextChangedListener(this);
            input.addTextChangedListener(this);

            // Keep the box inside the screen width
            final Resources res = context.getResources();
            final DisplayMetrics metrics = res.getDisplayMetrics();
            final int width = this.getWidth();
            final int height = this.getHeight();
            // The box is centred on posX,posY. With posX 100 and width 300, x1 is -50 and x2 250,
            // so the first branch lays it out from 0 to 300.
            final int x1 = (int) this.posX - (width / 2);
            final int y1 = (int) this.posY - (height / 2);
            final int x2 = (int) this.posX + (width / 2);
            final int y2 = (int) this.posY + (height / 2);

            // Check size and offset
            if (x1 <= 0) {
                layout(0, y1, x2 + Math.abs(x1), y2);
            } else if (x2 >= metrics.widthPixels) {
                layout(x1 - (x2 - metrics.widthPixels), y1, metrics.widthPixels, y2);
            } else {
                layout(x1, y1, x2, y2);
            }
        }
    }

    /**
     * Text is now changed
     * 
     * @param s
     *            New text value
     * @param start
     *            Start index
     * @param before
     *            Before size
     * @param count
     *            Current size
     * 
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
     *      int, int)
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty on purpose
    }

    /**
     * On touch event for edit text
     * 
     * @param view
     *            Associated view
     * @param event
     *            Motion event
     * 
     * @return True when handled
     * 
     * @see android.view.View.OnTouchListener#onTouch(android.view.View,
     *      android.view.MotionEvent)
     */
    public boolean onTouch(View view, MotionEvent event) {
        final int id = view.getId();
        if (id == R.id.touch_box_input) {
            // Touches on the input run through the box's own handler, so a drag can start on the
            // text field.
            return onTouchEvent(event);
        }
        return false;
    }

    /**
     * On touch event
     * 
     * @param event
     *            Motion event
     * 
     * @return True when handled
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float inViewX = event.getX();
        final float inViewY = event.getY();

        // Search subrect at this position
        final View view = findFocusableAt(this, (int) event.getRawX(),
                (int) event.getRawY());

        // Normal detection mode
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.downX = (int) inViewX;
                this.downY = (int) inViewY;
                this.touchState = STATE_TOUCHED;
                break;

            case MotionEvent.ACTION_MOVE:
                // Beyond 15 px on either axis the gesture becomes a drag. A press at (40,40) moved
                // to (50,58) has dy 18 and switches to moving; smaller jitter stays a tap.
                final float dx = Math.abs(this.downX - inViewX);
                final float dy = Math.abs(this.downY - inViewY);

                // Check difference first
                if (this.touchState == STATE_TOUCHED
                        && (dx > DIFFERENCE_REFERENCE
                                || dy > DIFFERENCE_REFERENCE)) {
                    this.touchState = STATE_MOVED;
                }

                // Detect move mode
                if (this.touchState == STATE_MOVED) {

                    // Change absolute x,y position
                    this.posX = event.getRawX();
                    this.posY = event.getRawY();

                    // Request for total newly layout
                    requestLayout();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Only a gesture that never became a drag acts on release. ACTION_UP returns true
                // even when nothing was hit.
                if (this.touchState == STATE_TOUCHED && view != null) {

                    // Switch according to the according view
                    switch (view.getId()) {
                        case R.id.touch_box_input:
                            final InputMethodManager imm = (InputMethodManager) context
                                    .getSystemService(Activity.INPUT_METHOD_SERVICE);

                            // Shortcut, apply focus on the linked view
                            view.requestFocus();
                            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                            break;

                        case R.id.touch_box_close:
                            // The flag guards against removing and notifying twice.
                            if (!this.removed) {
                                this.removed = true;
                                removeFromParent();
                            }
                            break;
                    }
                }
                return true;

            // Other actions, such as cancel, are not consumed and leave touchState as it was.
            default:
                return false;
        }
        return true;
    }

    /**
     * Set checked
     * 
     * @param checked
     *            Is this box checked value ?
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Set the x,y position
     * 
     * @param x
     *            Absolute x position
     * @param y
     *            Absolute y position
     */
    public void setPosition(float x, float y) {
        // The values are centre coordinates read in onLayout; no layout is requested here.
        this.posX = x;
        this.posY = y;
    }

    /**
     * Assign a new text
     * 
     * @param text
     *            New text value
     */
    public void setText(String text) {
        this.text = text;

        // Refresh now
        final EditText textarea = (EditText) findViewById(R.id.touch_box_input);
        // Without the input child only the field is set. Otherwise the text replaces the existing
        // content, and the resulting change runs afterTextChanged, which clears checked and stores
        // the trimmed value.
        if (textarea != null) {
            textarea.setText(this.text);
        }
    }

    /**
     * Set the current validity of the choosen area text
     * 
     * @param valid
     *            Associated area text validity
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
