/*
 * Shows the device-admin password form and hands what was typed to its activity. The submit
 * listener writes the text into homeActivity.password and then runs that activity's
 * DEVICEADMIN_TASK through AsynchronousTask with a progress dialog.
 */
package com.lorvatix.appmanagement.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorvatix.appmanagement.utils.AsynchronousTask;
import com.dordatia.child.R;

public class DevideAdminFragment extends Fragment {
	AppManagementActivity homeActivity = null;

	/**
	 * Must be called before the submit button is tapped; otherwise homeActivity is null and
	 * onClick throws NullPointerException.
	 */
	public void setHomeActivity(AppManagementActivity activity) {
		homeActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.deviceadmin, container,
				false);

		final EditText edtPassword = (EditText) view.findViewById(R.id.edtPassword);
		Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The password goes onto the activity before execute, because the task is given
				// only the activity and the task number.
				homeActivity.password = edtPassword.getText().toString();
				new AsynchronousTask(homeActivity, homeActivity.DEVICEADMIN_TASK, true).execute();
			}
		});

		return view;
	}

}
