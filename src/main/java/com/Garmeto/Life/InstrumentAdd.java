/*
 * Fetches every "Instruments" record from Parse sorted by name, then lists them with a spinner
 * that filters the list by the records' "type" values. Tapping a row toggles its selection in
 * three parallel lists (checkBoxState, selected, imagesSelected). Each list holds one slot per
 * fetched record and is indexed by that record's place in the full result, even while a filtered
 * list is shown. Once any row is chosen, a Next button starts InstrumentAdd2 with these lists and
 * the page-one values. A RESULT_OK from it closes this screen with RESULT_OK as well.
 */
package com.Garmeto.Life;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InstrumentAdd extends ListActivity {

	private ArrayList<String> instrumentTitles = new ArrayList<String>();
	/**
	 * One slot per fetched instrument: its name when chosen, "--" when not. Sent onward as
	 * "pg2data".
	 */
	protected ArrayList<String> selected = new ArrayList<String>();

	private ArrayList<Drawable> imgdrawable = new ArrayList<Drawable>();
	private ArrayList<byte[]> files = new ArrayList<byte[]>();
	protected View previousView;
	private ProgressDialog pg;
	private Button selectbutton;
	/**
	 * True marks a chosen instrument. Both the click handler and getView read it, so both must use
	 * the full-list index.
	 */
	private ArrayList<Boolean> checkBoxState;
	private ArrayList<CharSequence> pg1values;
	CustomAdapter adapter;
	/**
	 * Image URL of a chosen instrument, "-" when a chosen instrument has no image, and "--" when
	 * the slot is not chosen.
	 */
	private ArrayList<CharSequence> imagesSelected;
	private ArrayList<String> instrumentNames;
	/**
	 * Full query result, kept so getView can map a filtered row back to its full-list index with
	 * indexOf.
	 */
	private List<ParseObject> instruments;

	public void resetInstrumentTitles() {
		instrumentTitles = new ArrayList<String>();

	}

	public void onResume() {
		super.onResume();
		// The screen closes itself on every resume while HomePage.loginStatus is true.
		if (HomePage.loginStatus) {
			finish();
		}

	}

	public void onStart() {
		super.onStart();

	}

	public void onStop() {
		super.onStop();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_instrument);
		selectbutton = (Button) findViewById(R.id.registerpage2select);
		selectbutton.setVisibility(View.GONE);
		// Without extras, pg1values stays null and is still forwarded as "pg1data".
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pg1values = extras.getCharSequenceArrayList("pg1data");
			instrumentNames = extras.getStringArrayList("instrumentNames");

		}
		// The dialog is indeterminate and cancelable, which is why the callback checks isShowing
		// before dismissing.
		pg = ProgressDialog.show(this, "Instruments", "Loading...", true, true);

		imagesSelected = new ArrayList<CharSequence>();

		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
				"Instruments");

		query.orderByAscending("name");
		// All list, spinner and click setup happens inside this callback, so until the query
		// returns the list has no adapter and Next stays hidden.
		query.findInBackground(new FindCallback<ParseObject>() {

			public void done(final List<ParseObject> objects, ParseException e) {
				if (pg.isShowing())
					pg.dismiss();
				// On a query error only the dialog is dismissed, and the list stays empty.
				if (e == null) {
					instruments = objects;
					Spinner insType = (Spinner) findViewById(R.id.type);
					// The set drops repeated types, so the spinner entries after the first follow
					// the set's iteration order, not the name order.
					Set<String> instrumentTypes = new HashSet<String>();
					for (int i = 0; i < objects.size(); i++) {
						if (objects.get(i).get("type") != null)
							instrumentTypes
									.add(objects.get(i).getString("type"));
					}
					final ArrayList<String> insTypes = new ArrayList<String>();
					// Index 0 matches no real type, and spinner indexes map directly into
					// insTypes.
					insTypes.add("Select Type: All");
					for (String t : instrumentTypes)
						insTypes.add(t);

					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
							InstrumentAdd.this,
							android.R.layout.simple_spinner_dropdown_item,
							insTypes);
					insType.setAdapter(spinnerArrayAdapter);
					insType.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int index, long arg3) {

							// Records whose "type" is null never match, so they appear only in the
							// unfiltered list.
							String selectedType = insTypes.get(index);
							List<ParseObject> pObjects = new ArrayList<ParseObject>();
							for (int i = 0; i < objects.size(); i++) {
								if (objects.get(i).get("type") != null
										&& objects.get(i).getString("type")
												.equals(selectedType)) {
									pObjects.add(objects.get(i));

								}
							}
							// no match (e.g. "Select Type: All") shows every instrument
							if (!pObjects.isEmpty())
								adapter = new CustomAdapter(InstrumentAdd.this,
										pObjects);
							else
								adapter = new CustomAdapter(InstrumentAdd.this,
										objects);
							// The listener replaces the shared adapter field, so the click handler
							// always resolves positions against the list currently shown.
							getListView().setAdapter(adapter);

						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {

						}
					});

					// The first adapter shows all fetched records.
					adapter = new CustomAdapter(InstrumentAdd.this, objects);

					checkBoxState = new ArrayList<Boolean>();
					for (int i = 0; i < objects.size(); i++) {
						// Fill the per-row lists before the adapter is attached below, because
						// getView reads checkBoxState.get(position) for every row it draws. Each
						// fetched object gets one slot, and "--" marks a slot with nothing chosen.
						checkBoxState.add(false);
						imagesSelected.add("--");
						selected.add("--");

					}
					getListView().setAdapter(adapter);

					getListView().setOnItemClickListener(
							new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View v, int position, long id) {
									// a filtered list's row stands at its place in the full list, which the per-row lists follow
									position = objects.indexOf(adapter.data.get(position));
									String clicked = ((TextView) v
											.findViewById(R.id.RegisterPage2Instrumenttitle))
											.getText().toString();

									// A tap toggles the slot. Removing and re-adding at the same
									// index keeps every list as long as objects; for example,
									// position 2 in [false,false,true] becomes
									// [false,false,false].
									if (checkBoxState.get(position)) {
										Log.e(clicked,
												"-------------removed----------------");
										selected.set(position, "--");
										imagesSelected.remove(position);
										imagesSelected
												.add(position, "--");
										checkBoxState.remove(position);
										checkBoxState.add(position, false);
										((TextView) v
												.findViewById(R.id.RegisterPage2Instrumenttitle))
												.setTextColor(Color.BLACK);
										v.setBackgroundColor(Color.WHITE);

									} else {
										Log.e(clicked,
												"-------------selected----------------");
										// The stored name is the row's displayed text, which
										// getView set from the record's "name".
										selected.set(position, clicked);
										// "-" distinguishes a chosen instrument without an image
										// from an unchosen "--" slot.
										imagesSelected
												.set(position,
														objects.get(position).get("image") != null ? ((ParseFile) objects.get(position)
																.get("image"))
																.getUrl() : "-");
										checkBoxState.remove(position);
										checkBoxState.add(position, true);
										((TextView) v
												.findViewById(R.id.RegisterPage2Instrumenttitle))
												.setTextColor(Color.WHITE);
										// These colours match what getView draws for a chosen row,
										// so a redrawn row keeps its look.
										v.setBackgroundColor(getResources()
												.getColor(R.color.facebook));
									}
									// The button shows whenever at least one slot is true and
									// hides when the last one is cleared.
									if (checkBoxState.contains(true)) {
										selectbutton.setText("Next");
										selectbutton.setVisibility(View.VISIBLE);
										Log.e("----------array items----------",
												selected.toString());
									} else
										selectbutton.setVisibility(View.GONE);

									Log.e("----------checkbox state----------",
											checkBoxState.toString());

								}

							});
				}

			}

		});

		selectbutton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Intent i = new Intent(InstrumentAdd.this,
						InstrumentAdd2.class);
				// The lists are sent at full length, "--" slots included, so the receiver sees the
				// same indexes.
				i.putExtra("pg2data", selected);
				i.putExtra("pg1data", pg1values);
				i.putExtra("images", imagesSelected);
				startActivityForResult(i, 1);

			}
		});

	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent intent) {

		// Only RESULT_OK for request 1 ends this screen; any other result leaves the current
		// choices in place.
		if (reqCode == 1) {
			if (resCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}

		}
	}

	static class ViewHolder {
		TextView text;
		ImageView img;
	}

	/**
	 * Adapter over either the full result or a filtered subset; the rows it draws look up their
	 * selection by full-list index.
	 */
	class CustomAdapter extends BaseAdapter {

		private List<ParseObject> data;
		private LayoutInflater inflater;
		ViewHolder holder;

		CustomAdapter(Context context, List<ParseObject> data) {
			inflater = LayoutInflater.from(context);
			this.data = data;

		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row and holder are made on every call, and the holder field holds the latest
			// one.
			View v = inflater.inflate(R.layout.registerpage2row, null);
			holder = new ViewHolder();
			holder.text = (TextView) v
					.findViewById(R.id.RegisterPage2Instrumenttitle);
			holder.img = (ImageView) v.findViewById(R.id.RegisterPage2Img);

			v.setTag(holder);
			String instrumentName = data.get(position).getString("name");
			holder.text.setText(instrumentName);
			// The placeholder stays for rows without an image; Picasso replaces it once a URL
			// loads.
			holder.img.setImageDrawable(getResources().getDrawable(
					R.drawable.productplaceholder));
			// For example, if the filter shows the third fetched record at row 0, this reads
			// checkBoxState.get(2), the slot the click handler toggled.
			if (checkBoxState.get(instruments.indexOf(data.get(position)))) {
				v.setBackgroundColor(getResources().getColor(R.color.facebook));
				((TextView) v
						.findViewById(R.id.RegisterPage2Instrumenttitle))
						.setTextColor(Color.WHITE);
			} else {
				v.setBackgroundColor(getResources().getColor(R.color.white));
				((TextView) v
						.findViewById(R.id.RegisterPage2Instrumenttitle))
						.setTextColor(Color.BLACK);
			}

			ParseFile file = (ParseFile) data.get(position).get("image");
			if (file != null && file.getUrl() != null) {
				String photoUrl = file.getUrl();

				Picasso.with(InstrumentAdd.this).load(photoUrl)
						.placeholder(R.drawable.productplaceholder)
						.into(holder.img);
			}

			return v;

		}

		@Override
		public int getCount() {
			return data.size();
		}

		/**
		 * Returns the position, not the ParseObject; the click handler reads adapter.data directly
		 * instead.
		 */
		public Object getItem(int position) {

			return position;
		}

		public long getItemId(int position) {

			return position;
		}
	}

}
