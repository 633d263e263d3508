package com.elbevik.android.instant.gallery;

import android.content.DialogInterface;
import android.content.Intent;

import com.elbevik.android.instant.activity.ElbevikReleasesActivity;

/**
 * Opens the releases screen with a release type chosen by which dialog button was pressed.
 */
final class 	ReleaseDialogListener 
implements 		DialogInterface.OnClickListener 
{
	private GalleryFragment	fragment	=	null ;

	ReleaseDialogListener(GalleryFragment fragment)
	{
		this.fragment	=	fragment ;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		Intent intent = new Intent(fragment.getActivity(), ElbevikReleasesActivity.class) ;

		// Only the neutral and positive buttons start the activity; any other button just closes
		// the dialog.
		switch (which)
		{
			case DialogInterface.BUTTON_NEUTRAL :

				intent.putExtra("release_type",     3) ;
				intent.putExtra("is_for_result",    true) ;
				fragment.startActivity(intent) ;

				break ;

			case DialogInterface.BUTTON_POSITIVE :

				intent.putExtra("release_type",     2) ;
				intent.putExtra("is_for_result",    true) ;
				fragment.startActivity(intent) ;

				break ;
		}
	}
}
