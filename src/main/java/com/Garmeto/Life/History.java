/*
 * Shows a user's point totals and a list of their past scans and coupons, read from saved
 * preferences and from Parse. onCreate fills the totals and timestamp from SharedPreferences, then
 * getDataFromParse queries ScannedProducts rows for the saved user id. Each query's callback
 * builds eight parallel lists, one entry per row, and hands them to a new CustomAdapter. Tapping
 * load more raises the shared limit and reruns the whole query, so each load replaces the list
 * rather than appending to it. The activity finishes itself whenever it pauses.
 */
package com.Garmeto.Life;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * List screen of the user's history; pg and limit are shared between onCreate, the load-more
 * button and each query callback.
 */
public class History extends ListActivity {
	private TextView lifetime;
	private TextView redeemed;
	private TextView datetime;
	private ListView lv;
	private String email;
	SharedPreferences prefs;
	private int sum;
	private ProgressDialog pg;
	/**
	 * Row count for the next query: it starts at 10 and grows by 10 per load-more tap, so the
	 * second tap fetches the newest 30 rows.
	 */
	private int limit = 10;

	/**
	 * pg is always set before any pause, because onCreate calls getDataFromParse. Finishing here
	 * means leaving the screen ends the activity, and a later return rebuilds it through onCreate.
	 */
	public void onPause() {
		super.onPause();
		pg.dismiss();
		History.this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history);

		this.lifetime = (TextView) this.findViewById(R.id.lifetimepoints);

		this.redeemed = (TextView) this.findViewById(R.id.pointsredeemed);

		this.datetime = (TextView) this.findViewById(R.id.datetime);

		// Calendar.MONTH is zero-based, hence the +1. Only minutes are zero-padded, so 9:05 shows
		// as "9:05" and 14:30 as "14:30".
		Calendar c = Calendar.getInstance();

		if ((c.get(Calendar.MINUTE) < 10)) {

			datetime.setText("as of " + (c.get(Calendar.MONTH) + 1) + "/"
					+ c.get(Calendar.DAY_OF_MONTH) + "/"
					+ c.get(Calendar.YEAR) + " at " + c.get(Calendar.HOUR_OF_DAY)
					+ ":0" + c.get(Calendar.MINUTE));

		} else {

			datetime.setText("as of " + (c.get(Calendar.MONTH) + 1) + "/"
					+ c.get(Calendar.DAY_OF_MONTH) + "/"
					+ c.get(Calendar.YEAR) + " at " + c.get(Calendar.HOUR_OF_DAY)
					+ ":" + c.get(Calendar.MINUTE));

		}

		lv = getListView();
		lv.setClickable(false);
		prefs = PreferenceManager.getDefaultSharedPreferences(this
				.getBaseContext());

		// The saved user id; getDataFromParse runs no query when it is null.
		email = prefs.getString("userid", null);

		// Lifetime points are current plus redeemed points, for example "40" and "60" give 100.
		sum = Integer.valueOf(prefs.getString("Points", "0"))
				+ Integer.valueOf(prefs.getString("PointsRedeemed", "0"));

		lifetime.setText(String.valueOf(sum));

		redeemed.setText(prefs.getString("PointsRedeemed", "0"));

		// Loads the first 10 rows as soon as the screen is built.
		getDataFromParse(limit);

		((Button) findViewById(R.id.loadmore))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						limit = limit + 10;
						getDataFromParse(limit);
					}
				});
	}

	/**
	 * Shows a cancelable spinner, then fetches up to limitCount rows for this email, newest first.
	 * Each call creates a fresh callback with empty lists, so earlier results are not reused.
	 */
	private void getDataFromParse(final int limitCount) {
		pg = ProgressDialog.show(this, "", "Loading...", true, true);
		if (email != null) {
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
					"ScannedProducts");
			query.whereEqualTo("Email", email);
			query.orderByDescending("createdAt");
			query.setLimit(limitCount);
			// The lists below belong to this one callback; index i in every list refers to
			// scoreList row i, because both branches add exactly one entry to each list.
			query.findInBackground(new FindCallback<ParseObject>() {
				private ArrayList<String> pnames = new ArrayList<String>();
				private ArrayList<String> ptimes = new ArrayList<String>();
				private ArrayList<String> ppoints = new ArrayList<String>();
				private ArrayList<String> salesordernumber = new ArrayList<String>();
				private ArrayList<String> deductedPoints = new ArrayList<String>();
				private ArrayList<Drawable> pimages = new ArrayList<Drawable>();
				private ArrayList<String> qty = new ArrayList<String>();
				private ArrayList<String> qtyClaimed = new ArrayList<String>();
				private String month;

				public void done(List<ParseObject> scoreList, ParseException e) {
					// Results can arrive after onPause has finished the activity; touching views
					// or dialogs then is skipped.
					if (isFinishing()) {
						return;
					}
					if (e == null) {
						if (scoreList.size() > 0) {
							for (int i = 0; i < scoreList.size(); i++) {
								Date d = scoreList.get(i).getCreatedAt();
								// Date.getMonth is zero-based, so a row created in March gives 2
								// and becomes "March". Only the month name is kept, and rows are
								// grouped under it.
								switch (d.getMonth()) {
								case 0:
									month = "January";
									break;
								case 1:
									month = "February";
									break;
								case 2:
									month = "March";
									break;
								case 3:
									month = "April";
									break;
								case 4:
									month = "May";
									break;
								case 5:
									month = "June";
									break;
								case 6:
									month = "July";
									break;
								case 7:
									month = "August";
									break;
								case 8:
									month = "September";
									break;
								case 9:
									month = "October";
									break;
								case 10:
									month = "November";
									break;
								case 11:
									month = "December";
									break;
								}
								Log.e("createdAt", scoreList.get(i).getCreatedAt()
										.toString());
								// Flags 2 and 3 mark coupon rows rather than scanned products
								if (scoreList.get(i).getInt("Flag") != 1) {

									pnames.add(scoreList.get(i).getString(
											"CouponName"));
									ppoints.add("Points: "
											+ scoreList.get(i).getString(
													"CouponPoints"));
									pimages.add(getResources().getDrawable(
											R.drawable.historycouponicon));
									// Without a reference number the entry stays null, and the
									// adapter then shows a blank line.
									if(scoreList.get(i).getString("CouponRefNo") != null ) {
										salesordernumber.add("Coupon # " + scoreList.get(i).getString("CouponRefNo"));
									} else {
										salesordernumber.add(null);
									}
									// A null deducted value makes the adapter hide the
									// deducted-points line for coupon rows.
									deductedPoints.add(null);
									ptimes.add(String.valueOf(month));
									qty.add(null);
									qtyClaimed.add(null);
								} else {

									pnames.add(scoreList.get(i)
											.get("ProductName").toString());
									ppoints.add("Points: "
											+ scoreList.get(i).get("Points")
													.toString());
									pimages.add(getResources().getDrawable(
											R.drawable.historyproducticon));
									salesordernumber.add("Sales # "
											+ scoreList.get(i).getString(
													"SalesOrderNumber"));
									deductedPoints.add(scoreList.get(i)
											.getString("DeductedPoints"));

									Log.e("Salesorderno", salesordernumber.get(i));
									Log.e("SalesOrderno in===================",
											String.valueOf(i));
									Log.e("Pname", pnames.get(i));

									ptimes.add(String.valueOf(month));
									qty.add(String.valueOf(scoreList.get(i)
											.getInt("Quantity")));
									qtyClaimed.add(String.valueOf(scoreList
											.get(i).getInt("QuantityClaimed")));

								}
							}
							// Builds a new adapter from the fresh lists. This replaces any earlier
							// list on screen.
							CustomAdapter adapter = new CustomAdapter(
									History.this, pnames, ptimes, ppoints,
									pimages, salesordernumber, deductedPoints,
									qty, qtyClaimed);
							try {
								lv.setAdapter(adapter);

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							Log.e("History", "empty");
							showMessage();
						}
					}
					// Runs on success, on an empty result and on error alike, so the spinner is
					// closed in every case. On error no rows are shown.
					if (pg.isShowing()) {
						pg.cancel();
					}
				}
			});
		} else {
			pg.dismiss();
		}
	}

	protected void showMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Register");
		builder.setMessage("Sorry, There are no products in your history.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}

	/**
	 * Renders one history row per position from the parallel lists, which must all have the same
	 * length.
	 */
	class CustomAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<String> data;
		private ArrayList<String> ptdata;
		private ArrayList<String> mdata;
		private ArrayList<Drawable> imgdata;
		private String mnth;
		private ArrayList<String> snodata;
		private ArrayList<String> deductedData;
		private ArrayList<String> qtyData;
		private ArrayList<String> qtyClaimedData;

		CustomAdapter(Context context, ArrayList<String> names,
				ArrayList<String> months, ArrayList<String> points,
				ArrayList<Drawable> images, ArrayList<String> salesOrderNumbers,
				ArrayList<String> deducted, ArrayList<String> quantities,
				ArrayList<String> quantitiesClaimed) {
			inflater = LayoutInflater.from(context);
			data = names;
			ptdata = points;
			mdata = months;
			imgdata = images;
			snodata = salesOrderNumbers;
			this.deductedData = deducted;
			this.qtyData = quantities;
			this.qtyClaimedData = quantitiesClaimed;

		}

		/**
		 * Shared across calls; getView reassigns it for each row before using it.
		 */
		ViewHolder holder;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row view caches its child views in a ViewHolder tag; a recycled one reuses
			// that tag.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.scannedproductsrow,
						null);

				holder = new ViewHolder();

				holder.text = (TextView) convertView
						.findViewById(R.id.ScannedProdname1);
				holder.text2 = (TextView) convertView.findViewById(R.id.points);
				holder.m = (TextView) convertView.findViewById(R.id.month);
				holder.img = (ImageView) convertView
						.findViewById(R.id.ScannedProdImage);
				holder.salesorernoview = (TextView) convertView
						.findViewById(R.id.s);
				holder.d = (TextView) convertView.findViewById(R.id.deducted);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			holder.text.setText(data.get(position));
			holder.text2.setText(ptdata.get(position));
			holder.img.setImageDrawable(imgdata.get(position));
			// Every branch sets visibility because recycled views keep the last state. For
			// example, deducted "0", quantity "3" and claimed "1" show the partial-credit message,
			// while "0" with equal quantities hides the line.
			if (deductedData.get(position) != null) {
				Log.e("----------------------Qty", qtyData.get(position));
				Log.e("----------------------QtyClaimed",
						qtyClaimedData.get(position));
				if (!deductedData.get(position).equals("0")) {
					holder.d.setVisibility(View.VISIBLE);
					holder.d.setText("Shared Points Deducted: "
							+ deductedData.get(position));
				} else if (!qtyData.get(position).equals(
						qtyClaimedData.get(position))) {
					holder.d.setVisibility(View.VISIBLE);
					holder.d.setText("Shared product-Partial points credited");
				} else {
					holder.d.setVisibility(View.GONE);
				}
			} else {
				holder.d.setVisibility(View.GONE);
			}
			// A blank string clears text left from a recycled row.
			if (snodata.get(position) != null) {

				Log.e("sales", snodata.get(position));
				holder.salesorernoview.setText(snodata.get(position));
			} else {
				holder.salesorernoview.setText(" ");
			}

			// Only show the month header when it differs from the previous row
			if (position > 0) {

				// Rows come newest first, so rows from the same month are next to each other and
				// only the first of them keeps the header.
				if (mdata.get(position).equals(mdata.get(position - 1))) {
					holder.m.setVisibility(View.GONE);

				} else {
					holder.m.setVisibility(View.VISIBLE);
					holder.m.setText(mdata.get(position));
				}

			} else {
				holder.m.setVisibility(View.VISIBLE);
				holder.m.setText(mdata.get(position));
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the index itself, not row data; nothing in this screen reads items by
			// position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	/**
	 * Holds the child views of one row so getView avoids repeated findViewById lookups.
	 */
	static class ViewHolder {
		TextView text;
		TextView text2;
		TextView m;
		ImageView img;
		TextView salesorernoview;
		TextView d;
	}

}
