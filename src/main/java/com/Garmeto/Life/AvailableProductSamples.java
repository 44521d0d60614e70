/*
 * Lists the product-sample categories available in the user's country and opens a detail screen
 * for the category the user taps. On every resume it queries the ProdSamples class for unexpired
 * samples whose country array holds the stored country. It groups those samples by category, with
 * a count and an image for each, and binds them to the list through SampleAdapter. A tap rebuilds
 * SampleObject entries for that category from the cached query results and queries
 * ProdSamplesClaimed for the user's claims on those part numbers. It marks the matching entries as
 * claimed and passes the list to AvailableProductSamplesInnerLevel.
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
import android.util.Log;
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
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class AvailableProductSamples extends Activity {
	
	private SharedPreferences prefs;
	/**
	 * Raw results of the last successful, non-empty samples query; the click handler reads from
	 * it. An empty or failed later query leaves the old value in place.
	 */
	private List<ParseObject>sampleParseObjects;
	private ArrayList<String>images;
	private ArrayList<String>categories;
	private ArrayList<String>names;
	private ArrayList<String> points;
	private ArrayList<String> expiry;
	/**
	 * Distinct categories in first-seen order; a list position is an index into this list, because
	 * the adapter is built from it.
	 */
	private ArrayList<String>sortedCategories;
	/**
	 * Recreated on each tap and filled by the click handler, then updated in place by the
	 * getClaimedSamples callback before being sent on.
	 */
	private ArrayList<SampleObject>sampleObjects;
	private ArrayList<String>partNumbers;
	private String country;
	private String userEmail;
	private ListView list;
	private ProgressDialog dialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.samples);
		list=(ListView)findViewById(R.id.samples_list);
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		userEmail=prefs.getString("userid", null);
		country=prefs.getString("Country", null);
		// The intro opens whenever the flag is still false; nothing in this class sets it.
		boolean introShown=prefs.getBoolean("IntroShown", false);
		Log.e("-------intro shown-----------", String.valueOf(introShown));
		if(!introShown)
		{
			Intent i=new Intent(AvailableProductSamples.this,ProductSampleIntro.class);
			startActivity(i);	
		}
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String sampleCategory=sortedCategories.get(position);
				ArrayList<String>parts=new ArrayList<String>();
				sampleObjects = new ArrayList<SampleObject>();
				Calendar nowDate = Calendar.getInstance();
				Calendar futureDate = Calendar.getInstance();
				// Milliseconds per day: 24 × 60 × 60 × 1000 = 86,400,000.
				long oneDay = 24 * 60 * 60 * 1000;
				for(int i=0;i<sampleParseObjects.size();i++)
				{
					if(sampleCategory.equals(sampleParseObjects.get(i).getString("sampleCategory")))
					{
						parts.add(sampleParseObjects.get(i).getString("partNumber"));
						// One Calendar is reused for every matching sample, with its time reset
						// each iteration.
						futureDate.setTime(sampleParseObjects.get(i).getDate("expiryDate"));
						long diffInMS = futureDate.getTimeInMillis() - nowDate.getTimeInMillis();
						// Integer division truncates, so an expiry 36 hours away gives "1" and one
						// 10 hours away gives "0".
						long diffInDays = diffInMS/oneDay;
						SampleObject object=new SampleObject();
						object.setCategory(sampleCategory);
						object.setPartNumber(sampleParseObjects.get(i).getString("partNumber"));
						object.setName(sampleParseObjects.get(i).getString("sampleName"));
						object.setPoints(String.valueOf(sampleParseObjects.get(i).getInt("samplePoints")));
						object.setExpiry(Long.toString(diffInDays));
						object.setDetailsUrl(sampleParseObjects.get(i).getString("sampleDetailsURL"));
						object.setSampleFeedbackPoints(String.valueOf(sampleParseObjects.get(i).getInt("sampleFeedbackPoints")));
						// Without a category image file, the sample's image is left unset.
						if(sampleParseObjects.get(i).get("sampleCategoryImg")!=null)
						{
							object.setImage(((ParseFile) sampleParseObjects.get(i).get("sampleCategoryImg")).getUrl());
						}
						sampleObjects.add(object);
					}
				}
				// Only the part numbers of the tapped category are passed, so the claims query is
				// limited to them.
				getClaimedSamples(parts);
			}
		});
	}
	@Override
	public void onBackPressed()
	{
		// The dialog is built on the parent activity; answering Yes hands the back press to that
		// parent instead of finishing this activity.
		AlertDialog.Builder builder=new AlertDialog.Builder(getParent());
		builder.setTitle("Quit");
		builder.setMessage("Are you sure you want to quit ?");
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				getParent().onBackPressed();
			}
		});
		
		AlertDialog myAlertDialog=builder.create();
		myAlertDialog.show();
	}
	
	protected void getClaimedSamples(ArrayList<String> partNumbers) {
		// The dialog is cancelable, so the callback cancels it only if the user has not already
		// dismissed it.
		final ProgressDialog pg=ProgressDialog.show(getParent(), "", "Loading...",true,true);
		ParseQuery query = new ParseQuery("ProdSamplesClaimed");
		query.whereEqualTo("userEmail", userEmail);
		// Both conditions apply together: only this user's claims on the tapped category's parts
		// are returned.
		query.whereContainedIn("partNumber", partNumbers);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			public void done(List<ParseObject> objects, ParseException e) {
			  if(pg.isShowing())
			  {
				pg.cancel();  
			  }
			  if(e==null)
			  {
				  if(!objects.isEmpty())
				  {
					  // Each claim is compared with every sample entry; claims without a
					  // partNumber are skipped, and duplicate claims just mark the same entry
					  // again.
					  for(int i=0;i<objects.size();i++)					  
					  {
						  for(int j=0;j<sampleObjects.size();j++)
						  {
							  if(objects.get(i).get("partNumber")!=null && objects.get(i).getString("partNumber").equals(sampleObjects.get(j).getPartNumber()))
							  {
								  sampleObjects.get(j).setClaimed();
							  }
						  }
					  }
				  }
				  // Reached on any successful query, including one with no claims, in which case
				  // no entry is marked claimed.
				  Intent i=new Intent(AvailableProductSamples.this,AvailableProductSamplesInnerLevel.class);		  
				  Bundle args=new Bundle();
				  args.putSerializable("sampleObjects",  sampleObjects);
				  i.putExtra("extras", args);
				  startActivity(i);
			  }  
			  else
			  {
				  // On a query error the detail screen is not opened.
				  Toast.makeText(getBaseContext(), "Sorry, some error occured. Please try later",Toast.LENGTH_LONG).show();
			  }
			}
		});
	}
	
	
	public void onResume()
	{
		  super.onResume();
		  // A new loading dialog is shown on each resume and stored in the field the callback
		  // dismisses.
		  dialog=ProgressDialog.show(getParent(), "", "Loading...", true, true);
		  
		  Calendar now=Calendar.getInstance();
		  // The country is read again on every resume, so a changed preference applies to the next
		  // query.
		  country=prefs.getString("Country", null);
		  ParseQuery samples=new ParseQuery("ProdSamples");
		  // A one-element list; whereContainedIn matches samples whose countryNameArr array holds
		  // that country.
		  samples.whereContainedIn("countryNameArr", Arrays.asList(country));
		  // Keeps only samples whose expiry is now or later.
		  samples.whereGreaterThanOrEqualTo("expiryDate",now.getTime());
		  samples.findInBackground(new FindCallback<ParseObject>() {
			
			public void done(List<ParseObject> objects, ParseException e) {
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
				// These lists are recreated on every callback, so a failed or empty query leaves
				// them empty and takes the else branch below.
				categories=new ArrayList<String>();
				names=new ArrayList<String>();
				expiry=new ArrayList<String>();
				points=new ArrayList<String>();
				images=new ArrayList<String>();
				partNumbers=new ArrayList<String>();
				if(e==null && !objects.isEmpty())
				{
					sampleParseObjects=objects;
					for(int i=0;i<objects.size();i++)
					{
						categories.add(objects.get(i).getString("sampleCategory"));
						names.add(objects.get(i).getString("sampleName"));
						points.add(String.valueOf(objects.get(i).getInt("samplePoints")));
						expiry.add(objects.get(i).getString("expiryDate"));
						
						if(objects.get(i).get("sampleCategoryImg")!=null)
						{
							ParseFile samplecatimg= (ParseFile) objects.get(i).get("sampleCategoryImg");
							images.add(samplecatimg.getUrl());
						}
						else
						{
							// A null entry keeps images aligned by index with categories.
							images.add(null);
						}
						partNumbers.add(objects.get(i).getString("partNumber"));
					}
				}
				if(categories!=null && !categories.isEmpty())
				{
					
					sortedCategories=new ArrayList<String>();
			        ArrayList<String>sortedImages=new ArrayList<String>();
			        ArrayList<Integer>sampleCount=new ArrayList<Integer>();
			        // Groups by category: categories [A, B, A] give sortedCategories [A, B] and
			        // sampleCount [2, 1]. Each category takes the image of its first sample, so if
			        // that sample has no image, the category gets null even when a later sample
			        // has one.
			        for(int i=0;i<categories.size();i++)
			        {
			        	if(!sortedCategories.contains(categories.get(i)))
			        	{
			        		sortedCategories.add(categories.get(i));
			        		sortedImages.add(images.get(i));
			        		sampleCount.add(1);
			        	}
			        	else
			        	{
			        		int index=sortedCategories.indexOf(categories.get(i));
			        		int newCount=sampleCount.get(index);
			        		newCount++;
			        		sampleCount.set(index, newCount);  		
			        	}
			        }
			        if(sortedCategories!=null && !sortedCategories.isEmpty())
			        {
			        	SampleAdapter adapter=new SampleAdapter(AvailableProductSamples.this, sortedCategories, sampleCount, sortedImages);
			        	list.setAdapter(adapter);
			        	((TextView)findViewById(R.id.available_error)).setVisibility(View.GONE);
			        	Log.e("list", "not empty");
			        }
				}
				else
				{
					// Clearing the adapter removes rows left over from an earlier resume before
					// the empty message is shown.
					list.setAdapter(null);
					((TextView)findViewById(R.id.available_error)).setVisibility(View.VISIBLE);
					Log.e("list", "empty");
				}
			}
		});

	}
	/**
	 * One row per category, drawn from three parallel lists that must share the same order and
	 * length.
	 */
	class SampleAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private ArrayList<String> samples;
		private ArrayList<Integer> sampleCounts;
		private ArrayList<String>imageUrls;

		ViewHolder holder;
		public SampleAdapter(Context context,ArrayList<String>samples,ArrayList<Integer>sampleCounts, ArrayList<String>imgUrls) 
		{
			super();
			inflater=LayoutInflater.from(context);
			this.samples=samples;
			this.imageUrls=imgUrls;
			this.sampleCounts=sampleCounts;
		}
		public int getCount() 
		{
			return samples.size();
		}

		public Object getItem(int position) 
		{
			// The item is the position itself; getItemId returns 0 for every row.
			return position;
		}

		public long getItemId(int position) 
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A new row is inflated on every call, and convertView is not reused. The holder field
			// is overwritten each time.
			holder=new ViewHolder();
			convertView=inflater.inflate(R.layout.samples_row, null);
			holder.sampleName=(TextView)convertView.findViewById(R.id.line1);
			holder.points=(TextView)convertView.findViewById(R.id.line2);
			holder.time=(ImageView)convertView.findViewById(R.id.line4);
			holder.categoryImage=(ImageView)convertView.findViewById(R.id.sample_image_row);
			holder.dollarImage=(ImageView)convertView.findViewById(R.id.sample_points_icon);
			holder.line3=(LinearLayout)convertView.findViewById(R.id.layout_line3);
			holder.feedbacktext=(TextView)convertView.findViewById(R.id.sample_feedback_text);
			// Only the name line, the count line and the category image stay visible in this list.
			holder.dollarImage.setVisibility(View.GONE);
			holder.line3.setVisibility(View.GONE);
			holder.time.setVisibility(View.GONE);
			holder.feedbacktext.setVisibility(View.GONE);
			holder.sampleName.setText(samples.get(position));
			
			// Picks the singular or plural form: a count of 1 gives "1 product available for
			// sampling", and 3 gives "3 products available for sampling".
			if(sampleCounts.get(position)==1)
			{
				holder.points.setText(String.valueOf(sampleCounts.get(position))+" product available for sampling");
			}
			else
			{
				holder.points.setText(String.valueOf(sampleCounts.get(position))+" products available for sampling");
			}
			// Picasso shows the placeholder while loading; a null URL (a category without an
			// image) leaves the placeholder in place.
			Picasso.with(AvailableProductSamples.this).load(imageUrls.get(position)).placeholder(getResources().getDrawable(R.drawable.productplaceholder)).into(holder.categoryImage);
			return convertView;
		}
	}
	/**
	 * Holds the view references of one inflated samples_row.
	 */
	static class ViewHolder
	{
		TextView sampleName;
		TextView points;
		ImageView time;
		ImageView categoryImage;
		ImageView dollarImage;
		TextView feedbacktext;
		LinearLayout line3;
	
	}
}
