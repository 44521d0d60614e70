/*
 * Shows one message from a list passed in the intent extras and lets the user swipe left and right
 * through that list. Parallel lists of senders, timestamps, texts and object ids share the index
 * field, and each swipe moves index, refreshes the text and loads the image for the new position,
 * from ImageCache when present or else from a ParseFile in Messages.images. Each message reached
 * by swiping is added to the static readIndices set. Deleting returns RESULT_OK with the current
 * index, and a message containing "Register Instrument" gets a link to the instruments screen.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MessageDetails extends Activity {

	private TextView from;
	private TextView message;
	private TextView time;
	private String msg;
	private String fr;
	private ImageView delete;
	private ImageView msgImage;
	private String timeStamp;
	
	private RelativeLayout msg_details_base;
	private ScrollView msg_scroll_view;
	private Animation leftSwipe;
	private Animation rightSwipe;	
	/**
	 * Parallel to msgsTimeStamps, messages and objectIds; swipes check bounds against messages
	 * alone, then read every list at the same index, so all must be at least as long.
	 */
	private ArrayList<String> msgsFrom;
	private ArrayList<String> msgsTimeStamps;
	private ArrayList<String> messages;
	private ArrayList<String> objectIds;
	private Intent intent;
	private int index;

	/**
	 * Public and static, so it outlives this activity; onCreate clears it, and only swipes add to
	 * it, so the message shown on opening is not recorded.
	 */
	public static Set<Integer> readIndices = new HashSet<Integer> (); 
	private Animation leftSwipeEdge;
	private Animation rightSwipeEdge;
	
	private ImageCache imgCache;

	private static final String REGISTER_INSTRUMENT = "Register Instrument";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_details);
		
		/* Clearing read indices in list */
		readIndices.clear();
		
		from = (TextView) findViewById(R.id.from);
		message = (TextView) findViewById(R.id.message);
		delete = (ImageView) findViewById(R.id.delete);
		msgImage = (ImageView) findViewById(R.id.msg_image);

		time = (TextView) findViewById(R.id.timestamp);

		leftSwipe = AnimationUtils.loadAnimation(this, R.anim.left_swipe);
		rightSwipe = AnimationUtils.loadAnimation(this, R.anim.right_swipe);
		leftSwipeEdge = AnimationUtils.loadAnimation(this, R.anim.left_swipe_edge);
		rightSwipeEdge = AnimationUtils.loadAnimation(this, R.anim.right_swipe_edge);
		
		msg_details_base = (RelativeLayout)findViewById(R.id.msg_details_base);
		msg_scroll_view = (ScrollView)findViewById(R.id.msg_scroll_layout);
		try {
			// Listeners go on both the base layout and the message text, so a swipe over the text
			// also changes message.
			msg_details_base.setOnTouchListener(new OnSwipeTouchListener(){
				@Override
				public void onSwipeLeft() {
					onLeftSwipe();
				}

				@Override
				public void onSwipeRight() {
					onRightSwipe();
				}
	
				@Override
				public void onSwipeTop() {
				}
	
				@Override
				public void onSwipeBottom() {				
				}
			});
			
			message.setOnTouchListener(new OnSwipeTouchListener(){
				@Override
				public void onSwipeLeft() {
					onLeftSwipe();
				}

				@Override
				public void onSwipeRight() {
					onRightSwipe();
				}
			});
		}catch(Exception e){
		}

		Bundle extras = getIntent().getExtras();
		imgCache = new ImageCache();
		
		intent = getIntent();
		if (extras != null) {
			fr = extras.getString("from");
			msg = extras.getString("message");
			
			Log.d("MEssageGet", msg+" h");
			
			timeStamp = extras.getString("time");
			msgsFrom = extras.getStringArrayList("msgsfrom");
			msgsTimeStamps = extras.getStringArrayList("timestamps");
			messages = extras.getStringArrayList("messages");
			objectIds = extras.getStringArrayList("objectIds");
			// getInt returns 0 when the key is absent.
			index = extras.getInt("index");
			
			from.setText(fr);		
			filterInstrumentRegMessage(msg);
			time.setText(timeStamp);
		}
		
		// Also runs without extras; then objectIds is null and the catch in getImage hides the
		// image.
		getImage();
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(MessageDetails.this, R.anim.click));
				// The int is boxed to Integer for Set.remove, dropping this index before the
				// delete result is returned.
				readIndices.remove(index);
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("delete", true);
				resultIntent.putExtra("deleteIndex", index);
				resultIntent.putExtra("tabindex", 2);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});
		
		
	}
	
	/**
	 * Messages containing the phrase are set as plain text with a clickable span, so HTML tags in
	 * them are not interpreted; all others go through Html.fromHtml and their links respond to
	 * taps.
	 */
	protected void filterInstrumentRegMessage(String text) {
		if(text .contains(REGISTER_INSTRUMENT))
		{
			makeLinkClickable(text, message);
		}else
		{
			message.setMovementMethod(LinkMovementMethod.getInstance());
		    message.setText(Html.fromHtml(text));
		}
		
	}
	
	/**
	 * The span opens MyAccountTab with the extra to=instruments and finishes this screen.
	 */
	protected void makeLinkClickable(String messageString, TextView textView) {
		SpannableString spannableString = new SpannableString(messageString);
		ClickableSpan clickableSpan = new ClickableSpan() {
		    @Override
		    public void onClick(View widget) {
		    	
		    	Intent intent = new Intent(MessageDetails.this,MyAccountTab.class);
		    	intent.putExtra("to", "instruments");
				startActivity(intent);
				finish();


		    }
		};
		// Only the first occurrence is linked; for "Please Register Instrument now" the span
		// covers 7 to 26, since the phrase is 19 characters long.
		spannableString.setSpan(clickableSpan, messageString.indexOf(REGISTER_INSTRUMENT), messageString.indexOf(REGISTER_INSTRUMENT)+REGISTER_INSTRUMENT.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), messageString.indexOf(REGISTER_INSTRUMENT), messageString.indexOf(REGISTER_INSTRUMENT)+REGISTER_INSTRUMENT.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		textView.setText(spannableString);
		// LinkMovementMethod delivers taps to the ClickableSpan; without it the blue text would
		// not respond.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * index is advanced first and then tested; past the last message it is stepped back and the
	 * edge animation plays. With three messages and index 2, it becomes 3, fails 3 < 3 and returns
	 * to 2.
	 */
	protected void onLeftSwipe() {
		index++;
		if(index < messages.size()){
			msg_details_base.startAnimation(leftSwipe);
			// A placeholder goes in first so the previous message's image does not stay visible
			// while a download runs.
			msgImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_camera));
			getImage();
			getImage();
			msg = messages.get(index);
			fr = msgsFrom.get(index);
			
			from.setText(fr);		
			message.setLinksClickable(true);
			message.setMovementMethod(LinkMovementMethod.getInstance());
			
			Log.d("MEssageGet", msg+" h");
			
			filterInstrumentRegMessage(msg);
			time.setText(msgsTimeStamps.get(index));
			
			/*Adding read messages index*/
			readIndices.add(index);
			Log.e("read indices", String.valueOf(readIndices.size()));
		} else{
			index--;
			msg_details_base.startAnimation(leftSwipeEdge);						
		}
	}

	
	/**
	 * Both bounds are checked here; from index 0 it becomes -1, is restored to 0 and the edge
	 * animation plays.
	 */
	protected void onRightSwipe() {
		index--;
		if(index < 0 || index >= messages.size()){
			index++;
			msg_details_base.startAnimation(rightSwipeEdge);
		}else{
			msg_details_base.startAnimation(rightSwipe);		
			msgImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_camera));
			getImage();
			msg = messages.get(index);
			fr = msgsFrom.get(index);
			
			from.setText(fr);				
			message.setLinksClickable(true);
			message.setMovementMethod(LinkMovementMethod.getInstance());
			
			Log.d("MEssageGet", msg+" h");
			
			filterInstrumentRegMessage(msg);
			time.setText(msgsTimeStamps.get(index));
			
			/*Adding read messages index*/
			readIndices.add(index);
			Log.e("read indices", String.valueOf(readIndices.size()));
		}
	}

	
	/**
	 * Uses the cached bitmap for the current objectId when there is one and otherwise starts a
	 * download; any exception, such as a null list or an out-of-range index, hides the image.
	 */
	protected void getImage() {

		try {
			Bitmap image = imgCache.getBitmapFromMemCache(objectIds.get(index));
			if (image == null)
				getImageFromParse();
			else {
				msgImage.setVisibility(View.VISIBLE);
				msgImage.setImageBitmap(image);
			}
		} catch (Exception e) {

			msgImage.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the ParseFile at the current index in Messages.images; with no file the image is
	 * hidden, otherwise the view stays visible while the data downloads.
	 */
	private void getImageFromParse() {

		ParseFile file = null;
		if (Messages.images.get(index) != null) {
			file = Messages.images.get(index);
			Log.e("--------file index-----", String.valueOf(index));
		}

		if (file != null) {

			msgImage.setVisibility(View.VISIBLE);
			Log.e("downloading...", "");

			// The download keeps its own index, since a swipe may move on before it finishes.
			final int position = index;
			file.getDataInBackground(new GetDataCallback() {

				@Override
				public void done(byte[] data, ParseException e) {
					Log.e("download...", "-----finish----------");

					if (e == null) {
						if (data.length > 0) {

							try {
								BitmapFactory.Options options = new BitmapFactory.Options();
								// Reads the bounds first, then downsamples toward a 150x150 target
								// to keep the decoded bitmap small.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeByteArray(data, 0, data.length, options);
								options.inSampleSize = RegisterPage3
										.calculateInSampleSize(options, 150,
												150);
								options.inJustDecodeBounds = false;
								Bitmap photo = BitmapFactory.decodeByteArray(
										data, 0, data.length, options);
								// Shown only if the user is still on the message it was fetched
								// for, but cached under that message's objectId either way, so
								// returning to it hits the cache.
								if (position == index)
									msgImage.setImageBitmap(photo);
								imgCache.addBitmapToMemoryCache(objectIds.get(position), photo);
							} catch (Exception e1) {

								e1.printStackTrace();
							}

						} else {
							msgImage.setVisibility(View.GONE);
						}
					} else {
						msgImage.setVisibility(View.GONE);
						e.printStackTrace();
					}
				}
			});

		} else {
			msgImage.setVisibility(View.GONE);
			Log.e("------file---------", "----is null---------");
		}
	}

}
