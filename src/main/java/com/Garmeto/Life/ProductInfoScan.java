/*
 * Shows the products just scanned and, when the save button is pressed, uploads one
 * ScannedProducts record per product to Parse. It then writes the user's new points total to their
 * UserMaster row and to the local preferences, and returns to HomeTab. The three lists arrive in
 * the launching intent and run in parallel, so index i describes one product. The points added to
 * the user come from the intent's totalpoints value and are not recomputed from the lists.
 */
package com.Garmeto.Life;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Calendar;

public class ProductInfoScan extends ListActivity {

	private TextView prodname;
	private TextView quantity;
	private TextView points;
	private TextView agentspoints;

	/**
	 * Parallel per-product lists that onCreate replaces with the intent's lists; qty and pts must
	 * be at least as long as prod.
	 */
	private ArrayList<CharSequence> prod = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> qty = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> pts = new ArrayList<CharSequence>();
	private Button save;
	/**
	 * Sum of all quantities, for example qty ["2","3"] gives 5.
	 */
	private Integer totalqty = 0;
	private int totalpoints;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.productinfoscan);

		Bundle extra = getIntent().getExtras();
		// Each qty and pts entry must be a decimal integer string, or Integer.valueOf throws.
		prod = extra.getCharSequenceArrayList("prodname");
		qty = extra.getCharSequenceArrayList("quantity");
		pts = extra.getCharSequenceArrayList("points");
		totalpoints = extra.getInt("totalpoints");

		for (int i = 0; i < qty.size(); i++) {
			totalqty = totalqty + Integer.valueOf(qty.get(i).toString());

		}

		save = (Button) findViewById(R.id.buttonprodinfo);

		save.setOnClickListener(new View.OnClickListener() {

			private String userid;
			private String lifepoints;
			private String objectId;
			private int sum;
			private int quty;
			private String time;
			private AlertDialog myAlertDialog;

			@Override
			public void onClick(View arg0) {

				SharedPreferences login = PreferenceManager
						.getDefaultSharedPreferences(ProductInfoScan.this);
				userid = login.getString("userid", null);
				lifepoints = login.getString("Points", null);
				objectId = login.getString("ObjectId", null);

				// New total is the stored Points string plus this scan's points, for example "120"
				// plus 30 gives 150.
				sum = Integer.valueOf(lifepoints)
						+ Integer.valueOf(totalpoints);

				Calendar cal = Calendar.getInstance();
				// One timestamp is taken per save and shared by every record of that save.
				time = cal.getTime().toString();

				ParseObject[] scannedprods = new ParseObject[prod.size()];
				for (int i = 0; i < prod.size(); i++) {
					scannedprods[i] = new ParseObject("ScannedProducts");
					// Points per product are quantity times unit points, for example 3 times 10
					// gives 30, and are stored as a string.
					int pnts= Integer.valueOf((qty.get(i).toString())) * Integer.valueOf((pts.get(i).toString()));
					Log.e("prodname",prod.get(i).toString());
					scannedprods[i].put("ProductName", prod.get(i));
					Log.e("Qty",String.valueOf(qty.get(i)));
					scannedprods[i].put("Quantity",Integer.valueOf((qty.get(i).toString())));
					Log.e("Time",time);
					scannedprods[i].put("ScannedTime", time);
					Log.e("Email",userid);
					scannedprods[i].put("Email", userid);
					scannedprods[i].put("Points",String.valueOf(pnts));
					// Saves run asynchronously, so the confirmation dialog appears without waiting
					// for them to finish.
					scannedprods[i].saveInBackground();
				}

				ParseObject user_parseobj = new ParseObject("UserMaster");
				// Setting the stored ObjectId makes this save target the user's existing
				// UserMaster row rather than a new one.
				user_parseobj.setObjectId(objectId);
				
				Log.e("Sum", String.valueOf(sum));
				Log.e("Objectid", objectId);
				user_parseobj.put("PointsEarned", sum);
				user_parseobj.saveInBackground();

				SharedPreferences.Editor ed = login.edit();
				// Keeps the local Points value in step with the server, so the next save adds to
				// this new total.
				ed.putString("Points", String.valueOf(sum));
				ed.apply();
				ed.commit();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ProductInfoScan.this);
				builder.setTitle("Thank you");
				builder.setMessage("Product Info Saved Successfully.");
				builder.setPositiveButton("OK",	new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						Intent i = new Intent(ProductInfoScan.this,HomeTab.class); 
						// CLEAR_TOP brings an existing HomeTab to the front and drops the
						// activities above it, and finish then closes this screen.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
		                   }
		              });
						myAlertDialog = builder.create();
						myAlertDialog.show();

			}
		});

	}

}
