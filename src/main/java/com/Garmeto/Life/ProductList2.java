/*
 * Lets a user pick products from a sales order, set how many of each to claim, and turns that
 * choice into loyalty points and service points saved to a Parse backend. The product rows arrive
 * from the launching intent as parallel lists, one entry per product. CustomAdapter keeps a
 * matching set of lists for the rows that are checked, along with a running point total. Pressing
 * Next runs CheckProductExists, which loads every ScannedProducts record for the sales order into
 * resultSet and then calls gotoNextPage, saveProducts and doRestOfTheThings in turn; these queue
 * ScannedProducts, UserMaster and UserInstruments objects in parseObjects, and saveAllPoints sends
 * them in a single batch before opening ProductInfo. Points are capped at ProductInfo.MAXPOINTS
 * and service points at a preference limit, and if other users' claims already cover a selected
 * product, nothing is saved and those users are notified through a cloud function instead.
 */
package com.Garmeto.Life;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Garmeto.utils.Debug;
import com.Garmeto.utils.UI;
import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The asynchronous steps pass their state through the fields below, so every one of them depends
 * on the click handler in onCreate having reset the totals and on CheckProductExists having filled
 * resultSet first.
 */
public class ProductList2 extends ListActivity {
	/**
	 * Parallel lists from the intent extras, one entry per product row; index i in each list
	 * refers to the same product.
	 */
	private ArrayList<CharSequence> prodnames = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> prodimages = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> quantity = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> points = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> prodsSelected = new ArrayList<CharSequence>();
	/**
	 * Snapshot of each row's order quantity, taken in onCreate before the adapter exists. The
	 * adapter copies it, and the quantity editor uses it as the upper bound, so it must not follow
	 * later in-place edits to quantity.
	 */
	private ArrayList<CharSequence> origQuantity = new ArrayList<CharSequence>();
	/**
	 * pt is the user's current point balance, read from preferences as a string and parsed each
	 * time it is compared with ProductInfo.MAXPOINTS.
	 */
	private String username, pt, email;
	int k = 0;
	/**
	 * New point totals to write back to preferences; doRestOfTheThings caps each one at
	 * ProductInfo.MAXPOINTS.
	 */
	private int masterpoints;
	private int masterGrpPoints;

	/**
	 * Running totals for one press of Next; the click handler sets them to zero before each check,
	 * so a retried submission does not add onto the last one.
	 */
	private int totalUserPoints = 0;
	private int totalBonusPoints = 0;
	DecimalFormat df = new DecimalFormat("#.##");
	private boolean pointsSharedFlag = false;
	/**
	 * Part numbers of all rows in intent order; saveProducts uses indexOf on this list to find a
	 * selected product's entry in scFlags, because scFlags is indexed by the full row list, not by
	 * the selection.
	 */
	private ArrayList<CharSequence> partNumbers = new ArrayList<CharSequence>();
	/**
	 * Points over ProductInfo.MAXPOINTS that saveProducts drops from the claim; reported to
	 * ProductInfo.
	 */
	private int pointsLost = 0;
	private boolean finish;
	private ProgressDialog pg;
	/**
	 * The same list object as the adapter's selected part numbers, taken when Next is pressed;
	 * CheckProductExists walks it in step with the adapter's selected quantities.
	 */
	protected ArrayList<CharSequence> prodIdsSelected = new ArrayList<CharSequence>();
	boolean returnVal = false;
	/**
	 * Collect the emails, product names and first names of other users who already claimed a
	 * product this user selected. The sets drop duplicates, and the email set keeps insertion
	 * order.
	 */
	Set<String> sharedProduct = new HashSet<String>();
	Set<String> sharedFnames = new HashSet<String>();
	Set<String> sharedProductEmail = new LinkedHashSet<String>();
	boolean pointsExceeded = false;
	private String instrumentGroupObjectId, instrumentTitle, serialNo,
	salesorderno;
	/**
	 * Every ScannedProducts record for this sales order, filled in by CheckProductExists;
	 * saveProducts and calculateTotalPoints both read it, so they may only run after that query
	 * returns.
	 */
	List<ParseObject> resultSet;
	private CustomAdapter adapter;
	private boolean duplicate;
	/**
	 * Batch of objects that saveAllPoints saves in one call; cleared on each press of Next before
	 * the new batch is built.
	 */
	private ArrayList<ParseObject> parseObjects = new ArrayList<ParseObject>();
	/**
	 * Per-row bonus values from the intent; null when the intent has no bonus extra, in which case
	 * the adapter skips all bonus handling.
	 */
	private ArrayList<Integer> bonusCounter;
	private boolean productSharedFlag = false;
	/**
	 * List copies of the three sharing sets, built in doRestOfTheThings so they can be passed as
	 * cloud function parameters.
	 */
	ArrayList<String> sharedProductEmail2 = new ArrayList<String>();
	ArrayList<String> sharedProductNames2 = new ArrayList<String>();
	ArrayList<String> sharedFnames2=new ArrayList<String>();
	DialogInterface dialogBox;
	private Button next;
	private SharedPreferences prefs;
	/**
	 * Per-row source labels; the value "Supply Center" marks a row that needs the
	 * checkSupplyCenter cloud check before saving.
	 */
	private ArrayList<CharSequence> scFlags;
	private String userCreatedAt;
	int bonus=0;
	/**
	 * saveProducts sets this flag when any selected product's quantity is already covered by
	 * others' claims; it switches doRestOfTheThings from saving to reporting. sharedProductsText
	 * lists those product names, one HTML line each.
	 */
	private boolean productAlreadyAdded = false;
	private String sharedProductsText="";
	/**
	 * true means a flat bonus is added, and false means the bonus is scaled by quantity and
	 * divided by the unit; this list is null when the intent has no promoType extra.
	 */
	private ArrayList<Boolean> promoType;
	private ArrayList<CharSequence> newQuantity;
	private ArrayList<CharSequence> unitArray;
	private ArrayList<CharSequence> sgnNames;
	private ArrayList<CharSequence> shipToCustomerNames;
	private ArrayList<CharSequence> quantity1;
	
	
	/**
	 * The instrument that collects service points; points are only credited to it when its object
	 * id is set and EnabledForServicePoints is true.
	 */
	private String servicePointInstrumentObjectId;
	private boolean instrumentEnabledForServicePoints;
	private int myServicePoints;
	/**
	 * Per-instrument cap on service points, read as a string preference that falls back to 10000;
	 * myServicePoints is the amount the instrument already holds.
	 */
	private int maximumServicePoints;
	/**
	 * Service points earned by the current selection; recomputed from zero in each saveProducts
	 * run.
	 */
	private int totalServicePoints;

	private String servicePointInstrument;
	private String servicePointInstrumentSerial;
	private ArrayList<CharSequence> servicePoints;

	protected boolean dialogCancel = true;

	/**
	 * Updated only when a row's service point flag is non-empty, so a row with a null or empty
	 * flag keeps the value the previous row left.
	 */
	protected boolean productEnabledForServicePoints = false;

	// Override activity lifecycle callbacks
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Reads the user and instrument settings from preferences and the product rows from the
	 * intent, then builds the adapter with every row preselected. The row lists must all be
	 * present and of equal length, because the adapter reads each one by row position.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.productlist);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		email = prefs.getString("userid", null);
		// If the Fname or Lname preference is missing, string concatenation writes the word null
		// into this name.
		username = prefs.getString("Fname", null) + " "
				+ prefs.getString("Lname", null);
		userCreatedAt = prefs.getString("userCreatedAt", null);
		instrumentGroupObjectId = prefs.getString("InstrumentGroupObjectId",
				null);
		instrumentTitle = prefs.getString("InstrumentTitle", null);
		serialNo = prefs.getString("Serial", null);
		pt = prefs.getString("Points", "0");
		
		servicePointInstrumentObjectId = prefs
				.getString("ServicePointInstrumentObjectId", null);
		instrumentEnabledForServicePoints = prefs.getBoolean(
				"EnabledForServicePoints", false);
		servicePointInstrument = prefs.getString("ServicePointInstrument", "");
		servicePointInstrumentSerial = prefs.getString(
				"ServicePointInstrumentSerial", "");
		// Integer.valueOf throws NumberFormatException if either stored value is not a whole
		// number.
		maximumServicePoints = Integer.valueOf(prefs.getString(
				"MaximumServicePoints", "10000"));
		myServicePoints=Integer.valueOf(prefs.getString("ServicePoints", "0"));
		
		

		Debug.showLog("My Service Points "+myServicePoints);
		
		Debug.showLog("Primary Instrument ID "+servicePointInstrumentObjectId);
		
		
		TextView tv = (TextView) findViewById(R.id.prodlisttext);

		Bundle bundle = this.getIntent().getExtras();
		prodnames = bundle.getCharSequenceArrayList("prodnames");
		quantity = bundle.getCharSequenceArrayList("quantity");
		points = bundle.getCharSequenceArrayList("points");
		prodimages = bundle.getCharSequenceArrayList("images");

		salesorderno = bundle.getString("SalesOrderNumber");
		bonusCounter = bundle.getIntegerArrayList("bonus");
		partNumbers = bundle.getCharSequenceArrayList("partnumbers");
		scFlags = bundle.getCharSequenceArrayList("scFlag");
		unitArray = bundle.getCharSequenceArrayList("unit");
		newQuantity = bundle.getCharSequenceArrayList("newQuantity");
		sgnNames = bundle.getCharSequenceArrayList("sgnNames");
		shipToCustomerNames = bundle
				.getCharSequenceArrayList("shipToCustomerNames");
		servicePoints=bundle.getCharSequenceArrayList("ServicePoints");
		
		// Bundle has no typed getter for a list of booleans, so the extra is read untyped and
		// cast; promoType stays null when the key is absent.
		if (bundle.containsKey("promoType")) {
			promoType = (ArrayList<Boolean>) bundle.get("promoType");
		}
		next = (Button) findViewById(R.id.prodlistnext);
		// With no products, Next is hidden, so the click handler below cannot run with an empty
		// list.
		if (prodnames.isEmpty()) {
			tv.setText("Sorry, No products for your sale order number.");
			next.setVisibility(View.INVISIBLE);
		}

		// copy quantity
		quantity1 = quantity;
		// quantity1 is the same list object as quantity, and the adapter's quantity dialog edits
		// that list in place. This loop is what keeps a separate record of the starting order
		// quantities.
		for (int i = 0; i < quantity.size(); i++)
			origQuantity.add(quantity.get(i));

		// origQuantity has to be filled before this line, because the constructor copies its
		// entries into the adapter's origQty.
		adapter = new CustomAdapter(this, prodnames, prodimages, quantity,
				points, partNumbers, bonusCounter, promoType, newQuantity,
				unitArray, sgnNames, shipToCustomerNames,servicePoints);

		setListAdapter(adapter);

		next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				findViewById(R.id.title_text).setVisibility(View.INVISIBLE);
				// This is the adapter's live list of checked part numbers, so it reflects every
				// checkbox change made up to this press.
				prodIdsSelected = adapter.getPartNumbers();

				if (prodIdsSelected.isEmpty())
					Toast.makeText(getBaseContext(),
							"Please select a product.", Toast.LENGTH_SHORT).show();
				else {
					// Clears the batch and the totals before the asynchronous check, so points
					// from an earlier attempt that did not save are not counted again.
					parseObjects.clear();
					totalUserPoints = 0;
					totalBonusPoints = 0;
					bonus=0;
					pointsLost=0;
					new CheckProductExists().execute(adapter); // Check if product has already been added
				} // end else.
			} // end onClick.
		});// end onclicklistener

	}// end onCreate

	/**
	 * If the user already holds the maximum points, this only reveals the on-screen notice.
	 * Otherwise it previews the claim with calculateTotalPoints, asks the user to confirm when
	 * some points would be lost, and then saves. It is called from the query callback, so
	 * resultSet is already set.
	 */
	protected void gotoNextPage(final CustomAdapter adp) {

		if (Integer.valueOf(pt) >= ProductInfo.MAXPOINTS) {
			showMessage();
			// This sets only the finish field; the activity itself stays open.
			finish = true;
		} else {

			// Check if points exceeded and display a message.
			int ptsLost = calculateTotalPoints(adp);
			// With a maximum M, pt equal to M minus 100, and a selection worth 150 points, ptsLost
			// is 50 and the user must confirm before saving.
			if (ptsLost > 0) {

				// let the user know he will lose points.

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Alert");
				builder.setMessage("You've approached the maximum points before you are required to redeem a gift. If you proceed, you will lose out on "
						+ ptsLost
						+ " points. Alternatively, you can try to adjust the quantity level to match and then get credit for the remaining quantity after you redeem your first reward. Would you like to continue?");
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						// Yes continues with the same selection; No just closes the dialog and
						// leaves the selection as it was.
						saveProducts(adp);
					}
				});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
				AlertDialog myAlertDialog = builder
						.create();
				myAlertDialog.show();

			} // end if
			else {
				saveProducts(adp);
			} // end else
		}
	}

	// code for saving the products.
	protected void saveProducts(final CustomAdapter adp) {

		// Each of these lists is the adapter's own live list, and all are aligned by index.
		// bonusCounter here is the adapter's bonusSelected, so the bonus resets below also change
		// the adapter's selection. Nothing is sent to the server in this method: objects only go
		// into parseObjects, and the service point cap is settled before doRestOfTheThings runs.
		ArrayList<CharSequence> qty = adp.getQtySelected();
		ArrayList<CharSequence> pname = adp.getSelected();
		ArrayList<CharSequence> points = adp.getPointsSelected();
		ArrayList<CharSequence> origQty = adp.getOrigQty();
		ArrayList<CharSequence> pNum = adp.getPartNumbers();
		ArrayList<CharSequence> imgSelected = adp.getImgSelected();
		ArrayList<CharSequence> bonusCounter = adp.getBonusSelected();
		ArrayList<Boolean> promoType = adp.getPromoTypeSelected();
		ArrayList<CharSequence> units = adp.getUnitSelected();
		ArrayList<CharSequence> sgnNames=adp.getSgnSelected();
		ArrayList<CharSequence> shipToCustomerNames=adp.getShipToCustomerNameSelected();
		ArrayList<CharSequence> servicePoints = adp.getServicePointsSelected();
		
		
		// Service point history records: those within the instrument cap go to the first list, and
		// those past it go to the overflow list, which is trimmed after the loop.
		ArrayList<ParseObject> servicePointsHistory = new ArrayList<ParseObject>();
		
		ArrayList<ParseObject> servicePointsHistoryOverflow = new ArrayList<ParseObject>();
		totalServicePoints=0;

		// This progress dialog is cancelled in both branches after the loop, before any further
		// dialog appears.
		pg = ProgressDialog.show(this, "", "Calculating...");
		sharedProductsText="";
		productAlreadyAdded=false;

		System.out.println("pname size.........." + pname.size());
		for (int i = 0; i < pname.size(); i++) {
			
			System.out.println("service points........"+servicePoints.get(i));
			System.out.println("instrumentEnabledForServicePoints....."+instrumentEnabledForServicePoints);
			ParseObject objects = new ParseObject("ScannedProducts");
			int sum_qty_all_users = 0;
			// Sums the quantity already claimed for this part number by every user on the sales
			// order, including this user's earlier claims.
			for (int j = 0; j < resultSet.size(); j++) {
				System.out.println("product id..."+resultSet.get(j).getString("productID"));

				if (resultSet.get(j).getString("productID") != null) {
					if (resultSet.get(j).getString("productID")
							.equals(pNum.get(i))) {
						sum_qty_all_users += Float.valueOf(resultSet.get(j)
								.get("QuantityClaimed").toString());// Sum of quantities claimed by all users.

						// If an earlier record of this product has an Addition bonus and this row
						// also has a positive bonus, the row's bonus becomes "0". A flat bonus is
						// therefore not granted again once a record of the product carries it.
						if (resultSet.get(j).getString("bonusType") != null
								&& !resultSet.get(j).getString("bonusType").isEmpty()
								&& resultSet.get(j).getString("bonusType")
								.equalsIgnoreCase("Addition")
								&& bonusCounter.size()>0
								&& (bonusCounter
										.get(i) != null && Integer
										.valueOf(bonusCounter.get(i).toString()) > 0)) {
							bonusCounter.remove(i);
							bonusCounter.add(i, "0");
						} // end if
					} // end if
				} // end if
			} // end for

			// Adds this user's new quantity, so the sum is the total claimed for the product if
			// this claim goes through.
			sum_qty_all_users += Integer.valueOf(qty.get(i).toString());// Total quantity claimed by all.

			// if total quantity is lesser than equal to total marketed qty
			if (sum_qty_all_users <= Integer
					.valueOf(origQty.get(i).toString())) {
				float q = calculateQuantity(origQty.get(i).toString(), qty
						.get(i).toString(), (float) sum_qty_all_users);
				// Points are defined per unit: 4 items at 30 points with a unit of 2 give 60
				// points.
				Float pnts = (Float.valueOf(points.get(i).toString()) * q)
						/ Float.valueOf(units.get(i).toString());

				// get current time.
				Date date = new Date();
				// The hh pattern gives a 12-hour clock with no AM/PM marker.
				String time = DateFormat.format("hh:mm MM.dd.yyyy", date)
						.toString();

				objects.put("ProductName", pname.get(i));
				// The quantity is rounded through df to at most two decimals and stored as a
				// float.
				objects.put("Quantity", Float.valueOf(df.format(q)));
				objects.put("QuantityClaimed", Integer.valueOf(qty.get(i)
						.toString()));

				objects.put("ScannedTime", time);

				objects.put("DeductedPoints", "0");

				// add email to object
				objects.put("Email", email);
				objects.put("SalesOrderNumber", salesorderno);

				// add sgn and shipToCuatomerNames
				if(sgnNames.get(i)!=null){
					objects.put("SGN", sgnNames.get(i));
				}
				if(shipToCustomerNames.get(i)!=null){
					objects.put("ShipToName", shipToCustomerNames.get(i));
				}
				
				objects.put("Country", prefs.getString("Country",""));

				// add fname
				objects.put("Fname", username);
				// add instrument group
				if (instrumentGroupObjectId != null)
					objects.put("groupObjectID", instrumentGroupObjectId);
				objects.put("userObjectID", prefs.getString("ObjectId", null));

				objects.put("Flag", 1);

				// if scflag is yes, set to true, set to false otherwise.
				if (scFlags.get(partNumbers.indexOf(pNum.get(i))).equals("Supply Center"))
					objects.put("scFlag", true);
				else
					objects.put("scFlag", false);
				// add points

				totalUserPoints += Math.round( pnts.floatValue());
				
				
				
				// A flag of "1" enables service points for this product, and any other non-empty
				// value disables them.
				if(servicePoints.get(i)!=null && servicePoints.get(i).length()>0){
					productEnabledForServicePoints = servicePoints.get(i).equals("1")?true:false;
				}
				System.out.println("productEnabledForServicePoints"+productEnabledForServicePoints);
				
				//Adding Service Points
				if(productEnabledForServicePoints && instrumentEnabledForServicePoints){
					String servicePoint2=""+Math.round(pnts.floatValue());
					totalServicePoints += Math.round(pnts.floatValue());
					
					Debug.showLog("Service point "+i+", "+servicePoint2);		
					Debug.showLog("Total Service point "+i+", "+totalServicePoints);	
					
					objects.put("ServicePoints", servicePoint2);
					//Maximum Service Points Limit
					
					if((totalServicePoints+myServicePoints)<=maximumServicePoints){
	
						
						ParseObject obj=new ParseObject("ScannedProducts");
						obj.put("CouponName", "Service Points For Instrument "+servicePointInstrument+" (Product Part #" + String.valueOf(pNum.get(i))+" Sales #"+salesorderno+" Serial #"+servicePointInstrumentSerial+")");
						obj.put("CouponPoints", servicePoint2);
						obj.put("Email", email);
						obj.put("Flag", 3);
						servicePointsHistory.add(obj);
					
					}else{
						
						ParseObject obj=new ParseObject("ScannedProducts");
						obj.put("CouponName", "Service Points For Instrument "+servicePointInstrument+" (Product Part #" + String.valueOf(pNum.get(i))+" Sales #"+salesorderno+" Serial #"+servicePointInstrumentSerial+")");
						obj.put("CouponPoints", servicePoint2);
						obj.put("Email", email);
						obj.put("Flag", 3);
						
						servicePointsHistoryOverflow.add(obj);
						Debug.showLog("Service points exceded - :"+(totalServicePoints+myServicePoints));
						
					}
					
				}else{
					Debug.showLog("Service points not added for " + String.valueOf(pname.get(i)));
				}

				// A promoType of true adds bc as a flat bonus. False scales bc by the assigned
				// quantity and then divides by the unit using integer division, so bc 3, q 5 and
				// unit 2 give 15/2 = 7 bonus points.
				int bc;
				if (bonusCounter != null && !bonusCounter.isEmpty()
						&& promoType.get(i) != null) {
					bc = Integer.valueOf(bonusCounter.get(i).toString());

					if (bc > 0) {

						if (promoType.get(i)) {
							totalBonusPoints += Math.round(bc);
							totalUserPoints += Math.round(bc);
							pnts = pnts + Math.round(bc);

							objects.put("productBonus",
									String.valueOf(Math.round(bc)));
							objects.put("bonusType", "Addition");
						} else {
							int bonus = Math.round((bc * q));
							bonus = bonus
									/ Integer.valueOf(units.get(i).toString());

							totalBonusPoints += bonus;
							totalUserPoints += bonus;
							pnts = pnts + bonus;
							objects.put("productBonus", String.valueOf(bonus));
							objects.put("bonusType", "Multiplication");
						}
					}
				}
				// Once pt plus the running total passes ProductInfo.MAXPOINTS, this row's Points
				// field is reduced by the excess. If the excess is larger than the row's bonus,
				// the bonus is recorded as 0 and removed from totalBonusPoints in full; otherwise
				// only the part of the bonus that equals the excess is removed.
				if ((Integer.valueOf(pt) + totalUserPoints) > ProductInfo.MAXPOINTS) {
					
					// The bonus is read again because the block above may not have run, for
					// example when promoType for this row is null.
					bc = 0;
					if (!bonusCounter.isEmpty() && bonusCounter.get(i) != null)
						bc = Integer.valueOf(bonusCounter.get(i).toString());

					if (bc > 0) {

						if (promoType.get(i)) {

							// if user points + total points of all previous and
							// current products-bonus exceed 9000
							if ((Integer.valueOf(pt) + totalUserPoints - bc) > ProductInfo.MAXPOINTS) {
								// reduce all bonus points
								objects.put("productBonus", "0");
								objects.put(
										"Points",
										String.valueOf(Integer.valueOf(Math.round(pnts)) - ((Integer.valueOf(pt) + totalUserPoints) - ProductInfo.MAXPOINTS)));
								totalBonusPoints -= bc;

							} else if ((Integer.valueOf(pt) + totalUserPoints) > ProductInfo.MAXPOINTS) {
								// compute how many bonus points to reduce- bc -
								// (allpoints-9000)
								int tmp = bc
										- ((Integer.valueOf(pt) + totalUserPoints) - ProductInfo.MAXPOINTS);
								objects.put("productBonus", String.valueOf(tmp));
								objects.put("Points", String.valueOf(Math
										.round((pnts - (bc - tmp)))));
								totalBonusPoints -= (bc - tmp);
							}

						} else {

							// Same scaled bonus as computed above; it is recomputed because that
							// earlier value was local to its block.
							int currentProductBonus = Math.round((bc * q));
							currentProductBonus = currentProductBonus
									/ Integer.valueOf(units.get(i).toString());

							if ((Integer.valueOf(pt) + totalUserPoints - currentProductBonus) > ProductInfo.MAXPOINTS) {
								// reduce all bonus points
								objects.put("productBonus", "0");
								objects.put(
										"Points",
										String.valueOf(Integer.valueOf(Math.round(pnts)) - ((Integer.valueOf(pt) + totalUserPoints) - ProductInfo.MAXPOINTS)));
								totalBonusPoints -= currentProductBonus;

							} else if ((Integer.valueOf(pt) + totalUserPoints) > ProductInfo.MAXPOINTS) {
								// compute how many bonus points to reduce- bc -
								// (allpoints-9000)
								int tmp = currentProductBonus
										- ((Integer.valueOf(pt) + totalUserPoints) - ProductInfo.MAXPOINTS);
								objects.put("productBonus", String.valueOf(tmp));
								objects.put(
										"Points",
										String.valueOf(Math
												.round((pnts - (currentProductBonus - tmp)))));
								totalBonusPoints -= (currentProductBonus - tmp);
							}

						}

					}// end bonus>0
					else {
						// With no bonus, the whole excess comes off the base points: if pnts is 50
						// and the running total is 20 over the maximum, Points is 30.
						objects.put(
								"Points",
								String.valueOf(Integer.valueOf(Math.round(pnts)) - ((Integer.valueOf(pt) + totalUserPoints) - ProductInfo.MAXPOINTS)));
					} // end else

				} // end if allPoints>9000
				else {
					objects.put("Points", String.valueOf(Math.round(pnts)));
				} // end else

				objects.put("productID", pNum.get(i));
				if (imgSelected.get(i) != null) {
					objects.put("productImage", imgSelected.get(i));
				}

				parseObjects.add(objects);

				// Reaching the maximum ends the loop, so later selected products get no record and
				// earn no service points. pointsLost keeps only the excess, and totalUserPoints is
				// reduced to exactly what fits under the maximum.
				if ((Integer.valueOf(pt) + totalUserPoints) >= ProductInfo.MAXPOINTS) {

					if ((Integer.valueOf(pt) + totalUserPoints) > ProductInfo.MAXPOINTS)
						pointsLost = (Integer.valueOf(pt) + totalUserPoints) - ProductInfo.MAXPOINTS;

					pointsExceeded = true;
					totalUserPoints -= pointsLost;
					break;
				}
			}// end if total qty<= marketed qty
			else { // add to the shared product list.
				// This claim would push the product past its order quantity, so no record is
				// queued for it. Instead, the email, product name and first name of every other
				// user who claimed this product are collected; the email comparison ignores case.
				for (int j = 0; j < resultSet.size(); j++) {
					if (resultSet.get(j).getString("productID") != null) {
						if (resultSet.get(j).getString("productID")
								.equals(pNum.get(i))) {
							if (!resultSet.get(j).getString("Email")
									.equalsIgnoreCase(email)) {
								sharedProductEmail.add(resultSet.get(j)
										.getString("Email"));
								sharedProduct.add((resultSet.get(j)
										.getString("ProductName")));
								sharedFnames.add((resultSet.get(j).getString(
										"Fname")));
							} // end if
						} // end if
					} // end if
				} // end for
				// One line per over-claimed product, shown later through Html.fromHtml.
				sharedProductsText+="-"+String.valueOf(pname.get(i))+"<br>";
				productAlreadyAdded=true;
			} // end else
			
		} // end for
		
		
		// This check runs after the loop, so the overflow list already holds every row that went
		// past the cap.
		if ((totalServicePoints+myServicePoints) > maximumServicePoints) {
			
			if (pg != null && pg.isShowing()) {
				pg.cancel();
			}
			
			// This local count is separate from the pointsLost field, which counts regular points
			// over ProductInfo.MAXPOINTS.
			final int pointsLost=(totalServicePoints+myServicePoints)-maximumServicePoints; 
			
			// Saving continues only after the user taps OK, inside this listener.
			UI.showOKAlert(
					ProductList2.this,
					"You have reached the maximum service points of " + maximumServicePoints + " for the Instrument "
							+ servicePointInstrument
							+ " and Serial #"
							+ servicePointInstrumentSerial
							+ ". Please contact support@service.example to redeem the service gift.",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// keep only the points up to the maximum
							totalServicePoints=totalServicePoints-pointsLost;
							
							Debug.showLog("OK Dialog Service points "+totalServicePoints);
							
							
							// The instrument object is sent with only its id and an increment,
							// which the server adds to its stored servicepoints instead of
							// replacing the value.
							if (servicePointInstrumentObjectId != null
									&& instrumentEnabledForServicePoints) {
								Debug.showLog("------Adding Service Points---------"+totalServicePoints);
								ParseObject userInstrumentServicePoints = new ParseObject(
										"UserInstruments");
								userInstrumentServicePoints
										.setObjectId(servicePointInstrumentObjectId);
								userInstrumentServicePoints.increment(
										"servicepoints",
										Float.valueOf(totalServicePoints));
			
								parseObjects.add(userInstrumentServicePoints);
							
								parseObjects.addAll(servicePointsHistory);
								
								// the points lost are the last ones, so take them from the last records first
								float overflow = pointsLost;
								for(int index=servicePointsHistoryOverflow.size()-1; index >= 0; index--){
									float couponPoints = Float.valueOf(servicePointsHistoryOverflow.get(index).getString("CouponPoints"));
									float cut = Math.min(couponPoints, overflow);
									couponPoints-=cut;
									overflow-=cut;
									servicePointsHistoryOverflow.get(index).put("CouponPoints", ""+couponPoints);
									
								}
								
								
								parseObjects.addAll(servicePointsHistoryOverflow);
			
							}
							doRestOfTheThings();
						}
					});
		} else {
			
			
			if (pg != null && pg.isShowing()) {
				pg.cancel();
			}
			
			// Since the final total is within the cap here and running totals only grow, no row
			// went to the overflow list, so only the normal history is queued.
			if (servicePointInstrumentObjectId != null
					&& instrumentEnabledForServicePoints) {
				Debug.showLog("------Adding Service Points---------"+totalServicePoints);
				ParseObject userInstrumentServicePoints = new ParseObject(
						"UserInstruments");
				userInstrumentServicePoints
						.setObjectId(servicePointInstrumentObjectId);
				userInstrumentServicePoints.increment(
						"servicepoints",
						Float.valueOf(totalServicePoints));

				parseObjects.add(userInstrumentServicePoints);
			
				parseObjects.addAll(servicePointsHistory);
			
			}
			
			
			doRestOfTheThings();

			// if reached here it means, user hasn't reached his service points
			// limit, add the same to service point instrument

		}

	}

	/**
	 * Sends the claim on to saving when no product was over-claimed. It queues the user's point
	 * increment, caps the new preference totals, and runs the Supply Center cloud check first if
	 * any row has that flag. When products were over-claimed, nothing is saved: the user sees the
	 * affected products, and the other claimants are notified.
	 */
	private void doRestOfTheThings() {
		pg = ProgressDialog.show(ProductList2.this, "", "Loading...", true,
				true);

		if (!productAlreadyAdded) {

			// Queues the UserMaster increment alongside the ScannedProducts records, so all of
			// them are saved in the same batch.
			addThisUserPoints(email, totalUserPoints);

			// The stored balance plus this claim, capped, becomes the new Points preference
			// written by saveAllPoints.
			masterpoints = totalUserPoints
					+ Integer.valueOf(prefs.getString("Points", "0"));

			if (masterpoints > ProductInfo.MAXPOINTS) {
				masterpoints = ProductInfo.MAXPOINTS;
			}

			masterGrpPoints = 0;
			// Group points are only updated when a Serial preference exists; otherwise
			// saveAllPoints writes 0 for InstrumentGroupPoints.
			if (prefs.getString("Serial", null) != null) {
				masterGrpPoints = totalUserPoints
						+ Integer.valueOf(prefs.getString(
								"InstrumentGroupPoints", "0"));
				if (masterGrpPoints > ProductInfo.MAXPOINTS) {
					masterGrpPoints = ProductInfo.MAXPOINTS;
				}
			}

			// hide loading

			pg.cancel();

			// containsTrue checks the flags of every row from the intent, not only the selected
			// rows.
			if (containsTrue(scFlags)) {

				final ProgressDialog pg = ProgressDialog.show(
						ProductList2.this, "", "Loading...");

				// sc flag is true, save points with a call to a cloud function

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("useremail", email);
				params.put("currentProdPoints",
						String.valueOf(totalUserPoints));
				params.put("userStartDate", userCreatedAt);

				// The cloud function answers with a string: "true" lets the save go ahead, and
				// "false" means the Supply Center limit is reached. Any other result, or an
				// exception, ends in the generic error popup.
				ParseCloud.callFunctionInBackground("checkSupplyCenter",
						params, new FunctionCallback<String>() {
							public void done(String result,
									ParseException parseException) {

								// This pg is the local dialog from this block, not the field.
								pg.dismiss();
								if (parseException == null) {
									if (result.equalsIgnoreCase("true")) {

										saveAllPoints(masterpoints,
												masterGrpPoints, totalServicePoints);
									} else if (result
											.equalsIgnoreCase("false")) {
										showPopup("You've approached the maximum Supply Center points.");

									} else if (result.equalsIgnoreCase("error")) {

										showPopup("Some error occured. Please try later");
									} else {

										showPopup("Some error occured. Please try later");
									}

								} else {

									parseException.printStackTrace();
									showPopup("Some error occured. Please try later");
								}

							}

							// Any popup from this callback closes the activity when OK is tapped,
							// and nothing is saved.
							private void showPopup(String message) {

								AlertDialog.Builder builder = new AlertDialog.Builder(
										ProductList2.this);
								builder.setTitle("Sorry");
								builder.setMessage(message);
								builder.setCancelable(false);
								builder.setNeutralButton("OK",
										new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										ProductList2.this.finish();
									}
								});
								AlertDialog myAlertDialog = builder
										.create();
								myAlertDialog.show();
							}

						});

			} else {
				// save points
				saveAllPoints(masterpoints, masterGrpPoints, totalServicePoints);
			}

		}
		else {
			// Shared branch: the queued objects in parseObjects are left unsaved.
			if (pg.isShowing())
				pg.cancel();

			for (String t : sharedProductEmail) {

				sharedProductEmail2.add(t);
			}

			for (String s : sharedProduct) {

				sharedProductNames2.add(s);

			}
			
			for(String s: sharedFnames ){
				sharedFnames2.add(s);
				
			}

			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Info");
			b.setCancelable(false);
			// Html.fromHtml turns the br tags into line breaks; joining it into a plain string
			// keeps the text and line breaks but not any styling.
			b.setMessage("The following product(s) "+Html.fromHtml("<br>"+sharedProductsText) +" have already been added by other users");
			b.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// The notification goes out only after the user taps OK.
					sendSharingNotification(sharedProductEmail2,
							sharedProductNames2, sharedFnames2);
					dialog.cancel();

				}
			});
			AlertDialog d = b.create();
			d.show();

		}
	}
	
	
	/**
	 * Sends the other claimants' emails, product names and first names, with this user's name,
	 * email and the sales order, to the sendSharingNotification cloud function. The result is only
	 * logged.
	 */
	protected void sendSharingNotification(ArrayList<String> sharedProductEmails,
			ArrayList<String> sharedProductNames, ArrayList<String> sharedFnames2) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("email", sharedProductEmails);
		params.put("products", sharedProductNames);
		params.put("fnames", sharedFnames2);
		params.put("username", username);
		params.put("useremail", email);
		params.put("salesorderno", salesorderno);

		ParseCloud.callFunctionInBackground("sendSharingNotification", params,
				new FunctionCallback<String>() {
			public void done(String result, ParseException parseException) {
				if (parseException == null) {
					Log.e("Cloud call sendSharingNotification",
					"-------Success-----");
				} else {
					Log.e("Cloud call sendSharingNotification",
					"-------Failed-----");
				}
			}
		});

	}

	/**
	 * Returns true as soon as one entry equals "Supply Center", and false for an empty list.
	 */
	private boolean containsTrue(ArrayList<CharSequence> scFlags2) {
		for (CharSequence scval : scFlags2) {
			if (scval.equals("Supply Center"))
				return true;
		}
		return false;
	}

	/**
	 * Writes the new point totals to preferences, then saves the whole parseObjects batch. On
	 * success it opens ProductInfo with the results of this claim and closes the activity; on
	 * failure it shows a toast and the user stays on this screen.
	 */
	private void saveAllPoints(int masterpoints, int masterGrpPoints, int totalServicePoints2) {

		final ProgressDialog pg = ProgressDialog.show(ProductList2.this, "",
		"Loading...");

		// The preferences are written before the batch save is attempted, and the failure branch
		// does not change them back.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("Points", String.valueOf(masterpoints));

		ed.putString("InstrumentGroupPoints", String.valueOf(masterGrpPoints));
		//save points to preferences
		
		int servicePoints=Integer.valueOf(prefs.getString("ServicePoints", "0"));
		
		ed.putString("ServicePoints", ""+(servicePoints+totalServicePoints2));
		
		Debug.showLog("Service Points "+(servicePoints+totalServicePoints2));
		
		

		ed.apply();
		ed.commit();
		
		final int servicePointsFinal=totalServicePoints2;
		

		// Every queued ScannedProducts, UserMaster and UserInstruments object is sent in this
		// single background call.
		ParseObject.saveAllInBackground(parseObjects, new SaveCallback() {

			public void done(ParseException e) {
				pg.cancel();
				if (e == null) {

					Intent i = new Intent(ProductList2.this, ProductInfo.class);
					// ProductInfo receives the points credited, the points lost past the maximum,
					// the bonus, and the service points added.
					i.putExtra("pts", String.valueOf(totalUserPoints));
					i.putExtra("sharedFlag", pointsSharedFlag);
					i.putExtra("pointsExceeded", pointsExceeded);
					i.putExtra("pointsLost", pointsLost);
					i.putExtra("bonus", totalBonusPoints);
					i.putExtra("ServicePoints", servicePointsFinal);
					Debug.showLog("Service Points 1 "+servicePointsFinal);
					
					
					startActivity(i);
					finish();
				} else {

					e.printStackTrace();
					Toast.makeText(getBaseContext(),
							"Sorry, Some error occured saving your products. Please try later",
							Toast.LENGTH_LONG).show();
				} // end else
			}
		});

	}

	/**
	 * Queues a decrement of PointsEarned on the UserMaster object with this id, using the rounded
	 * value: 12.6 points subtract 13.
	 */
	private void subtractPoints(String objId, Float pnts) {

		// Save the points by subtracting.

		ParseObject obj = new ParseObject("UserMaster");
		obj.setObjectId(objId);
		obj.increment("PointsEarned", Integer.valueOf(0 - Math.round(pnts)));
		parseObjects.add(obj);

	}

	// function to add points to the user
	private void addThisUserPoints(String email,int totalUserPts) {

		// Uses the user's object id from preferences and queues an increment rather than a new
		// total, so the server adds to whatever PointsEarned already holds.
		String objId = prefs.getString("ObjectId", null);

			ParseObject obj = new ParseObject("UserMaster");
			obj.setObjectId(objId);
			obj.increment("PointsEarned", Integer.valueOf(totalUserPts));
			parseObjects.add(obj);
		

	}

	/**
	 * Previews the points this selection would earn, using the same per-row quantity, unit and
	 * bonus rules as saveProducts. It does not suppress repeat Addition bonuses, trim rows, or
	 * stop at the maximum, and it returns only the number of points past ProductInfo.MAXPOINTS.
	 * Over-claimed rows count here with their pro-rata quantity.
	 */
	private int calculateTotalPoints(CustomAdapter adapter) {

		ArrayList<CharSequence> pNames = adapter.getSelected();
		ArrayList<CharSequence> qty = adapter.getQtySelected();
		ArrayList<CharSequence> origQty = adapter.getOrigQty();
		ArrayList<CharSequence> pointsHere = adapter.getPointsSelected();
		ArrayList<CharSequence> pNum = adapter.getPartNumbers();
		ArrayList<CharSequence> bonusCounter = adapter.getBonusSelected();
		ArrayList<CharSequence> units = adapter.getUnitSelected();
		ArrayList<Boolean> promoType = adapter.getPromoTypeSelected();

		int totalUserPoints = 0;
		Float pnts = 0.0f;
		int pointsLost = 0;

		ParseObject[] scannedprods = new ParseObject[pNames.size()];
		for (int i = 0; i < pNames.size(); i++) {

			// add points
			pnts = 0.0f;
			scannedprods[i] = new ParseObject("ScannedProducts");

			int sum_qty_all_users = 0;
			// Sums every user's earlier claims for this part number, as saveProducts does.
			for (int j = 0; j < resultSet.size(); j++)

				if (resultSet.get(j).getString("productID") != null)
					if (resultSet.get(j).getString("productID")
							.equals(pNum.get(i)))

						sum_qty_all_users += Float.valueOf(resultSet.get(j)
								.get("QuantityClaimed").toString());

			sum_qty_all_users += Integer.valueOf(qty.get(i).toString());// Total quantity claimed by all.

			// For example, with an order of 10, earlier claims of 8 and a new claim of 4, the sum
			// is 12 and q is 10 times 4/12, about 3.33.
			float q = calculateQuantity(origQty.get(i).toString(), qty.get(i)
					.toString(), (float) sum_qty_all_users);
			pnts = (Float.valueOf(pointsHere.get(i).toString()) * q)
					/ Float.valueOf(units.get(i).toString());

			if (bonusCounter != null && !bonusCounter.isEmpty()
					&& promoType.get(i) != null) {
				int bc = Integer.valueOf(bonusCounter.get(i).toString());

				if (bc > 0) {

					if (promoType.get(i)) {
						pnts = pnts + Math.round(bc);

					} else {
						int bonus1 = Math.round((bc * q));
						bonus1 = bonus1 / Integer.valueOf(units.get(i).toString());

						pnts = pnts + bonus1;
					}
				}
			}

			totalUserPoints += Math.round(pnts.floatValue());

		} // end for

		// If the total stays within the maximum, 0 is returned and gotoNextPage saves without
		// asking.
		if ((Integer.valueOf(pt) + totalUserPoints) > ProductInfo.MAXPOINTS) {
			// points beyond 9000 are lost
			pointsLost = (Integer.valueOf(pt) + totalUserPoints) - ProductInfo.MAXPOINTS;

		}

		return pointsLost;
	} // end calculateTotalPoints

	/**
	 * Reveals the notice in the layout shown when the user already holds the maximum points.
	 */
	private void showMessage() {
		findViewById(R.id.title_text).setVisibility(View.VISIBLE);
	}

	/**
	 * Splits the order quantity among claimants in proportion to what they claimed. The user's
	 * share of the total claim is multiplied by the smaller of the order quantity and the total
	 * claimed. With an order of 10, a total claimed of 12 and a user claim of 3, the result is 10
	 * times 3/12 = 2.5; when the total claimed fits within the order, the result equals the user's
	 * own claim.
	 */
	protected float calculateQuantity(String origQty, String thisuserQty,
			Float sumQtyAllUsers) {

		float sum_of_qty_claimed_by_all_users = sumQtyAllUsers;

		float fraction_of_qty_claimed_by_user = (Float.valueOf(thisuserQty))
				/ sum_of_qty_claimed_by_all_users;
		float total_qty_claimed = Math.min(
				Integer.valueOf(origQty.toString()),
				sum_of_qty_claimed_by_all_users);

		// compute qty assigned to this user.
		float qty_assigned_to_user = total_qty_claimed
				* fraction_of_qty_claimed_by_user;
		return qty_assigned_to_user;
	}

	protected void sendPush(ArrayList<CharSequence> emails,
			ArrayList<CharSequence> pnames,
			ArrayList<CharSequence> fnames2) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("email", emails);
		params.put("username", username);
		params.put("useremail", email);
		params.put("salesorderno", salesorderno);
		params.put("products", pnames);
		params.put("fnames", fnames2);
	}

	/**
	 * Runs the sales order query. doInBackground only starts findInBackground and returns at once,
	 * so all further work, including gotoNextPage, happens in the query callback; onPostExecute
	 * has nothing to do.
	 */
	class CheckProductExists extends AsyncTask {

		// Progress dialog
		private ProgressDialog pg;
		private CustomAdapter adapter;

		@Override
		protected void onPreExecute() {
			pg = ProgressDialog.show(ProductList2.this, "", "Checking...");
		}

		@Override
		protected Object doInBackground(Object... args) {
			adapter = (CustomAdapter) args[0];
			// Reset for each run, because the field outlives the task.
			duplicate = false;
			// Define the query to execute for products under the sales order number.
			ParseQuery<ParseObject> myQuery = new ParseQuery<ParseObject>(
					"ScannedProducts");
			myQuery.whereEqualTo("SalesOrderNumber", salesorderno);
			myQuery.findInBackground(new FindCallback<ParseObject>() {

				ArrayList<CharSequence> selectedQty, originalQty;

				// When the o/p for the result is retreived.
				public void done(List<ParseObject> objects, ParseException e) {
					if (e == null) { // if no error occured.
						resultSet = objects;
						selectedQty = adapter.getQtySelected();
						originalQty = adapter.getOrigQty();

						if (objects.size() > 0) {
							// For each selected product, this sums the quantities this user
							// already claimed. The selection conflicts when the new quantity
							// exceeds the order quantity minus that sum: with an order of 10,
							// earlier own claims of 7 and a new selection of 4, 4 is more than 3,
							// so duplicate is set. Other users' claims are handled later in
							// saveProducts.
							for (int j = 0; j < prodIdsSelected.size(); j++) {
								int productQty = 0;
								for (int i = 0; i < objects.size(); i++) {
									if (objects.get(i).getString("productID") != null) {
										if (objects
												.get(i)
												.getString("productID")
												.equals(
														prodIdsSelected.get(j))
														&& objects.get(i)
														.getString("Email")
														.equals(email)) {
											productQty += objects.get(i)
											.getInt("QuantityClaimed");
										}
									}
								}

								// selectedQty and originalQty are the adapter's selected lists,
								// which share their index with prodIdsSelected.
								if (Integer
										.valueOf(selectedQty.get(j).toString()) > (Integer
												.valueOf(originalQty.get(j)
														.toString()) - productQty)) {
									duplicate = true;
								}
							}
							// at this stage, if duplicate is false, move to the
							// next page, else show pop up

							if (duplicate == false) {
								pg.cancel();
								gotoNextPage(adapter);
							} else {
								if(pg.isShowing()){
									pg.cancel();
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ProductList2.this);
								builder.setTitle("Sorry");
								builder.setMessage("Some product(s) you selected have already been added.");
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

										dialog.dismiss();

									}
								});
								AlertDialog myAlertDialog = builder
										.create();
								myAlertDialog.show();
							}
						} else {
							// With no earlier records for this sales order, no conflict is
							// possible.
							if(pg.isShowing()){
								pg.cancel();
							}
							gotoNextPage(adapter);
						}

					} else {
						// The error toast only appears if the progress dialog was still showing.
						if(pg.isShowing()){
							pg.cancel();
							Toast.makeText(getBaseContext(), "Sorry, Some error occured. Please try again",Toast.LENGTH_LONG).show();
						}
						
					}

				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {

		}
	}

	/**
	 * Expects the target ImageView and the image URL string as its two parameters. It downloads
	 * and decodes the bitmap off the main thread; any failure is printed and leaves the
	 * placeholder image in place.
	 */
	static class LoadImage extends AsyncTask {

		ImageView img;
		String imageuri;

		@Override
		protected Object doInBackground(Object... para) {
			Bitmap bitmap = null;
			try {
				img = (ImageView) para[0];
				imageuri = (String) para[1];
				System.out.println("imageUriiiiiiiiiii" + imageuri);
				URL url = new URL(imageuri);
				bitmap = BitmapFactory.decodeStream(url.openConnection()
						.getInputStream());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Object bmp) {
			// A null result, from a failed download or decode, leaves the placeholder image set by
			// getView.
			if (bmp != null) {
				Bitmap b = (Bitmap) bmp;
				img.setImageBitmap(b);

			}
		}

	} // end load image

	/**
	 * Shows the product rows and keeps parallel selected lists plus a running point total in step
	 * with the checkbox and quantity edits. The source lists are the activity's own lists, not
	 * copies, so quantity edits here also change the activity's quantity list.
	 */
	class CustomAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<CharSequence> data, imgdata, qtydata, ptdata;
		/**
		 * One entry per row for the checkbox state, used to restore each row when getView rebuilds
		 * it.
		 */
		private ArrayList<Boolean> checked = new ArrayList<Boolean>();
		/**
		 * Parallel lists for the checked rows, in the order they were checked; entry k of each
		 * list belongs to the same row, which is found through pNumbersSelected.indexOf.
		 */
		private ArrayList<CharSequence> selected = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> qtySelected = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> pointsSelected = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> bonusSelected = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> imgselected = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> origQty = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> pNumbers = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> pNumbersSelected = new ArrayList<CharSequence>();
		private ArrayList<Integer> bon = new ArrayList<Integer>();
		private ArrayList<Boolean> pType = new ArrayList<Boolean>();
		private ArrayList<Boolean> pTypeSelected = new ArrayList<Boolean>();
		/**
		 * sum is the total shown on screen, base points plus bonus; bsum counts only the bonus
		 * part.
		 */
		int sum = 0;
		int bsum=0;
		private ArrayList<CharSequence> newQty = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> newQtySelected = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> unit = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> unitSelected = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> sgnNames = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> shipToCustomerNames = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> sgnNamesSelected = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> shipToCustomerNamesSelected = new ArrayList<CharSequence>();
		private ArrayList<CharSequence> servicePoints=new ArrayList<CharSequence>();
		private ArrayList<CharSequence> servicePointsSelected=new ArrayList<CharSequence>();
		ViewHolder holder;

		/**
		 * Starts with every row checked, copies each row into the selected lists, and writes the
		 * total to the screen. findViewById is the activity's method, so the total view must exist
		 * in the activity layout, which onCreate has already set.
		 */
		CustomAdapter(Context context, ArrayList<CharSequence> items,
				ArrayList<CharSequence> item2, ArrayList<CharSequence> item3,
				ArrayList<CharSequence> item4, ArrayList<CharSequence> item5,
				ArrayList<Integer> b, ArrayList<Boolean> promoType,
				ArrayList<CharSequence> newQuantity,
				ArrayList<CharSequence> unitArray,
				ArrayList<CharSequence> sgnNames,
				ArrayList<CharSequence> shipToCustomerNames,
				ArrayList<CharSequence> servicePoints) {

			super();
			inflater = LayoutInflater.from(context);

			data = items;
			imgdata = item2;
			qtydata = item3;
			ptdata = item4;
			pNumbers = item5;
			bon = b;
			pType = promoType;
			newQty = newQuantity;
			unit = unitArray;
			this.sgnNames = sgnNames;
			this.shipToCustomerNames = shipToCustomerNames;
			this.servicePoints=servicePoints;

			for (int i = 0; i < items.size(); i++) {
				checked.add(i, true);
				selected.add(data.get(i));
				qtySelected.add(qtydata.get(i));
				pointsSelected.add(ptdata.get(i));
				imgselected.add(imgdata.get(i));
				pNumbersSelected.add(pNumbers.get(i));
				origQty.add(origQuantity.get(i));
				newQtySelected.add(newQty.get(i));
				unitSelected.add(unitArray.get(i));
				sgnNamesSelected.add(sgnNames.get(i));
				shipToCustomerNamesSelected.add(shipToCustomerNames.get(i));
				servicePointsSelected.add(servicePoints.get(i));

				// With no bonus list, the bonus and promo lists stay empty; saveProducts and
				// calculateTotalPoints check for empty and then skip bonuses.
				if (bon != null) {
					bonusSelected.add(String.valueOf(bon.get(i)));
					pTypeSelected.add(pType.get(i));

					// Scaled bonus uses integer division: quantity 6, bonus 5 and unit 4 give 30/4
					// = 7.
					if (pType.get(i) != null) {
						if (pType.get(i) == true) {
							bsum += bon.get(i);
							sum += bon.get(i);
						} else {
							int bonus = (Integer.valueOf(qtydata.get(i)
									.toString()) * bon.get(i));
							bonus = bonus
							/ Integer.valueOf(unit.get(i).toString());
							bsum += bonus;
							sum += bonus;
						}
					}
				}

				// Multiplying before dividing keeps more precision under integer division:
				// quantity 5, 30 points and unit 2 give 150/2 = 75.
				int prodPoint = ((Integer.valueOf(qtydata.get(i).toString())
						* Integer.valueOf(ptdata.get(i).toString()) / Integer
						.valueOf(unit.get(i).toString())));
				sum += prodPoint;

			}
			TextView totalpoints = (TextView) findViewById(R.id.totalpoints);
			totalpoints.setText(String.valueOf(sum));

		}

		/**
		 * Inflates a fresh row on every call without reusing convertView, and starts a new image
		 * download each time, so scrolling back to a row loads its image again.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			convertView = inflater.inflate(R.layout.prodlistrow, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.prodtext);
			holder.text2 = (TextView) convertView
			.findViewById(R.id.prodquantity);
			holder.text3 = (TextView) convertView.findViewById(R.id.prodpoints);
			holder.pnos = (TextView) convertView.findViewById(R.id.partnumbers);
			holder.img = (ImageView) convertView.findViewById(R.id.prodimage);
			holder.originalqty = (TextView) convertView
			.findViewById(R.id.origquantity);

			convertView.setTag(holder);

			final int pos = position;
			// Row values are captured as finals so the listeners below can add this row back to
			// the selected lists later.
			final CharSequence tmp = data.get(position);
			final CharSequence pts = ptdata.get(position);
			final CharSequence imgs = imgdata.get(position);
			final CharSequence pno = pNumbers.get(position);

			final CharSequence newQtytemp = newQty.get(position);
			final CharSequence unittemp = unit.get(position);
			final CharSequence sgnName=sgnNames.get(position);
			final CharSequence shipToCustomerName=shipToCustomerNames.get(position);
			final CharSequence servicePoint=servicePoints.get(position);
			

			final CharSequence bonusValue = bon != null ? String.valueOf(bon
					.get(position)) : null;

			holder.text.setText(data.get(position));
			holder.text2.setText(qtydata.get(position));
			holder.text3.setText(ptdata.get(position));
			holder.originalqty.setText(qtydata.get(position));
			holder.pnos.setText("Part # "
					+ String.valueOf(pNumbers.get(position)));

			holder.img.setImageDrawable(getResources().getDrawable(
					R.drawable.productplaceholder));
			// call an asynctask for loading the image.
			new LoadImage().execute(holder.img, imgdata.get(position));

			final CheckBox cb = (CheckBox) convertView
			.findViewById(R.id.prodnamebox);
			final TextView totalpoints = (TextView) findViewById(R.id.totalpoints);
			final ImageView editqty = (ImageView) convertView
			.findViewById(R.id.pencil);
			// Checking a row appends it to the end of every selected list and adds its points;
			// unchecking removes it and subtracts them.
			cb.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					final CheckBox cb = (CheckBox) v;
					if (cb.isChecked()) {

						selected.add(tmp);
						qtySelected.add(qtydata.get(pos));
						pointsSelected.add(pts);
						imgselected.add(imgs);
						pNumbersSelected.add(pno);
						origQty.add(origQuantity.get(position));
						newQtySelected.add(newQtytemp);
						unitSelected.add(unittemp);
						sgnNamesSelected.add(sgnName);
						shipToCustomerNamesSelected.add(shipToCustomerName);
						servicePointsSelected.add(servicePoint);
						
						if (bon != null) {
							bonusSelected.add(String.valueOf(bonusValue));
							pTypeSelected.add(pType.get(pos));

							if (pType.get(pos) != null) {
								if (pType.get(pos) == false) {
									int bonus = (Integer.valueOf(qtydata.get(pos)
											.toString()) * bon.get(pos));
									bonus = bonus
									/ Integer.valueOf(unit.get(pos)
											.toString());
									bsum += bonus;
									sum += bonus;
								} else if (pType.get(pos) != null
										&& pType.get(pos) == true) {
									bsum += bon.get(pos);
									sum += bon.get(pos);
								} // end else
							} // end if pType!=null
						} // end if

						int prodPoint = ((Integer.valueOf(qtydata.get(pos)
								.toString()) * Integer.valueOf(ptdata.get(pos)
										.toString())) / Integer.valueOf(unit.get(pos)
												.toString()));

						sum += prodPoint;
						totalpoints.setText(String.valueOf(sum));

						checked.set(pos, true);

					} else if (!cb.isChecked()) {
						// Every removal looks up the row's position in pNumbersSelected again.
						// This only works because pNumbersSelected itself is removed last;
						// removing it earlier would shift the lookups onto another row. If two
						// rows share a part number, indexOf finds the first one.
						selected.remove(pNumbersSelected.indexOf(pno));
						qtySelected.remove(pNumbersSelected.indexOf(pno));
						pointsSelected.remove(pNumbersSelected.indexOf(pno));
						imgselected.remove(pNumbersSelected.indexOf(pno));
						origQty.remove(pNumbersSelected.indexOf(pno));
						unitSelected.remove(pNumbersSelected.indexOf(pno));
						newQtySelected.remove(pNumbersSelected.indexOf(pno));
						sgnNamesSelected.remove(pNumbersSelected.indexOf(pno));
						shipToCustomerNamesSelected.remove(pNumbersSelected.indexOf(pno));
						servicePointsSelected.remove(pNumbersSelected.indexOf(pno));
						

						if (bon != null) {
							bonusSelected.remove(pNumbersSelected.indexOf(pno));
							pTypeSelected.remove(pNumbersSelected.indexOf(pno));
							if (pType.get(pos) != null) {
								if (pType.get(pos) == false) {
									int bonus = (Integer.valueOf(qtydata.get(pos)
											.toString()) * bon.get(pos));
									bonus = bonus
									/ Integer.valueOf(unit.get(pos)
											.toString());
									bsum -= bonus;
									sum -= bonus;
								} else if (pType.get(pos) != null
										&& pType.get(pos) == true) {
									bsum -= bon.get(pos);
									sum -= bon.get(pos);
								} // end else
							} // end if pType!=null
						}// end if bon

						// Removed last so that every lookup above found the same position.
						pNumbersSelected.remove(pNumbersSelected
								.indexOf(pno));

						// Uses the row's current quantity, which is the same value that was added
						// when the row was checked.
						int prodPoint = ((Integer.valueOf(qtydata.get(pos)
								.toString()) * Integer.valueOf(ptdata.get(pos)
										.toString())) / Integer.valueOf(unit.get(pos)
												.toString()));
						sum -= prodPoint;
						totalpoints.setText(String.valueOf(sum));
						checked.set(pos, false);

						if (!selected.isEmpty()) {
						}

					} // end else

				} // onclick

			});// onclick checkbox

			// A checked row is first taken out of the selection and its points are subtracted, so
			// that it can re-enter with the new quantity. An invalid entry, or a dialog closed
			// without OK, leaves the row unchecked.
			editqty.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (cb.isChecked()) {

						// Setting the state in code does not fire the click listener, which is why
						// the lists and totals are updated by hand just below.
						cb.setChecked(false);

						selected.remove(pNumbersSelected.indexOf(pno));
						qtySelected.remove(pNumbersSelected.indexOf(pno));
						pointsSelected.remove(pNumbersSelected.indexOf(pno));
						imgselected.remove(pNumbersSelected.indexOf(pno));
						origQty.remove(pNumbersSelected.indexOf(pno));
						newQtySelected.remove(pNumbersSelected.indexOf(pno));
						unitSelected.remove(pNumbersSelected.indexOf(pno));
						sgnNamesSelected.remove(pNumbersSelected.indexOf(pno));
						shipToCustomerNamesSelected.remove(pNumbersSelected.indexOf(pno));
						servicePointsSelected.remove(pNumbersSelected.indexOf(pno));
						
						
						checked.set(pos, false);

						if (bon != null) {
							bonusSelected.remove(pNumbersSelected.indexOf(pno));
							pTypeSelected.remove(pNumbersSelected.indexOf(pno));
							if (pType.get(pos) != null) {
								if (pType.get(pos) == false) {
									int bonus = (Integer.valueOf(qtydata.get(pos)
											.toString()) * bon.get(pos));
									bonus = bonus
									/ Integer.valueOf(unit.get(pos)
											.toString());
									bsum -= bonus;
									sum -= bonus;
								} else if (pType.get(pos) != null
										&& pType.get(pos) == true) {
									bsum -= bon.get(pos);
									sum -= bon.get(pos);
								} // end else
							} // end if pType!=null
						}// end if bon

						pNumbersSelected.remove(pNumbersSelected.indexOf(pno));

						int prodPoint = ((Integer.valueOf(qtydata.get(pos)
								.toString()) * Integer.valueOf(ptdata.get(pos)
										.toString())) / Integer.valueOf(unit.get(pos)
												.toString()));
						sum -= prodPoint;
						totalpoints.setText(String.valueOf(sum));
					}
					final TextView text2 = holder.text2;

					AlertDialog.Builder builder = new AlertDialog.Builder(
							ProductList2.this);
					builder.setTitle("Quantity");
					builder.setMessage("Edit Quantity");
					LayoutInflater inflater = getLayoutInflater();
					final View txtlayout = inflater.inflate(
							R.layout.qtyedit, null);
					final EditText editDialog = (EditText) txtlayout
					.findViewById(R.id.dialogeditText1);
					editDialog.setText(qtydata.get(pos));
					builder.setView(txtlayout);
					// The OK button and the Enter key apply the quantity alike; only OK closes the dialog.
					final Runnable applyQuantity = new Runnable() {
						public void run() {
							String dialogText = editDialog.getText().toString();

							try {

								// parseInt throws on text that is not a number, and the catch
								// below shows the same message.
								if (dialogText == null
										|| dialogText.equals("")
										|| dialogText.equals("0")
										|| Integer.parseInt(dialogText) <= 0) { // end if
									Toast.makeText(getBaseContext(),
											"Please enter valid quantity",
											Toast.LENGTH_LONG).show();

								} else if (Integer.valueOf(dialogText) > Integer
										.valueOf(origQuantity.get(pos)
												.toString())) {
									Toast.makeText(
											getBaseContext(),
											"Quantity entered exceeds total order quantity.",
											Toast.LENGTH_LONG).show();

								} else {

									// Replaces the quantity in place in the shared list, which is
									// also the activity's quantity list.
									qtydata.remove(pos);
									qtydata.add(pos, dialogText);
									newQty.remove(pos);

									// Integer division: 7 items with a unit of 2 give 3 as the new
									// per-unit quantity.
									int qtyByUnit = Integer
											.valueOf(dialogText)
											/ Integer
											.valueOf(unit.get(
													pos).toString());

									newQty.add(pos, String
											.valueOf(qtyByUnit));

									// Re-adds the row with the new quantity, since the edit
									// started by removing it from the selection.
									if (cb.isChecked() == false) {
										cb.setChecked(true);
										selected.add(tmp);
										qtySelected.add(qtydata.get(pos));
										pointsSelected.add(pts);
										imgselected.add(imgs);
										pNumbersSelected.add(pno);
										origQty.add(origQuantity
												.get(pos));
										newQtySelected.add(newQty
												.get(pos));
										unitSelected.add(unit.get(pos));
										sgnNamesSelected.add(sgnNames.get(pos));
										shipToCustomerNamesSelected.add(shipToCustomerNames.get(pos));
										servicePointsSelected.add(servicePoints.get(pos));
										
										

										if (bon != null) {
											bonusSelected.add(String
													.valueOf(bonusValue));
											pTypeSelected.add(pType
													.get(pos));

											if (pType
													.get(pos) != null) {
												if (pType
														.get(pos) == false) {
													int bonus = (Integer.valueOf(qtydata
															.get(pos)
															.toString()) * bon
															.get(pos));
													bonus = bonus
													/ Integer
													.valueOf(unit
															.get(pos)
															.toString());
													bsum += bonus;
													sum += bonus;
												} else if (pType
														.get(pos) != null
														&& pType.get(pos) == true) {
													bsum += bon.get(pos);
													sum += bon.get(pos);
												} // end else
											} // end if pType!=null
										} // end if bon

										// Points are recomputed from the edited quantity.
										int prodPoint = ((Integer
												.valueOf(qtydata
														.get(pos)
														.toString()) * Integer
														.valueOf(ptdata
																.get(pos)
																.toString())) / Integer
																.valueOf(unit
																		.get(
																				pos)
																		.toString()));
										sum += prodPoint;
										totalpoints.setText(String
												.valueOf(sum));

										checked.set(pos, true);
									}

								}
							} catch (Exception e) {

								Toast.makeText(getBaseContext(),
										"Please enter valid quantity",
										Toast.LENGTH_LONG).show();
							}
						}
					};
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							applyQuantity.run();
							dialog.dismiss();
						}
					});
					editDialog
					.setOnKeyListener(new View.OnKeyListener() {

						public boolean onKey(View v, int keyCode,
								KeyEvent event) {

							if ((event.getAction() == KeyEvent.ACTION_DOWN)
									&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

								applyQuantity.run();

								return true;
							}

							return false;
						}
					});
					AlertDialog myAlertDialog = builder.create();
					myAlertDialog.show();
				}
			});// --edit quantity

			// Restores the stored state for a rebuilt row; because this does not fire the click
			// listener, the selected lists stay unchanged.
			cb.setChecked((checked.get(position)));// also acts as checkall
			return convertView;
		}

		public int getCount() {
			return data.size();
		}

		/**
		 * Returns the position itself; nothing in this class looks items up through it.
		 */
		public Object getItem(int i) {
			return i;
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * The getters return the adapter's live lists, not copies, so callers see later checkbox
		 * changes, and changes they make, such as the bonus reset in saveProducts, affect the
		 * adapter's selection.
		 */
		public ArrayList<CharSequence> getSelected() {

			return selected;
		}

		public ArrayList<CharSequence> getBonusSelected() {

			return bonusSelected;
		}

		public ArrayList<CharSequence> getQtySelected() {

			return qtySelected;
		}

		public ArrayList<CharSequence> getPointsSelected() {
			return pointsSelected;
		}

		public ArrayList<CharSequence> getImgSelected() {
			return imgselected;
		}

		public ArrayList<CharSequence> getOrigQty() {
			return origQty;
		}

		public ArrayList<CharSequence> getPartNumbers() {

			return pNumbersSelected;
		}

		/**
		 * Bonus-only part of the on-screen total.
		 */
		public int getBonusPoints() {
			return bsum;
		}

		public int getTotalPoints() {

			return sum;
		}

		public ArrayList<Boolean> getPromoTypeSelected() {

			return pTypeSelected;
		}

		public ArrayList<CharSequence> getUnitSelected() {

			return unitSelected;
		}
		
		public ArrayList<CharSequence> getSgnSelected() {

			return sgnNamesSelected;
		}
		
		public ArrayList<CharSequence> getShipToCustomerNameSelected() {

			return shipToCustomerNamesSelected;
		}
		
		
		public ArrayList<CharSequence> getServicePointsSelected() {

			return servicePointsSelected;
		}

	}

	/**
	 * Holds the views of one row and is stored as that row's tag; getView creates a new one for
	 * each row, and the adapter's holder field keeps the most recent one.
	 */
	static class ViewHolder {

		TextView text, text2, text3, pnos, originalqty;
		ImageView img;

	}

}
