/*
 * Shows each access point as one list row whose text is the access point's toString. It reads from
 * the same list object it was given, so the row text follows whatever that list holds when a row
 * is drawn.
 */
package com.galvarix.casa.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvarix.casa.R;
import com.galvarix.casa.models.AccessPoint;

import java.util.ArrayList;

public class AccessPointListAdapter extends ArrayAdapter<AccessPoint> {
	private final Activity context;
	private final ArrayList<AccessPoint> accessPoints;

	public AccessPointListAdapter(Activity context, ArrayList<AccessPoint> accessPoints) {
		super(context, R.layout.wifi_list_item_1, accessPoints);
		this.context = context;
		this.accessPoints = accessPoints;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call and the recycled view passed in is ignored, so each
		// row starts fresh.
		View rowView = inflater.inflate(R.layout.wifi_list_item_1, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txt1);

		txtTitle.setText(accessPoints.get(position).toString());

		return rowView;
	}

}
