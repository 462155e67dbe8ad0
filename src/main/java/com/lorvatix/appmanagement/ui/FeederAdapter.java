/*
 * Turns a list of app entries into list-view rows, one row per entry, each showing the app name,
 * the package with its ID and an icon decoded from the stored image string.
 */
package com.lorvatix.appmanagement.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvatix.appmanagement.utils.staticUtilsMethods;
import com.dordatia.child.R;

import java.util.ArrayList;

public class FeederAdapter extends BaseAdapter {
	private LayoutInflater l_Inflater;
	private ArrayList<AppsVO> list = null;
	private Context mContext;

	public FeederAdapter(Context context, ArrayList<AppsVO> results) {
		mContext = context;
		// Stores the caller's list reference, so later changes to that list show up here on the
		// next redraw.
		list = results;
		l_Inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row IDs are list positions, not database IDs.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View myView = null;
		String sMsg = "View found Position" + position;
		if (convertView == null) {
			sMsg = "View not found " + position;
		}
		// A new row is inflated on every call, so convertView is never reused.
		myView = l_Inflater.inflate(R.layout.listview_adapter, null);
		AppsVO appVO = list.get(position);
		RelativeLayout rlApp = (RelativeLayout) myView.findViewById(R.id.rlFeederbg);
		TextView txtAppName = (TextView) myView.findViewById(R.id.appName);
		TextView txtPackage = (TextView) myView.findViewById(R.id.appPackage);
		ImageView imgApp = (ImageView) myView.findViewById(R.id.imgApp);

		// The stored image string is turned into a bitmap by StringToBitMap.
		Bitmap iconBitmap = staticUtilsMethods.StringToBitMap(appVO.getAppImage());

		txtAppName.setText("" + appVO.getAppName());
		// Example: package com.x.y with ID 5 shows as "com.x.y and ID is 5".
		txtPackage.setText(appVO.getPackageName() + " and ID is " + appVO.getId());
		imgApp.setImageBitmap(iconBitmap);

		return myView;
	}
}
