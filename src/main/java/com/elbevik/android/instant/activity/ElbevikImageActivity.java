/*
 * Walks one photo through a staged submission flow, where the photo's internal status picks the
 * stage: pick and copy by default, then 2 release check, 3 release selection, 4 keywording, 5
 * category selection and 6 complete, which hands off to the preview activity. Button handlers,
 * touch events and dialog or result callbacks change the status, save the photo and call
 * refresh(), which rebuilds the title, the main and sub menu bars, the validate item and the box
 * overlays for the new stage. Keyword and release boxes are views on the photo layout, mirrored in
 * two lists that must change together. onStart looks up the views, loads the picture, rebuilds
 * boxes from stored data and then refreshes.
 */
package com.elbevik.android.instant.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.astuetz.util.SpinnerUtils;
import com.elbevik.android.instant.AlertDialogFragment;
import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.gravity.GravitySpinnerAdapter;
import com.elbevik.android.instant.gallery.ReleasesFragment;
import com.elbevik.android.instant.release.Release;
import com.elbevik.android.instant.upload.ContentItem;
import com.elbevik.android.instant.upload.UploadJobException;
import com.elbevik.android.instant.view.FrameTouchBoxView;
import com.elbevik.android.instant.view.TouchBoxView;
import com.newrelic.agent.android.NewRelic;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ElbevikImageActivity extends ElbevikBaseActivity implements View.OnTouchListener, TextView.OnEditorActionListener, ReleasesFragment.ReleasesFragmentListener, TouchBoxView.TouchBoxListener {

	/**
	 * Preference flags that, once set, suppress the release and keywording info popups for good;
	 * releasePopupShown and keywordPopupShown below limit each popup to once per activity instance
	 * even when the flag is unset.
	 */
	private static final String RELEASE_POPUP_DISABLED_PREF_KEY = "DontShowReleaseInfoPopup";
	private static final String KEYWORDING_INFO_POPUP_DISABLED_PREF_KEY = "DontShowKeywordingInfoPopup";
	/**
	 * The menu and bar views below are looked up again on every onStart and are swapped by
	 * switchMenu and switchSubMenu.
	 */
	private RelativeLayout pickMenu;
	private RelativeLayout releasesCheckMenu;
	private RelativeLayout categoryMenu;
	/**
	 * currentSubMenu and currentMenu remember what is showing, so a switch only has to hide that
	 * one view before showing the next.
	 */
	private ViewGroup currentSubMenu;
	private ViewGroup currentMenu;
	/**
	 * Assigned each time the options menu is built; its visibility follows validateEnabled.
	 */
	private MenuItem validateMenuItem;
	private RelativeLayout menuBar;
	private RelativeLayout releaseCheckBar;
	private RelativeLayout releaseSelectionBar;
	private RelativeLayout categoryBar;

	private RelativeLayout photoDisplayLayout;
	private boolean releasePopupShown = false;
	private boolean keywordPopupShown = false;
	/**
	 * Set from the mere presence of the "is_taken" extra; when true, the default stage skips the
	 * pick menu and starts the copy at once.
	 */
	private boolean isTaken = false;
	private LinearLayout releasesHintLayout;
	private LinearLayout titleLayout;
	private LinearLayout keywordingMenu;
	/**
	 * True while the release pick menu is open for a freshly placed box; a tap in release
	 * selection then removes that box instead of adding another, and back or home closes the menu
	 * first.
	 */
	private boolean releaseMenuOpen = false;
	/**
	 * Cleared while the validate action runs so that text commits fired by clearing focus skip the
	 * per-box duplicate dialog; onTextCommitted always sets it back to true.
	 */
	private boolean touchEnabled = true;
	/**
	 * Holds the box that the last duplicate dialog was shown for.
	 */
	TouchBoxView pendingBox;

	/**
	 * Each box in these lists is also a child of photoDisplayLayout, so every add or remove is
	 * done on both. The last release box is the one waiting for a release while the pick or type
	 * menu is open.
	 */
	private final ArrayList<TouchBoxView> keywordBoxes = new ArrayList<TouchBoxView>();
	private final ArrayList<FrameTouchBoxView> releaseBoxes = new ArrayList<FrameTouchBoxView>();
	/**
	 * Read by onCreateOptionsMenu to show or hide the validate item.
	 */
	private boolean validateEnabled = false;
	/**
	 * Stays null when the launching intent carries no photo; refresh then shows a full-screen
	 * error.
	 */
	ContentItem photo;

	/*
	 * Shortcut method to perform the common operation on the various menus around the activity's UI
	 */
	private void switchMenu(ViewGroup newMenu) {
		// Passing null hides the current menu and leaves none shown. Passing the menu already
		// current hides it and then shows it again, so it ends up visible.
		if (currentMenu != null) {
			currentMenu.setVisibility(View.GONE);
		}

		if (newMenu != null) {
			if (newMenu.getVisibility() != View.VISIBLE) {
				newMenu.setVisibility(View.VISIBLE);

			}
		}
		currentMenu = newMenu;
	}

	/*
	 * Shortcut method to perform the common operation on the Sub Menus (case where a 2nd bar is required, like the releases and keywording menus).
	 */
	private void switchSubMenu(ViewGroup newMenu) {
		if (currentSubMenu != null) {
			currentSubMenu.setVisibility(View.GONE);
		}

		if (newMenu != null) {
			if (newMenu.getVisibility() != View.VISIBLE) {
				newMenu.setVisibility(View.VISIBLE);

			}
		}
		currentSubMenu = newMenu;
	}

	/*
	 * Manages visibility state of the "validate" menu item, which is normally only visible on some screens of the activity.
	 */
	@SuppressLint("NewApi")
	private void setValidateEnabled(boolean state) {
		// The flag is stored first, because invalidating the options menu makes
		// onCreateOptionsMenu run again and read it; pre-Honeycomb devices go through the support
		// library call instead.
		this.validateEnabled = state;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		} else {
			supportInvalidateOptionsMenu();
		}

	}

	/*
	 * Manages UI state for the 'checking for releases state'. Note that the screen in itself
	 * doesn't do anything, the flow goes on because the user had to answer to a question
	 * for this screen to appear (do you have people on your photo) so one can just click again
	 * on a button either on the hint bar, or on the menu, to trigger the real next step (validating
	 * there are no releases, or, going to the release selection).
	 */
	private void showReleaseCheck() {
		getSupportActionBar().setTitle(R.string.image_releases_check_title);
		switchSubMenu(releaseCheckBar);
		switchMenu(releasesCheckMenu);
		// Both box sets are hidden but kept in the lists and the layout, so a later stage can show
		// them again.
		if (keywordBoxes.size() > 0) {
			for (TouchBoxView tbv : keywordBoxes) {
				tbv.setVisibility(View.GONE);
			}
		}
		if (releaseBoxes.size() > 0) {
			for (FrameTouchBoxView tbv : releaseBoxes) {
				tbv.setVisibility(View.GONE);
			}
		}
		setValidateEnabled(false);
	}

	/*
	 * Checks validity of a keyword box, by making sure it's not a duplicate of another one.
	 */
	private boolean validateBox(TouchBoxView which) {
		// The box is marked checked whatever the outcome. A box not in keywordBoxes has nothing to
		// clash with and counts as valid.
		which.setChecked(true);
		boolean valid = true;
		if (keywordBoxes.contains(which)) {
			for (TouchBoxView b : keywordBoxes) {
				if (!b.equals(which)) {
					// Texts must match exactly. For boxes "sea", "sea" and "sky", validating the
					// first marks both "sea" boxes invalid and returns false; "sky" is untouched.
					if (which.getText().equals(b.getText())) { // duplicate found
						which.setValid(false);
						if (b.isValid()) {
							b.setValid(false);
						}
						valid = false;
					}
				}
			}
		}
		// Only this box gets the computed result. Another box marked invalid here stays invalid
		// until it is validated itself, which is why callers loop over every box after a change.
		which.setValid(valid);
		return valid;
	}

	/*
	 * Method that most UI interactions end up calling.
	 * It refreshes the whole UI (title and actionBar, some sub-bar stuff, visibility of various elements, etc..) according to the photo's internal status.
	 */
	final void refresh() {
		// Any UploadJobException from the photo's getters ends in the same full-screen error as a
		// missing photo.
		try {
			if (photo == null) {
				showFullScreenError(getString(R.string.image_loading_failed), true); // full screen error
				setValidateEnabled(false);
			} else {
				int pictureSize = photo.getPixelCount();
				// The minimum is 4,000,000 pixels. A 3,000,000-pixel picture gives 3.0, shown
				// against 4 in the dialog, and the stage UI is then not set up at all.
				if (pictureSize < 4000000) {
					float tooSmallPictureSize = (float) (pictureSize / 1E06);
					String smallPicError = getString(R.string.image_error_too_small_explanation, tooSmallPictureSize, 4f);
					AlertDialogFragment.show(getSupportFragmentManager(), getString(R.string.image_error_too_small), smallPicError, null, getString(R.string.ok));
				} else {

					switch (photo.getInternalStatus()) {
						case 5: // category selection
							getSupportActionBar().setTitle(R.string.image_category_title);
							switchSubMenu(categoryBar);
							switchMenu(categoryMenu);
							// Removing the touch listener stops taps on the photo from creating
							// boxes in this stage.
							photoDisplayLayout.setOnTouchListener(null);
							if (keywordBoxes.size() > 0) {
								for (TouchBoxView tbv : keywordBoxes) {
									tbv.setVisibility(View.GONE);
								}
							}
							setValidateEnabled(false);
							break;
						case 2: // release check
							showReleaseCheck();
							break;
						case 3: // release selection
							getSupportActionBar().setTitle(R.string.image_releases_check_title);
							// The fragment is found by its class-name tag, so repeated refreshes
							// reuse it instead of adding a second copy to the container.
							ReleasesFragment releasesFrag = (ReleasesFragment) getSupportFragmentManager().findFragmentByTag(ReleasesFragment.class.getName());
							if (releasesFrag == null) {
								releasesFrag = ReleasesFragment.newInstance(this);
								getSupportFragmentManager().beginTransaction().add(R.id.swipe_refresh_layout, releasesFrag, ReleasesFragment.class.getName()).commit();
							}
							findViewById(R.id.swipe_refresh_layout).setVisibility(View.VISIBLE);
							switchSubMenu(releaseSelectionBar);
							switchMenu(releasesHintLayout);
							updateReleaseValidity();
							photoDisplayLayout.setOnTouchListener(this);
							if (keywordBoxes.size() > 0) {
								for (TouchBoxView tbv : keywordBoxes) {
									tbv.setVisibility(View.GONE);
								}
							}
							if (releaseBoxes.size() > 0) {
								for (FrameTouchBoxView tbv : releaseBoxes) {
									tbv.setVisibility(View.VISIBLE);
								}
							}
							updateReleaseValidity();
							break;
						case 4: // keywording
							getSupportActionBar().setTitle(R.string.image_keywording_title);
							EditText textInput = (EditText) findViewById(R.id.photo_title_input);
							switchSubMenu(titleLayout);
							switchMenu(keywordingMenu);
							photoDisplayLayout.setOnTouchListener(this);
							textInput.setOnEditorActionListener(this);
							// The stored title is only filled into an empty field, so text the
							// user typed survives a refresh.
							if (TextUtils.isEmpty(textInput.getText().toString())) {
								textInput.setText(photo.getTitle());
							}
							Spinner langSpinner = (Spinner) findViewById(R.id.photo_keywording_language_spinner);
							// The language spinner and its selection listener are set up again on
							// every refresh of this stage.
							SpinnerUtils.setUpLanguageSpinner(this, langSpinner, photo.getLanguageId());
							final GravitySpinnerAdapter adapter = (GravitySpinnerAdapter) langSpinner.getAdapter();
							langSpinner.setOnItemSelectedListener(new ItemSelectionListener(this, adapter));
							if (releaseBoxes.size() > 0) {
								for (FrameTouchBoxView tbv : releaseBoxes) {
									tbv.setVisibility(View.GONE);
								}
							}
							if (keywordBoxes.size() > 0) {
								for (TouchBoxView tbv : keywordBoxes) {
									tbv.setVisibility(View.VISIBLE);
								}
							} else {
								// The keywording popup is only considered when no keyword box
								// exists yet, the preference does not disable it and it has not
								// been shown in this instance.
								if (!ElbevikApp.getInstance().getPreference(KEYWORDING_INFO_POPUP_DISABLED_PREF_KEY) && !keywordPopupShown) {
									keywordPopupShown = true;
									String infoPopupText = getString(R.string.image_keywording_explanation_popup_text);
									String popupConfirmBtn = getString(R.string.ok);
									String popupNegative = getString(R.string.image_never_show_again);
									KeywordingInfoDialogListener popupListener = new KeywordingInfoDialogListener(this);
									AlertDialogFragment.showWithNegative(getSupportFragmentManager(), null, infoPopupText, popupListener, popupConfirmBtn, popupNegative);

								}
							}
							updateKeywordingState();
							break;
						case 6: // complete
							// The preview activity takes over and this activity finishes, so no UI
							// is built for this status.
							PhotoPreviewActivity.launch(this, photo, true);
							finish();
							break;
						default:
							getSupportActionBar().setTitle(R.string.image_default_title);
							switchSubMenu(menuBar);
							// For a photo that was just taken, the release check UI is shown and
							// the copy starts with no extra callback, instead of offering the pick
							// menu.
							if (isTaken) { // quick check to avoid showing the pick menu in case we're coming in from the camera.
								showReleaseCheck();
								runCopy(null);
							} else {
								switchMenu(pickMenu);
							}
							break;
					}
				}
			}
		} catch (UploadJobException e) {
			showFullScreenError(getString(R.string.image_loading_failed), true); // full screen
			// error
		}
	}

	/**
	 * Keeps the offending box in pendingBox and shows the duplicate dialog with a
	 * FocusRequestListener as its listener.
	 */
	private void showDuplicateError(TouchBoxView which) {
		pendingBox = which;
		String title = getString(R.string.image_keywording_error_dialog_title);
		String message = getString(R.string.image_keywording_error_duplicate);
		String confirmBtn = getString(R.string.ok);
		FocusRequestListener focusListener = new FocusRequestListener(this);
		AlertDialogFragment.show(getSupportFragmentManager(), title, message, focusListener, confirmBtn);
	}

	private void goBack() {
		// Steps the status back one stage, saves and refreshes. Status 2, any other status and a
		// missing photo finish the activity instead.
		switch (photo == null ? 0 : photo.getInternalStatus()) {
			case 3: // release selection
				photo.setInternalStatus(2);
				photo.save();
				refresh();
				break;
			case 4: // keywording
				// Leaving keywording goes back to release selection only if release boxes exist;
				// with none it goes back to the release check question.
				if (releaseBoxes.size() == 0) {
					photo.setInternalStatus(2);
				} else {
					photo.setInternalStatus(3);
				}
				photo.save();
				refresh();
				break;
			case 5: // category selection
				photo.setInternalStatus(4);
				photo.save();
				refresh();
				break;
			default:
				finish();
				break;
		}
	}

	/*
	 * Main purpose of this method is to display a visual indicator and a signal to the user about what
	 * steps still need to be completed in the keywording pre-requisite steps (typically, title and 4 keywords).
	 * The validate item is only enabled once all of them are done. Note also that this methods reflects the status of the UI only,
	 * and should be called if the underlying data model for keywords is changed outside of the UI.
	 */
	private void updateKeywordingState() {
		// The number of child views in the keyword progress layout sets how many valid keywords
		// the indicator asks for.
		LinearLayout indicator = (LinearLayout) findViewById(R.id.keywords_progress_bar);
		ImageView titleIndicator = (ImageView) findViewById(R.id.title_progress_bar);

		boolean checkOk = true; // approve until contradiction found.
		String title = getInputText(R.id.photo_title_input);
		int keywordCount = 0;
		if (title == null || title.length() == 0) {
			checkOk = false;
			titleIndicator.setEnabled(false);
		} else {
			titleIndicator.setEnabled(true);
		}

		// count the valid keywords for indication purposes.
		for (TouchBoxView tbv : keywordBoxes) {
			// Only boxes that are both checked, that is committed through validateBox, and valid
			// count.
			if (tbv.isChecked() && tbv.isValid()) {
				keywordCount++;
			}
		}

		// With four indicator children and three counted keywords, children 0 to 2 are enabled and
		// child 3 is disabled, which also keeps validate hidden. Keywords beyond the child count
		// change nothing here.
		for (int i = 0; i < indicator.getChildCount(); i++) {
			View firstLevel = indicator.getChildAt(i);
			if (firstLevel != null) {
				if (i < keywordCount) {
					firstLevel.setEnabled(true);
				} else {
					checkOk = false;
					firstLevel.setEnabled(false);
				}
			}
		}
		setValidateEnabled(checkOk);
	}

	/*
	 * Toggles the sub menu that allows the user to tap the "create release" button,
	 * which will then ask them what type of release they want to create.
	 */
	private void toggleReleaseMenu() {
		// Moves between three states: the type menu showing returns to the pick menu; the pick
		// menu showing closes it; neither showing opens the pick menu.
		RelativeLayout releasePickMenu = (RelativeLayout) findViewById(R.id.photo_release_selection_menu);
		LinearLayout typeMenu = (LinearLayout) findViewById(R.id.menu_release_type);
		if (typeMenu.getVisibility() == View.VISIBLE) {
			typeMenu.setVisibility(View.GONE);
			releasePickMenu.setVisibility(View.VISIBLE);

		} else {
			if (releasePickMenu.getVisibility() == View.VISIBLE) {
				releaseMenuOpen = false;
				releasePickMenu.setVisibility(View.GONE);
				if (releaseBoxes.size() > 0) {
					// Closing the pick menu discards the last release box if it has no tag,
					// meaning no release was ever assigned to it.
					FrameTouchBoxView ftbv = releaseBoxes.get(releaseBoxes.size() - 1);
					if (ftbv.getTag() == null) {
						releaseBoxes.remove(ftbv);
						photoDisplayLayout.removeView(ftbv);
					}
				}
			} else {
				releasePickMenu.setVisibility(View.VISIBLE);
				releaseMenuOpen = true;
			}
		}
	}

	private void updateReleaseValidity() {
		// Validate is offered as soon as any release box has a non-empty name; untagged boxes have
		// none.
		boolean enabled = false;
		for (FrameTouchBoxView box : releaseBoxes) {
			String name = box.getText();
			if (name != null && name.length() > 0) {
				enabled = true;
				break;
			}
		}
		setValidateEnabled(enabled);
	}

	@Override
	public final void onReleaseSelected(Release release) {
		if (release != null) {
			FrameTouchBoxView lastAdded = releaseBoxes.get(releaseBoxes.size() - 1);
			boolean duplicate = false;
			for (FrameTouchBoxView ftbv : releaseBoxes) {
				int tag = 0;
				if (ftbv.getTag() != null) {
					tag = (Integer) ftbv.getTag();
				}
				if (tag == release.getId()) {
					duplicate = true;
					break;
				}
			}
			if (!duplicate) {
				lastAdded.setText(release.getTitle());
				lastAdded.setTag(release.getId());
			} else {
				// A release already on another box is refused: the new box leaves both the layout
				// and the list and an error is shown.
				photoDisplayLayout.removeView(lastAdded);
				releaseBoxes.remove(lastAdded);
				showError(getString(R.string.image_release_error_duplicate));
			}

		}
		updateReleaseValidity();
		// Closing the menu here keeps the box once it is tagged, and drops it when the release was
		// null and the box is still untagged.
		toggleReleaseMenu();
		// Set explicitly because toggleReleaseMenu only resets the flag on its closing branch.
		releaseMenuOpen = false;
	}

	@Override
	public final void onTextCommitted(TouchBoxView which) {
		// Only unchecked boxes are handled, since validateBox marks a box checked.
		if (!which.isChecked()) {
			if (touchEnabled) {
				if (!validateBox(which)) {
					showDuplicateError(which);
				} else {
					// Once this box is valid, every other box is validated again so that boxes
					// flagged as its duplicates under an earlier text can become valid.
					for (TouchBoxView b : keywordBoxes) {
						if (!(b == which)) {
							validateBox(b);
						}
					}
				}
				updateKeywordingState();
			}
		}
		touchEnabled = true;
	}

	@Override
	public final void onRemoved(TouchBoxView which) {
		if (which instanceof FrameTouchBoxView) {
			if (releaseBoxes.contains(which)) {
				releaseBoxes.remove(which);
				updateReleaseValidity();
				// The flag is cleared before toggling; toggleReleaseMenu decides from view
				// visibility, not from the flag.
				if (releaseMenuOpen) { // If the release menu is open, make sure we close it.
					releaseMenuOpen = false;
					toggleReleaseMenu();
				}
			}
		} else {
			if (keywordBoxes.contains(which)) {
				keywordBoxes.remove(which);
				// Validating every remaining box lets a box that clashed only with the removed one
				// become valid again.
				for (TouchBoxView b : keywordBoxes) {
					validateBox(b);
				}
				updateKeywordingState();
			}
		}
	}

	public void choseCategory(View v) {
		int viewId = v.getId();
		Resources res = getResources();
		// Maps the clicked button to an integer resource whose name equals the button id's entry
		// name; getIdentifier returns 0 when no such resource exists, which leads to the error
		// branch.
		int id = res.getIdentifier(res.getResourceEntryName(viewId), "integer", this.getPackageName());
		if (id > 0) {
			int category = res.getInteger(id);
			photo.setCategoryId(category);
			// Status 6 makes refresh open the preview and finish.
			photo.setInternalStatus(6);
			photo.save();
			refresh();
		} else {
			showError(getString(R.string.image_category_error));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Release creation result.
		if (requestCode == 104) {
			// Result of the creation started by startReleaseCreation; the last release box is the
			// one waiting for it.
			FrameTouchBoxView lastAdded = releaseBoxes.get(releaseBoxes.size() - 1);
			if (resultCode == RESULT_OK) {
				String title = data.getStringExtra("release_name");
				// A missing "release_id" extra falls back to 0.
				int id = data.getIntExtra("release_id", 0);
				lastAdded.setText(title);
				lastAdded.setTag(id);
			} else {
				// A cancelled creation or any other result discards the waiting box.
				photoDisplayLayout.removeView(lastAdded);
				releaseBoxes.remove(lastAdded);
			}
			updateReleaseValidity();
		} else if (requestCode == 101) {
			// For request 101 the activity finishes unless the repository reports a logged-in
			// user.
			boolean loggedIn = ElbevikApp.getInstance().getInstantRepository().isLoggedIn();
			if (!loggedIn) {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open release menu, and only otherwise steps the flow back.
		if (releaseMenuOpen) {
			toggleReleaseMenu();
		} else {
			goBack();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("ElbevikImageActivity");

		overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
		setContentView(R.layout.activity_elbevik_image);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Photo sources are tried in order: a "photo_uri" extra, then a "photo_id" extra, then the
		// stream of an ACTION_SEND intent.
		if (extras != null && extras.containsKey("photo_uri")) {
			photo = new ContentItem(this, (Uri) extras.get("photo_uri"));
			isTaken = extras.containsKey("is_taken"); // don't use the value, only key presence
		} else if (extras != null && extras.containsKey("photo_id")) {
			photo = new ContentItem(this, extras.getInt("photo_id"));
			isTaken = false;
		} else {
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				photo = new ContentItem(this, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
				isTaken = false;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_activity_actions, menu);
		// Called again after every invalidate, so the validate item always reflects the latest
		// validateEnabled.
		this.validateMenuItem = menu.findItem(R.id.action_validate_image);
		if (validateMenuItem != null) {
			validateMenuItem.setVisible(validateEnabled);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean consumed = false;
		// Only the Done action is consumed: it drops focus, hides the keyboard and refreshes the
		// title and keyword indicators.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			v.clearFocus();
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			consumed = true;
			updateKeywordingState();
		}
		return consumed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes an open release menu, then leaves to home from the release check and
				// steps back from any other stage.
				if (releaseMenuOpen) {
					toggleReleaseMenu();
				}
				if (photo != null && photo.getInternalStatus() == 2) {
					navigateHome();
				} else {
					goBack();
				}
				handled = true;
				break;
			case R.id.action_validate_image:
				// In release selection validate saves the releases; in every other stage it checks
				// and saves the keywords.
				if (photo.getInternalStatus() != 3) {
					touchEnabled = false;
					// Save that to DB + mark that we're done here for that image.
					View fv = photoDisplayLayout.getFocusedChild();
					if (fv != null) {
						fv.clearFocus();
					}
					TouchBoxView dupe = null;
					// Stops at the first box that validateBox finds to be a duplicate.
					for (TouchBoxView b : keywordBoxes) {
						if (!validateBox(b)) {
							dupe = b;
							break;
						}
					}
					String title = getInputText(R.id.photo_title_input);
					if (dupe != null) {
						showDuplicateError(dupe);
					} else if (keywordBoxes.size() >= 4 && title != null && title.length() > 0) {
						photo.clearKeywords();
						for (TouchBoxView b : keywordBoxes) {
							photo.addKeyword(b.getX(), b.getY(), b.getText());
						}
						photo.setTitle(title);
						photo.setInternalStatus(5);
						photo.save();
						View current = getCurrentFocus();
						if (current != null) {
							current.clearFocus();
						}
						refresh();
					} else {
						showError(getString(R.string.image_keywording_and_title_error, 4));
					}
					touchEnabled = true;
				} else {
					validateReleases(null);
				}
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();
		ImageView preview = (ImageView) findViewById(R.id.photo_display);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// bar resets
		pickMenu = (RelativeLayout) findViewById(R.id.photo_pick_menu);
		releasesCheckMenu = (RelativeLayout) findViewById(R.id.photo_releases_check_menu);
		titleLayout = (LinearLayout) findViewById(R.id.photo_title_layout);
		categoryMenu = (RelativeLayout) findViewById(R.id.photo_category_buttons);
		releasesHintLayout = (LinearLayout) findViewById(R.id.releases_hint);
		menuBar = (RelativeLayout) findViewById(R.id.image_menu_bar);
		releaseCheckBar = (RelativeLayout) findViewById(R.id.image_menu_bar_release_check);
		keywordingMenu = (LinearLayout) findViewById(R.id.image_menu_bar_keywording);
		categoryBar = (RelativeLayout) findViewById(R.id.image_menu_bar_category);
		releaseSelectionBar = (RelativeLayout) findViewById(R.id.image_menu_bar_release_selection);
		photoDisplayLayout = (RelativeLayout) findViewById(R.id.photo_display_layout);
		// Boxes are built hidden from the stored data on the first start, and a later start keeps
		// those on screen; refresh then shows the set that matches the current status.
		if (photo != null) {
			Uri uri = photo.getUri();
			String filePath = uri.getPath();
			String scheme = uri.getScheme();
			Picasso picasso = Picasso.with(this);
			(scheme == null ? picasso.load(Uri.fromFile(new File(filePath))) : picasso.load(uri))
					.resize(1000, 1000) // resize down.
					.centerInside() // fit within the imageview's space.
					.into(preview); // load the picture to the imageview
			ArrayList<ContentItem.Keyword> keywords = photo.getKeywords();
			ArrayList<Release> releases = photo.getReleases();
			if (keywords.size() > 0 && keywordBoxes.isEmpty()) {
				for (ContentItem.Keyword kwd : keywords) {
					TouchBoxView tbv = (TouchBoxView) getLayoutInflater().inflate(R.layout.elbevik_keyword_box, null);
					tbv.setPosition(kwd.getX(), kwd.getY());
					tbv.setText(kwd.getText());
					tbv.setValid(true);// consider local keywords as valid since we rely on the backend to validate them automatically.
					tbv.setListener(this);
					tbv.setVisibility(View.GONE);
					keywordBoxes.add(tbv);
					photoDisplayLayout.addView(tbv);
				}
			}
			if (releases.size() > 0 && releaseBoxes.isEmpty()) {
				for (Release release : releases) {
					FrameTouchBoxView tbv = (FrameTouchBoxView) getLayoutInflater().inflate(R.layout.elbevik_release_selection_box, null);
					tbv.setPosition(release.getCropX(), release.getCropY());
					// The release id goes in the tag, so stored releases count as assigned for
					// validateReleases and for the duplicate check.
					tbv.setTag(release.getId());
					tbv.setListener(this);
					tbv.setText(release.getTitle());
					tbv.setVisibility(View.GONE);
					releaseBoxes.add(tbv);
					photoDisplayLayout.addView(tbv);
				}
			}
		}
		// refresh only runs when the repository reports a logged-in user.
		if (ElbevikApp.getInstance().getInstantRepository().isLoggedIn()) {
			refresh();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only keywording and release selection react to touches; every other status returns false
		// and lets the event pass.
		switch (photo == null ? 0 : photo.getInternalStatus()) {
			case 4: // keywording
				final int action = event.getAction();
				final float x = event.getX();
				final float y = event.getY();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				View cur = getCurrentFocus();
				View other = photoDisplayLayout.getFocusedChild();

				// While the title field has focus, a tap only closes the keyboard and updates the
				// indicators; a focused box only loses focus. Neither creates a box.
				if (cur != null && cur.getId() == R.id.photo_title_input) {
					cur.clearFocus();
					imm.hideSoftInputFromWindow(cur.getWindowToken(), 0);
					updateKeywordingState();
					return false;
				} else {
					if (other != null) {
						other.clearFocus();
						return false;
					}
				}
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						// Returning true for ACTION_DOWN is what makes the layout deliver the
						// matching ACTION_UP.
						return true;
					case MotionEvent.ACTION_UP:
						// The new keyword box is placed at the touch point and takes focus so its
						// text can be typed at once.
						TouchBoxView tbv = (TouchBoxView) getLayoutInflater().inflate(R.layout.elbevik_keyword_box, null);
						if (tbv != null) {
							keywordBoxes.add(tbv);
							tbv.setListener(this);
							tbv.setPosition(x, y);
							photoDisplayLayout.addView(tbv);
							tbv.invalidate();
							tbv.requestFocus();
							photoDisplayLayout.invalidate();
							return true;
						}
						return false;
					default:
						return false;
				}
			case 3: // release selection
				final int action2 = event.getAction();
				final float x2 = event.getX();
				final float y2 = event.getY();
				switch (action2) {
					case MotionEvent.ACTION_DOWN:
						return true;
					case MotionEvent.ACTION_UP:
						// With the menu closed a tap places a release box and opens the pick menu
						// for it; with the menu open the same tap discards the waiting box and
						// closes the menu.
						if (!releaseMenuOpen) {
							FrameTouchBoxView tbv2 = (FrameTouchBoxView) getLayoutInflater().inflate(R.layout.elbevik_release_selection_box, null);
							if (tbv2 != null) {
								releaseBoxes.add(tbv2);
								tbv2.setPosition(x2, y2);
								tbv2.setListener(this);
								photoDisplayLayout.addView(tbv2);
								tbv2.invalidate();
								photoDisplayLayout.invalidate();
								// The flag is set before toggling; with neither menu showing,
								// toggleReleaseMenu opens the pick menu.
								releaseMenuOpen = true;
								toggleReleaseMenu();
							}
						} else { // we're in a state where a release box is already present, and the menu is open, ie the action is "stop", so we remove the open
							// frame.
							FrameTouchBoxView lastAdded = releaseBoxes.get(releaseBoxes.size() - 1);
							photoDisplayLayout.removeView(lastAdded);
							releaseBoxes.remove(lastAdded);
							releaseMenuOpen = false;
							toggleReleaseMenu();
						}
						return true;
					default:
						return false;
				}
		}
		return false;
	}

	/**
	 * Answers whether the photo shows people. "No" clears and saves the releases, removes every
	 * release box and goes to keywording; "yes" goes to release selection with its info popup; any
	 * other view finishes the activity.
	 */
	public void releaseCheck(View v) {
		int viewId = v.getId();
		switch (viewId) {
			case R.id.button_has_no_people:
				photo.clearReleases();
				photo.saveReleases();
				for (FrameTouchBoxView box : releaseBoxes) {
					photoDisplayLayout.removeView(box);
				}
				releaseBoxes.clear();
				photo.setInternalStatus(4);
				break;
			case R.id.button_has_people:
				photo.setInternalStatus(3);
				boolean popupDisabled = ElbevikApp.getInstance().getPreference(RELEASE_POPUP_DISABLED_PREF_KEY);
				if (!popupDisabled && !releasePopupShown) {
					releasePopupShown = true;
					String infoPopupText = getString(R.string.image_release_explanation_popup_text);
					String popupConfirmBtn = getString(R.string.ok);
					String popupNegative = getString(R.string.image_never_show_again);
					ReleaseInfoDialogListener confirmListener = new ReleaseInfoDialogListener(this);
					AlertDialogFragment.showWithNegative(getSupportFragmentManager(), null, infoPopupText, confirmListener, popupConfirmBtn, popupNegative);
				}
				break;
			default:
				finish();
				break;
		}
		refresh();
	}

	public void selectReleaseType(View v) {
		// Release creation types are offered only for a repository state from 1 to 3 inclusive;
		// any other state gets a dialog pointing to profile completion.
		int status = ElbevikApp.getInstance().getInstantRepository().getState();
		if (status > 0 && status <= 3) {
			RelativeLayout releasePickMenu = (RelativeLayout) findViewById(R.id.photo_release_selection_menu);
			LinearLayout typeMenu = (LinearLayout) findViewById(R.id.menu_release_type);
			releasePickMenu.setVisibility(View.INVISIBLE);
			typeMenu.setVisibility(View.VISIBLE);
		} else {
			String message = getString(R.string.release_error_profile_completion);
			String confirmBtn = getString(R.string.generic_profile_completion_link);
			String negativeBtn = getString(R.string.cancel);
			OpenProfileDialogListener dialogListener = new OpenProfileDialogListener(this);
			AlertDialogFragment.showWithNeutralAndNegative(getSupportFragmentManager(), null, message, dialogListener, confirmBtn, negativeBtn, null);
		}
	}

	public void startReleaseCreation(View v) {
		boolean startCreation = false;
		// The box stays untagged until onActivityResult gets request 104, so taps in the meantime
		// add new boxes rather than removing this one.
		releaseMenuOpen = false; // let us add other boxes, the creation being async
		int id = v.getId();
		LinearLayout typeMenu = (LinearLayout) findViewById(R.id.menu_release_type);
		FrameTouchBoxView lastAdded = releaseBoxes.get(releaseBoxes.size() - 1);
		Intent intent = new Intent(this, ElbevikReleasesActivity.class);
		// tells the releases activity it's used for release selection, so that it
		// returns the created release ID/name.
		intent.putExtra("is_for_result", true);
		if (id == R.id.create_adult_release) {
			intent.putExtra("release_type", Release.TYPE_ADULT);
			startCreation = true;
		} else if (id == R.id.create_minor_release) {
			intent.putExtra("release_type", Release.TYPE_CHILD);
			startCreation = true;
		} else {
			photoDisplayLayout.removeView(lastAdded);
			releaseBoxes.remove(lastAdded);
		}
		typeMenu.setVisibility(View.GONE);
		if (startCreation) {
			startActivityForResult(intent, 104);
		}
	}

	public void useImage(View button) {
		// The button is disabled while copying and is handed to EnableViewCallback as the copy's
		// follow-up.
		button.setEnabled(false);
		runCopy(new EnableViewCallback(this, button));
	}

	public void validateReleases(View view) {
		// Stored releases are rebuilt from scratch from the boxes, so a removed box also
		// disappears from the photo's data.
		photo.clearReleases();
		for (FrameTouchBoxView box : releaseBoxes) {
			// A box still waiting for its release carries no tag and is skipped. Positions come
			// from the box views' own X/Y.
			if (box.getTag() == null) {
				continue;
			}
			int relId = (Integer) box.getTag();
			float x = box.getX();
			float y = box.getY();
			photo.addRelease(relId, x, y);
		}
		photo.saveReleases();
		photo.setInternalStatus(4);
		refresh();
	}

	/**
	 * Shows the progress bar and passes it, together with the optional caller callback, to the
	 * ImageCopyCallback given to copyImage.
	 */
	private void runCopy(UploadCallback callback) {
		ProgressBar pb = (ProgressBar) findViewById(R.id.image_activity_progress_bar);
		pb.setVisibility(View.VISIBLE);
		ImageCopyCallback copyCallback = new ImageCopyCallback(this, pb, callback);
		photo.copyImage(copyCallback);
	}
}
