/*
 * Takes a sales order number typed by the user, downloads the order's lines as JSON from a URL
 * prefix kept in shared preferences, and matches them against Parse tables of eligible products
 * and promotions before opening ProductList2 with parallel lists of product data. Control runs
 * from the Next button through the network check into a fresh GetProduct task. Its background step
 * fetches the text, onPostExecute parses it and queries promotions, and one of the two addProducts
 * methods runs the product query and builds the extras. inputCounter carries failed attempts
 * across tasks, and at 10 or more the Next button locks the account.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.Garmeto.utils.Debug;
import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterProduct2 extends Activity {
	/**
	 * The five activity-level lists are only ever cleared in this class. onCreate empties the
	 * first three, while onResume and onPostExecute empty all five together, and only when every
	 * one of them is non-empty.
	 */
	private ArrayList<CharSequence> prodname = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> quantity = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> points = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> images = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> partNumbers = new ArrayList<CharSequence>();
	/**
	 * Static so the task and its Parse callbacks share one dialog. onPreExecute shows it, the
	 * promo callback dismisses it, and each addProducts method shows it again until its own query
	 * returns.
	 */
	static ProgressDialog pg;
	private Button next;
	/**
	 * Static because the static getProducts reads it. The typed order number is appended to it to
	 * form the request URL.
	 */
	static private String salesOrderLink;
	private EditText slno,promocode;
	
	/**
	 * Counts failed attempts. An empty JSON array, a product query with no matches, or a country
	 * or state mismatch adds one. A non-empty JSON array resets it to 0. The Next button checks it
	 * before starting any new lookup.
	 */
	private int inputCounter =0;
	private String pref_country;
	
	private SharedPreferences prefs;

	private String promoCode;

	private AlertDialog myAlertDialog;
	

	public void onStart() {

		super.onStart();

	}

	public void onStop() {

		super.onStop();

	}

	/**
	 * Asks for confirmation before leaving. "Yes" forwards to the parent activity's onBackPressed,
	 * so the parent decides where Back goes, and "No" only cancels the dialog.
	 */
	public void onBackPressed() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());

		builder.setTitle("Quit");

		builder.setMessage("Are you sure you want to quit ?");

		builder.setNegativeButton("No",

		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();

			}

		});

		builder.setPositiveButton("Yes",

		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				EnterProduct2.this.getParent().onBackPressed();

			}

		});

		myAlertDialog = builder.create();

		myAlertDialog.show();

	}

	public void onResume() {

		super.onResume();
			
		// If even one list is empty, none are cleared, so the others keep their entries.
		if (!prodname.isEmpty() && !quantity.isEmpty() && !points.isEmpty() && !images.isEmpty() && !partNumbers.isEmpty()){

			prodname.clear();
			quantity.clear();
			points.clear();
			images.clear();
			partNumbers.clear();

		}

  		// Get saved preferences
  		prefs = PreferenceManager.getDefaultSharedPreferences(this);
  		pref_country = prefs.getString("Country", null);
  		// Uses the current field value as the default, so a missing "SalesOrderLink" preference
  		// leaves the previous prefix in place.
  		salesOrderLink = prefs.getString("SalesOrderLink", salesOrderLink);
  		Log.e("-------------so link----------",String.valueOf(salesOrderLink));
  		// slno is assigned in onCreate, which runs before onResume, so the field is set here.
  		// Clearing it means a returning user starts with an empty order number.
  		slno.setText("");

	}

	/**
	 * Hides the title bar before setContentView, because requestWindowFeature must be called
	 * before content is set. It then wires the order field and the Next button.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.enterproduct);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pref_country = prefs.getString("Country", null);

		next = (Button) findViewById(R.id.next);
		slno = (EditText) findViewById(R.id.salesorderno);
		// Forces the soft keyboard open when the order field gains focus and hides it when focus
		// leaves.
		slno.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (v == slno) {
	                if (hasFocus) {
	                    // Open keyboard
	                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
	                            .showSoftInput(slno, InputMethodManager.SHOW_FORCED);
	                } else {
	                    // Close keyboard
	                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
	                            .hideSoftInputFromWindow(slno.getWindowToken(),0);
	                }
	            }
	        }
	    });
		
		prodname.clear();

		quantity.clear();

		points.clear();

		next.setOnClickListener(new View.OnClickListener() {

			// Holds the most recently submitted order number for this listener.
			private String serial;

		public void onClick(View v) {

			// Once ten or more attempts have failed, no lookup runs. The account is reported
			// through a cloud function and the user is sent to AccountLocked.
			if (inputCounter >= 10){
				
	  		  	// Every value comes from preferences. The name is built by string concatenation,
	  		  	// so a missing first or last name becomes the text "null" in it.
	  		  	HashMap<String, String> params = new HashMap<String, String>();
	  		  	params.put("email",prefs.getString("userid", null));
	  		  	params.put("name", prefs.getString("Fname", null)+" "+prefs.getString("Lname", null));
	  		  	params.put("country", prefs.getString("Country", null));
	  		  	params.put("inst", prefs.getString("Institution", null));
	  		  	params.put("instrument", prefs.getString("InstrumentTitle", null));
	  		  	params.put("serial", prefs.getString("Serial", null));
	  		  	// The callback is null, so the cloud call's outcome is ignored and navigation does
	  		  	// not wait for it.
	  		  	ParseCloud.callFunctionInBackground("lockAccount", params, null);

				Intent i = new Intent(EnterProduct2.this, AccountLocked.class);
				// NEW_TASK with CLEAR_TASK removes this activity's task, so Back cannot return to
				// the entry screen.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				finish();
				
			} else {
			
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(slno.getWindowToken(),
					 0);

		// Only an exactly empty field is rejected. A number made of spaces still goes to the
		// server.
		if (slno.getText().toString().equals("")) {

		Toast.makeText(getBaseContext(), "Please Enter Sales Order Number",

			Toast.LENGTH_LONG).show();

	}else{

		serial = slno.getText().toString();
		
		// The network is checked before a new GetProduct is created. Each AsyncTask instance can
		// run only once, so every click needs a fresh task.
		boolean isOnline = isOnline();
		
		if (isOnline){
			GetProduct getProductTask = new GetProduct();
			getProductTask.execute(serial);
		}
		else {
			Toast.makeText(getBaseContext(), "No Network Connection", Toast.LENGTH_SHORT).show();
		}
		
	}
			
			}
			}
		});
		
	}
	
	/**
	 * Blocking HTTP GET, so it is called only from doInBackground. The order number is appended
	 * without URL encoding. readLine drops line breaks, so a body sent as "[{" and "}]" comes back
	 * as "[{}]". A non-200 response returns an empty string, and any exception returns null.
	 */
	public static String getProducts(String salesorderno) 
	{
		String strurl = salesOrderLink + salesorderno;
		StringBuilder response  = new StringBuilder();
		try
		{
			URL url = new URL(strurl);	       
			HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();  

			if(httpconn.getResponseCode()==HttpURLConnection.HTTP_OK)
			{ 
				BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);  
				String strLine = null;
				while ((strLine = input.readLine()) != null)
				{    
					response.append(strLine);
				}
				input.close(); 
			}
		}catch(Exception e){e.printStackTrace(); 
		// Setting the builder to null makes the method return null instead of partial text.
		response=null;}

		if(response != null)
		{
			return response.toString();
		}else{
			return null; 
		}
	}
	
	//check for network connection
	public boolean isOnline() {
	      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	            return true;
	        }
	        return false;
	   }
	
	/**
	 * One dialog covers every kind of failure: bad number, no eligible products, wrong region,
	 * malformed data or query errors. It replaces the reference held in myAlertDialog.
	 */
	public void showErrorMessage() {

		AlertDialog.Builder builder = new AlertDialog.Builder(

		getParent());

		builder.setTitle("Invalid Entry");

		builder.setMessage("Sales order number you entered is invalid. Please check the number. The order may be more than 45 days old, or products in the order may not be eligible for Reagent Rewards program.");

		builder.setPositiveButton("OK",

		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();

			}

		});

		myAlertDialog = builder.create();

		myAlertDialog.show();

	}
	
	/**
	 * Each instance handles one submitted number. Its lists start empty and are filled once by
	 * onPostExecute and the chosen addProducts callback.
	 */
	private class GetProduct extends AsyncTask<Object, Object, Object> {
        
		private String salesorderno;
		/**
		 * Starts true and is set false only by a region mismatch. That blocks the launch of
		 * ProductList2 for this task.
		 */
		private boolean countryFlag = true;
		private String country;
		private String state;
		/**
		 * Parallel to prodNumbers: entry k holds the scflag text of the k-th positive-quantity
		 * row.
		 */
		private ArrayList<CharSequence> scFlag2;
		/**
		 * Indexed by JSON row position, not by prodNumbers position, so rows with zero quantity
		 * leave false gaps.
		 */
		boolean scFlag []; 
		boolean ic_scFlag []; 
		/**
		 * prodNumbers, prodQuantites, scFlag2, shipToCustomerName and sgnName are filled together
		 * from the same JSON rows. The ic_ and output lists are filled together from matched
		 * products with Points above zero.
		 */
		ArrayList<CharSequence> prodNumbers = new ArrayList<CharSequence>();
		ArrayList<CharSequence> ic_prodNumbers = new ArrayList<CharSequence>();
		ArrayList<CharSequence> prodQuantites = new ArrayList<CharSequence>();
		ArrayList<CharSequence> prodNames = new ArrayList<CharSequence>();
		ArrayList<CharSequence> servicePoints = new ArrayList<CharSequence>();		
	    ArrayList<CharSequence> prodImages = new ArrayList<CharSequence>();
		ArrayList<CharSequence> prodPoints = new ArrayList<CharSequence>();
		ArrayList<CharSequence> shipToCustomerName = new ArrayList<CharSequence>();
		ArrayList<CharSequence> sgnName = new ArrayList<CharSequence>();
		
		/**
		 * Filled only on the promo path. They stay aligned with prodNames, with one entry per
		 * product that has positive Points.
		 */
		ArrayList<Boolean> promo = new ArrayList<Boolean>();
		ArrayList<Boolean> promoType = new ArrayList<Boolean>();
		ArrayList<Integer> bonusCounter = new ArrayList<Integer>();

    	
		
		protected void onPreExecute() {

			// The dialog is cancelable, but the cancel listener is empty. Cancelling only hides
			// the dialog while the task and its queries keep running.
			pg = ProgressDialog.show(EnterProduct2.this.getParent(), "", "Loading...", true,true,new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
			

			}});
    	
		}
		
    	/**
    	 * params[0] is the order number. The result is the response text, an empty string, or
    	 * null, as getProducts returns.
    	 */
    	protected Object doInBackground(Object... params) {
    		salesorderno=params[0].toString();

    		
    		return getProducts(salesorderno);
        }

    	protected void onPostExecute(Object result) {
    		try{

    			// A null result throws on toString and lands in the generic catch. An empty or
    			// non-JSON string throws JSONException. Both show the error dialog without
    			// changing inputCounter.
    			JSONArray resultList = new JSONArray(result.toString());
    			
    			Log.e("------------ JSON Result------", result.toString());
    			
    			// A valid but empty array means the server found no lines for the number, so it
    			// counts as a failed attempt.
    			if (resultList.length() == 0){ 
					pg.dismiss();
    				slno.setText("");
    				inputCounter += 1;
    				showErrorMessage();
    			}else{

    				// Any non-empty order resets the counter, even if a later region check or
    				// product query rejects it.
    				inputCounter = 0;
    				
    				if (!images.isEmpty() && !prodname.isEmpty() && !quantity.isEmpty() && !points.isEmpty() && !partNumbers.isEmpty()){

    					images.clear();

    					prodname.clear();

    					quantity.clear();

    					points.clear();

    					partNumbers.clear();

    					sgnName.clear();
    					
    					shipToCustomerName.clear();
    				}
    				
    			scFlag = new boolean[resultList.length()];
    			ic_scFlag = new boolean[resultList.length()];
    			JSONObject listrow;
    			scFlag2 = new ArrayList<CharSequence>();
    			    			
    			// Rows with quantity 0 or less are skipped. For example, rows with quantities "2",
    			// "0" and "5" give two prodNumbers entries, and scFlag[0] and scFlag[2] are set. A
    			// quantity that is not an integer throws NumberFormatException, which the generic
    			// catch turns into the error dialog.
    			for (int i=0; i<resultList.length(); i++){

					listrow = new JSONObject(resultList.getString(i));
					if ((Integer.valueOf(listrow.getString("quantity")) > 0)){
						prodNumbers.add(listrow.getString("productno"));				
						prodQuantites.add(listrow.getString("quantity"));
						scFlag2.add(listrow.getString("scflag"));
						// Adding a null when the key is absent keeps shipToCustomerName aligned
						// index for index with prodNumbers. sgnName below follows the same rule.
						if (listrow.has("ship_to_customer_name") && listrow.get("ship_to_customer_name")!=null){
							shipToCustomerName.add(listrow.getString("ship_to_customer_name"));
						}
						else {
							shipToCustomerName.add(null);
						}
						if (listrow.has("sgn_name") && listrow.get("sgn_name")!=null){
							sgnName.add(listrow.getString("sgn_name"));
						}
						else {
							sgnName.add(null);
						}
						Log.e("---------- supply center------",listrow.getString("scflag"));
						// The comparison ignores case, so "supply center" also sets the flag.
						if (listrow.getString("scflag").equalsIgnoreCase("Supply Center")){
							scFlag[i] = true;
							Log.e("---------supply center","----------true---------");

						}
						else {
							scFlag[i] = false;
							Log.e("---------supply center","----------false---------");
						}
					}
				}
   			
    			//Get order country and state
    			country = new JSONObject(resultList.getString(0)).getString("country");
    			state = new JSONObject(resultList.getString(0)).getString("state");

    			// The product table name comes from preferences, defaulting to "ProductList". Only
    			// active rows whose PartNumber is among the order's part numbers are selected.
    			String productListClass = prefs.getString("ProductListClass","ProductList");
				// The query is only built here. One of the addProducts methods executes it,
				// depending on the promotion result.
				ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(productListClass);
				query.whereContainedIn("PartNumber", prodNumbers);
    	        query.whereEqualTo("Active", true);

    	        ParseQuery<ParseObject> promoQuery = new ParseQuery<ParseObject>("Promos1");
    	        // Copies the part numbers and appends "ANY", so order-wide promotions come back
    	        // alongside part-specific ones. For example, ["A1","B2"] becomes
    	        // ["A1","B2","ANY"].
    	        ArrayList<CharSequence> temp = new ArrayList<CharSequence>();
    	        for (int m = 0; m < prodNumbers.size(); m++){
    	        	temp.add(prodNumbers.get(m));
    	        }
    	        temp.add("ANY");
    	        
    	        promoQuery.whereContainedIn("partNumber",temp);
    	        promoQuery.findInBackground(new FindCallback<ParseObject>() {
    				  public void done(List<ParseObject> promoObjects, ParseException e) {
    				      // The dialog is dismissed before branching, and the chosen addProducts
    				      // method shows it again.
    				      pg.dismiss();
    				    Debug.showLog("--------get promos done----------");
    				      if (e == null) {
    				    	  

    				    	  if(!promoObjects.isEmpty()){
    				    		  addProductsWithPromo(query, promoObjects);
    	    				    	  
    				    	  } else {
    				    		  addProductsWithoutPromo(query);
    				    		  
    				    	  }

    				      } else {
    				    	  // A failed promotion query falls back to the plain product path, so
    				    	  // promotion errors never reach the user.
    				    	  addProductsWithoutPromo(query);

    				      }
    				  }
    				});    	        

    		} 
    		
    		}catch(JSONException e1){ e1.printStackTrace();
    		pg.dismiss();
    		showErrorMessage();
    		}catch(Exception ex){ ex.printStackTrace();
    		pg.dismiss();
    		showErrorMessage();
    		}
    		}

			/**
			 * Runs the product query, copies order data onto each matched ParseObject with put,
			 * which changes only the local object, and then builds the parallel lists for
			 * ProductList2 from products with positive Points.
			 */
			protected void addProductsWithoutPromo(ParseQuery<ParseObject> query) {
	    		 Debug.showLog("--------Add product without promo----------");

				pg.show();
    	        query.findInBackground(new FindCallback<ParseObject>() {
    				  private ArrayList<CharSequence> ic_scflag2 = new ArrayList<CharSequence>();
					private ArrayList<CharSequence> newQuantity = new ArrayList<CharSequence>();
					private ArrayList<CharSequence> unitArray = new ArrayList<CharSequence>();
					private ArrayList<CharSequence> ic_shipToCustomerName = new ArrayList<CharSequence>();
					private ArrayList<CharSequence> ic_sgnName = new ArrayList<CharSequence>();

						public void done(List<ParseObject> prodListObjects, ParseException e) {

					        // The null guard lets the loop be skipped when the query failed. Each
					        // returned product is compared with every order line. If a part number
					        // appears on two lines, the later line's values overwrite the earlier
					        // ones.
					        for (int i=0; prodListObjects != null && i<prodListObjects.size(); i++){
					        	for (int j = 0; j < prodNumbers.size(); j++){
						        	if (prodListObjects.get(i).getString("PartNumber").equals(prodNumbers.get(j))){
						        		prodListObjects.get(i).put("quantity", prodQuantites.get(j));
						        		prodListObjects.get(i).put("scFlag", scFlag2.get(j));
						        		
						        		if (shipToCustomerName.get(j)!=null){
						        			prodListObjects.get(i).put("shipToCustomerName", shipToCustomerName.get(j));
						        		}
						        		else {
						        			shipToCustomerName.add(null);
						        		}
						        		if (sgnName.get(j)!=null){
						        			prodListObjects.get(i).put("sgnName", sgnName.get(j));
						        		}
						        		else {
						        			sgnName.add(null);
						        		}

						        		// Integer division converts the ordered quantity into
						        		// units. For example, quantity "25" with Unit 10 gives
						        		// newQuantity "2" and unit 10. With Unit 1 or less, the
						        		// raw quantity is used and unit is 1.
						        		if (prodListObjects.get(i).getInt("Unit") > 1){
						        			int newQty = Integer.valueOf(prodListObjects.get(i).getString("quantity"))/prodListObjects.get(i).getInt("Unit");
						        			prodListObjects.get(i).put("newQuantity", String.valueOf(newQty));
						        			prodListObjects.get(i).put("unit", prodListObjects.get(i).getInt("Unit"));
						        		}
						        		else {
						        			prodListObjects.get(i).put("newQuantity", prodQuantites.get(j));
						        			prodListObjects.get(i).put("unit", 1);
						        		}
						        	}
					        	}

					        }
					        // The dialog is dismissed before the error check, so it closes whether
					        // or not the query succeeded.
					        pg.dismiss();

				      if (e == null) {
				    	  
				    	  // No active product matched any part number, which counts as a failed
				    	  // attempt.
				    	  if(!prodListObjects.isEmpty()){
			    				ArrayList<CharSequence> qty = new ArrayList<CharSequence>();
					        for (int i=0; i<prodListObjects.size(); i++){
						        // Products with zero Points are dropped. If all are dropped but
						        // the region matches, ProductList2 still opens with empty lists.
						        if (prodListObjects.get(i).getInt("Points") > 0){
						        	// Turns HTML entities into symbols, so "Kit&reg;" becomes
						        	// "Kit®".
						        	String tmp = (prodListObjects.get(i).getString("WebFriendlyName")).replace("&reg;", "\u00AE").replace("&trade;", "\u2122");
									prodNames.add(tmp);

						        	prodImages.add(prodListObjects.get(i).getString("ProductImage"));
						        	prodPoints.add(String.valueOf(prodListObjects.get(i).getInt("Points")));
						        	qty.add(prodListObjects.get(i).getString("quantity"));
						        	ic_prodNumbers.add(prodListObjects.get(i).getString("PartNumber"));
						        	ic_scflag2.add(prodListObjects.get(i).getString("scFlag"));
						        	unitArray.add(String.valueOf(prodListObjects.get(i).getInt("unit")));
						        	newQuantity.add(prodListObjects.get(i).getString("newQuantity"));
						        	servicePoints.add(String.valueOf(prodListObjects.get(i).getInt("ServicePoints")));
						        	if (prodListObjects.get(i).get("shipToCustomerName")!=null){
						        		ic_shipToCustomerName.add(prodListObjects.get(i).getString("shipToCustomerName"));
						        	}
						        	else {
						        		ic_shipToCustomerName.add(null);
						        	}
						        	if (prodListObjects.get(i).get("sgnName")!=null){
						        		ic_sgnName.add(prodListObjects.get(i).getString("sgnName"));
						        	}
						        	else {
						        		ic_sgnName.add(null);
						        	}
						        			        	
						        }
						      
					        }
					        
					        // When the order and the user are both in the United States (ignoring
					        // case), the state must match too. Otherwise the order country must
					        // equal the user's country. For example, an order from United
					        // States/CA fails for a United States/TX user, while a non-US order
					        // matching the user's country passes.
					        if (country.equalsIgnoreCase(pref_country) && country.equalsIgnoreCase("united states")){
					        	if (!prefs.getString("State", null).equalsIgnoreCase(state)){
				    				inputCounter += 1;
				    				slno.setText("");
				    				Debug.showLog("--------Add product without promo state error----------");

				    				showErrorMessage();
				    				countryFlag = false;
	
				    			}
					        }					        	
					        else if (!country.equalsIgnoreCase(prefs.getString("Country", null))){
			    				inputCounter += 1;
			    				slno.setText("");
			    				Debug.showLog("--------Add product without promo country error----------");

			    				showErrorMessage();
			    				countryFlag = false;

					        	
					        }
					        

					        // qty holds the ordered quantities before unit division, and
					        // newQuantity holds them after. The lists are index-aligned with
					        // prodnames.
					        if (countryFlag){
							Intent i = new Intent(EnterProduct2.this, ProductList2.class);
							i.putCharSequenceArrayListExtra("prodnames", prodNames);
							i.putCharSequenceArrayListExtra("quantity", qty);
							i.putCharSequenceArrayListExtra("points", prodPoints);
							i.putCharSequenceArrayListExtra("images", prodImages);
							i.putCharSequenceArrayListExtra("partnumbers", ic_prodNumbers);
							i.putExtra("SalesOrderNumber",salesorderno);
							i.putCharSequenceArrayListExtra("scFlag", ic_scflag2);
							i.putCharSequenceArrayListExtra("unit", unitArray);
							i.putCharSequenceArrayListExtra("newQuantity", newQuantity);
							i.putCharSequenceArrayListExtra("sgnNames", ic_sgnName);
							i.putCharSequenceArrayListExtra("shipToCustomerNames", ic_shipToCustomerName);
							i.putCharSequenceArrayListExtra("ServicePoints", servicePoints);
							
		    				startActivity(i);
		    				}

				          }
				    	  else {

				    			// No matching active product. The field is cleared and the attempt
				    			// is counted.
				    			inputCounter += 1;
				    			slno.setText("");
					        	showErrorMessage();
				    	  }

				      } else {
				        // A failed product query shows the error without counting an attempt.
				        e.printStackTrace();
				        showErrorMessage();

				      }
				  }
				});
				
			}

			/**
			 * Same flow as addProductsWithoutPromo. For each product with positive Points it also
			 * works out a promotion from promoObjects and records promo, promoType and
			 * bonusCounter entries.
			 */
			protected void addProductsWithPromo(ParseQuery<ParseObject> query,
					final List<ParseObject> promoObjects) {
	    		 Debug.showLog("--------Add product with promo----------");

				pg.show();
    	        query.findInBackground(new FindCallback<ParseObject>() {

    				  private ArrayList<CharSequence> ic_scflag2 = new ArrayList<CharSequence>();
					private ArrayList<CharSequence> unitArray = new ArrayList<CharSequence>();
					private ArrayList<CharSequence> newQuantity = new ArrayList<CharSequence>();
					private ArrayList<CharSequence> ic_shipToCustomerName = new ArrayList<CharSequence>();
					private ArrayList<CharSequence> ic_sgnName = new ArrayList<CharSequence>();

						public void done(List<ParseObject> prodListObjects, ParseException e) {

					        // The merge rules are the same as on the non-promo path: later
					        // duplicate order lines overwrite earlier ones, and the unit
					        // conversion divides as integers.
					        for (int i=0; prodListObjects != null && i<prodListObjects.size(); i++){
					        	for (int j = 0; j < prodNumbers.size(); j++){
						        	if (prodListObjects.get(i).getString("PartNumber").equals(prodNumbers.get(j))){
						        		prodListObjects.get(i).put("quantity", prodQuantites.get(j));
						        		prodListObjects.get(i).put("scFlag", scFlag2.get(j));
						        		if (shipToCustomerName.get(j)!=null){
						        			prodListObjects.get(i).put("shipToCustomerName", shipToCustomerName.get(j));
						        		}
						        		else {
						        			shipToCustomerName.add(null);
						        		}
						        		if (sgnName.get(j)!=null){
						        			prodListObjects.get(i).put("sgnName", sgnName.get(j));
						        		}
						        		else {
						        			sgnName.add(null);
						        		}

						        		if (prodListObjects.get(i).getInt("Unit") > 1){
						        			int newQty = Integer.valueOf(prodListObjects.get(i).getString("quantity"))/prodListObjects.get(i).getInt("Unit");
						        			prodListObjects.get(i).put("newQuantity", String.valueOf(newQty));
						        			prodListObjects.get(i).put("unit", prodListObjects.get(i).getInt("Unit"));
						        		}
						        		else {
						        			prodListObjects.get(i).put("newQuantity", prodQuantites.get(j));
						        			prodListObjects.get(i).put("unit", 1);
						        		}

						        	}
					        	}

					        }
					        pg.dismiss();

					      if (e == null) {

					    	  if(!prodListObjects.isEmpty()){
				    				ArrayList<CharSequence> qty = new ArrayList<CharSequence>();
					        for (int i=0; i<prodListObjects.size(); i++){
						        if (prodListObjects.get(i).getInt("Points") > 0){
						        	String tmp;
						        	boolean multiply = false;
						        	boolean addition = false;
						        	int promoMultiplier = 1;
						        	int promoAdder = 0;


						        	// Promotions are scanned in query order. A current
						        	// part-specific promo overwrites the values from earlier ones.
						        	// A current "Any" promo sets the values and stops the scan, so
						        	// promos after it are ignored. "Any" is matched ignoring case,
						        	// which covers the "ANY" added to the query.
						        	for (int j=0; j<promoObjects.size(); j++){
						        		if (!(promoObjects.get(j).getString("partNumber").equalsIgnoreCase("Any"))){
						        			if (promoObjects.get(j).getString("partNumber").equals(prodListObjects.get(i).getString("PartNumber"))){
											Calendar today = Calendar.getInstance(); 
											Calendar fromDate = Calendar.getInstance(); 
											Calendar toDate = Calendar.getInstance();
											
											fromDate.setTime(promoObjects.get(j).getDate("dateFrom"));
											toDate.setTime(promoObjects.get(j).getDate("dateTo"));
											// The date window is exclusive: today must be strictly
											// after dateFrom and before dateTo.
											if (today.after(fromDate) && today.before(toDate))
											{
												int promotype = promoObjects.get(j).getInt("promoType");
												promoMultiplier = promoObjects.get(j).getInt("multiplier");
												promoAdder = promoObjects.get(j).getInt("addition");
												
						        				// promoType 2 means multiply and 1 means add. Any
						        				// other type on a current promo clears both flags,
						        				// although its multiplier and addition values are
						        				// still stored.
						        				if (promotype == 2){
						        					multiply = true;

						        				}
						        				else{
						        					multiply = false;
						        				}
						        				if (promotype == 1){
						        					addition = true;

						        				}
						        				else{
						        					addition = false;
						        				}

											}
						        			
						        			}
						        		}
						        		else{	
										Calendar today = Calendar.getInstance(); 
										Calendar fromDate = Calendar.getInstance(); 
										Calendar toDate = Calendar.getInstance();
										
										fromDate.setTime(promoObjects.get(j).getDate("dateFrom"));
										toDate.setTime(promoObjects.get(j).getDate("dateTo"));
										
										if (today.after(fromDate) && today.before(toDate))
										{
											int promotype = promoObjects.get(j).getInt("promoType");
											promoMultiplier = promoObjects.get(j).getInt("multiplier");
											promoAdder = promoObjects.get(j).getInt("addition");

											if (promotype == 2){
						        					multiply = true;

						        				}
						        				else{
						        					multiply = false;
						        				}
						        				if (promotype == 1){
						        					addition = true;

						        				}
						        				else{
						        					addition = false;
						        				}

											// A current "Any" promo ends the search
											break;
										}						        		
						        		}

						        	}

						        	tmp = (prodListObjects.get(i).getString("WebFriendlyName")).replace("&reg;", "\u00AE").replace("&trade;", "\u2122");
									prodNames.add(tmp);
				    				Log.e("i********---------",String.valueOf(i));

						        	prodImages.add(prodListObjects.get(i).getString("ProductImage"));
						        	qty.add(prodListObjects.get(i).getString("quantity"));
						        	prodPoints.add(String.valueOf(prodListObjects.get(i).getInt("Points")));
						        	ic_prodNumbers.add(prodListObjects.get(i).getString("PartNumber"));
						        	ic_scflag2.add(prodListObjects.get(i).getString("scFlag"));
						        	unitArray.add(String.valueOf(prodListObjects.get(i).getInt("unit")));
									newQuantity.add(prodListObjects.get(i).getString("newQuantity"));
									servicePoints.add(String.valueOf(prodListObjects.get(i).getInt("ServicePoints")));
									if (prodListObjects.get(i).get("shipToCustomerName")!=null){
						        		ic_shipToCustomerName.add(prodListObjects.get(i).getString("shipToCustomerName"));
						        	}
						        	else {
						        		ic_shipToCustomerName.add(null);
						        	}
						        	if (prodListObjects.get(i).get("sgnName")!=null){
						        		ic_sgnName.add(prodListObjects.get(i).getString("sgnName"));
						        	}
						        	else {
						        		ic_sgnName.add(null);
						        	}
									

						        	// Three states: false for a multiply promo, true for an add
						        	// promo, null for none.
						        	if (multiply){
						        		promoType.add(false);
						        		Log.e("------Promo-----","------ Multiply--------");
						        	}
						        	else if (addition){
						        		promoType.add(true);
						        		Log.e("--------- Promo ----------","------ Add --------");

						        	}
						        	else{
						        		promoType.add(null);
						        		Log.e("-----------Promo-----------","------ Null --------");
						        	}


						        	// A multiply bonus is the extra points above the base. For
						        	// example, Points 50 with multiplier 3 gives 150 − 50 = 100.
						        	// An add bonus is the addition value, whatever the Points. For
						        	// example, addition 20 gives 20. With no promo the bonus is 0.
						        	if (addition || multiply){
						        		promo.add(true);
						        		if (multiply){
						        			bonusCounter.add(((promoMultiplier*prodListObjects.get(i).getInt("Points")) - prodListObjects.get(i).getInt("Points")));
						        			Log.e("------Bonus counter-----","------ Multiply--------");

						        		}else{
						        			bonusCounter.add(promoAdder);
						        			Log.e("------Bonus counter-----","------ Add --------");
						        		}
						        	}
						        	else{
						        		promo.add(false);
						        		bonusCounter.add(0);
						        		Log.e("------Bonus counter-----","------ 0 --------");
						        	}
				    				
						        	           
						        }						      
						        
					        }
					        
					        // Same region rule as on the non-promo path: within the United States
					        // the state must match, elsewhere the country must match the user's.
					        if (country.equalsIgnoreCase(pref_country) && country.equalsIgnoreCase("united states")){
					        	if (!prefs.getString("State", null).equalsIgnoreCase(state)){
				    				inputCounter += 1;
				    				slno.setText("");
				    				Debug.showLog("--------Add product with promo state error----------");

				    				showErrorMessage();
				    				countryFlag = false;
	
				    			}
					        }					        	
					        else if (!country.equalsIgnoreCase(prefs.getString("Country", null))){
			    				inputCounter += 1;
			    				slno.setText("");
			    				Debug.showLog("--------Add product with promo country error----------");

			    				showErrorMessage();
			    				countryFlag = false;
					        	
					        }
					        
					        if (countryFlag){
							Intent i = new Intent(EnterProduct2.this, ProductList2.class);
							i.putCharSequenceArrayListExtra("prodnames", prodNames);
							i.putCharSequenceArrayListExtra("quantity", qty);
							i.putCharSequenceArrayListExtra("points", prodPoints);
							i.putCharSequenceArrayListExtra("images", prodImages);
							i.putCharSequenceArrayListExtra("partnumbers", ic_prodNumbers);
							// There is no typed extra for ArrayList<Boolean>, so promo and
							// promoType go through putExtra as Serializable lists.
							i.putExtra("promo",promo);
							i.putIntegerArrayListExtra("bonus",bonusCounter);
							i.putExtra("SalesOrderNumber",salesorderno);
							i.putExtra("promoType", promoType);
							i.putCharSequenceArrayListExtra("scFlag", ic_scflag2);
							i.putCharSequenceArrayListExtra("unit", unitArray);
							i.putCharSequenceArrayListExtra("newQuantity", newQuantity);
							i.putCharSequenceArrayListExtra("sgnNames", ic_sgnName);
							i.putCharSequenceArrayListExtra("shipToCustomerNames", ic_shipToCustomerName);
							i.putCharSequenceArrayListExtra("ServicePoints", servicePoints);
						
		    				startActivity(i);
		    				}

				          }
				    	  else {
				    				// No matching active product. The field is cleared and the
				    				// attempt is counted, as on the non-promo path.
				    				inputCounter += 1;
				    				slno.setText("");
				    				Debug.showLog("Add product with promo parse objects empty");

					        	showErrorMessage();

				    	  }

					      } else {
					        // A failed product query shows the error without counting an attempt.
					        e.printStackTrace();
					        showErrorMessage();

					      }
					  }
					});

			}		
    }
	
	
}
