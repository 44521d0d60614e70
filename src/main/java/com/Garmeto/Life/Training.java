/*
 * Shows one gift, named by the "gcard" extra and costing the "gcardpoints" extra, with a fresh
 * coupon code, and redeems it when the user taps submit. The tap looks up the UserMaster row whose
 * Email equals the stored "userid" and caches its PointsEarned as "Points". If that balance covers
 * the cost, redeemPoints picks a cloud mail function by the gift kind. It then saves a
 * ScannedProducts record and a relative deduction on the user row together. Only after that save
 * succeeds does it update the cached counts and show the confirmation dialogs.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Training extends Activity {
	private Button submitButton;
	private TextView card, couponText, sampleNameText;
	private ImageView sampleImage;
	private SharedPreferences prefs;
	/**
	 * gcard and giftcardpoints come from the launching intent. couponCode is generated once per
	 * onCreate, so a recreated activity shows and redeems a different code.
	 */
	private String gcard, giftcardpoints, couponCode;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.training);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		submitButton = (Button) findViewById(R.id.submit_button);

		Bundle bundle = getIntent().getExtras();

		gcard = bundle.getString("gcard");
		giftcardpoints = bundle.getString("gcardpoints");
		sampleNameText = (TextView) findViewById(R.id.sample_name);
		card = (TextView) findViewById(R.id.giftcard);
		card.setText(gcard);
		sampleImage = (ImageView) findViewById(R.id.sample_image_row);

		// "service" is tested before "training" here. If neither matches, the layout's default
		// image and name stay.
		if (gcard.toLowerCase().contains("service")) {
			sampleImage.setImageDrawable(getResources().getDrawable(
					R.drawable.serviceicon));
			sampleNameText.setText("Compliance Service");
		} else if (gcard.toLowerCase().contains("training")) {
			sampleImage.setImageDrawable(getResources().getDrawable(
					R.drawable.trainingicon));
			sampleNameText.setText("In-Person Training");
		}

		couponText = (TextView) findViewById(R.id.gift_description);
		couponCode = LabGift.generateCouponCode();
		couponText.setText(couponCode);

		submitButton.setOnClickListener(new View.OnClickListener() {

			private ProgressDialog progressDialog;

			@Override
			public void onClick(View v) {

				// Disabled until the redemption fails, so a second tap cannot redeem the gift twice.
				submitButton.setEnabled(false);
				if (gcard.toLowerCase().contains("training")) {
					progressDialog = ProgressDialog.show(Training.this, "",
							"Loading...", true, true);

					ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
							"UserMaster");

					// The stored "userid" is the user's email and is the only filter, so the first
					// matching row is the one whose balance is used.
					query.whereEqualTo("Email",
							prefs.getString("userid", null));
					query.findInBackground(new FindCallback<ParseObject>() {
						private int pointsEarned = 0;

						public void done(List<ParseObject> objects,
								ParseException e) {

							progressDialog.cancel();
							// If the query fails or matches no row, showError re-enables the
							// button so the user can try again.
							if (e == null && !objects.isEmpty()) {
								pointsEarned = objects.get(0).getInt(
										"PointsEarned");

								// The fresh server balance is cached before the check because
								// redeemPoints derives the new "Points" value from this cached
								// one.
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("Points",
										String.valueOf(pointsEarned));
								editor.apply();
								editor.commit();

								// With insufficient points the activity closes instead of
								// re-enabling the button.
								if (pointsEarned >= Integer
										.valueOf(giftcardpoints)) {
									redeemPoints("mailGiftCardTraining");
								} else {
									Toast.makeText(
											getBaseContext(),
											"Sorry you don't have enough points to redeem this gift.",
											Toast.LENGTH_LONG).show();
									finish();
								}
							} else
								showError();
						}
					});

				} else if (gcard.toLowerCase().contains("service")) {
					progressDialog = ProgressDialog.show(Training.this, "",
							"Loading...", true, true);

					ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
							"UserMaster");

					query.whereEqualTo("Email",
							prefs.getString("userid", null));
					query.findInBackground(new FindCallback<ParseObject>() {
						private int pointsEarned = 0;

						public void done(List<ParseObject> objects,
								ParseException e) {

							progressDialog.cancel();
							// Same flow as the training branch, differing only in the cloud
							// function named for mailing.
							if (e == null && !objects.isEmpty()) {
								pointsEarned = objects.get(0).getInt(
										"PointsEarned");

								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("Points",
										String.valueOf(pointsEarned));
								editor.apply();
								editor.commit();

								if (pointsEarned >= Integer
										.valueOf(giftcardpoints)) {
									redeemPoints("mailGiftCardService");
								} else {
									Toast.makeText(
											getBaseContext(),
											"Sorry you don't have enough points to redeem this gift.",
											Toast.LENGTH_LONG).show();

									finish();
								}
							} else
								showError();

						}
					});

				}

			}
		});
	}

	/**
	 * Costs are parsed from strings each time. For example, cached Points "500", PointsRedeemed
	 * "100" and cost "300" give sum 400 and pointsLeft 200.
	 */
	protected void redeemPoints(final String mailFunction) {
		String objectId = prefs.getString("ObjectId", null);
		int redeemed = Integer.valueOf((prefs.getString("PointsRedeemed", "0")));
		int pointsLeft = Integer.valueOf((prefs.getString("Points", "0")));
		int sum = redeemed + Integer.valueOf(giftcardpoints);
		pointsLeft = pointsLeft - Integer.valueOf(giftcardpoints);

		Date date = new Date();
		String time = DateFormat.format("hh:mm MM.dd.yyyy", date).toString();

		ParseObject scnprod = new ParseObject("ScannedProducts");
		scnprod.put("CouponName", gcard);
		scnprod.put("Email", prefs.getString("userid", "NIL"));
		scnprod.put("CouponPoints", giftcardpoints);
		scnprod.put("CouponRefNo", couponCode);
		scnprod.put("ScannedTime", time);
		// Flag 2 is written with every redemption record made here.
		scnprod.put("Flag", 2);

		// Setting only the objectId updates the existing user row without fetching it. increment
		// sends relative changes, so the server adds 300 to PointsRedeemed and subtracts 300 from
		// PointsEarned from its own current values rather than from the cached ones.
		ParseObject user_parseobj = new ParseObject("UserMaster");

		user_parseobj.setObjectId(objectId);
	  	user_parseobj
				.increment("PointsRedeemed", Integer.valueOf(giftcardpoints));
		user_parseobj.increment(
				"PointsEarned",
				(0 - Integer.valueOf(giftcardpoints)));

		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Points", String.valueOf(pointsLeft));
		editor.putString("PointsRedeemed", String.valueOf(sum));
		// The balance is stored, and the coupon mailed through mailFunction, only once the record and the deduction are saved.
		ParseObject.saveAllInBackground(Arrays.asList(scnprod, user_parseobj), new SaveCallback() {
			public void done(ParseException e) {
				if (e == null) {
					editor.apply();
					editor.commit();
					showMessage(giftcardpoints);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("email",
							prefs.getString("userid", null));
					params.put("gift", gcard);
					params.put("username",
							prefs.getString("Fname", null) + " "
									+ prefs.getString("Lname", null));

					params.put("coupon", couponCode);
					// The mail function's result is ignored, and the success message below is
					// shown without waiting for it.
					ParseCloud.callFunctionInBackground(
							mailFunction, params,
							new FunctionCallback<Object>() {
								@Override
								public void done(Object object,
										ParseException e) {
								}
							});
					// Two dialogs are opened in a row, and the OK on either one returns to HomeTab
					// and finishes this activity.
					showMessage2("Congratulations! Your coupon has been mailed");
				} else
					showError();
			}
		});

	}

	/**
	 * Every failure path ends here, so this is where the submit button is turned back on.
	 */
	private void showError() {
		submitButton.setEnabled(true);
		Toast.makeText(getBaseContext(), "Sorry, Could not redeem this gift. Please try later.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Reports the redeemed cost. Its OK clears activities above HomeTab from the back stack via
	 * FLAG_ACTIVITY_CLEAR_TOP.
	 */
	protected void showMessage(String pts) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Info");
		builder.setMessage(pts + " points has been redeemed.");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i = new Intent(Training.this, HomeTab.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				});

		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}

	private void showMessage2(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Info");
		builder.setMessage(message);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i = new Intent(Training.this, HomeTab.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				});

		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}
}
