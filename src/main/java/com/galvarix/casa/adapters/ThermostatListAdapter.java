/*
 * Shows each thermostat as one list row whose text is the thermostat's toString. Rows are read by
 * position from the list passed to the constructor.
 */
package com.galvarix.casa.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvarix.casa.R;
import com.galvarix.casa.models.Thermostat;

import java.util.ArrayList;

public class ThermostatListAdapter extends ArrayAdapter<Thermostat> {
	private final Activity context;
	private final ArrayList<Thermostat> tms;

	public ThermostatListAdapter(Activity context, ArrayList<Thermostat> tms) {
		super(context, R.layout.thermostat_list_item_1, tms);
		this.context = context;
		this.tms = tms;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// Inflating without a parent means the layout's own root parameters are not applied here.
		// A new row is built even when a recycled view is passed in.
		View rowView = inflater.inflate(R.layout.thermostat_list_item_1, null,
				true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);

		txtTitle.setText(tms.get(position).toString());

		return rowView;
	}

}
