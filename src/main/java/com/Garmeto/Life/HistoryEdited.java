/*
 * Shows the signed-in user's reward point totals and a month-grouped history of product scans and
 * coupon redemptions. onCreate fills the totals from default shared preferences and calls
 * getDataFromParse, which queries "ScannedProducts" records for the stored user id, newest first.
 * It counts them to decide whether to show the load-more button, then fetches them. The fetch
 * callback splits the records into a month list and nine index-aligned child lists that
 * CustomAdapter reads by position to build headers and rows. The static active flag gates
 * showMessage, and each query opens a progress dialog in pg that every completion path and onPause
 * dismiss.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HistoryEdited extends Activity {

	private TextView redeemed,datetime,currentPoints,lifetime;
	private TextView servicePoints;
	SharedPreferences prefs;
	private String  email;
	private ExpandableListView lv;
	private int sum;
	/**
	 * Static, so it is shared by every instance; it is true from onStart/onResume until onPause,
	 * onStop or back, and showMessage reads it.
	 */
	static boolean active = false;
	/**
	 * Number of records requested per query; it starts at 60 and each load-more tap adds 60.
	 */
	private int limit = 60;
	private Context context;
	static String url = "http://www.rewards-portal.example/rewards"; 
	/**
	 * Replaced by every getDataFromParse call; onPause calls isShowing on it, which relies on
	 * onCreate having already started a query.
	 */
	private ProgressDialog pg;
	@Override
	public void onResume() {
	    super.onResume();
	    active = true;
	}
	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}
	
	@Override
    public void onPause() {
        super.onPause();
        active = false;
        if( pg.isShowing() ) {
			pg.dismiss();	
		}
        finish();
    }
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		active = false;
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history_expandable);
		context = this;
		lifetime = (TextView)findViewById(R.id.lifetimepoints);
		redeemed = (TextView)findViewById(R.id.pointsredeemed);
		currentPoints = (TextView)findViewById(R.id.pointsearned);
		servicePoints = (TextView)findViewById(R.id.service_points);
		datetime = (TextView)findViewById(R.id.datetime);
		ImageView imageview = (ImageView)findViewById(R.id.help);
		imageview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the rewards page held in the static url field in whatever app handles
				// ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});;
		// HOUR_OF_DAY gives 0–23 with no padding, and only the minute is zero-padded: hour 9,
		// minute 5 gives "9:05", minute 30 gives "9:30".
		Calendar c = Calendar.getInstance(Locale.getDefault());
		if(c.get(Calendar.MINUTE)<10){
			datetime.setText("as of "+getShortMonthName(c.get(Calendar.MONTH))+" "+c.get(Calendar.DAY_OF_MONTH)+" "+c.get(Calendar.YEAR)+" at "+c.get(Calendar.HOUR_OF_DAY)+":0"+c.get(Calendar.MINUTE));
		}else{
		datetime.setText("as of "+getShortMonthName(c.get(Calendar.MONTH))+" "+c.get(Calendar.DAY_OF_MONTH)+" "+c.get(Calendar.YEAR)+" at "+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE));
		}
		lv = (ExpandableListView)findViewById(R.id.expandable);
		lv.setClickable(false);
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// With no stored user id, getDataFromParse skips the query and only closes its dialog,
		// leaving the list empty.
		email = prefs.getString("userid", null);
		// Lifetime points are current plus redeemed: "150" and "50" give 200. Both values must be
		// integer strings, or Integer.valueOf throws NumberFormatException.
		sum = Integer.valueOf(prefs.getString("Points", "0")) + Integer.valueOf(prefs.getString("PointsRedeemed", "0"));
		lifetime.setText(String.valueOf(sum));
		redeemed.setText(prefs.getString("PointsRedeemed", "0"));
		currentPoints.setText(prefs.getString("Points", "0"));
		servicePoints.setText(prefs.getString("ServicePoints", "0"));
		// The first load starts with the button hidden; the count callback shows it only when more
		// than 60 records match.
		getDataFromParse(limit);
		((Button)findViewById(R.id.loadmore)).setVisibility(View.GONE);
		((Button)findViewById(R.id.loadmore)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap re-runs the whole query with a larger limit, so the history is rebuilt
				// from the newest record: 60, then 120, then 180.
				limit = limit + 60;
				getDataFromParse(limit);
			}
		});
	}
	static class ViewHolder {
		TextView d;
		ImageView img;
		TextView m;
		TextView salesorernoview;
		TextView text;
		TextView text2;
	}
	
	private void getDataFromParse(int limit) {
		
		// A new query and a new progress dialog are made per call; the cancel listener captures
		// this query so cancelling the dialog stops it.
		final ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ScannedProducts");
		// The dialog is indeterminate and cancelable, so back or an outside touch fires onCancel,
		// which cancels the query and shows a toast.
		pg = ProgressDialog.show(HistoryEdited.this, "", "Loading...", true, true, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					query.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				android.widget.Toast.makeText(context, "Request cancelled. Please try again", android.widget.Toast.LENGTH_SHORT).show();
			}
		});
		if(email!=null){
			query.whereEqualTo("Email", email);
			query.orderByDescending("createdAt");
			query.setLimit(limit);
			// The count runs first and only a successful count leads to the fetch; a count error
			// closes the dialog and shows the error toast.
			query.countInBackground(new CountCallback() {
				
				public void done(int count, ParseException e) {
					if (e==null) {
						if(count>60){
							((Button)findViewById(R.id.loadmore)).setVisibility(View.VISIBLE);
						}
						// The fields of this callback are new for each query, so every load fills
						// fresh lists instead of adding to the previous ones.
						query.findInBackground(new FindCallback<ParseObject>() {
							    private String previousMonth = "x",thisMonth,month,day,year;
							    private   ArrayList<String> monthArray = new ArrayList<String>();//stores months
							    private   ArrayList<ArrayList<String>> productNameChildren = new ArrayList<ArrayList<String>>();//contains products in a particular month
							    private   ArrayList<ArrayList<String>> productPointsChildren = new ArrayList<ArrayList<String>>();//contains the points of the  products in a particular month
							    private   ArrayList<ArrayList<String>> salesorderChildren = new ArrayList<ArrayList<String>>();
							    private   ArrayList<ArrayList<String>> deductedPtsChildren =  new ArrayList<ArrayList<String>>();
							    private   ArrayList<ArrayList<String>> prodImagesChildren =  new ArrayList<ArrayList<String>>();
							    private   ArrayList<ArrayList<String>> quantityChildren =  new ArrayList<ArrayList<String>>();
							    private   ArrayList<ArrayList<String>> quantityClaimedChildren =  new ArrayList<ArrayList<String>>();
							    private   ArrayList<ArrayList<String>> timeChildren =  new ArrayList<ArrayList<String>>();
							    private   ArrayList<ArrayList<String>> bonusChildren =  new ArrayList<ArrayList<String>>();
									 // The adapter keeps references to these same lists, so
									 // filling them in done() fills the adapter's data before it
									 // is attached.
									 CustomAdapter adapter = new CustomAdapter(HistoryEdited.this,
										        monthArray,productNameChildren,productPointsChildren,deductedPtsChildren,salesorderChildren,prodImagesChildren,quantityChildren,quantityClaimedChildren,timeChildren,bonusChildren);
							    
									@Override
									public void done(List<ParseObject> list,ParseException e) {
										if (e == null) {
										    if(list.size()>0){
												// Records arrive newest first, so records from one
												// month sit next to each other. A group starts only
												// when a record's month and year differ from the
												// previous record's. For three records whose months
												// read A, A, B, record 0 starts group A because
												// previousMonth is still "x", record 1 is skipped,
												// and record 2 starts group B.
												for(int i=0;i<list.size();i++){//run list times for months
													Calendar c = Calendar.getInstance();
													c.setTime(list.get(i).getCreatedAt());
													    thisMonth = getMonth(c);
													    year = String.valueOf(c.get(Calendar.YEAR));
													    thisMonth = thisMonth+" "+year;
													    if(i>0){//month of the previous object
													    c.setTime(list.get(i-1).getCreatedAt());
													    year = String.valueOf(c.get(Calendar.YEAR));
													    previousMonth = getMonth(c);
													    previousMonth = previousMonth+" "+year;
													    }
													    // Month names come from getMonth with the year
													    // appended, so the same month in two years forms two
													    // separate groups.
													    if(!thisMonth.equals(previousMonth)){//ensures no duplicate month from child onwards
													 	   monthArray.add(thisMonth);
												
													 	   ArrayList<String> pnames1 = new ArrayList<String>();
													 	   ArrayList<String> ppoints1 = new ArrayList<String>();
													 	   ArrayList<String> salesordernumber1 = new ArrayList<String>();
														   ArrayList<String> deductedPoints1 = new ArrayList<String>();
														   ArrayList<String> pimages1 = new ArrayList<String>();
														   ArrayList<String> qty1 = new ArrayList<String>();
														   ArrayList<String> qtyClaimed1 = new ArrayList<String>();
														   ArrayList<String> scannedTime = new ArrayList<String>();
														   ArrayList<String> bonusPoints = new ArrayList<String>();
														   
														   // The inner loop rescans the whole list and collects
														   // every record of thisMonth, adding one entry per
														   // kept record to each of the nine lists so index k
														   // means the same record in all of them.
														   for(int j=0;j<list.size();j++){
													 		   c.setTime(list.get(j).getCreatedAt());
														       String tmpMonth = getMonth(c);
														       year = String.valueOf(c.get(Calendar.YEAR));
														       tmpMonth = tmpMonth+" "+year;
														       // The row label is the short month name plus the day
														       // of the month, reused as the "Earned"/"Redeemed"
														       // time text.
														       day= String.valueOf(getShortMonthName(c.get(Calendar.MONTH))+" "+c.get(Calendar.DAY_OF_MONTH));
														       
														       if(tmpMonth.equals(thisMonth)){
															       // Flag 1 is a product scan and is the only case that
															       // sets quantities, deducted points, a bonus and a
															       // "Sales #" label; the adapter branches on that
															       // prefix.
															       if(list.get(j).getInt("Flag")==1){
																		// Product names may contain the HTML entities &reg;
																		// and &trade;. They are turned into the symbols
																		// before display.
																		String tmp = list.get(j).get("ProductName").toString().replace("&reg;", "®");
																		tmp = tmp.replace("&trade;", "™");
																	    // Records with scFlag set get an "(SC)" suffix after
																	    // the part number.
																	    if(list.get(j).getBoolean("scFlag")==true){
																			pnames1.add(tmp+" (Part # "+list.get(j).getString("productID")+") (SC)");
																		}else{
																			pnames1.add(tmp+" (Part # "+list.get(j).getString("productID")+")");
																		}
															 			ppoints1.add("Points: "+ list.get(j).get("Points").toString());
															 			if(list.get(j).get("productImage")!=null){
															 				pimages1.add(list.get(j).get("productImage").toString());//for image
															 			}else{
															 				pimages1.add(getResources().getDrawable(R.drawable.productplaceholder).toString());//for image
															 			}
															 			salesordernumber1.add("Sales # "+list.get(j).getString("SalesOrderNumber"));
															 			deductedPoints1.add(list.get(j).getString("DeductedPoints"));
															 			qty1.add(String.valueOf(list.get(j).getInt("Quantity")));//converting the int quantity into string
															 			qtyClaimed1.add(String.valueOf(list.get(j).getInt("QuantityClaimed")));
															 			scannedTime.add(day);
															 			// A missing bonus stays null so the list keeps its
															 			// alignment; the adapter passes it straight to
															 			// setText.
															 			if( list.get(j).getString("productBonus")!=null){
															 				bonusPoints.add("Bonus:"+list.get(j).getString("productBonus"));
														 				}else{
														 					bonusPoints.add(null);
														 				}
														 				
															 		}else if(list.get(j).getInt("Flag")==2){
															 			// A Flag 2 record is listed only when CouponPoints
															 			// is present; otherwise it adds nothing to any list,
															 			// which keeps all nine the same length.
															 			if(list.get(j).get("CouponPoints")!=null){
															 				pnames1.add(list.get(j).get("CouponName").toString());
															 				ppoints1.add("Points: "+list.get(j).get("CouponPoints").toString());
															 				pimages1.add(getResources().getDrawable(R.drawable.historycouponicon).toString());
															 				// A missing reference number is stored as null, and
															 				// the adapter treats a null sales label as a
															 				// non-coupon, non-sale row.
															 				if(list.get(j).getString("CouponRefNo")!=null){
														 				salesordernumber1.add("Coupon # "+list.get(j).getString("CouponRefNo"));
															 				}else{
															 					salesordernumber1.add(null);
															 				}
															 				scannedTime.add(day);
															 				deductedPoints1.add(null);
															 				qty1.add(null);
														 					qtyClaimed1.add(null);
														 					bonusPoints.add(null);
														 				}
														 			}else if(list.get(j).getInt("Flag")==3){
															 			// Flag 3 is handled like Flag 2 but without the
															 			// CouponPoints check. Records with any other Flag
															 			// value add no row.
															 			pnames1.add(list.get(j).get("CouponName").toString());
															 			ppoints1.add("Points: "+list.get(j).get("CouponPoints").toString());
															 			pimages1.add(getResources().getDrawable(R.drawable.historycouponicon).toString());
															 			if(list.get(j).getString("CouponRefNo")!=null){
														 				salesordernumber1.add("Coupon # "+list.get(j).getString("CouponRefNo"));
															 			}else{
															 				salesordernumber1.add(null);
															 			}
														 				scannedTime.add(day);
															 			deductedPoints1.add(null);
														 				qty1.add(null);
														 				qtyClaimed1.add(null);
														 				bonusPoints.add(null);
														 			}
														       }
														}
														// Each new group adds exactly one list to each of
														// the nine child collections, in monthArray order,
														// so a group index is valid in all of them.
														productNameChildren.add(pnames1);//adding elements to children
													    productPointsChildren.add(ppoints1);
													    deductedPtsChildren.add(deductedPoints1);
														salesorderChildren.add(salesordernumber1);
														prodImagesChildren.add(pimages1);
														quantityChildren.add(qty1);
														quantityClaimedChildren.add(qtyClaimed1);
														timeChildren.add(scannedTime);
														bonusChildren.add(bonusPoints);
								                    }
											    }
												
									        }else{
												// Shown through showMessage, so it appears only
												// while the activity is active.
												showMessage("Sorry","Sorry, There are no products in your history.");
											}
                                        } else {
											android.widget.Toast.makeText(context, "Error retrieving data. Please try again",android.widget.Toast.LENGTH_LONG).show();
										}
										// The dialog is closed on success, empty result and error
										// alike, before the adapter is attached.
										if(pg.isShowing()){
											pg.dismiss();
										}
										// The adapter is attached even after an error or an empty
										// result. Any exception from attaching it or from
										// expanding the first group, which is the newest month, is
										// caught and printed.
										try{
											lv.setAdapter(adapter);
										    adapter.notifyDataSetChanged();	
									    	 lv.expandGroup(0);	
										}catch(Exception ex){
											ex.printStackTrace();
										}
									}
									
									// Stores the full English name of the Calendar month (0–11) in
									// the callback's month field and returns it.
									private String getMonth(Calendar createdAt) {
										switch(createdAt.get(Calendar.MONTH)){
										       case 0: month = "January"; break;
										       case 1: month = "February";break;
										       case 2: month = "March"; break;
										       case 3: month = "April"; break;
										       case 4: month = "May"; break;
										       case 5: month = "June"; break;
										       case 6: month = "July"; break;
										       case 7: month = "August"; break;
										       case 8: month = "September"; break;
										       case 9: month = "October"; break;
										       case 10: month = "November"; break;
										       case 11: month = "December"; break;
										 }
										 return month;
									}
								});
							}else{
								pg.dismiss();
								android.widget.Toast.makeText(context, "Error retrieving data. Please try again",android.widget.Toast.LENGTH_LONG).show();
							}
						}

					});
		}else{
			pg.dismiss();
		}
	}
	
	/**
	 * The dialog is built every time but shown only while active is true, so a late callback after
	 * the screen has stopped shows nothing.
	 */
	protected void showMessage(String title,String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog myAlertDialog = builder.create();
		if(active){
			myAlertDialog.show();
		}
		
	}
	/**
	 * Serves month headers and history rows from the lists filled by the fetch callback; group g's
	 * rows come from the g-th entry of each child collection.
	 */
	class CustomAdapter extends BaseExpandableListAdapter {
	    private ArrayList<String> months = new ArrayList<String>();
	    private ArrayList<ArrayList<String>> prodchildren = new ArrayList<ArrayList<String>>();
	    private ArrayList<ArrayList<String>> pointchildren = new ArrayList<ArrayList<String>>();
	    private ArrayList<ArrayList<String>> salesorderchildren = new ArrayList<ArrayList<String>>();
	    private ArrayList<ArrayList<String>> deductedptschildren = new ArrayList<ArrayList<String>>();
	    private ArrayList<ArrayList<String>> qtychildren = new ArrayList<ArrayList<String>>();
	    private ArrayList<ArrayList<String>> qtyclaimedchildren = new ArrayList<ArrayList<String>>();
	    private ArrayList<ArrayList<String>> timeChildren = new ArrayList<ArrayList<String>>();
	    private  ArrayList<ArrayList<String>> imgchildren = new ArrayList<ArrayList<String>>();
	    private ArrayList<ArrayList<String>> bonuschildren = new ArrayList<ArrayList<String>>();
	  
	    CustomAdapter(Context context, ArrayList<String> mnths,ArrayList<ArrayList<String>> prodchldren,ArrayList<ArrayList<String>> pointchldren,ArrayList<ArrayList<String>> deductedChildren, ArrayList<ArrayList<String>> salesChildren  ,ArrayList<ArrayList<String>> imagesChildren, ArrayList<ArrayList<String>> qtychldren, ArrayList<ArrayList<String>> qtyClaimedchldren,ArrayList<ArrayList<String>> tchldren,ArrayList<ArrayList<String>> bonchldren) {
	    	months = mnths;
	    	prodchildren = prodchldren;
	    	pointchildren = pointchldren;
	    	salesorderchildren = salesChildren;
	    	qtychildren = qtychldren;
	    	qtyclaimedchildren = qtyClaimedchldren;
	    	deductedptschildren = deductedChildren;
	    	imgchildren = imagesChildren;
	    	timeChildren = tchldren;
	    	bonuschildren = bonchldren;
	    }

	    public Object getChild(int groupPosition, int childPosition) {
	      return prodchildren.get(groupPosition).get(childPosition);
	    }

	    /**
	     * Ids are plain positions; hasStableIds reports true for them.
	     */
	    public long getChildId(int groupPosition, int childPosition) {
	      return childPosition;
	    }

	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
	        View convertView, ViewGroup parent) {
	       
	    	// Every child list is read at the same position, which depends on the fetch callback
	    	// adding exactly one entry per record to all nine.
	    	String prodchild = prodchildren.get(groupPosition).get(childPosition);
	        String pointchild = pointchildren.get(groupPosition).get(childPosition);
	        String saleschild = null;
	        String time = timeChildren.get(groupPosition).get(childPosition);
	        if((salesorderchildren.get(groupPosition).get(childPosition))!=null){
	        	saleschild = salesorderchildren.get(groupPosition).get(childPosition);
	        }
	        String deductedchild = null;
	        if(deductedptschildren.get(groupPosition).get(childPosition)!=null){
	        	deductedchild = deductedptschildren.get(groupPosition).get(childPosition);
	        }
	        String qtyChild = qtychildren.get(groupPosition).get(childPosition);
	        String qtyClaimedchild = qtyclaimedchildren.get(groupPosition).get(childPosition);
	        String imageChild = imgchildren.get(groupPosition).get(childPosition);
	        String bonusPoints = null;
	        if(bonuschildren.get(groupPosition).get(childPosition)!=null){
	        	bonusPoints = bonuschildren.get(groupPosition).get(childPosition);
	        }
	        // A new row is inflated on every call and convertView is not reused, so no visibility
	        // state carries over from another row.
	        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view  = infalInflater.inflate(R.layout.historylistrow, null);
	        TextView tv = (TextView)view.findViewById(R.id.ScannedProdname1);
	        TextView tv2 = (TextView)view.findViewById(R.id.points);
	        TextView tv3 = (TextView)view.findViewById(R.id.s);
	        TextView tv4 = (TextView)view.findViewById(R.id.deducted);
	        TextView redeemed = (TextView)view.findViewById(R.id.redeemed);
	        TextView bonus = (TextView)view.findViewById(R.id.bonus);
	        ImageView image = (ImageView)view.findViewById(R.id.ScannedProdImage);
	        ImageView img = (ImageView)view.findViewById(R.id.prodimagehistory);
	        // The thumbnail starts as the placeholder and is hidden later for rows that are not
	        // sales.
	        img.setImageDrawable(getResources().getDrawable(R.drawable.productplaceholder));
	        // Deducted points only exist on product scans. "40" shows "Shared Points Deducted:
	        // 40"; "0" with Quantity 3 and QuantityClaimed 2 shows the partial-credit note;
	        // otherwise the line is hidden.
	        if(deductedchild!=null){
		        	if(!deductedchild.equals("0")){
		        		tv4.setVisibility(View.VISIBLE);
		        		tv4.setText("Shared Points Deducted: "+deductedchild);
		        		
		        	}else if(!qtyChild.equals(qtyClaimedchild)){
		        		tv4.setVisibility(View.VISIBLE);
		        		tv4.setText("Shared product-Partial points credited");
		        	}else{
		        		tv4.setVisibility(View.GONE);
		        	}
	        }else{
        		tv4.setVisibility(View.GONE);
	        }
	        
	        // The row type is chosen from the text prefix set by the fetch callback: "Coupon #"
	        // for Flag 2 and 3 records with a reference, and "Sales #" for product scans.
	        if(saleschild!=null){
	        	if(saleschild.contains("Coupon")){
	        		redeemed.setText("Redeemed "+time);
	        		redeemed.setVisibility(View.VISIBLE);
	        		img.setVisibility(View.GONE);
	        		image.setImageDrawable(getResources().getDrawable(R.drawable.historycouponicon));
	        		// For coupons the deducted-points line is reused to show the coupon reference,
	        		// after the check above has hidden it.
	        		tv4.setVisibility(View.VISIBLE);
	        		tv4.setText(saleschild);
	        		tv3.setVisibility(View.GONE);
	        		bonus.setVisibility(View.GONE);
	        		// A coupon whose name contains "Promotion" is shown as earned with the product
	        		// icon instead of the coupon icon.
	        		if(prodchild.contains("Promotion")){
	        			redeemed.setText("Earned "+time);
		        		redeemed.setVisibility(View.VISIBLE);
		        		image.setImageDrawable(getResources().getDrawable(R.drawable.historyproducticon_old));
		        	}
	        	}else if(saleschild.contains("Sales")){
	        		tv3.setVisibility(View.VISIBLE);
	        		tv3.setText(saleschild);
	        		redeemed.setText("Earned "+time);
	        		redeemed.setVisibility(View.VISIBLE);
		        	img.setVisibility(View.VISIBLE);
		        	bonus.setVisibility(View.VISIBLE);
		        	bonus.setText(bonusPoints);
		        	// Picasso loads the image into the thumbnail, showing the placeholder
		        	// meanwhile; any exception from starting the load is caught and printed.
		        	try{
		        	Picasso.with(context).load(imageChild).placeholder(R.drawable.productplaceholder).into(img);
		        	}catch(Exception ex){
		        		ex.printStackTrace();
		        	}
		        	image.setImageDrawable(getResources().getDrawable(R.drawable.historyproducticon_old));
		        	
		        }else{
		        	img.setVisibility(View.GONE);
		        	redeemed.setVisibility(View.GONE);
		        	bonus.setVisibility(View.GONE);
		        }
	        }else{
	        	// A null sales label only comes from a Flag 2 or 3 record with no reference
	        	// number, so the label and icon are chosen from words in the name.
	        	img.setVisibility(View.GONE);
	        	redeemed.setVisibility(View.VISIBLE);
	        	if(prodchild.contains("training")||prodchild.contains("service")){
	        		redeemed.setText("Redeemed "+time);
	        		image.setImageDrawable(getResources().getDrawable(R.drawable.historycouponicon));
	        	}else if(prodchild.contains("Product Sample Request")){
	        		redeemed.setText("Sample Requested "+time);
	        		image.setImageDrawable(getResources().getDrawable(R.drawable.history_sample_icon));
	        	}else if(prodchild.contains("Product Sample Feedback Bonus")||prodchild.contains("Product Sample Review Bonus")||prodchild.contains("Product Sample Testimonial Bonus")){
	        		redeemed.setText("Earned "+time);
	        		image.setImageDrawable(getResources().getDrawable(R.drawable.history_sample_icon));
	        	}else{
	        		redeemed.setText("Earned "+time);
	        		image.setImageDrawable(getResources().getDrawable(R.drawable.historyproducticon_old));
	        	}
	        	tv3.setText(" ");
	        	tv3.setVisibility(View.GONE);
	        	bonus.setVisibility(View.GONE);
	        }
	        // Only product scans carry a claimed quantity, giving a title such as "2 - Name (Part
	        // # X)"; coupon rows show the name alone.
	        if(qtyClaimedchild!=null){
	        tv.setText(qtyClaimedchild+" - "+prodchild);
	        }else{
	        	tv.setText(prodchild);
	        }
	        tv2.setText(pointchild);
	        // This runs for every row after visibility is set, so it overwrites the " " placed
	        // above without changing whether the view is shown.
	        tv3.setText(saleschild);
	       
	      return view;

	    }

	    /** getChildrenCount retrieves the number of total children associated with the group */
	    public int getChildrenCount(int groupPosition) {
	      return (prodchildren.get(groupPosition).size());
	    }

	    public Object getGroup(int groupPosition) {
	      return months.get(groupPosition);
	    }

	    public int getGroupCount() {
	      return months.size();
	    }

	    public long getGroupId(int groupPosition) {
	      return groupPosition;
	    }

	    /** getGroupView is called to get the view for each group */
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	        ViewGroup parent) {
	      String thisGroup = months.get(groupPosition);

	      // Header views are reused when given, and only the month text changes.
	      if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.history_row, null);
	      }

	      TextView tv = (TextView) convertView.findViewById(R.id.month);
	      tv.setText(thisGroup);//gets month and sets text of tv with it.

	      return convertView;
	    }

	    public boolean hasStableIds() {
	      return true;
	    }

	    /**
	     * Rows never take selection; onCreate also sets the list itself to not clickable.
	     */
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	      return false;
	    } 
	  

		  
	  }
	
	  /**
	   * Maps a Calendar month index 0–11 to its three-letter English name; any other value returns
	   * null.
	   */
	  public String getShortMonthName(int m) {
		  String month = null;
		  switch(m){
		  case 0: month = "Jan";break;
		  case 1: month = "Feb";break;
		  case 2: month = "Mar";break;
		  case 3: month = "Apr";break;
		  case 4: month = "May";break;
		  case 5: month = "Jun";break;
		  case 6: month = "Jul";break;
		  case 7: month = "Aug";break;
		  case 8: month = "Sep";break;
		  case 9: month = "Oct";break;
		  case 10: month = "Nov";break;
		  case 11: month = "Dec";break;
		  }
		return month;
	}
	  
	  /**
	   * Downloads and decodes one image off the main thread, then sets it on the given view.
	   */
	  class LoadImage extends AsyncTask{

			String imageuri;
			ImageView img;
			@Override
			protected Object doInBackground(Object... params) {
				Bitmap bitmap = null;
				try {
				// params[0] must be the target ImageView and params[1] the image URL string; any
				// exception, including a bad cast or URL, is printed and a null bitmap is
				// returned.
				img = (ImageView)params[0];
				imageuri = (String)params[1];
				URL url =new URL(imageuri);
				try {
					// An OutOfMemoryError while decoding is caught and ignored, leaving the bitmap
					// null.
					bitmap  = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (OutOfMemoryError e) {
					
				}
				
				} catch (Exception e) {
					e.printStackTrace();
				}
				return bitmap;
			}
			
			@Override
			protected void onPostExecute(Object args) {
			Bitmap b = null;
				// With a null result the view keeps whatever image it already had.
				if(args!=null){
					 b = (Bitmap) args;
					 img.setImageBitmap(b);
				    }
			}
			
		}
}
