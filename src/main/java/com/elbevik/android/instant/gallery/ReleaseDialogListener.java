/*
 * Handles the release-type choice dialog for a ReleasesFragment. The neutral button opens
 * ElbevikReleasesActivity for child releases and the positive button for adult ones, both flagged
 * is_for_result.
 */
package com.elbevik.android.instant.gallery;

import android.content.DialogInterface;
import android.content.Intent;

import com.elbevik.android.instant.activity.ElbevikReleasesActivity;
import com.elbevik.android.instant.release.Release;

final class 	ReleaseDialogListener 
implements 		DialogInterface.OnClickListener 
{
	private ReleasesFragment	fragment	=	null ;

	ReleaseDialogListener(ReleasesFragment fragment)
	{
		this.fragment	=	fragment ;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		Intent intent = new Intent(fragment.getActivity(), ElbevikReleasesActivity.class) ;

		// Any other button, such as negative, leaves the intent unused and starts nothing.
		switch (which)
		{
			case DialogInterface.BUTTON_NEUTRAL :

				intent.putExtra("release_type",     Release.TYPE_CHILD) ;
				intent.putExtra("is_for_result",    true) ;
				fragment.startActivity(intent) ;

				break ;

			case DialogInterface.BUTTON_POSITIVE :

				intent.putExtra("release_type",     Release.TYPE_ADULT) ;
				intent.putExtra("is_for_result",    true) ;
				fragment.startActivity(intent) ;

				break ;
		}
	}
}
