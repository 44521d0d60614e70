/*
 * Lets the user review a set of instruments passed in by the caller, edit their serial numbers,
 * deselect them and choose one as primary, then writes the result to the Parse class
 * UserInstruments. onCreate builds the list from parallel intent arrays indexed by row. The
 * adapter holds the row state that the save button reads: edited serials, selection flags and the
 * primary row. saveInstrumentUser matches existing records by name and original serial and adds or
 * blanks the user's id in their Users arrays. When a serial was changed it moves the user to the
 * record for the new serial, and it saves everything in one batch once pending lookups finish. A
 * separate path calls a cloud function and then credits bonus points across three classes.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Garmeto.utils.Debug;
import com.Garmeto.utils.UI;
import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentEdit extends Activity {

	private Context context;

	private LayoutInflater inflater;

	/**
	 * instruments, images, primaryOwners, serials and enabledForServicePoints are parallel: index
	 * r in each describes list row r, and every row loop below relies on that alignment.
	 */
	private ArrayList<String> instruments, images, primaryOwners;
	/**
	 * serials keeps the values as passed in and is used to find the existing records.
	 * serialNumbers and instrumentsSelected are rebuilt on every save from the adapter's current
	 * values.
	 */
	private ArrayList<String> serials, serialNumbers, instrumentsSelected;
	private ArrayList<EditText> serialEdits;
	private ArrayList<CheckBox> selectionBoxs;
	/**
	 * Batch saved by saveToParse; objects are appended and never removed, so the list grows with
	 * each call.
	 */
	private ArrayList<ParseObject> parseObjects;

	private Button save_changes;

	private ProgressDialog pg;

	private SharedPreferences prefs;
	private ListView list;
	// The user's objectId
	private String userObjectId;
	/**
	 * Row-aligned selection flags; after a save click this is the adapter's own list, not a copy.
	 */
	private ArrayList<Boolean> checked;
	// The ID of the user online
	private String userId;
	
	private InstrumentEditAdapter adapter;

	// Instruments Entered Bonus Points
	private Integer bonus = 0;

	protected String serialNumber;

	protected ParseObject primaryInstrumentObject;

	private boolean[] enabledForServicePoints;

	// Serial lookups still running; the records are saved once the last one is in
	private int pendingSwaps;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.instrument_edit);

		context = this;

		list = (ListView) findViewById(R.id.instrument_edit_list);
		inflater = LayoutInflater.from(context);
		parseObjects = new ArrayList<ParseObject>();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		userObjectId = prefs.getString("ObjectId", null);
		userId = prefs.getString("userid", null);
		// The bonus is stored as a string; a non-numeric value makes Integer.valueOf throw here.
		bonus = Integer.valueOf(prefs.getString("InstrumentGroupBonus", "0"));

		Bundle in = getIntent().getExtras();

		// Without extras the list gets no adapter and the instrument lists stay null.
		if(in != null){
			instruments = in.getStringArrayList("Instruments");
			serials = in.getStringArrayList("Serials");
			images = in.getStringArrayList("Images");
			primaryOwners = in.getStringArrayList("PrimaryOwners");
			enabledForServicePoints = in.getBooleanArray("EnabledForServicePoints");

			serialEdits = new ArrayList<EditText>();
			selectionBoxs = new ArrayList<CheckBox>();

			adapter = new InstrumentEditAdapter(context, instruments, images, serials, primaryOwners,enabledForServicePoints);

			list.setAdapter(adapter);
		}


		save_changes = (Button) findViewById(R.id.save_changes);
		
		save_changes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				serialNumbers = new ArrayList<String>();
				instrumentsSelected = new ArrayList<String>();
				checked = new ArrayList<Boolean>();
				
				// checked now points at the adapter's live list, replacing the list allocated just
				// above.
				checked = adapter.getChecked();
				
				Debug.showLog("Checked "+checked.toString());
				
				int check = 0;
				int i;
				// Every row is copied whether selected or not; deselection is handled later
				// through checked, not by dropping rows here.
				for (i = 0; i < instruments.size(); i++) {
					serialNumbers.add(adapter.getSerialNumbers().get(i));
					instrumentsSelected.add(instruments.get(i));
					check++;
				}

				if (instrumentsSelected.size() == check) {
					saveInstrumentUser();
				} else {
					Log.e("------- instrument------","----save failed-----------");
				}
			}
		});
	}

	/**
	 * Sends the first instrument's title and the serialNumber field to the cloud function, and on
	 * success passes its result on to saveToParse.
	 */
	private void createInsGrp() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("instrumentTitle", instruments.get(0));
		params.put("serialNo", serialNumber);

		final ProgressDialog pg = ProgressDialog.show(context, "", "Loading...");
		ParseCloud.callFunctionInBackground("createInstrumentGroupEntry",
				params, new FunctionCallback<Object>() {

			@Override
			public void done(Object object, ParseException e) {

				pg.dismiss();

				// The function signals failure either through an exception or by returning the
				// string "Error"; any other result is used as an InstrumentGroup objectId.
				if (e == null) {
					if (object != null && !object.toString().equals("Error"))
						saveToParse(object);
					else
						Toast.makeText(
								context,
								"Sorry! Registration error. Please try again",
								Toast.LENGTH_LONG).show();

				} else
					Toast.makeText(context,
							"Sorry! Registration error. Please try again",
							Toast.LENGTH_LONG).show();
			}
		});
	}

	private void saveInstrumentUser() {
		Debug.showLog("Serials " + serials.toString());
		UI.showProgress(context);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("UserInstruments");
		// Finds records matching any of the names and any of the original serials; the two filters
		// are independent, so name and serial need not come from the same row.
		query.whereContainedIn("InstrumentName", instrumentsSelected);
		query.whereContainedIn("SerialNumber", serials);
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objs, ParseException e) {

				// An error and an empty result both fall to the else branch, which creates fresh
				// records instead.
				if (e == null && !objs.isEmpty()) {
					try {

						Debug.showLog("UserInstruments obj size" + objs.size());
						for (int i = 0; i < objs.size(); i++) {
							
							Debug.showLog("Loop "+i);

							Debug.showLog(" Parse Instrument " + objs.get(i).getString("InstrumentName") + " Serial Number " + objs.get(i).getString("SerialNumber"));

							// Copy of the loop index for use inside the query callback below
							final int iPosition = i;
							// the screen's row of this record: its name and its own serial
							int row = -1;
							// Picks the row whose name and original serial both match this record.
							// If several rows match, the last one wins, and a record matching no
							// row is left unchanged.
							for (int r = 0; r < instrumentsSelected.size(); r++)
								if (instrumentsSelected.get(r).equals(objs.get(i).getString("InstrumentName")) && serials.get(r).equals(objs.get(i).getString("SerialNumber")))
									row = r;
							if (row == -1) continue;
							final int position = row;
							JSONArray users = objs.get(i).getJSONArray("Users");
							
							// If user has de-selected the instrument in the current registration
							if(!checked.get(position)) {
								if (users != null) {
									for (int z = 0; z < users.length(); z++) {
										if (users.getString(z) != null) {
											if (users.getString(z).equalsIgnoreCase(userId)) {
												// The entry is overwritten with "" rather than
												// removed, so the array keeps its length; only the
												// first matching id is blanked.
												users.put(z, "");
												break;
											}
										}
									}
								}
								objs.get(i).put("Users", users);
							}
							else if (serialNumbers.contains(objs.get(i).getString("SerialNumber"))) {

								// This branch runs when the record's serial appears anywhere among
								// the edited serials. The record then takes this row's edited
								// serial, which may differ; for example, if rows A and B swap
								// serials X and Y, record A/X becomes A/Y.
								objs.get(i).put("SerialNumber",serialNumbers.get(position));

								objs.get(i).addUnique("Users", userId);

								// This row is primary, so the user becomes the record's
								// PrimaryOwner.
								if(adapter.getPrimaryPosition() == position){
									objs.get(i).put("PrimaryOwner", userId);
								}
								// Another row is primary now, so if the user owned this record as
								// primary, the owner is cleared; JSONObject.NULL stores null.
								if(adapter.getPrimaryPosition() != -1 && adapter.getPrimaryPosition() != position){
									if(objs.get(i).getString("PrimaryOwner") != null && objs.get(i).getString("PrimaryOwner").equals(userId)){
										objs.get(i).put("PrimaryOwner", JSONObject.NULL);
									}
								}
							} else {

								// The serial was changed to a new value: the record holding that
								// serial is looked up, and the user is moved to it.
								UI.showProgress(context);
								// Counts outstanding lookups. objs is saved either by the callback
								// that brings the count back to zero, or after the loop if no
								// lookup was started.
								pendingSwaps++;
								ParseQuery<ParseObject> getObject = new ParseQuery<ParseObject>("UserInstruments");
								getObject.whereEqualTo("SerialNumber",serialNumbers.get(position));
								getObject.getFirstInBackground(new GetCallback<ParseObject>() {

									@Override
									public void done(ParseObject obj,ParseException e) {
										UI.hideProgress();
										if (obj == null) {
											// No record holds the new serial: a new one takes the name, the serial and the user
											obj = new ParseObject("UserInstruments");
											obj.put("InstrumentName", instrumentsSelected.get(position));
											obj.put("SerialNumber", serialNumbers.get(position));
											obj.put("Users", new JSONArray());
										}
										{
											// Swapping ids
											Debug.showLog("Swapping userids for serial "+obj.getString("SerialNumber"));

											// The Users array is the new or found record's own;
											// addUnique leaves it unchanged if the user is already
											// listed.
											if (obj.getJSONArray("Users") != null) {
												obj.addUnique("Users", userId);

											}

											// users is the old record's array captured from the
											// loop; blanking the user's entry there completes the
											// move from the old serial to the new one.
											if (users != null) {
												try {
													for (int z = 0; z < users.length(); z++) {
														if (users.getString(z) != null) {
															if (users.getString(z).equalsIgnoreCase(userId)) {
																Debug.showLog("Remove from users "+userId);
																users.put(z, "");
																break;
															}
														}
													}
												} catch (JSONException e1) {
													e1.printStackTrace();
												}
											}
											
										}

										objs.get(iPosition).put("Users", users);
										// The new or found record joins the batch, so one saveAll
										// writes both the old and the new record.
										objs.add(obj);
										
										if (--pendingSwaps == 0)
											saveParseObjects(objs);
									}
								});
							}

						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else {
					if (e != null)
						e.printStackTrace();
					// No instruments registered yet
					Debug.showLog("Instruments not in parse adding....");
					// No matching records: a new record is built for each selected row from its
					// edited serial, with the user as sole member.
					List<ParseObject> created = new ArrayList<ParseObject>();
					for (int j = 0; j < instrumentsSelected.size(); j++) {
						
						if(checked.get(j)){
							Debug.showLog(j + " " + instrumentsSelected.get(j));
							ParseObject obj = new ParseObject("UserInstruments");
							obj.put("InstrumentName", instrumentsSelected.get(j));
							obj.put("SerialNumber", serialNumbers.get(j));
							obj.add("Users", userId);
							if(j == adapter.getPrimaryPosition()){
								obj.put("PrimaryOwner", userId);
							}
							created.add(obj);
						}
					}
					saveParseObjects(created);
					return;
				}
				
				// Only reached when every record was handled synchronously; otherwise the last
				// lookup callback does the save.
				if (pendingSwaps == 0)
					saveParseObjects(objs);
			}
		});
	}

	/**
	 * Saves the batch in one call. On failure only the progress indicator is hidden, so the screen
	 * stays open with its edits.
	 */
	protected void saveParseObjects(List<ParseObject> objs) {
		ParseObject.saveAllInBackground(objs, new SaveCallback() {

			@Override
			public void done(ParseException e) {
				UI.hideProgress();
				if (e == null) {
					Toast.makeText(context,
							"New Instrument(s) edited successfully",
							Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					finish();
				}
			}

		});
	}

	/**
	 * Appends three writes to parseObjects and saves them together. They are a ScannedProducts row
	 * recording the bonus, an update to the user's UserMaster (serial, title, points), and an
	 * increment of the InstrumentGroup whose id came back from the cloud function.
	 */
	protected void saveToParse(final Object object) {
		final ProgressDialog pg = ProgressDialog.show(context, "", "Loading...");

		ParseObject scn = new ParseObject("ScannedProducts");
		scn.put("CouponName", "Bonus point for instrument selection");
		scn.put("CouponPoints", String.valueOf(bonus));
		scn.put("Email", prefs.getString("userid", "NA"));
		scn.put("Flag", 3);
		parseObjects.add(scn);

		ParseObject userMaster = new ParseObject("UserMaster");
		userMaster.setObjectId(userObjectId);
		userMaster.put("SerialNo", serialNumber);
		// increment is applied on the server, so concurrent point changes add up rather than
		// overwrite.
		userMaster.increment("PointsEarned", bonus);
		userMaster.put("InstrumentTitle", instruments.get(0));
		parseObjects.add(userMaster);

		ParseObject obj = new ParseObject("InstrumentGroup");
		obj.setObjectId(object.toString());
		obj.increment("groupPoints", bonus);
		parseObjects.add(obj);

		ParseObject.saveAllInBackground(parseObjects, new SaveCallback() {

			@Override
			public void done(ParseException e) {

				pg.dismiss();

				if (e == null) {
					showMessage();
					// Keeps the locally cached total in step with the server; for example "150"
					// with a bonus of 50 is stored as "200".
					int points = Integer.valueOf(prefs.getString("Points", "0"));
					points += bonus;
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("InstrumentTitle", instruments.get(0));
					ed.putString("Serial", serialNumber);
					ed.putString("InstrumentGroupObjectId", object.toString());
					ed.putString("InstrumentGroupPoints", "0");
					ed.putString("Points", String.valueOf(points));
					ed.apply();
					ed.commit();

				} else
					Toast.makeText(
							context,
							"Sorry! Instrument Registration error. Please try again",
							Toast.LENGTH_LONG).show();

			}
		});

	}

	/**
	 * Shows a fixed confirmation text; OK closes the screen with RESULT_OK.
	 */
	private void showMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Register Instrument");
		builder.setMessage("Instrument registration successful. You have earned 200 bonus points.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setResult(RESULT_OK);
				finish();
			}
		});
		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}

	/**
	 * Views of one list row plus the watcher that writes serial edits back to the adapter.
	 */
	static class InstrumentEditHolder {
		TextView instrumentName, primaryOwner;
		ImageView instrumentImage;
		// to edit serial number
		EditText instrumentSerial;
		CheckBox selectionBox, primaryBox;
		InstrumentEditAdapter.SerialEditWatcher watcher;
	}

	/**
	 * Holds the editable row state: the serial copy, the selection flags and the primary row index
	 * (primary, -1 for none). getView rebuilds each row from that state on every redraw.
	 */
	class InstrumentEditAdapter extends BaseAdapter {

		private ArrayList<String> serialNumbers, primaryOwners;
		private ArrayList<String> instrumentNames;
		private ArrayList<String> instrumentImages;
		private LayoutInflater inflater;

		InstrumentEditHolder holder;

		// A checked array to update the checked state of checkboxes in each
		// row.
		private ArrayList<Boolean> selected;
		private boolean[] enabled;

		private int primary = -1;
		private int setPrimary = -1;

		public InstrumentEditAdapter(Context context,
				ArrayList<String> instrumentNames,
				ArrayList<String> instrumentImages,
				ArrayList<String> serialNumbers, ArrayList<String> primaryOwners, boolean[] enabled) {
			this.instrumentNames = instrumentNames;
			this.instrumentImages = instrumentImages;
			this.selected = new ArrayList<Boolean>();
			this.serialNumbers = new ArrayList<String>();
			this.primaryOwners = primaryOwners;
			this.enabled = enabled;

			// The serials are copied so that edits leave the activity's serials list untouched;
			// saveInstrumentUser queries by those original values.
			for (String ser : serialNumbers)
				this.serialNumbers.add(ser);

			this.inflater = LayoutInflater.from(context);

			// Initialize checked array
			for (int i = 0; i < this.instrumentNames.size(); i++) {
				// All rows start selected.
				this.selected.add(true);
			}
		}

		@Override
		public int getCount() {
			return this.instrumentNames.size();
		}

		@Override
		public String getItem(int position) {
			return this.instrumentNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		public int getPrimaryPosition(){
			return primary;
		}

		public ArrayList<String> getSerialNumbers(){
			return this.serialNumbers;
		}

		public ArrayList<Boolean> getChecked(){
			return this.selected;
		}

		/**
		 * Writes the text of the serial field it is attached to back into serialNumbers at its
		 * target row.
		 */
		class SerialEditWatcher implements TextWatcher {

			private int target;

			public SerialEditWatcher() {
				super();
			}

			public void setTarget(int position) {
				target = position;
			}

			@Override
			public void afterTextChanged(Editable s) {
				Debug.showLog("Serial after text change "+serialNumbers.toString());
				// remove followed by add at the same index replaces the entry and keeps the list
				// aligned with the rows.
				serialNumbers.remove(target);
				serialNumbers.add(target, s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// no events required
			}

		}

		@Override
		public View getView(final int pos, View conv, ViewGroup p) {
			// A new row is inflated on every call and conv is ignored, so each EditText only ever
			// carries the single watcher added below.
			holder = new InstrumentEditHolder();
			conv = inflater.inflate(R.layout.instrument_edit_row, null);

			holder.instrumentName = (TextView) conv
					.findViewById(R.id.instrument_name);
			holder.instrumentImage = (ImageView) conv
					.findViewById(R.id.instrument_image);
			holder.instrumentSerial = (EditText) conv
					.findViewById(R.id.instrument_serial);
			holder.selectionBox = (CheckBox) conv
					.findViewById(R.id.selection_box);
			holder.primaryBox = (CheckBox) conv.findViewById(R.id.primary_checkbox);
			holder.primaryOwner = (TextView) conv.findViewById(R.id.primary_owner_id_text);
			holder.watcher = new SerialEditWatcher();

			// Downloading image
			Picasso.with(context).load(this.instrumentImages.get(pos).toString()).placeholder(getResources().getDrawable(R.drawable.productplaceholder)).into(holder.instrumentImage);

			// set content and checkbox state from checked array list.
			if (this.selected.get(pos))
				holder.selectionBox.setChecked(true);
			else
				holder.selectionBox.setChecked(false);

			// "(empty)" marks a row with no primary owner and is shown as blank.
			holder.primaryOwner.setText(this.primaryOwners.get(pos).equals("(empty)") ? "" : this.primaryOwners.get(pos));
			// On rows the user owns as primary, selection and serial editing are locked. If the
			// row is enabled, primary is set to it, so every redraw reasserts it as primary.
			if(this.primaryOwners.get(pos).equalsIgnoreCase(userId)){
				holder.selectionBox.setClickable(false);
				holder.instrumentSerial.setFocusable(false);
				holder.primaryOwner.setText("You");
				if(enabled[pos]){
					primary = pos;
				}
			}
			Debug.showLog("Enabled "+pos+" - "+enabled[pos]);
			holder.instrumentName.setText(this.instrumentNames.get(pos));

			if (primary == pos)
				holder.primaryBox.setChecked(true);

			holder.primaryBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A check is accepted only for a row with no primary owner and only while no
					// primary is chosen. Rejected checks just show an alert and are undone by the
					// redraw.
					if(((CheckBox)v).isChecked()){

						if(primaryOwners.get(pos).equals(userId) && !enabled[pos]){
							UI.showOKAlert(context, "This instrument is not enabled for Service Points", null);
						}else	if(primaryOwners.get(pos).equals("(empty)")){
							if(primary < 0){
								primary = pos;
							} else{
								UI.showOKAlert(context, "You already have a Primary Instrument", null);
							}
						}else{
							UI.showOKAlert(context, "This instrument already has a Primary Owner", null);
						}

					}else{
						primary = -1;
					}
					// The redraw recomputes every primary box from primary. Unchecking the user's
					// own enabled primary row is therefore reversed, because getView sets primary
					// back to it.
					notifyDataSetChanged();
				}
			});

			holder.selectionBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(((CheckBox)v).isChecked()){
						selected.remove(pos);
						selected.add(pos, true);

					}else{
						// The user's primary instrument cannot be deselected: selected keeps true
						// and the redraw rechecks the box.
						if(primaryOwners.get(pos).equalsIgnoreCase(userId)){
							UI.showOKAlert(context, "Sorry, you cannot remove a primary instrument", null);
						}else{
							selected.remove(pos);
							selected.add(pos, false);
						}
					}

					Debug.showLog("Selected "+selected.toString());

					notifyDataSetChanged();
				}
			});

			holder.watcher.setTarget(pos);
			// The text is set before the watcher is attached, so filling the field does not
			// trigger a write back into serialNumbers.
			holder.instrumentSerial.setText(this.serialNumbers.get(pos));
			Debug.showLog("Ins Edit adapter Serial Num : " + pos + " " + this.serialNumbers.get(pos));
			holder.instrumentSerial.addTextChangedListener(holder.watcher);

			return conv;
		}
	}

}
