/*
 * Hosts the app's sections in one content area beneath a navigation drawer. Each drawer row gets a
 * small listener object that holds this activity, and two local broadcast receivers listen for
 * member and upload events for the screen's whole life. Each resume re-checks the session and
 * refreshes the drawer header, leaving for the sign-in screen when signed out. The new photo
 * choice is a dialog whose buttons this activity handles, and a picked image is passed on through
 * onActivityResult.
 */
package com.elbevik.android.instant.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elbevik.android.instant.AlertDialogFragment;
import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.gallery.GalleryPageFragment;
import com.elbevik.android.instant.gallery.PhotoPagerFragment;
import com.elbevik.android.instant.member.MemberSession;

/**
 * The launcher: a drawer with the member's name and figures, home, the profile and four sections
 * (my photos, the collection, a new photo, the model releases), and the content of the section
 * chosen. Signed out, the user is sent to sign in.
 */
public class MainActivity extends ElbevikBaseActivity implements DialogInterface.OnClickListener
{
    /**
     * Request code that matches the gallery pick in onClick to its result in onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST = 102;

    DrawerLayout drawerLayout;
    View drawerView;

    /** The title of the section shown, and the one shown while the drawer is open */
    CharSequence title;
    CharSequence drawerTitle;

    private MainDrawerToggle drawerToggle;
    private MainRefreshReceiver refreshReceiver;
    private MainTabReceiver tabReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        title = getTitle();
        drawerTitle = getTitle();
        drawerLayout = (DrawerLayout)findViewById(R.id.main_drawer_layout);
        drawerView = findViewById(R.id.main_drawer);
        drawerToggle = new MainDrawerToggle(this, this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        // Registered with the layout so the toggle is told of every open, close and slide of the
        // drawer.
        drawerLayout.addDrawerListener(drawerToggle);

        // The toggle draws its icon on the platform's action bar, which AppCompat does not use.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);

        findViewById(R.id.drawer_name).setOnClickListener(new DrawerProfileClickListener(this));
        findViewById(R.id.drawer_home).setOnClickListener(new DrawerHomeClickListener(this));
        findViewById(R.id.drawer_section_0).setOnClickListener(new MyPhotosClickListener(this));
        findViewById(R.id.drawer_section_1).setOnClickListener(new CollectionClickListener(this));
        findViewById(R.id.drawer_section_2).setOnClickListener(new NewPhotoClickListener(this));
        findViewById(R.id.drawer_section_3).setOnClickListener(new ReleasesClickListener(this));

        // Registered for the whole life of the screen, so that an upload started from a screen
        // above it brings my photos back on return.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // One receiver handles both member events; upload starts have their own.
        IntentFilter memberFilter = new IntentFilter("member-update");
        memberFilter.addAction("member-logout");
        refreshReceiver = new MainRefreshReceiver(this);
        manager.registerReceiver(refreshReceiver, memberFilter);
        tabReceiver = new MainTabReceiver(this);
        manager.registerReceiver(tabReceiver, new IntentFilter("upload-start"));

        // On recreation the fragment manager restores the section that was shown, so home is
        // loaded only on a first start.
        if (savedInstanceState == null)
        {
            showHome();
        }
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Pairs with the registration in onCreate; left registered, the receivers would keep this
        // destroyed activity reachable from the broadcast manager.
        manager.unregisterReceiver(refreshReceiver);
        manager.unregisterReceiver(tabReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer state, which is restored by now, after
        // onRestoreInstanceState.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Passed on so the toggle can update its indicator for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Checked on every resume, so a session that ended while another screen was in front sends
        // the user to sign in on return.
        updateDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button opens and closes the drawer.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the member's name and figures in the drawer. Signed out there is nothing to show, and
     * the user is sent to sign in.
     */
    final void updateDrawer()
    {
        MemberSession session = ElbevikApp.getInstance().getInstantRepository();

        if (!session.isLoggedIn())
        {
            startActivity(new Intent(this, ElbevikLoginActivity.class));
            // Finishing keeps back from returning to this screen without a session.
            finish();
        }
        else
        {
            ((TextView)findViewById(R.id.drawer_name)).setText(session.getDisplayName());
            ((TextView)findViewById(R.id.drawer_figures)).setText(getString(R.string.drawer_figures, session.getNbMediaAccepted(), session.getNbCredits()));
        }
    }

    /**
     * Home is the member's own photos.
     */
    final void showHome()
    {
        selectItem(0);
    }

    /**
     * Opens a section: 0 my photos, 1 the collection, 2 a new photo from the camera or the phone,
     * 3 the model releases.
     */
    final void selectItem(int position)
    {
        // The drawer is closed for every choice, including those that open another screen or a
        // dialog.
        drawerLayout.closeDrawer(drawerView);

        // Positions outside 0 to 3 only close the drawer.
        switch (position)
        {
            case 0:
                showSection(new GalleryPageFragment(), R.string.section_my_photos);
                break;
            case 1:
                showSection(new PhotoPagerFragment(), R.string.section_collection);
                break;
            case 2:
                // This activity is the dialog's listener, so the choice arrives in onClick below.
                AlertDialogFragment.showWithNeutralAndNegative(getSupportFragmentManager(), null, getString(R.string.new_photo_question), this,
                        getString(R.string.new_photo_camera), getString(R.string.new_photo_pick), getString(R.string.cancel));
                break;
            case 3:
                // The releases open as their own screen in list mode, since no release_type extra
                // is given.
                startActivity(new Intent(this, ElbevikReleasesActivity.class));
                break;
        }
    }

    private void showSection(Fragment fragment, int titleId)
    {
        // An upload can switch the section while the screen is stopped, after its state is saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitAllowingStateLoss();
        title = getString(titleId);
        getSupportActionBar().setTitle(title);
    }

    /**
     * The new photo dialog: the camera opens the photo wizard with its capture, a picked image
     * goes to the wizard as it is.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The positive button opens the camera screen in mode 0 without expecting a result, the
        // neutral one asks any app for an image, and the negative one does nothing here.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            Intent intent = new Intent(this, ElbevikCameraActivity.class);
            intent.putExtra("camera_activity_mode", 0);
            startActivity(intent);
        }
        else if (which == DialogInterface.BUTTON_NEUTRAL)
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, or one without a uri, is ignored; otherwise the image's uri goes to
        // ElbevikImageActivity under photo_uri.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null)
        {
            Intent intent = new Intent(this, ElbevikImageActivity.class);
            intent.putExtra("photo_uri", data.getData());
            startActivity(intent);
        }
    }
}
