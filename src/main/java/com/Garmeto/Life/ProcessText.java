/*
 * Matches the words of the "text" extra against catalogue product names and lists the names that
 * turn up more than once among the matches. onCreate splits the text, fetches up to 1000 catalogue
 * rows, and for every word collects into tmparray each product name whose tokens include that
 * word, remembering each name's points. compareArrayForMultipleInstances then copies names that
 * occur more than once in tmparray into finalArray, once each, and the adapter shows finalArray.
 * The Next button sends the checked names to ProductInfoScan with a quantity of 1 each and their
 * catalogue points.
 */
package com.Garmeto.Life;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ProcessText extends ListActivity{
	static String[] words;
	/**
	 * finalArray holds the names shown in the list; it is static, so onCreate empties it before
	 * each search.
	 */
	static ArrayList<String> finalArray=new ArrayList<String>();
	ArrayList<Drawable> imgitems=new ArrayList<Drawable>();
	private String s;
	private String text;
	private ArrayList<CharSequence> prodnamearray=new ArrayList<CharSequence>();
	 
	/**
	 * Every match found, one entry per word-product hit, so a name may appear many times.
	 */
	public static ArrayList<String> tmparray=new ArrayList<String>();
	 
	@Override
	 public void onCreate(final Bundle savedInstanceState) {
	   //Remove title bar
	  super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.processabyytext);
		Button next=(Button)findViewById(R.id.processlistnext);
		text=getIntent().getExtras().getString("text");
		Log.e("pt-text", text);
		// Splits on runs of whitespace; punctuation stays attached, so a word like "gel," never
		// equals a name token.
		words =text.split("\\s+");
		tmparray.clear();
		finalArray.clear();
		// Maps each matched display name to its Points; when two products share a name, the later
		// one wins.
		final HashMap<String,Integer> catalogPoints=new HashMap<String,Integer>();
		// The adapter starts on the empty finalArray and is refreshed with notifyDataSetChanged
		// once the query has filled it.
		final CustomAdapter adapter=new CustomAdapter(ProcessText.this,finalArray, imgitems);
		setListAdapter(adapter);
		// Up to 1000 rows of the class named by the ProductListClass preference, defaulting to
		// ProductList.
		new ParseQuery<ParseObject>(PreferenceManager.getDefaultSharedPreferences(this).getString("ProductListClass", "ProductList")).setLimit(1000).findInBackground(new FindCallback<ParseObject>(){
		public void done(List<ParseObject> catalogue, ParseException e) {
		// each word adds the products whose name holds it, so a product that two words name is listed
		for(int i=0;i<words.length && e==null;i++){
			for(ParseObject p:catalogue){
				String name=p.getString("WebFriendlyName").replace("&reg;", "\u00AE").replace("&trade;", "\u2122");
				// Names are lower-cased and split on whitespace and the registered and trademark
				// signs, and the word must equal a whole token: "Aloe Vera Gel®" gives aloe, vera
				// and gel, so "vera" matches but "ver" does not.
				if(Arrays.asList(name.toLowerCase().split("[\\s\u00AE\u2122]+")).contains(words[i].toLowerCase())){
					tmparray.add(name);
					catalogPoints.put(name, p.getInt("Points"));
				}
			}
		}
		// Example: for the text "aloe vera gel", "Aloe Vera Gel" enters tmparray three times and
		// is kept, while "Aloe Drink", hit only by "aloe", appears once and is dropped. If the
		// query failed, the scan never ran and the list stays empty.
		compareArrayForMultipleInstances(tmparray);
		showResults();
		// One placeholder image per listed name keeps imgitems as long as finalArray, which
		// getView indexes by position.
		for(int i=0;i<finalArray.size();i++){
			
			imgitems.add(getResources().getDrawable(R.drawable.tm));
		}
		adapter.notifyDataSetChanged();
		}
		});
		
		// Holds the adapter's own list, not a copy, so the click handler sees checks made after
		// this line.
		prodnamearray=adapter.getSelected();
		next.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				
				if(prodnamearray.isEmpty()){
					Toast.makeText(getBaseContext(), "Please select a product",
							Toast.LENGTH_SHORT).show();
				}
				else{
				Intent i=new Intent(ProcessText.this,ProductInfoScan.class);
				i.putCharSequenceArrayListExtra("prodname", prodnamearray);
				ArrayList<CharSequence> quantity=new ArrayList<CharSequence>(), points=new ArrayList<CharSequence>();
				int totalpoints=0;
				// Each selected name counts as quantity 1, so the total is the plain sum of their
				// points; every shown name has an entry in catalogPoints because it came from a
				// match.
				for(CharSequence name:prodnamearray){
					quantity.add("1");
					points.add(String.valueOf(catalogPoints.get(name)));
					totalpoints+=catalogPoints.get(name);
				}
				i.putCharSequenceArrayListExtra("quantity", quantity);
				i.putCharSequenceArrayListExtra("points", points);
				i.putExtra("totalpoints", totalpoints);
				// This activity is not finished, so Back returns to the list.
				startActivity(i);
				}
			}
		});
		
			 
		
	 }	
	/**
	 * Caches a row's views, including its checkbox, in the row's tag.
	 */
	static class ViewHolder{
		TextView text;
		 ImageView im;
		 CheckBox cb;
	}
	class CustomAdapter extends BaseAdapter{
		    private LayoutInflater inflater;
		    private ArrayList<String> data;
		    private ArrayList<CharSequence> selected=new ArrayList<CharSequence>();
		    private ArrayList<Drawable> imgdata;
		    ViewHolder holder;
		    CustomAdapter(Context context,ArrayList<String> items,ArrayList<Drawable> imgitems){
		    	inflater=LayoutInflater.from(context);
		    	this.data=items;
		    	this.imgdata=imgitems;
		    }
		    @Override
		    public int getCount() {
		        return data.size();
		    }

		    @Override
		    public Object getItem(int position) {
		        return position;
		    }

		    @Override
		    public long getItemId(int position) {
		        return position;
		    }
		    
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        if (convertView == null) {
		            convertView = inflater.inflate(R.layout.processtextlistrow, null);
		            holder = new ViewHolder();
		            holder.text = (TextView) convertView.findViewById(R.id.processtext);
		            holder.im = (ImageView) convertView.findViewById(R.id.processimage);
		            holder.cb=(CheckBox)convertView.findViewById(R.id.processnamebox);
		            convertView.setTag(holder);
		            
		        } else {
		            holder = (ViewHolder) convertView.getTag();
		        }
		        final String temp =data.get(position);
		        holder.text.setText(data.get(position));
		        holder.im.setImageDrawable(imgdata.get(position));
		        // A new listener bound to this row's name replaces the one from the view's
		        // previous row.
		        holder.cb.setOnClickListener(new OnClickListener(){

					public void onClick(View v) {
						CheckBox cb=(CheckBox)v;
						if(cb.isChecked()){
			                selected.add(temp);
			                Log.e("Selected",selected.get(0).toString());

			            }
			            else{
			                // Removes by value, the first equal entry.
			                selected.remove(temp);
			                if(!selected.isEmpty())
			                Log.e("Selected",selected.get(0).toString());
			            }
						
					}
			      });
		       
		       return convertView;
		    }
		    
		    public ArrayList<CharSequence> getSelected() {
		        return selected;
		    }

	 }
		 /**
		  * Counts each entry's occurrences by scanning the whole list, so the work grows with the
		  * square of its size; a name seen more than once is passed on once per occurrence, e.g.
		  * [A, B, A] passes A twice and B not at all.
		  */
		 private static void compareArrayForMultipleInstances(ArrayList<String> productnames){
		    int value=0;

		    for(int i=0; i<productnames.size(); i++){
		        String currentStr = productnames.get(i);
		        for(int j=0; j<productnames.size(); j++){
		            int compareFlag = currentStr.compareTo(productnames.get(j));
		            if(compareFlag==0){
		            	value=value+1;
		            }
		        }
		        if(value>1){
		            loadFinalArray(currentStr);
		        }
		        value=0;
		    }
		}

		 /**
		  * Appends the name only if finalArray lacks it, so each kept name is listed once.
		  */
		 private static void loadFinalArray(String currentStr){
		    if(checkDup(currentStr)){
		        
		    }
		    else{
		        finalArray.add(currentStr);         
		    }
		 }




		 /**
		  * Linear scan for an equal string in finalArray.
		  */
		 private static boolean checkDup(String name){
		    boolean dupFlag=false;

		    for(int i=0; i<finalArray.size(); i++){
		        int compareFlag = name.compareTo(finalArray.get(i));
		        if(compareFlag==0){
		            dupFlag=true;
		        }
		    }
		    return dupFlag;
		 }
		/**
		 * Logs each listed name.
		 */
		private static void showResults(){
		    for(int i=0;i<finalArray.size();i++){
		    	Log.e("final", finalArray.get(i));
		    }
		}		
	 

}
