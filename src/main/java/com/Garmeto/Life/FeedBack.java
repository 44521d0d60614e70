/*
 * Walks the user through a product sample's feedback questions one screen at a time, then records
 * the answers and awards points. Each question is shown by its own instance of this activity. The
 * first instance loads the questions from the ProdSamplesFeedbackQuestions class. Each Next press
 * starts the same intent again, with the question list, the new index and the sample details in
 * its extras, and the question objects carry the chosen answers along that chain. On the last
 * question, saveToParse stores the answers on the user's claim row and addPoints credits points.
 * The closing dialog then returns RESULT_OK, which each earlier instance passes back in
 * onActivityResult before finishing.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedBack extends Activity{
	private ImageView sample_imageView;
	private TextView sample_name;
	private TextView sample_requested_date;
	private TextView sample_points;
	private TextView feedback_question;
	private LinearLayout answer_layout;
	private Button next_submit;
	private LayoutInflater inflater;
	private ProgressDialog pg;
	/**
	 * Questions for this sample in display order; each item also holds the answer the user picked
	 * or typed, so the whole list is handed to the next screen.
	 */
	private ArrayList<FeedbackQuestion> feedBackQuestions;
	private String sampleName;
	private String sampleFeedbackPoints;
	private String sampleImage;
	private String sampleRequestedAt;
	/**
	 * Position within feedBackQuestions of the question this screen shows; it is raised by one
	 * before the next screen starts and lowered again in onActivityResult when that screen comes
	 * back without success.
	 */
	int index=0;
	/**
	 * Answer button last highlighted, kept so the earlier choice can be reset when another one is
	 * tapped.
	 */
	private Button previousButton;
	/**
	 * Text box for the current free-text question; it is only assigned for question types other
	 * than 1, and the Next handler reads it only for those types.
	 */
	private EditText answer_edit;
	/**
	 * Becomes true once a type 3 question gets non-empty text; it travels to later screens and
	 * decides whether the review bonus is paid.
	 */
	boolean reviewFlag=false;
	private ArrayList<String> questions;
	private ArrayList<String> answers;
	private SharedPreferences prefs;
	private String userObjectId;
	/**
	 * User's locally stored point total as a string; addPoints parses it, so it must hold an
	 * integer.
	 */
	private String pointsEarned;
	private String userid;
	/**
	 * Bonus for a type 3 answer, read from preferences and possibly reduced by the point cap in
	 * addPoints.
	 */
	private String reviewBonusPoints;
	/**
	 * Part number read from the claim row in saveToParse and used in the names of the point
	 * records.
	 */
	private String partNumber;

	@Override 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		sample_imageView=(ImageView)findViewById(R.id.sample_image1);
		sample_name=(TextView)findViewById(R.id.sample_name);
		sample_points=(TextView)findViewById(R.id.points);
		feedback_question=(TextView)findViewById(R.id.question);
		answer_layout=(LinearLayout)findViewById(R.id.answer_layout);
		next_submit=(Button)findViewById(R.id.next_submit_button);
		sample_requested_date=(TextView)findViewById(R.id.sample_req_date);
		inflater = LayoutInflater.from(this);
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		userObjectId=prefs.getString("ObjectId", null);
		userid=prefs.getString("userid", "");
		pointsEarned=prefs.getString("Points", "0");
		reviewBonusPoints=prefs.getString("ProdSampleReviewBonus", "0");
		Log.e("-----------product sample review bonus----------", reviewBonusPoints);
		// When the extras carry no question list, feedBackQuestions stays null and the questions
		// are fetched below; later screens receive the list built on the first one.
		Bundle extras = getIntent().getExtras();
		if (extras!=null)
		{
			sampleName=extras.getString("sampleName");
			sampleFeedbackPoints=extras.getString("sampleFeedbackPoints");
			sampleImage=extras.getString("sampleImage");
			sampleRequestedAt=extras.getString("sampleRequestedAt");
			sample_name.setText(sampleName);
			sample_points.setText(sampleFeedbackPoints + " feedback points");
			index=extras.getInt("index");
			reviewFlag=extras.getBoolean("reviewFlag");
			Log.e("-----index---------------oncreate", String.valueOf(index));
			feedBackQuestions=(ArrayList<FeedbackQuestion>) extras.getSerializable("feedbackQuestions");
			questions=extras.getStringArrayList("questions");
			answers=extras.getStringArrayList("answers");
			Picasso.with(this)
			.load(sampleImage)
			.into(sample_imageView);
			// The button reads Submit only on the last question, e.g. at index 2 of a
			// three-question list.
			if(feedBackQuestions!=null && index==feedBackQuestions.size()-1){
				next_submit.setText("Submit");
			}else{
				next_submit.setText("Next");
			}
			if (sampleRequestedAt!=null){
				sample_requested_date.setText(sampleRequestedAt);
			}
		}
		// Without a list, the questions for this sampleName are queried and drawing waits for the
		// result.
		if(feedBackQuestions==null){
			pg = ProgressDialog.show(FeedBack.this, "", "Loading...", true,true);
			ParseQuery<ParseObject> query=new ParseQuery<ParseObject>("ProdSamplesFeedbackQuestions");
			query.whereEqualTo("sampleName", sampleName);
			query.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> objects, ParseException e) {
					if ( pg.isShowing() ) pg.dismiss();
					// A fresh list is created even on failure, but in that case the activity
					// finishes instead of drawing it.
					feedBackQuestions=new ArrayList<FeedbackQuestion>();
					if(e==null){
						if(!objects.isEmpty()){
							for(int i=0; i < objects.size(); i++){
								FeedbackQuestion q=new FeedbackQuestion();
								q.setQuestion((objects.get(i)).getString("feedbackQuestion"));
								int questionType=(objects.get(i)).getInt("questionType");
								Log.e("-------question type------------", String.valueOf(questionType));
								q.setQuestionType(String.valueOf(questionType));
								// Type 1 questions come with a fixed list of answers to choose from
								if((objects.get(i)).getInt("questionType")==1){
									ArrayList<String> answers=new ArrayList<String>();	
									JSONArray answerArray=(objects.get(i)).getJSONArray("feedbackAnswers");
									for(int k=0; k<answerArray.length();k++){
										// An entry that cannot be read as a string is skipped, so
										// the choice list can end up shorter than the stored
										// array.
										try {
											answers.add(answerArray.getString(k));
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
									}	
									q.setAnswers(answers);
								}

								feedBackQuestions.add(q);
							}
							// Drawing happens only here on the first screen, because the question
							// text and choices come from this list.
							setQuestionsAndAnswers(feedBackQuestions);
						}else{
							Toast.makeText(getBaseContext(), "Sorry, not available. Please check back later", Toast.LENGTH_LONG).show();
							finish();
						}

					}else{
						Toast.makeText(getBaseContext(), "Sorry, some error occured. Please try later", Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});
		}else{
			setQuestionsAndAnswers(feedBackQuestions);
		}
		next_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type 1 answers are already stored by the answer buttons; other types take their
				// answer from the text box here.
				String answer=null;
				if(!feedBackQuestions.get(index).getQuestionType().equals("1")){

					if(answer_edit.getText().length()>0){
						answer=answer_edit.getText().toString();
						if(feedBackQuestions.get(index).getQuestionType().equals("3")){				
							reviewFlag=true;
						}
					}
					// A type 3 answer is optional: empty text becomes an empty string, which
					// passes the null check below, while an empty type 2 answer stays null and is
					// rejected.
					if(feedBackQuestions.get(index).getQuestionType().equals("3") && answer==null)
						answer="";
					feedBackQuestions.get(index).setSelectedAnswer(answer);
				}
				// Only a non-null answer lets the user move on; a type 1 question with no button
				// tapped falls through to the select-an-answer message.
				if(feedBackQuestions.get(index).getSelectedAnswer()!=null){
					if(index!=feedBackQuestions.size()-1){
						// Open the next question in a new instance of this activity
						Bundle i=new Bundle();
						i.putSerializable("feedbackQuestions", feedBackQuestions);	
						// index is raised on this screen before the next one starts, so
						// onActivityResult must undo it if the user comes back here.
						index=index+1;
						i.putInt("index", index);
						i.putString("sampleName", sampleName);
						i.putString("sampleFeedbackPoints", sampleFeedbackPoints);
						i.putString("sampleImage", sampleImage);
						i.putString("sampleRequestedAt", sampleRequestedAt);
						i.putBoolean("reviewFlag", reviewFlag);
						// This screen's own intent gets the new extras and is started again, so
						// each question reuses the same target.
						getIntent().replaceExtras(i);

						startActivityForResult(getIntent(),1);
					}else{
						// On the last question, nothing is saved until every answer along the
						// chain has passed the check above.
						saveToParse(feedBackQuestions);
					}
				}
				else if(feedBackQuestions.get(index).getQuestionType().equals("2")){
					Toast.makeText(getBaseContext(), "Please enter your answer", Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(getBaseContext(), "Please select an answer", Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// In this class RESULT_OK is set only after a successful submit, so each screen in the
		// chain finishes and hands the result back in turn.
		if(resultCode==Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			finish();
		}else{
			// Any other result means the next screen was left early, so the index raised before
			// starting it is restored.
			index = index-1;
			Log.e("--------index----------onactivity result", String.valueOf(index));
		}
	}

	/**
	 * Looks up the user's claim row for this sample by email and sample name. It appends every
	 * question and chosen answer to that row's feedbackQuestion and feedbackAnswer arrays in
	 * matching order and marks the row submitted. Only after that save succeeds does it call
	 * addPoints. The parameter hides the field of the same name but receives that same list.
	 */
	protected void saveToParse(final ArrayList<FeedbackQuestion> feedBackQuestions) {
		pg = ProgressDialog.show(FeedBack.this, "", "Loading...", true,true);
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		ParseQuery<ParseObject> query=new ParseQuery<ParseObject>("ProdSamplesClaimed");
		query.whereEqualTo("userEmail", prefs.getString("userid", ""));
		query.whereEqualTo("sampleName", sampleName);
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(final List<ParseObject> objects, ParseException e) {

				if(e==null){
					if ( pg.isShowing() ) pg.dismiss();
					// Only the first matching claim row is updated; with none, the dialog is
					// closed and nothing else happens.
					if(!objects.isEmpty()){
						ArrayList<String> questions = new ArrayList<String>();
						ArrayList<String> answers = new ArrayList<String>();
						for(int i = 0; i < feedBackQuestions.size();i++){
							questions.add(feedBackQuestions.get(i).getQuestion());
							answers.add(feedBackQuestions.get(i).getSelectedAnswer());
						}
						// addAll appends to the existing arrays rather than replacing them.
						objects.get(0).addAll("feedbackQuestion", questions);
						objects.get(0).addAll("feedbackAnswer", answers);
						partNumber=objects.get(0).getString("partNumber");
						objects.get(0).put("feedbackSubmitted", true);
						// The dialog is shown again to cover the save, which saveEventually may
						// hold back until the device is online.
						pg.show();
						objects.get(0).saveEventually(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if ( pg.isShowing() ) pg.dismiss();
								if(e==null){
									addPoints();
								}else
									Toast.makeText(getBaseContext(), "Sorry, some error occured. Please try later", Toast.LENGTH_LONG).show();
							}
						});
					}


				}else{
					if ( pg.isShowing() ) pg.dismiss();
					Toast.makeText(getBaseContext(), "Sorry, some error occured. Please try later", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public void showOkMessage(){
		AlertDialog.Builder b = new AlertDialog.Builder(FeedBack.this);  
		b.setTitle("Thank You");
		b.setMessage("Thank you for testing the product and providing feedback. We value your input.");
		b.setCancelable(false);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener(){						 
			public void onClick(DialogInterface dialog, int which){
				setResult(Activity.RESULT_OK);
				finish();
			}   
		});
		AlertDialog d = b.create();
		d.show();
	}

	/**
	 * Caps the award against ProductInfo.MAXPOINTS, then saves everything in one batch. The batch
	 * holds an increment of PointsEarned on the user's UserMaster row plus a ScannedProducts entry
	 * for the feedback points, and a second increment and entry for the review bonus when it
	 * applies. The local total is updated only after the batch succeeds.
	 */
	private void addPoints() {
		// Keep the user's total at no more than 9000 points
		int pointsLost=calculatePointsLost();
		// With M as ProductInfo.MAXPOINTS, earned M-30, feedback 20 and bonus 50, the excess is
		// 40; earned plus feedback is M-10, within the cap, so the bonus drops to 10 and the total
		// lands on M. If earned plus feedback alone passes M, feedback is cut to the room left and
		// the bonus to 0.
		if(pointsLost>0){
			if(Integer.valueOf(sampleFeedbackPoints)+Integer.valueOf(pointsEarned)>ProductInfo.MAXPOINTS){
				sampleFeedbackPoints=String.valueOf(ProductInfo.MAXPOINTS-Integer.valueOf(pointsEarned));
				reviewBonusPoints="0";
			}else if(Integer.valueOf(reviewBonusPoints)+Integer.valueOf(sampleFeedbackPoints)+Integer.valueOf(pointsEarned)>ProductInfo.MAXPOINTS){
				reviewBonusPoints=String.valueOf(Integer.valueOf(reviewBonusPoints)-pointsLost);
			}
		}
		Log.e("-------points earned-------------", pointsEarned);
		Log.e("-------sample feedback points-------------", sampleFeedbackPoints);
		Log.e("-------review bonus points-------------", reviewBonusPoints);
		ArrayList<ParseObject> parseObjects=new ArrayList<ParseObject>();
        ParseObject userMaster1=new ParseObject("UserMaster");
        // Setting only the object id points the save at the existing user row, so the increment is
        // applied there instead of creating a new row.
        userMaster1.setObjectId(userObjectId);
        userMaster1.increment("PointsEarned",Integer.valueOf(sampleFeedbackPoints));
        ParseObject scanned1=new ParseObject("ScannedProducts");
        scanned1.put("CouponName", "Product Sample Feedback Bonus (Part # "+ partNumber  +")");
        scanned1.put("CouponPoints",sampleFeedbackPoints);
		scanned1.put("Email", userid);
		scanned1.put("Flag", 3);
		parseObjects.add(userMaster1);
		parseObjects.add(scanned1);
		// The bonus is paid only when a type 3 answer had text and the capped bonus is still above
		// zero.
		if(reviewFlag && Integer.valueOf(reviewBonusPoints)>0){
			ParseObject userMaster2=new ParseObject("UserMaster");
			userMaster2.setObjectId(userObjectId);
			userMaster2.increment("PointsEarned",Integer.valueOf(reviewBonusPoints));
			ParseObject scanned2=new ParseObject("ScannedProducts");
			scanned2.put("CouponName", "Product Sample Review Bonus (Part # "+ partNumber + ")");
			scanned2.put("CouponPoints",reviewBonusPoints);
			scanned2.put("Email", userid);
			scanned2.put("Flag", 3);
			parseObjects.add(scanned2);
			parseObjects.add(userMaster2);
		}
		ParseObject.saveAllInBackground(parseObjects, new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					// The stored total repeats the same sums just saved, and it is written only on
					// success, so a failed save leaves it unchanged.
					int points = Integer.valueOf(pointsEarned) + Integer.valueOf(sampleFeedbackPoints);
					if (reviewFlag && Integer.valueOf(reviewBonusPoints) > 0) points += Integer.valueOf(reviewBonusPoints);
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("Points", String.valueOf(points));
					ed.commit();
					showOkMessage();
				}else
					Toast.makeText(getBaseContext(), "Sorry, some error occured. Please try later", Toast.LENGTH_LONG).show();
			}
		});

	}

	/**
	 * Returns how far earned, feedback and bonus points together exceed ProductInfo.MAXPOINTS, or
	 * 0 when they do not; the bonus is counted whether or not reviewFlag is set, and all three
	 * strings must parse as integers.
	 */
	public int calculatePointsLost(){
		int pointsLost=0;
		if(Integer.valueOf(pointsEarned)+Integer.valueOf(sampleFeedbackPoints)+Integer.valueOf(reviewBonusPoints)>ProductInfo.MAXPOINTS){
			pointsLost=(Integer.valueOf(pointsEarned)+Integer.valueOf(sampleFeedbackPoints)+Integer.valueOf(reviewBonusPoints))-ProductInfo.MAXPOINTS;
		}
		return pointsLost;
	}

	/**
	 * Shows the question at index and builds its answer area: one button per choice for type 1, or
	 * a single text box for any other type. The button listeners write into the list passed in and
	 * use the copied questionIndex, so each answer goes to the question this screen shows.
	 */
	protected void setQuestionsAndAnswers(final ArrayList<FeedbackQuestion> feedBackQuestions) {
		feedback_question.setText(feedBackQuestions.get(index).getQuestion());
		final int questionIndex=index;
		if(feedBackQuestions.get(index).getQuestionType().equals("1")){
			final ArrayList<String> answers=feedBackQuestions.get(index).getAnswers();
			for(int k=0; k < answers.size(); k++){
				final int answerIndex=k;
				View answerView = inflater.inflate(R.layout.answer_view, null);
				Button answerButton=(Button)answerView.findViewById(R.id.answer_button);
				answerButton.setText(answers.get(k));
				answerButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setButtonSelected(v);
						feedBackQuestions.get(questionIndex).setSelectedAnswer(answers.get(answerIndex));

					}
				});
				answer_layout.addView(answerView);
			}
		}else{
			View answerView = inflater.inflate(R.layout.answer_view_edit, null);
			answer_edit=(EditText)answerView.findViewById(R.id.answer_edit);
			answer_edit.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

			});
			answer_layout.addView(answerView);
		}
	}

	/**
	 * Highlights the tapped answer and returns the previously highlighted one to its normal look,
	 * so one choice at a time appears selected; tapping the same button again leaves it
	 * highlighted.
	 */
	protected void setButtonSelected(View v) {
		Button b=(Button)v;	
		b.setBackgroundResource(R.drawable.rounded_rectangle_green);
		b.setTextColor(Color.WHITE);
		if(previousButton!= null && !previousButton.equals(b)){
			previousButton.setBackgroundResource(R.drawable.title_btn);
			previousButton.setTextColor(Color.DKGRAY);
		}
		previousButton=b;
	}
}
