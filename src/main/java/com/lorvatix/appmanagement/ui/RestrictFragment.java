/*
 * Fills the blocker screen: it inflates the layout, reads the app_name extra from the host
 * activity's intent, and replaces the text view with a time-constraint message only when that
 * extra is "allow block" (case ignored).
 */
package com.lorvatix.appmanagement.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordatia.child.R;

public class RestrictFragment extends Fragment {
	private static final String TAG = RestrictFragment.class.getSimpleName();
	AppManagementActivity homeActivity = null;

	public void setHomeActivity(AppManagementActivity activity) {
		homeActivity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.blocker, container,
				false);
		
		
		String appName=this.getActivity().getIntent().getStringExtra("app_name");
		TextView appNameTextView  = (TextView)view.findViewById(R.id.txtAppAllowBlock);
		
		// The host intent must carry app_name, since equalsIgnoreCase is called on it. For any
		// other value the layout's own text stays.
		if(appName.equalsIgnoreCase("allow block"))
			appNameTextView.setText("due to time constraints.");
		
		return view;
	}

}
