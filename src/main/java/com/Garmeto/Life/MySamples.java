/*
 * Lists the samples a user has claimed and guides them through giving feedback on one. onResume
 * reads the user's id and point totals from shared preferences, queries claimed samples in the
 * background, and fills parallel lists with one entry per unexpired claim for SampleAdapter to
 * render. A row click checks that feedback is still pending, warns when the reward would push
 * points over ProductInfo.MAXPOINTS, and asks whether the sample arrived. It then chains two
 * queries (sample record for question ids, then the questions) before starting FeedBack with the
 * questions and the row's data. The activity runs inside a parent activity, and every dialog is
 * built on getParent().
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MySamples extends Activity {

	private ProgressDialog pg;
	/**
	 * Parallel lists indexed by row: entry i of each list describes the same claim, so every list
	 * must be inserted into at the same position. feedbackSubmitted is later replaced by the
	 * adapter's own copy.
	 */
	private ArrayList<Boolean> feedbackSubmitted;
	private ArrayList<String> expiryDates, samplePoints,sampleFeedbackPointsArray,sampleRequestedAt;
	private ArrayList<String> sampleImages,sampleNames;
	private ListView list;
	private String sampleErrorText = "You have not claimed any samples";
	private SharedPreferences prefs;
	private String userEmail,sampleFeedbackPoints,pointsEarned,reviewBonusPoints;

	/**
	 * Asks for confirmation before leaving. Yes hands the back press to the parent activity, which
	 * decides what quitting means, and No just closes the dialog.
	 */
	public void onBackPressed() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setTitle("Quit");
		builder.setMessage("Are you sure you want to quit ?");
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

			}
		});

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				getParent().onBackPressed();
			}
		});

		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}

	/**
	 * Reloads the list on every resume, so returning from FeedBack shows the updated feedback
	 * state. Point totals are stored as strings and parsed later by calculatePointsLost, hence the
	 * "0" defaults. With no stored user id nothing is queried, and the list keeps whatever it
	 * showed before.
	 */
	public void onResume() {
		super.onResume();

		TextView sampleNF = (TextView) findViewById(R.id.available_error);
		sampleNF.setText(sampleErrorText);

		userEmail = prefs.getString("userid", null);
		pointsEarned = prefs.getString("Points", "0");
		reviewBonusPoints = prefs.getString("ProdSampleReviewBonus", "0");

		if (userEmail != null) {

			pg.show();
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
					"ProdSamplesClaimed");
			query.whereEqualTo("userEmail", userEmail);
			query.findInBackground(new FindCallback<ParseObject>() {

				// These callback fields are set when the query starts, so today is the time of the
				// request, not of the reply. samplesExpiryDays must hold a decimal integer, or
				// Integer.valueOf throws inside done.
				long day = 1000 * 60 * 60 * 24;
				long millisecondHour = 1000 * 60 * 60;
				Calendar today = Calendar.getInstance();
				Calendar expiryDate = Calendar.getInstance();
				Calendar sampleRequestedDate = Calendar.getInstance();
				String samplesExpiryDays = prefs.getString("SamplesExpiryDays", "0");

				public void done(List<ParseObject> obj, ParseException e) {

					// The spinner is dismissed before anything else, so every outcome, errors
					// included, leaves it closed.
					if(pg.isShowing())
						pg.dismiss();
					if (e == null) {

						if (!obj.isEmpty()) {
							// Fresh lists are made on each non-empty successful load, so rows from
							// an earlier resume do not pile up.
							sampleNames = new ArrayList<String>();
							sampleImages = new ArrayList<String>();
							samplePoints = new ArrayList<String>();
							expiryDates = new ArrayList<String>();
							sampleRequestedAt = new ArrayList<String>();
							feedbackSubmitted = new ArrayList<Boolean>();
							sampleFeedbackPointsArray = new ArrayList<String>();
							int pending = 0;

							for (int i = 0; i < obj.size(); i++) {

								Calendar expDate = Calendar.getInstance();
								expDate.setTime(obj.get(i).getCreatedAt());
								expDate.add(Calendar.DATE,Integer.valueOf(samplesExpiryDays));
								expiryDate.setTime(expDate.getTime());


								// Days left counts a partial day as a whole one. With expiry 2.5
								// days ahead, the millis divided by a day truncate to 2, plus 1
								// gives 3. Integer division truncates toward zero, so a claim half
								// a day past expiry gives 0 + 1 = 1 and is still listed. At a full
								// day past, the result is 0 and the claim is dropped.
								long diffInMilliseconds = expiryDate
										.getTimeInMillis()
										- today.getTimeInMillis();
								long days = diffInMilliseconds / day + 1;

								if (days > 0) { // only check if date didn't
												// expire

									// Rows awaiting feedback go first, as the adapter shows them, so a
									// click position indexes every list alike.
									int at = obj.get(i).getBoolean("feedbackSubmitted") ? sampleNames.size() : pending++;
									expiryDates.add(at, Long.toString(days));
									sampleNames.add(at, obj.get(i).getString(
											"sampleName"));
									sampleImages.add(at, obj.get(i).getString(
											"sampleImage"));
									samplePoints.add(at, obj.get(i).getString(
											"samplePoints"));
									feedbackSubmitted.add(at, obj.get(i).getBoolean(
											"feedbackSubmitted"));
									sampleFeedbackPointsArray.add(at, String.valueOf(obj.get(i).getInt("sampleFeedbackPoints")));
									sampleRequestedDate.setTime(obj.get(i).getCreatedAt());
									// Calendar.MONTH is zero-based, hence the + 1. Month and day
									// carry no zero padding, and the text goes unchanged to
									// FeedBack as sampleRequestedAt.
									String time = (sampleRequestedDate.get(Calendar.MONTH)+1) + "-" +
													sampleRequestedDate.get(Calendar.DAY_OF_MONTH) + "-" +
													sampleRequestedDate.get(Calendar.YEAR);

									sampleRequestedAt.add(at, time);
								}
							}

							// Every claim may have expired even though the query returned rows;
							// that case shows the empty message over an empty adapter.
							if (!sampleNames.isEmpty()) {
								SampleAdapter adapter = new SampleAdapter(MySamples.this,
										sampleNames, expiryDates, sampleImages,
										samplePoints, feedbackSubmitted, sampleFeedbackPointsArray);
								list.setAdapter(adapter);
								sampleNF.setVisibility(View.GONE);
							} else {

								sampleNames.clear();
								expiryDates.clear();
								sampleImages.clear();
								samplePoints.clear();
								feedbackSubmitted.clear();
								sampleFeedbackPointsArray.clear();
								SampleAdapter adapter = new SampleAdapter(MySamples.this,
										sampleNames, expiryDates, sampleImages,
										samplePoints, feedbackSubmitted, sampleFeedbackPointsArray);
								list.setAdapter(adapter);
								sampleNF.setVisibility(View.VISIBLE);

							}

						} else {

							// sampleNames is null only if no earlier load filled it. Otherwise
							// stale rows are cleared and an empty adapter replaces the old one.
							if(sampleNames != null){
								sampleNames.clear();
								expiryDates.clear();
								sampleImages.clear();
								samplePoints.clear();
								feedbackSubmitted.clear();
								sampleFeedbackPointsArray.clear();
								SampleAdapter adapter = new SampleAdapter(MySamples.this,
										sampleNames, expiryDates, sampleImages,
										samplePoints, feedbackSubmitted, sampleFeedbackPointsArray);
								list.setAdapter(adapter);
							}
							sampleNF.setVisibility(View.VISIBLE);
						}

					} else {
						
						// On a query failure the list is left as it was and the empty message is
						// shown over it.
						e.printStackTrace();
						sampleNF.setVisibility(View.VISIBLE);
					}

				}

			});

		}

	}

	/**
	 * Runs before onResume, which relies on prefs and pg being set here. The progress dialog is
	 * shown at once, attached to the parent, and the user can cancel it.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.samples);
		list = (ListView) findViewById(R.id.samples_list);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pg = ProgressDialog.show(getParent(), "", "Loading...", true, true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// position indexes the activity's lists directly because the adapter's row order
				// matches the insertion order built in onResume, and feedbackSubmitted is the
				// adapter's own list.
				if(!feedbackSubmitted.get(position)){

					String sampleFPoints = sampleFeedbackPointsArray.get(position);
					final int pointsLost = calculatePointsLost(sampleFPoints);
					// A positive loss needs the user's consent first. Yes goes on to the same
					// confirmation as the no-loss path, and No drops the click.
					if(pointsLost > 0){

						AlertDialog.Builder b = new AlertDialog.Builder(getParent());
						b.setTitle("Alert");
						b.setMessage("Your point total has approached the maximum allowed limit. If you proceed without redeeming points for gifts, you'll lose "+pointsLost+" points from your " +
								"feedback rewards. Would you like to continue?");
						b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int arg1) {
								showYesNoMessage(position);

							}
						});
						b.setNegativeButton("No", null);
						AlertDialog d = b.create();
						d.show();
					}else{
						showYesNoMessage(position);
					}
				}else{
					Toast.makeText(getBaseContext(),
							"Feedback already submitted. Thank you!", Toast.LENGTH_LONG)
							.show();
					
				}

			}

		});
	}

	/**
	 * Adds current points, this sample's feedback reward and the review bonus, and returns how far
	 * the sum exceeds ProductInfo.MAXPOINTS, or 0 if it doesn't. With 950 earned, 50 feedback, 20
	 * bonus and a limit of 1000, the sum is 1020 and 20 points would be lost. Each string must
	 * parse as an integer, or NumberFormatException is thrown.
	 */
	public int calculatePointsLost(String feedbackPoints) {

		int pointsLost = 0;
		if((Integer.valueOf(pointsEarned)+ Integer.valueOf(feedbackPoints)+ Integer.valueOf(reviewBonusPoints)) > ProductInfo.MAXPOINTS){
			pointsLost = (Integer.valueOf(pointsEarned) 
					+ Integer.valueOf(feedbackPoints)
					+ Integer.valueOf(reviewBonusPoints)) - ProductInfo.MAXPOINTS;
		}
		return pointsLost;
	}

	/**
	 * First of two chained background queries. It looks up the sample definition by name (first
	 * match only), collects its question ids, and passes them with the same row index to
	 * getFeedbackQuestions. On an error, a missing record or no readable ids, it only dismisses
	 * the spinner and shows no message.
	 */
	protected void getFeedBackQuestionObjIds(final int index) {

		pg.show();
		final ArrayList<String> feedbackQuestionObjectIDs = new ArrayList<String>();
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ProdSamples");
		query.whereEqualTo("sampleName", sampleNames.get(index));
		query.getFirstInBackground(new GetCallback<ParseObject>() {

			public void done(ParseObject object, ParseException e) {
				if(pg.isShowing())
					pg.dismiss();
				if(e == null && object != null){

					JSONArray questionIds = object.getJSONArray("FeedbackQuestionIDs");
					// Kept in the field, while the intent built later takes the per-claim value
					// from sampleFeedbackPointsArray.
					sampleFeedbackPoints = String.valueOf(object.getInt("sampleFeedbackPoints"));

					for(int i=0; i < questionIds.length(); i++){

						try {
							// An entry that can't be read as a string is skipped, so the list may
							// hold fewer ids than the array.
							feedbackQuestionObjectIDs.add(questionIds.getString(i));
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					if(!feedbackQuestionObjectIDs.isEmpty()){
						getFeedbackQuestions(feedbackQuestionObjectIDs, index);

					}

				}
			}
		});

	}

	/**
	 * Second query: fetches the listed questions sorted by questionType, builds FeedbackQuestion
	 * objects, and starts FeedBack with them and the row's data read at index. Only type 1
	 * questions carry an answer list; other types get just the question text and type.
	 */
	protected void getFeedbackQuestions(ArrayList<String> feedbackQuestionObjectIDs, final int index) {

		pg.show();
		final ArrayList<FeedbackQuestion> questions = new ArrayList<FeedbackQuestion>();
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ProdSamplesFeedbackQuestions");
		query.orderByAscending("questionType");
		query.whereContainedIn("objectId", feedbackQuestionObjectIDs);
		query.findInBackground(new FindCallback<ParseObject>() {

			public void done(List<ParseObject> obj, ParseException e) {
				if(pg.isShowing())
					pg.dismiss();
				if(e == null && !obj.isEmpty()){

					for(int i=0; i< obj.size(); i++){

						FeedbackQuestion q = new FeedbackQuestion();
						q.setQuestion(obj.get(i).getString("feedbackQuestion"));
						int questionType = obj.get(i).getInt("questionType");
						q.setQuestionType(String.valueOf(questionType));
						if(questionType == 1){

							ArrayList<String> answers = new ArrayList<String>();
							JSONArray answerArray = obj.get(i).getJSONArray("feedbackAnswers");
							for(int k=0;k < answerArray.length();k++){

								try {
									answers.add(answerArray.getString(k));
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
							q.setAnswers(answers);
						}
						questions.add(q);
					}
					if(!questions.isEmpty()){

						Intent intent = new Intent(MySamples.this,FeedBack.class);
						Bundle extras = new Bundle();
						// The list travels as a Serializable extra, so FeedbackQuestion must be
						// serializable for the intent to carry it.
						extras.putSerializable("feedbackQuestions", questions);
						extras.putString("sampleName", sampleNames.get(index));
						extras.putString("sampleFeedbackPoints", sampleFeedbackPointsArray.get(index));
						extras.putString("sampleImage",sampleImages.get(index));
						extras.putString("sampleRequestedAt",sampleRequestedAt.get(index));
						intent.putExtras(extras);
						startActivity(intent);
					}else{
						Toast.makeText(getBaseContext(),
								"Sorry, no feedback questions found. Please try later.", Toast.LENGTH_LONG)
								.show();

					}

				}else {
					// Reached on a query error and also when none of the ids matched a question.
					Toast.makeText(getBaseContext(), "Sorry, some error occured. Please try later.",
							Toast.LENGTH_LONG).show();
				}
			}

		});

	}

	/**
	 * The dialog can't be cancelled, so the user must choose. Yes starts the feedback queries for
	 * this row, and No only shows the support note.
	 */
	public void showYesNoMessage(final int position) {

		AlertDialog.Builder b = new AlertDialog.Builder(getParent());
		b.setTitle("Feedback");
		b.setMessage("Did you receive you product sample without any problems?");
		b.setCancelable(false);
		b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int arg1) {
				getFeedBackQuestionObjIds(position);

			}
		});
		b.setNegativeButton("No", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int arg1) {
				showOkMessage();

			}
		});
		AlertDialog d = b.create();
		d.show();
	}

	/**
	 * An information-only dialog whose OK handler does nothing beyond the default dismissal.
	 */
	public void showOkMessage() {

		AlertDialog.Builder b = new AlertDialog.Builder(getParent());
		b.setTitle("Info");
		b.setMessage("If you haven't received your product sample after 30 days of submitting the request, "
						+ "please contact customer support at support@mail.example.");
		b.setCancelable(false);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int arg1) {

			}
		});
		AlertDialog d = b.create();
		d.show();
	}

	/**
	 * Splits the rows it is given into pending-feedback and already-submitted groups, keeping each
	 * group's order. It joins them, pending first, into its own copies, so the caller's lists are
	 * only read.
	 */
	class SampleAdapter extends BaseAdapter {

		private ArrayList<String> samples, imageUrls, sampleExpiry, samplePoints,
		sampleFeedbackPoints,samplesNFS, imageUrlsNFS, sampleExpiryNFS, samplePointsNFS,
		sampleFeedbackPointsNFS;
		private ArrayList<Boolean> feedbackSubmitted,feedbackSubmittedNFS;
		private LayoutInflater inflater;
		ViewHolder holder;

		public SampleAdapter(Context applicationContext,
				ArrayList<String> samples, ArrayList<String> sampleExpiry,
				ArrayList<String> imgUrls, ArrayList<String> samplePoints, 
				ArrayList<Boolean> feedbackSubmitted, ArrayList<String> sampleFeedbackPoints) {

			inflater = LayoutInflater.from(applicationContext);
			this.samples = new ArrayList<String>();
			this.imageUrls = new ArrayList<String>();
			this.sampleExpiry = new ArrayList<String>();
			this.samplePoints = new ArrayList<String>();
			this.feedbackSubmitted = new ArrayList<Boolean>();
			this.sampleFeedbackPoints = new ArrayList<String>();

			samplesNFS = new ArrayList<String>();
			this.imageUrlsNFS = new ArrayList<String>();
			this.sampleExpiryNFS = new ArrayList<String>();
			this.samplePointsNFS = new ArrayList<String>();
			this.feedbackSubmittedNFS = new ArrayList<Boolean>();
			this.sampleFeedbackPointsNFS = new ArrayList<String>();


			for(int i=0;i< samples.size();i++){

				if(!feedbackSubmitted.get(i)){

					this.samples.add(samples.get(i));
					imageUrls.add(imgUrls.get(i));
					this.sampleExpiry.add(sampleExpiry.get(i));
					this.samplePoints.add(samplePoints.get(i));
					this.feedbackSubmitted.add(feedbackSubmitted.get(i));
					this.sampleFeedbackPoints.add(sampleFeedbackPoints.get(i));

				}else{
					samplesNFS.add(samples.get(i));
					imageUrlsNFS.add(imgUrls.get(i));
					sampleExpiryNFS.add(sampleExpiry.get(i));
					samplePointsNFS.add(samplePoints.get(i));
					feedbackSubmittedNFS.add(feedbackSubmitted.get(i));
					sampleFeedbackPointsNFS.add(sampleFeedbackPoints.get(i));
				}

			}

			for(int i=0;i< samplesNFS.size();i++){

				this.samples.add(samplesNFS.get(i));
				imageUrls.add(imageUrlsNFS.get(i));
				this.sampleExpiry.add(sampleExpiryNFS.get(i));
				this.samplePoints.add(samplePointsNFS.get(i));
				this.feedbackSubmitted.add(feedbackSubmittedNFS.get(i));
				this.sampleFeedbackPoints.add(sampleFeedbackPointsNFS.get(i));

			}

			// Makes the activity's click handler read the same reordered flags that the rows are
			// drawn from.
			MySamples.this.feedbackSubmitted = this.feedbackSubmitted;

		}

		public int getCount() {
			return samples.size();
		}

		/**
		 * getItem returns the position itself and getItemId is always 0; the click handler uses
		 * only the position.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A new row is inflated on every call and convertView is not reused, so holder only points
		 * at the latest row's views. Rows awaiting feedback show the line4 image, and submitted
		 * rows show the feedback text instead. Picasso loads the image into the row
		 * asynchronously.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.samples_row, null);
			holder.sampleName = (TextView) convertView
					.findViewById(R.id.line1);
			holder.points = (TextView) convertView.findViewById(R.id.line2);
			holder.time = (ImageView) convertView.findViewById(R.id.line4);
			holder.layout_line2 = (LinearLayout) convertView.findViewById(R.id.layout_line2);
			holder.categoryImage = (ImageView) convertView.findViewById(R.id.sample_image_row);
			holder.sampleFeedbackPoints = (TextView) convertView.findViewById(R.id.sample_feedback_points);
			holder.feedbacktext = (TextView) convertView.findViewById(R.id.sample_feedback_text);
			holder.layout_line2.setVisibility(View.GONE);

			holder.sampleName.setText(samples.get(position));
			holder.points.setText(samplePoints.get(position)+" points");
			holder.sampleFeedbackPoints.setText(sampleFeedbackPoints.get(position)+" feedback points");
			if(!feedbackSubmitted.get(position)){

				holder.time.setVisibility(View.VISIBLE);
				holder.feedbacktext.setVisibility(View.GONE);
			}
			else{

				holder.time.setVisibility(View.GONE);
				holder.feedbacktext.setVisibility(View.VISIBLE);
			}
			Picasso.with(MySamples.this).load(imageUrls.get(position)).into(holder.categoryImage);
			return convertView;
		}

	}

	/**
	 * Holds one row's view references between lookup and binding in getView.
	 */
	static class ViewHolder {

		TextView sampleName, points,sampleFeedbackPoints,feedbacktext;
		ImageView time, categoryImage;
		LinearLayout layout_line2;
	}

}
