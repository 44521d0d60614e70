/*
 * Lists the instruments linked to the saved user id, read from the Parse "UserInstruments" class
 * where that id is the PrimaryOwner or appears in Users. Each load, started from onResume, clears
 * five parallel lists and fills them one row per named result. CustomAdapter reads those very list
 * objects, so index i in every list describes row i. A second query on "Instruments" swaps the "-"
 * image entries for file URLs by matching names. The load also picks one row as the service point
 * instrument, writes its fields to shared preferences, and wires the register button to open
 * InstrumentAdd with request code 1.
 */
package com.Garmeto.Life;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Garmeto.utils.Debug;
import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class Instrument extends ListActivity {

	private ListView listView;
	private TextView registerInstrument;
    /**
     * Built over the activity's own lists: clearing or adding to them and then calling
     * notifyDataSetChanged is how the screen updates.
     */
    public static CustomAdapter adapter;
    /**
     * Parallel lists, where position i of each belongs to the same row; serialNumbers uses
     * "NoSerial" and primaryOwners "(empty)" as fillers, and imageUrl starts each row at "-".
     */
    ArrayList<String> instrumentNames = new ArrayList<String>();
    ArrayList<String> serialNumbers = new ArrayList<String>() ;
    ArrayList<String> emails = new ArrayList<String>();
    ArrayList<String> imageUrl = new ArrayList<String>();
    ArrayList<String> primaryOwners = new ArrayList<String>();
    ArrayList<Boolean> enabledForServicePointsArray = new ArrayList<Boolean>();
    private ProgressBar progressBar;   
    /**
     * Index into the query result of the last row the user owns; it is not reset between loads,
     * and it differs from the list row once nameless rows have been skipped.
     */
    protected int primaryPosition = -1;
    static int i=0;
	private String servicePointInstrumentSerial;
	protected String servicePointInstrumentObjectId;
	SharedPreferences prefs;
	private String userID;
	protected String servicePointInstrument;
	protected boolean enabledForServicePoints;
	protected String servicePoints;
	/**
	 * The query of the newest load; callbacks from older loads compare against it and drop their
	 * results.
	 */
	private ParseQuery<ParseObject> currentQuery;
	 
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
		((TextView)findViewById(R.id.inserrortext)).setVisibility(View.GONE);
		getDataFromParse();
		
		
	}
	@Override
	public void onBackPressed() 
	{
		// Handed to the embedding parent activity, so back is handled there instead of by this
		// child.
		getParent().onBackPressed();
	}
    	
        
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.instrument);
		 progressBar=(ProgressBar)findViewById(R.id.progressBar1);
         registerInstrument = (TextView) findViewById(R.id.reg_instrument);
         listView = getListView();
         listView.setClickable(false);
		  // The adapter keeps the same ArrayList objects as these fields, not copies.
		  adapter = new CustomAdapter(this,instrumentNames,serialNumbers,imageUrl,primaryOwners,enabledForServicePointsArray);
           listView.setAdapter(adapter);           
          
          prefs  = PreferenceManager.getDefaultSharedPreferences(this);  
          userID = prefs.getString("userid",null);
	}
    
    
    /**
     * Looks up images for the names collected so far and writes each found file URL into the
     * matching rows.
     */
    private void getInstrumentImageUrls()
    {
    	ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Instruments");
    	// Matches by instrument name. Each result with an image updates every row with that name.
    	query.whereContainedIn("name", instrumentNames);
    	 query.findInBackground(new FindCallback<ParseObject>() {
         public void done(List<ParseObject> instruments, com.parse.ParseException e) {
         // On an error or when nothing matches, the entries stay as they are.
         if (e == null && !instruments.isEmpty()) 
            {
        	 		int i;
        	 		for (ParseObject o : instruments) 
					    {
			        	 for (i = 0; i < instrumentNames.size(); i++)
			        	 if (instrumentNames.get(i).equals(o.getString("name")) && o.get("image") != null) {
        	    	   // Removing and then re-adding at i replaces the entry in place, which keeps
        	    	   // imageUrl aligned with instrumentNames.
        	    	   if(!imageUrl.isEmpty())
        	    	    imageUrl.remove(i);
        	    	   
        	    	   imageUrl.add(i, ((ParseFile) o.get("image")).getUrl());
			        	 }
					    }
        	 		adapter.notifyDataSetChanged();
         	} 
         }
    }); 
    	 
    	 
    }
    
        
private void getDataFromParse()
	{
    	// The lists are emptied up front; rows reappear as the callback adds them.
    	progressBar.setVisibility(View.VISIBLE);
    	instrumentNames.clear();
		serialNumbers.clear();
		emails.clear();
		imageUrl.clear();
		primaryOwners.clear();
		enabledForServicePointsArray.clear();
		// Instruments where the user is either a listed user or the primary owner
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("UserInstruments");
		query.whereEqualTo("PrimaryOwner", userID);
		ParseQuery<ParseObject> query2 = new ParseQuery<ParseObject>("UserInstruments");
		query2.whereEqualTo("Users", userID);
		
		List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(query2);
		queries.add(query);
		
		// A row qualifies when either condition holds.
		ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
		currentQuery = mainQuery;
		
	    mainQuery.findInBackground(new FindCallback<ParseObject>() {
	        public void done(List<ParseObject> result, com.parse.ParseException e) {
	        if (mainQuery != currentQuery)
	        	return;
	        progressBar.setVisibility(View.INVISIBLE);	
	       
	        	if (e == null && !result.isEmpty()) 
	        		{    
	        			Debug.showLog("Result not empty");
	        			for (int i = 0;i<result.size();i++) 
		        		{
		        			String insName = result.get(i).getString("InstrumentName");
		        			String insSerial = result.get(i).getString("SerialNumber");
		        			// Owned rows take priority, and with several owned rows the last one
		        			// wins, because each overwrites the fields.
		        			if(result.get(i).getString("PrimaryOwner") != null && result.get(i).getString("PrimaryOwner").equalsIgnoreCase(userID))
		        			{
		        				primaryPosition = i;   
		    					servicePointInstrumentObjectId = result.get(i).getObjectId();
		    					servicePointInstrument = result.get(i).getString("InstrumentName");
		    					enabledForServicePoints = result.get(i).getBoolean("EnabledForServicePoints");
		    					servicePointInstrumentSerial = result.get(i).getString("SerialNumber");
		    					// Stored as text, so 12 becomes "12".
		    					servicePoints = ""+result.get(i).getInt("servicepoints");
		    					
		        			}
		        			else if(result.size()==1 && (insSerial != null && !insSerial.isEmpty()))
		        			{
		        				servicePointInstrumentObjectId = result.get(i).getObjectId();
		    					servicePointInstrument = result.get(i).getString("InstrumentName");
		    					enabledForServicePoints = result.get(i).getBoolean("EnabledForServicePoints");
		    					servicePointInstrumentSerial = result.get(i).getString("SerialNumber");
		    					servicePoints = ""+result.get(i).getInt("servicepoints");
		        			}
		        			// Rows without an instrument name are not listed, and each such row
		        			// shows the error text.
		        			if(insName != null && insName.length() > 0)
		        			{
		        				instrumentNames.add(insName);
		        				serialNumbers.add(insSerial != null ? insSerial : "NoSerial");
		        				imageUrl.add("-");
		        				
		        				enabledForServicePointsArray.add(result.get(i).getBoolean("EnabledForServicePoints"));
		        				primaryOwners.add(result.get(i).getString("PrimaryOwner") != null && !result.get(i).getString("PrimaryOwner").isEmpty() ? result.get(i).getString("PrimaryOwner") : "(empty)");
		        				// Runs once per listed row, each time for the names collected so
		        				// far, so a later callback may rewrite URLs that an earlier one
		        				// set.
		        				getInstrumentImageUrls();
		        				adapter.notifyDataSetChanged();
		        			}
		        			
		        			else 
		        				{	
		        				    Debug.showLog("JSON Array empty or null");
		        					showMessage();
		        				}
		        		}
	        			// Written even when no row qualified, in which case the fields keep the
	        			// values from an earlier load, or null and false on the first load.
	        			SharedPreferences.Editor ed = prefs.edit();
	        			ed.putString("ServicePointInstrumentObjectId", servicePointInstrumentObjectId);
	        			ed.putString("ServicePointInstrument", servicePointInstrument);
	        			ed.putString("ServicePointInstrumentSerial", servicePointInstrumentSerial);
	        			ed.putString("ServicePoints", servicePoints);
	        			ed.putBoolean("EnabledForServicePoints", enabledForServicePoints);
	        			ed.commit();
	        		}
	        	else 
	        		{
	        		Debug.showLog("Parse exception");
	        		 showMessage();
	        		}
	        	 // Attached anew each time a load finishes, whatever its outcome.
	        	 registerInstrument.setOnClickListener(new View.OnClickListener() {	
                       @Override
	 		public void onClick(View v) {
                 HomePage.loginStatus = false;
	 			Intent i = new Intent(Instrument.this,InstrumentAdd.class);
	 			// Passes the names already listed to the add screen.
	 			i.putExtra("instrumentNames", instrumentNames);
	 			startActivityForResult(i,1);
	 			}
	 		});
			}
	        });	
	}
	
	/**
	 * Besides showing the error text, records InstrumentAdded as false in preferences.
	 */
	protected void showMessage() 
    {
		    findViewById(R.id.inserrortext).setVisibility(View.VISIBLE);
            SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("InstrumentAdded", false);
			ed.commit();
	}
	
	/**
	 * True only when there is an active network that is connected or connecting; with no active
	 * network, the result is false.
	 */
	public boolean isOnline() {
	   ConnectivityManager cm =
	       (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	   NetworkInfo netInfo = cm.getActiveNetworkInfo();
	   if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	       return true;
	   }
	   return false;
	} 
	
	/**
	 * Takes an ImageView and a URL string, downloads and decodes the image off the main thread,
	 * then sets it on the view.
	 */
	class LoadImage extends AsyncTask {

		  ImageView img;
		  String imageuri;
		  Bitmap bmp = null;

		  @Override
		  protected Object doInBackground(Object... args) {
		   try {
		    img = (ImageView) args[0];
		    imageuri = (String) args[1];
		    if(img != null)
		    if(imageuri != null)
		    {
		    
		    Log.e("Async Task -----imageuri", imageuri);

		    	URL url = new URL(imageuri);
		    	BitmapFactory.Options options = new BitmapFactory.Options();
		    	options.inSampleSize = RegisterPage3.calculateInSampleSize(options,100,100);
            URLConnection conn=url.openConnection();
            conn.setUseCaches(true);
            bmp = BitmapFactory.decodeStream(conn.getInputStream(),null,options);
		    }
		      } catch (Exception e) {
		    e.printStackTrace();
		    // Any failure, such as a malformed URL or a read error, yields null and leaves the
		    // view as it was.
		    return null;
		      }
		  return bmp;
		  }

		  @Override
		  protected void onPostExecute(Object result) {
		  // Null also results when the view or the URL was null, since nothing is fetched then.
		  if(result != null)
		      {
		         Bitmap b = (Bitmap) result;
		     
		     img.setImageBitmap(b);
		      }
	}
	}
	 
	
	 /**
	  * Reads the activity's parallel lists by position; getCount follows instrumentNames, so the
	  * other lists must be at least as long.
	  */
	 class CustomAdapter extends BaseAdapter {

	        private  LayoutInflater inflater;
	        private ArrayList<String> instrumentNames;
	        private ArrayList<String> serialNumbers;
	        private ArrayList<String> imageUrls;
	        private ArrayList<String> primaryOwners;
	        ViewHolder holder;
	        private ArrayList<Boolean> enabledForServicePoints;
	       
	        CustomAdapter (Context context, ArrayList<String> insNames, ArrayList<String> serialNums, ArrayList<String> imgUrls , ArrayList<String> primaryOwners, ArrayList<Boolean> enabledForServicePoints) {
	            inflater = LayoutInflater.from(context);
	            instrumentNames = insNames;
	            serialNumbers = serialNums;
	            this.imageUrls = imgUrls;
	            this.primaryOwners = primaryOwners;
	            this.enabledForServicePoints = enabledForServicePoints;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            // A new row is inflated on every call and convertView is not reused, so the holder
	            // is set as a tag but never read back here.
	            View v = inflater.inflate(R.layout.instrumentsrow, null);
	            holder = new ViewHolder();
	            holder.instrumentName = (TextView ) v.findViewById(R.id.ins_name);
	            holder.instrumentImage = (ImageView ) v.findViewById(R.id.ins_image);
	            holder.instrumentSerial = (TextView) v.findViewById(R.id.ins_serial);
	            holder.primaryOwner = (TextView) v.findViewById(R.id.primary_ownwer_id_text);
	            
	            v.setTag(holder);
	            holder.instrumentName.setText(instrumentNames.get(position));
	            
	            if(!serialNumbers.get(position).equals("NoSerial"))
	            {
	            	holder.instrumentSerial.setText("Serial Number: "+serialNumbers.get(position));
	            }
	            else 
	            {
	            	holder.instrumentSerial.setText("No Serial Number");
	            }
	            
	            
     	        // An owner equal to the user id in any letter case shows "You", "(empty)" shows a
     	        // blank, and anything else shows the owner string itself.
     	        holder.primaryOwner.setText(primaryOwners.get(position).equalsIgnoreCase(userID) ? "You" : primaryOwners.get(position).equals("(empty)") ? "" : primaryOwners.get(position));
	            
	            // Picasso loads the row's URL into the image view and shows the placeholder
	            // drawable until the image arrives.
	            Picasso.with(Instrument.this)
		     	.load(imageUrls.get(position))
		     	.placeholder(R.drawable.productplaceholder)
		     	.into(holder.instrumentImage);
			        
	            return v;
	        }

	        @Override
	        public int getCount() {
	            return instrumentNames.size();
	        }

	        @Override
	        public Object getItem(int position) {
	            // Returns the position, boxed, as the item; no row object is exposed.
	            return position;
	        }

	        @Override
	        public long getItemId(int position) {
	            return position;
	        }
	        
	        public ArrayList<String> getInstruments()
 			{
 				return instrumentNames;
 			}
	        public ArrayList<String> getSerials()
 			{
 				return serialNumbers;
 			}
	        public ArrayList<String> getImageUrls()
 			{
 				return imageUrls;
 			}
	        public ArrayList<String> getPrimaryOwners()
 			{
 				return primaryOwners;
 			}
	        /**
	         * An unboxed copy with one entry per row, in list order.
	         */
	        public boolean[] getEnabled()
 			{
 				boolean[] isEnabled = new boolean[enabledForServicePoints.size()];
 				for(int i=0;i<isEnabled.length;i++)
 				{
 					isEnabled[i] = enabledForServicePoints.get(i);
 				}
 				return isEnabled;
 			}
	    }
	 
	 /**
	  * References to one row's views, stored as that row's tag.
	  */
	 static class ViewHolder {
		    TextView instrumentName;
		    TextView instrumentSerial;
		    ImageView instrumentImage;
		    TextView primaryOwner;

		   }

}
