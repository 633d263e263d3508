/*
 * Turns a pull-to-refresh gesture into a repository sync for a ReleasesFragment. It uses the
 * fragment's own refresh layout and sync callback, so the result comes back the same way as for
 * any other sync.
 */
package com.elbevik.android.instant.gallery;

import android.support.v4.widget.SwipeRefreshLayout;

import com.elbevik.android.instant.ElbevikApp;

final class 	SwipeRefreshListener 
implements 		SwipeRefreshLayout.OnRefreshListener 
{
	/**
	 * Set once by the constructor. onRefresh reads refreshLayout and syncCallback straight from
	 * this fragment, so both must already exist when the first gesture arrives.
	 */
	private ReleasesFragment	fragment	=	null ;

	SwipeRefreshListener(ReleasesFragment fragment)
	{
		this.fragment	=	fragment ;
	}

	@Override
	public final void onRefresh() 
	{
		// Shows the spinner before asking the repository to reload the fragment's request.
		this.fragment.refreshLayout.setRefreshing(true) ;

		ElbevikApp.getInstance().getInstantRepository()
		.sync(this.fragment.syncCallback);
	}
}
