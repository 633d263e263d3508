package com.elbevik.android.instant.gallery;

import android.support.v4.widget.SwipeRefreshLayout;

import com.elbevik.android.instant.ElbevikApp;

final class 	RefreshListener2 
implements 		SwipeRefreshLayout.OnRefreshListener 
{
	private GalleryFragment	fragment	=	null ;

	RefreshListener2(GalleryFragment fragment)
	{
		this.fragment	=	fragment ;
	}

	@Override
	public final void onRefresh() 
	{
		// Shows the spinner before asking the repository to reload the fragment's request.
		this.fragment.refreshLayout.setRefreshing(true) ;

		ElbevikApp.getInstance().getInstantRepository()
		.sync(this.fragment.request);
	}
}
