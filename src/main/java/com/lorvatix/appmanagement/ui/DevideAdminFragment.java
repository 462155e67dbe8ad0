package com.lorvatix.appmanagement.ui;

import android.support.v4.app.Fragment;

public class DevideAdminFragment extends Fragment {
	AppManagementActivity homeActivity = null;

	public void setHomeActivity(AppManagementActivity activity) {
		homeActivity = activity;
	}
}
