/*
 * Drives a camera screen over a shared CameraController: onStart inflates the layout, registers
 * this activity as the controller's callback and starts the preview, and onCameraReady then
 * attaches the preview and shows the crop overlay once per start. A capture started from the
 * button reports back through onCapture. That either returns the crop rectangle as this activity's
 * result, or opens ElbevikImageActivity with the saved picture and, when the overlay is visible,
 * its crop bounds. onStop undoes the start-time state so the next onStart can set it up again.
 */
package com.elbevik.android.instant.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.camera.CameraController;
import com.elbevik.android.instant.camera.ElbevikCameraPreview;
import com.elbevik.android.instant.view.CropView;
import com.newrelic.agent.android.NewRelic;

import java.io.File;

public class ElbevikCameraActivity 
extends       ElbevikBaseActivity
implements    CameraController.CameraCallback
{
    private int                     mode            =   0 ;  //  Camera activity mode, 1 returns the crop area as result.
    /**
     * Set by onCameraReady and cleared by onStop, so the preview is attached at most once between
     * each start and stop.
     */
    private boolean                 setupDone       =   false ;

    private MenuItem                flashItem       =   null ;

    // Camera controller.
    private CameraController        camera          =   null ;

    private ElbevikCameraPreview    preview         =   null ;
    private CropView                cropView        =   null ;
    private RelativeLayout		    previewContainer=	null ;

    // ===========================================
    //  Camera callback implementation
    // ===========================================

    @Override
    public final void onCapture()
    {
        // In mode 1 the picture path is not passed on; only the crop rectangle goes back to the
        // caller under crop_area.
        if(mode == 1)
        {
            Intent intent   =   new Intent();
            intent.putExtra("crop_area", cropView.getCropRect());
            setResult(RESULT_OK, intent);
            finish();
        }
        else
        {
            Intent intent   =   null;
            // Crop bounds are sent only when the overlay was shown by onCameraReady; otherwise the
            // image screen gets just the picture.
            if(this.cropView != null && this.cropView.getVisibility() == View.VISIBLE)
            {
                Rect cropRect	=	this.cropView.getCropRect();
                intent          =   new Intent(this, ElbevikImageActivity.class);
                intent.putExtra("photo_uri",  Uri.fromFile(new File(this.camera.getPicturePath())));
                intent.putExtra("is_taken",   true);
                intent.putExtra("crop",		true);
                intent.putExtra("crop_top",	cropRect.top);
                intent.putExtra("crop_bottom",cropRect.bottom);
                intent.putExtra("crop_left",  cropRect.left);
                intent.putExtra("crop_right", cropRect.right);
                this.startActivity(intent);
            }
            else
            {
                intent          =   new Intent(this, ElbevikImageActivity.class);
                intent.putExtra("photo_uri",  Uri.fromFile(new File(this.camera.getPicturePath())));
                intent.putExtra("is_taken",   true);
                this.startActivity(intent);
            }
        }
    }

    @Override
    public final void onCameraReady()
    {
    	//	Ensures that the preview is setup only once.
    	if ( !this.setupDone && this.preview != null && this.camera != null )
    	{
            this.preview.setCamera(this.camera) ;
            this.previewContainer.setVisibility(View.VISIBLE) ;
    
            this.setupDone      =   true ;

            // cropView stays null until the camera is ready, which is why the default branch of
            // onCapture checks it before reading crop bounds.
            this.cropView		=	(CropView) findViewById(R.id.crop_area) ;
			this.cropView.setView(this.preview) ;
			this.cropView.setVisibility(View.VISIBLE) ;
		}
    }

    @Override
    public final void onCameraLoadFailed()
    {
        showError(this.getString(R.string.camera_loading_failed_message)) ;
    }

    @Override
    public final void onPreviewFailed()
    {
        showError(this.getString(R.string.camera_preview_failed_message)) ;
    }

    // ===========================================
    //  Layout actions
    // ===========================================

    public void 	manageCapture(View caller)
	{
		//	Ensuring that the camera is ready to take a capture.
		if ( this.camera.isAvailable() )
		{
			// Disabled so a second tap cannot start another capture while one runs; in this class
			// only onResume enables it again.
			findViewById(R.id.camera_button_capture).setEnabled(false) ;
			this.camera.manageCapture() ;
		}
	}


    // ===========================================
    //  Override
    // ===========================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NewRelic.setInteractionName("ElbevikCameraActivity") ;

        // Without the extra the mode defaults to 1, so callers must pass another value to get the
        // image screen after a capture.
        this.mode   =   getIntent().getIntExtra("camera_activity_mode", 1);

        // The controller is shared through the application object rather than created here, which
        // is why the callback is set in onStart and cleared in onStop.
        this.camera =   ElbevikApp.getInstance().getCameraHelper() ;

        this.getSupportActionBar().setTitle(R.string.camera_title);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.camera_activity_actions, menu) ;

        // Kept so the flash branch of onOptionsItemSelected can swap its icon.
        this.flashItem  =   menu.findItem(R.id.action_flash);

        return super.onCreateOptionsMenu(menu) ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_flash:

                if (this.camera.isAvailable())
                {
                    // Flash on and auto switch it off and any other mode switches it on; the icon
                    // changes only when setFlash succeeds.
                    switch (this.camera.getFlashMode())
                    {
                        case CameraController.FLASH_ON:
                        case CameraController.FLASH_AUTO:

                            if (this.camera.isFlashSupported() && this.camera.setFlash(false))
                                this.flashItem.setIcon(R.drawable.ic_action_flash_on);

                            break;

                        default:

                            if (this.camera.isFlashSupported() && this.camera.setFlash(true))
                                this.flashItem.setIcon(R.drawable.ic_action_flash_off);

                            break;
                    }
                }

                return false;

            case android.R.id.home:
                this.finish() ;
                return true;

            default:
                return false;
        }
    }
    
    // ===========================================
    //  Life cycle overriding
    // ===========================================

	@Override
	public void 	onResume() 
	{
		super.onResume() ;
		// Re-enables the capture button that manageCapture disabled, for example when coming back
		// from the image screen.
		findViewById(R.id.camera_button_capture).setEnabled(true) ;
	}


    @Override
    public void onStart()
    {
        super.onStart();

        // Registered before startPreview so that readiness or failure reports reach this activity.
        this.camera.setCallback(this);
        // The layout is set in onStart, so each restart inflates fresh views, and the lookups
        // below must follow it.
        setContentView(R.layout.activity_elbevik_camera_light);
        this.camera.setOrientation(90);
        this.camera.setPreviewMode(1);

        // Both views are assigned before startPreview, so they are in place whenever onCameraReady
        // is called for this start.
        this.preview            =   (ElbevikCameraPreview) findViewById(R.id.elbevik_camera_preview);
        this.previewContainer   =   (RelativeLayout) this.findViewById(R.id.camera_preview);
        this.camera.startPreview();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Cleared so the next onCameraReady attaches the camera to the views inflated by the next
        // onStart.
        this.setupDone      =   false ;

        this.camera.stopPreview();
        // onStart registers this activity again.
        this.camera.setCallback(null);

        // With the preview null, onCameraReady skips setup until onStart has looked the preview up
        // again.
        this.preview        =   null;
        this.cropView       =   null;
    }
}
