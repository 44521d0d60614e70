/*
 * Lets the user pick a job function from a list and hands the chosen string to a
 * ChooseCustomerTypeListener. The listener is passed in the "listener" argument as a Serializable.
 * The tapped position indexes the function_qualifier_home string array, so the list must show that
 * array in the same order.
 */
package com.Garmeto.Life.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Garmeto.Life.listeners.ChooseCustomerTypeListener;
import com.Alnodor.Life.R;

public class ChooseCustomerTypeDialog extends DialogFragment {

	private ListView list;
	private ChooseCustomerTypeListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.choose_customer_type, null);
		getDialog().setTitle("Choose your job function");
		list = (ListView) v.findViewById(R.id.customer_type_list);
		// With no arguments or no "listener" entry, listener stays null.
		listener = (ChooseCustomerTypeListener) ((getArguments() != null ? getArguments()
				.getSerializable("listener")
				: null));
		final String[] jobFunctions = getResources().getStringArray(
				R.array.function_qualifier_home);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Without a listener, taps do nothing and the dialog stays open.
				if (listener != null && jobFunctions != null) {
					listener.onCustomerTypeChosen(jobFunctions[position]);
					getDialog().dismiss();
				}
			}
		});

		return v;
	}
}
