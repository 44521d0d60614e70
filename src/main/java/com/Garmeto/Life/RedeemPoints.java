/*
 * Shows the gifts a user can redeem points for and routes a tapped gift to the screen that redeems
 * it. onCreate reads country, gift preference, customer type and balance from default shared
 * preferences and queries the Parse class "Gifts3". Its callback appends one entry per gift to a
 * set of parallel lists, and getImageUrls then fills in image, physical flag, description and
 * instruction from "GiftType" rows that share the gift's giftCardType. CustomAdapter holds the
 * same list objects, so each fill is followed by notifyDataSetChanged. A row click checks approval
 * and balance and starts Training, LabGift or GiftSelected; the AsyncTasks at the end append
 * catalog-API results to the same name and point lists.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Garmeto.utils.Debug;
import com.Garmeto.utils.UI;
import com.Alnodor.Life.R;
import com.example.rewardsapi.Api;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemPoints extends ListActivity {

	private TextView pointsbalance;
	CustomAdapter adapter;
	private ListView list;
	private TextView errorText;
	/**
	 * Balance as text from the "Points" preference (default "0"); checkPoints and
	 * CustomAdapter.getView parse it as an int, so it must hold a whole number.
	 */
	private String points;
	private Drawable amazonIcon,starBucksIcon,paypalIcon,discountIcon,serviceIcon,trainigIcon,taobaoicon,davidicon,jbicon,giftCardPlaceHolder;// icon
	// images
	private ArrayList<String> giftcard=new ArrayList<String>();
	/**
	 * Parallel to giftcard and the other per-gift lists: the Gifts3 callback appends one entry to
	 * each per gift, so index i describes the same row in every list and in the ListView.
	 */
	private ArrayList<String> giftpoints=new ArrayList<String>();
	/**
	 * Starts false for every gift and is replaced only when a matching GiftType row arrives.
	 */
	private ArrayList<Boolean> isPhysicalGift=new ArrayList<Boolean>();
	private ArrayList<String> giftDescription=new ArrayList<String>();
	private ArrayList<String> giftInstructon=new ArrayList<String>();
	
	/**
	 * Defaults to true when the "isApproved" preference was never stored.
	 */
	private boolean isApproved;
	/**
	 * Opened in onCreate and dismissed either by the Gifts3 callback when nothing loads or by the
	 * GiftType callback in getImageUrls.
	 */
	private ProgressDialog pg;
	private String country, custType,giftPref;
	/**
	 * Holds "0" for gifts without a giftCatlogID; the click handler treats "0", empty or null as a
	 * gift with no online catalog entry.
	 */
	ArrayList<String> catalog_item_ids=new ArrayList<String>();
	ArrayList<String> catalog_item_ids_tmp=new ArrayList<String>();
	ArrayList<String> imageUrl=new ArrayList<String>();
	private ArrayList<Drawable> itemImage=new ArrayList<Drawable>();
	SharedPreferences prefs;
	/**
	 * Only one value for the whole screen: the last non-null socketID among the loaded gifts, or
	 * "0" if none had one, and it is sent with every online-catalog redemption.
	 */
	private String socketID="0";
	/**
	 * Key used to join each gift to its GiftType row in getImageUrls.
	 */
	private ArrayList<String> giftCardType = new ArrayList<String>();
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
    public void onResume() {
		super.onResume();
       
		// Re-read on each return to the foreground so both the shown balance and the value
		// checkPoints compares against follow a Points value changed while this screen was hidden;
		// prefs is already set because onCreate runs first.
		points = prefs.getString("Points", "0");
		pointsbalance.setText(points);

    }

	/**
	 * Reads CustomerType from prefs again instead of the cached custType. The dialog appears only
	 * for a lab or individual gift preference (any case) with no stored type, and its OK button
	 * opens EditAccount and closes this screen, so redemption can't proceed from here.
	 */
	private void checkEmployeeType() {
		String empType = prefs.getString("CustomerType", null);
		if (giftPref!=null && empType==null && (giftPref.equalsIgnoreCase("lab") || giftPref.equalsIgnoreCase("individual")))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setMessage("You must select an employment type before gifts can be redeemed. Please select an employment type from My Account Page.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(RedeemPoints.this, EditAccount.class);
					startActivity(intent);
					finish();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.redeempoints);
		errorText = (TextView) findViewById(R.id.errortext);

		list = getListView();

		// retrieving drawables
		amazonIcon = getResources().getDrawable(R.drawable.amazonicon); // amazon Icon
		starBucksIcon = getResources().getDrawable(R.drawable.starbucksicon); // StarBucks Icon
		paypalIcon = getResources().getDrawable(R.drawable.paypalicon); // PayPal Icon
		giftCardPlaceHolder = getResources().getDrawable(R.drawable.giftcardmessageicon); // place holder icon
		discountIcon = getResources().getDrawable(R.drawable.labdiscounticonsmall); // lab discount icon
		
		taobaoicon = getResources().getDrawable(R.drawable.taobaoicon); // Taobao icon
		davidicon = getResources().getDrawable(R.drawable.david_jones); // David Jones icon
		jbicon = getResources().getDrawable(R.drawable.jb_hifi); // JB Hi-Fi icon

		// Indeterminate and cancelable, so the user can dismiss it before the queries finish.
		pg= ProgressDialog.show(this,"","Loading...",true, true);

		// The adapter keeps these exact list objects, so later appends become visible through
		// notifyDataSetChanged without a new adapter.
		adapter = new CustomAdapter(this,giftcard,giftpoints,catalog_item_ids,imageUrl,giftDescription);
		
			list.setAdapter(adapter);
		
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		points = prefs.getString("Points", "0");
		country = prefs.getString("Country", null);
		custType = prefs.getString("CustomerType", null);
		giftPref = prefs.getString("GiftPreference", null);
		isApproved = prefs.getBoolean("isApproved", true);
		// INVISIBLE, not GONE, so the message keeps its layout space while hidden.
		errorText.setVisibility(View.INVISIBLE);
		pointsbalance = (TextView) findViewById(R.id.pointsbalance1);
		pointsbalance.setText(points);
		
		
		Debug.showLog("Cust type"+custType);
		
		// Matches gifts for the user's country or "All Countries", whose giftType equals the
		// stored preference, and whose userType is the stored customer type, null or empty.
		final ParseQuery<ParseObject> gifts = new ParseQuery<ParseObject>(
	            "Gifts3");
			ArrayList<String> countries = new ArrayList<String>();
			countries.add(country);
			countries.add("All Countries");
		gifts.whereContainedIn("countryName",countries);
		gifts.whereContainedIn("giftType", Arrays.asList(giftPref));
		gifts.whereContainedIn("userType", Arrays.asList(custType, null,""));

		// Cheapest gifts come first in the list.
		gifts.orderByAscending("giftPoints");
		gifts.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> giftObjects,
					ParseException e) {
				// Runs whether or not the query succeeded.
				checkEmployeeType();
				// An error or an empty result hides the loading dialog and shows the error text;
				// getImageUrls is then never called.
				if (e == null && !giftObjects.isEmpty()) {
					for (int i = 0; i < giftObjects.size(); i++) {
						if (giftObjects.get(i).getString("giftName") != null) {
							giftcard.add(giftObjects.get(i).getString("giftName"));
						} else {
							giftcard.add("Name not available");
						}
						
						giftpoints.add(String.valueOf(giftObjects.get(i).getInt("giftPoints")));
						if (giftObjects.get(i).getString("giftCatlogID") !=null)
						{
							
							catalog_item_ids.add(giftObjects.get(i).getString("giftCatlogID"));
						}
						else
							catalog_item_ids.add("0");
						
						imageUrl.add("-");


						// A gift with no giftCardType gets an empty one, which matches no GiftType row.
						if (giftObjects.get(i).getString("giftCardType") != null)
							giftCardType.add(giftObjects.get(i).getString("giftCardType"));
						else
							giftCardType.add("");
						// Overwritten by each later gift that has a socketID, so only the last one
						// survives the loop.
						if (giftObjects.get(i).getString("socketID")!=null)
						{
							socketID = giftObjects.get(i).getString("socketID");
						}
						
						isPhysicalGift.add(false); //by default set to false
						giftDescription.add("No description available"); 
						giftInstructon.add("No instructions available");
					}
					// Rows show names and points now; images and details follow when the GiftType
					// query returns.
					adapter.notifyDataSetChanged();
					
					getImageUrls(); //fetch from giftype table
				} else {
					if (pg.isShowing())
						pg.dismiss();
					errorText.setVisibility(View.VISIBLE);
				}
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isApproved) {
				// A separate local dialog shadowing the field; every branch below cancels it
				// before returning.
				ProgressDialog pg= ProgressDialog.show(RedeemPoints.this,"","Loading...",true, true);
				String gcardpoints = giftpoints.get(position);
				String gcard = giftcard.get(position);
				String catalogId = catalog_item_ids.get(position);
				String giftType = giftCardType.get(position);
				String giftImage = imageUrl.get(position);
				String description = giftDescription.get(position);
				String instruction = giftInstructon.get(position);
				boolean isPhysical= isPhysicalGift.get(position);
				Log.e("----is physical? 1-----------",""+isPhysical);
				// If the balance is too low, the handler only cancels the dialog and nothing
				// opens.
				if (checkPoints(gcardpoints)) {

					// A catalog ID of null, empty or the placeholder "0" marks a gift stored only
					// in the gift tables, which goes to LabGift (a training or service gift to
					// Training); any other ID goes through the online catalog.
					if (catalogId == null || catalogId.isEmpty() || catalogId.equals("0")) {
						
						// Matches "training" or "service" anywhere in the gift name, ignoring
						// case.
						if (gcard.toLowerCase().contains("training") || gcard.toLowerCase().contains("service"))
							redeemTraining(gcardpoints, gcard);
						else
						redeemLabGift(gcardpoints, gcard,isPhysical,giftType,giftImage,description,instruction);
						
					
					}
					else {
						// Passes the screen-wide socketID, not a per-gift value.
						redeemPoints(gcardpoints, gcard,catalogId,socketID,isPhysical);
					}
					pg.cancel();
				} else {
					pg.cancel();
				}
				pg.cancel();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(RedeemPoints.this);
					builder.setTitle("Info");
					builder.setMessage("Validation of your account is required before you can redeem your first gift card. This process can take up to 3 days.");
					builder.setNeutralButton("OK",null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}	
			}
		});
	}
	

	

	/**
	 * Hands only the gift name and point cost to Training as string extras.
	 */
	protected void redeemTraining(String gcardpoints, String gcard) {
		
	     Intent i = new Intent(this, Training.class);		
		 i.putExtra("gcard",gcard);
		 i.putExtra("gcardpoints",gcardpoints);
		 startActivity(i);		 
		
	}

	/**
	 * Equal costs pass: with points "1200", a cost of "500" or "1200" returns true and "1500"
	 * returns false. Both strings are parsed each call.
	 */
	private boolean checkPoints(String gcardpoints) {
		return Integer.valueOf(gcardpoints) <= Integer.valueOf(points);
	}

	/**
	 * Forwards every per-gift field gathered from Gifts3 and GiftType to LabGift as extras,
	 * including the "-" image placeholder when no GiftType image was found.
	 */
	private void redeemLabGift(String gcardpoints, String gcard,boolean isPhysical, String giftType, String image, String description, String instruction) {
		
		Debug.showLog("Lab gift-----"+gcard);
		Intent i = new Intent(this, LabGift.class);		
		i.putExtra("gcard",gcard);
		i.putExtra("gcardpoints",gcardpoints);
		i.putExtra("isPhysical",isPhysical);		
		i.putExtra("giftType",giftType);
		i.putExtra("image",image);
		i.putExtra("description",description);
		i.putExtra("instruction",instruction);
		startActivity(i);	
		 
		
	}
	
	/**
	 * Fetches GiftType rows for every collected giftCardType and copies their data onto each gift
	 * whose type equals the row's, so several gifts sharing one type all get the same image and
	 * details. Gifts with an empty type match no row and keep their defaults. If two rows carry
	 * the same type, the one processed later wins.
	 */
	private void getImageUrls(){
		final ParseQuery<ParseObject> giftTypeQuery = new ParseQuery<ParseObject>(
				"GiftType");

		giftTypeQuery.whereContainedIn("giftCardType", giftCardType);
		giftTypeQuery.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> parseObjects, ParseException e) {
				// Dismissed first so the dialog closes whatever the outcome.
				if (pg.isShowing())
					pg.dismiss();
				
				// An empty result leaves all defaults and skips the adapter refresh; only an error
				// is printed.
				if (e == null && !parseObjects.isEmpty()) {

					for (ParseObject object : parseObjects) {
						for (int i = 0; i < giftCardType.size(); i++) {

							if (giftCardType.get(i).equals(object.getString("giftCardType"))) {
								
								if (object.get("giftImage") != null && object.get("giftImage") instanceof ParseFile) {

									// Remove then add at the same index replaces the entry in
									// place, keeping every list aligned with the row positions.
									imageUrl.remove(i);
									imageUrl.add(i,((ParseFile) object.get("giftImage")).getUrl());
									Log.d("ImageGet",((ParseFile) object.get("giftImage")).getUrl()+ " img");
								}
								// Replaced whenever the type matches, even when the row has no
								// image file.
								isPhysicalGift.remove(i);
								isPhysicalGift.add(i,object.getBoolean("isPhysical"));
								
								giftDescription.remove(i);
								giftDescription.add(i,object.getString("Description"));
								
								giftInstructon.remove(i);
								giftInstructon.add(i,object.getString("Instruction"));
								
							}
						}
					}
					adapter.notifyDataSetChanged();
				} else if (e != null) {
					e.printStackTrace();
				}
			}
		});
	} 

	/**
	 * Sends the catalog ID, the shared socket ID and the physical flag to GiftSelected.
	 */
	protected void redeemPoints(String gcardpoints, String gcard,String cid,String sid,boolean isPhysical) {

		Debug.showLog("Online reward gift"+gcard+" catalog id - "+cid );
		
		Intent i = new Intent(this, GiftSelected.class);		
		 i.putExtra("gcard",gcard);
		 i.putExtra("gcardpoints",gcardpoints);
		 i.putExtra("catalogid",cid);
		 i.putExtra("socketid",sid);
		 i.putExtra("isPhysical",isPhysical);
		 
		 startActivity(i);

	}

	// Load image Asynchronusely from Url
	class LoadImage extends AsyncTask {
		/**
		 * Both are filled from params in doInBackground (params[0] the target ImageView, params[1]
		 * the image URL) and read in onPostExecute on the UI thread.
		 */
		ImageView img;
		String imageuri;

		/**
		 * Any failure in parsing the URL, connecting or decoding is printed and yields null, which
		 * onPostExecute ignores, leaving the ImageView as it was.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			Bitmap bitmap = null;
			try {
				img = (ImageView) params[0];
				imageuri = (String) params[1];
				URL url = new URL(imageuri);
				bitmap = BitmapFactory.decodeStream(url.openConnection()
						.getInputStream());
			}

			catch (Exception e) {
				e.printStackTrace();

			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result != null) {
				Bitmap bitmap = (Bitmap) result;
				img.setImageBitmap(bitmap);
			}
		}

	}

	class ViewItem extends AsyncTask {
		/**
		 * Set on the background thread by the Api call and read in onPostExecute, which checks it
		 * rather than its result argument.
		 */
		JSONObject jObj;

		@Override
		protected Object doInBackground(Object... params) {
			if (params[0] != null) {
				Api api = new Api(RedeemPoints.this);
				// params[0] is turned into the item identifier by toString; a null first param
				// leaves jObj null and leads to the "No Gifts Found" toast.
				jObj = api.viewItem(params[0].toString());
			}
			return jObj;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (jObj != null) {
				try {

					// Each value is read from view_item_response, then view_item_result, then
					// item; a missing level throws JSONException, which is printed, and the
					// entries appended before it stay.
					giftcard.add(jObj.getJSONObject("view_item_response")
							.getJSONObject("view_item_result")
							.getJSONObject("item").getString("name"));
					giftpoints.add(jObj.getJSONObject("view_item_response")
							.getJSONObject("view_item_result")
							.getJSONObject("item").getString("points"));
					// Catalog IDs from this task go to catalog_item_ids_tmp, not the list the
					// adapter and click handler read.
					catalog_item_ids_tmp.add(jObj.getJSONObject("view_item_response")
							.getJSONObject("view_item_result")
							.getJSONObject("item").getString("catalog_item_id"));
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
				pg.cancel();
			} else {
				Toast.makeText(getBaseContext(),
						"Sorry, No Gifts Found In Catalog.", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Runs a catalog search through Api and appends each returned item's name and point cost to
	 * giftcard and giftpoints, showing progressBar while it runs.
	 */
	public class SearchCatalog extends AsyncTask {

		JSONObject response;
		
		String pageno = null;
		String search=null;
		ArrayList<String> itemNames = new ArrayList<String>();
		ArrayList<String> itemPoints = new ArrayList<String>();
		ArrayList<String> itemImage = new ArrayList<String>();
		ArrayList<String> catalogItemId = new ArrayList<String>();
		/**
		 * Looked up when the task object is created, so the task must be built after
		 * setContentView.
		 */
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			String pts = points; 
			Api api=null;
			
			// With both a search term and page number, a balance of "0" is sent as "1"; otherwise
			// the search runs with empty term and page and the raw balance.
			if (params[0] != null&&params[1] !=null) {
				search = params[0].toString();
				pageno = params[1].toString();
				if (pts.equals("0"))pts="1";
				api = new Api(RedeemPoints.this);
				response = api.searchCatalog(search,pts,pageno);
				
			} else {
				api = new Api(RedeemPoints.this);
				response = api.searchCatalog("",pts,"");
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {

			if (response != null) {
				try {
					
					
					//setting dummy icon and catlog id
					for (int i=0; i<giftcard.size();i++)
					{
						// Pads with one placeholder per existing row so each catalog item lands at
						// the same index here as its name does in giftcard; with 3 gifts already
						// listed, catalog item 0 ends up at index 3 in both.
						itemImage.add(null);
						catalogItemId.add("0");
					}
					
					// Walks search_catalog_response, search_catalog_result, items, CatalogItem. A
					// JSONException stops the loop with the earlier items already appended.
					for (int i = 0; i < response.getJSONObject("search_catalog_response")
 								.getJSONObject("search_catalog_result")
 								.getJSONObject("items").getJSONArray("CatalogItem").length(); i++) {
						
						itemNames.add(response.getJSONObject("search_catalog_response")
								.getJSONObject("search_catalog_result")
								.getJSONObject("items").getJSONArray("CatalogItem")
								.getJSONObject(i).getString("name")
								.toString());
						itemPoints.add(response.getJSONObject("search_catalog_response")
								.getJSONObject("search_catalog_result")
								.getJSONObject("items").getJSONArray("CatalogItem")
								.getJSONObject(i).getString("original_points")
								.toString());
						itemImage.add(response.getJSONObject("search_catalog_response")
								.getJSONObject("search_catalog_result")
								.getJSONObject("items").getJSONArray("CatalogItem")
								.getJSONObject(i).getString("image_75")
								.toString());
						catalogItemId.add(response.getJSONObject("search_catalog_response")
								.getJSONObject("search_catalog_result")
								.getJSONObject("items").getJSONArray("CatalogItem")
								.getJSONObject(i).getString("catalog_item_id")
								.toString());
						
						// itemNames starts empty in this task, so its index i is the catalog item
						// just read.
						giftcard.add(itemNames.get(i));
						giftpoints.add(itemPoints.get(i));
						
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Hidden only when a response arrived.
				progressBar.setVisibility(View.INVISIBLE);
			}

		}

	}

	/**
	 * Draws one row per entry of the activity's lists, which it reads directly, so rows reflect
	 * whatever the activity has appended or replaced by the last notifyDataSetChanged.
	 */
	class CustomAdapter extends BaseAdapter {

		ViewHolder holder;
		private LayoutInflater inflater;

		private ArrayList<String> names = new ArrayList<String>();
		private ArrayList<String> pointCosts = new ArrayList<String>();
		private ArrayList<String> cid = new ArrayList<String>();
		private Context context;
		private ArrayList<String> imageUrls;
		private ArrayList<String> giftDescription;

		CustomAdapter(Context context, ArrayList<String> names,
				ArrayList<String> pointCosts,ArrayList<String> catalogid,ArrayList<String> imageUrls, ArrayList<String> giftDescription) {

			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.names = names;
			this.pointCosts = pointCosts;
			cid = catalogid;
			this.imageUrls=imageUrls;
			this.giftDescription=giftDescription;
			
			
		}

		public int getCount() {

			// Row count follows the names list; every other list it reads must have at least as
			// many entries.
			return names.size();

		}

		public Object getItem(int arg0) {

			// Returns the position itself; nothing here maps it to a gift object.
			return arg0;

		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int pos, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is not reused, so the holder set
			// as the tag is never read back in this method.
			View view = inflater.inflate(R.layout.reedeempointsrow, null);
			holder = new ViewHolder();

			holder.name = (TextView) view.findViewById(R.id.giftcardtext);
			holder.points = (TextView) view.findViewById(R.id.giftcardpoints);

			holder.img = (ImageView) view.findViewById(R.id.sample_image_row);
			holder.info = (ImageView) view.findViewById(R.id.info);
			holder.id = (TextView) view.findViewById(R.id.cid);
			view.setTag(holder);

			holder.name.setText(names.get(pos));
			holder.points.setText(pointCosts.get(pos));
			holder.id.setText(cid.get(pos));

			
			// Shows the gift-card placeholder until the image at this row's URL loads.
			Picasso.with(RedeemPoints.this)
					.load(imageUrls.get(pos)).placeholder(R.drawable.giftcardmessageicon)
					.into(holder.img);

			// A row is greyed only when the balance is strictly below its cost: with points "300",
			// a 500-point gift turns grey and a 300-point gift does not, matching checkPoints.
			int pt = Integer.valueOf(points);

				// grey out gifts the user cannot afford yet
				if (pt < Integer.valueOf(pointCosts.get(pos)))
					view.setBackgroundColor(Color.LTGRAY);

				final int position = pos;
			
			holder.info.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Reads the description at click time, so it shows GiftType's text once that
					// query has filled it, or "No description available" before.
					UI.showOKAlert(context, giftDescription.get(position), null);
					
				}
			});
			return view;
		}
	}

	/**
	 * Holds the row's views; a fresh one is made for every row getView builds.
	 */
	static class ViewHolder {
		TextView id, name, points;
		ImageView img, info;
	}
}
