/*
 * Turns the text passed in the "text" extra into a checklist of catalogue products and hands the
 * user's picks on to ProductInfoScan. onCreate sends the text to the getProductName cloud function
 * and collects the SKUs it returns. It then queries the product-list class for rows whose
 * PartNumber is among those SKUs. Each matched row adds an entry to five index-aligned lists that
 * CustomAdapter displays. CustomAdapter records which rows are checked and keeps a running
 * quantity-times-points total. The Next button passes the selected names, quantities, points and
 * total on; when nothing matched, a dialog sends the user to HomeTab instead.
 */
package com.Garmeto.Life;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.example.database.DatabaseHelper;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ProcessAbbyyText extends ListActivity{
	static String[] words;
	static ArrayList<String> finalArray=new ArrayList<String>();
	/**
	 * The query callback fills imgitems, productids, qty, productnames and points in step, so
	 * entry i of each list describes the same product, and the adapter relies on that alignment.
	 */
	ArrayList<Drawable> imgitems=new ArrayList<Drawable>();
	private String s;
	ArrayList <String> productids=new ArrayList<String>();
	ArrayList <CharSequence> qty=new ArrayList<CharSequence>();
	ArrayList <String> productnames=new ArrayList<String>();
	ArrayList <CharSequence> points=new ArrayList<CharSequence>();
	private String text;
	DatabaseHelper dbh;
	
	private ProgressDialog pg;
	public static ArrayList<String> tmparray=new ArrayList<String>();
	CustomAdapter adapter=null;
	private AlertDialog myAlertDialog;
	/**
	 * Set in onDestroy so the late query callback returns without touching a finished activity's
	 * views.
	 */
	private boolean destroyed=false;
	
	/**
	 * While no adapter has been built yet, the parallel lists are emptied so the query callback
	 * fills them from scratch.
	 */
	public void onResume(){
		super.onResume();
		if(adapter==null){
			productids.clear();
			imgitems.clear();
			qty.clear();
			productnames.clear();
			points.clear();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		destroyed=true;
		// Dismisses the progress dialog in case the callbacks never cancelled it, so it does not
		// outlive the activity.
		pg.dismiss();
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	 public void onCreate(final Bundle savedInstanceState) {
	   //Remove title bar
	  super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		setContentView(R.layout.processabyytext);
		// Indeterminate, cancelable dialog; the query callback cancels it once either the list or
		// the no-products alert is ready.
		pg=ProgressDialog.show(this, "", "Loading...", true,true);
		Button next=(Button)findViewById(R.id.processlistnext);
		// Requires a "text" extra; the whole string goes to the cloud function unchanged.
		text=getIntent().getExtras().getString("text");
		Log.e("pt-text", text);
		HashMap<String,Object> params=new HashMap<String,Object>();
		params.put("abbyystring", text);
		ParseCloud.callFunctionInBackground("getProductName", params, new FunctionCallback<List<Object>>(){

			public void done(List<Object> list, ParseException e) {
				// Each element of the cloud result is read as a JSON object carrying
				// skuNumberProductHierarchy and customerInvoiceQuantity; the SKUs become the
				// filter for the catalogue query below.
				final JSONArray result=new JSONArray(list);
				ArrayList<String> skus=new ArrayList<String>();
				for(int i=0;i<result.length();i++){
					skus.add(result.optJSONObject(i).optString("skuNumberProductHierarchy"));
				}
				// Captured now because the inner callback's own e parameter hides this one; rows
				// are built only when both the cloud call and the catalogue query succeeded.
				final boolean found=e==null;
				// The catalogue class name comes from the ProductListClass preference, defaulting
				// to ProductList, and whereContainedIn limits the fetch to the returned SKUs.
				new ParseQuery<ParseObject>(PreferenceManager.getDefaultSharedPreferences(ProcessAbbyyText.this).getString("ProductListClass", "ProductList")).whereContainedIn("PartNumber", skus).findInBackground(new FindCallback<ParseObject>(){
				public void done(List<ParseObject> catalogue, ParseException e) {
				if(destroyed)
					return;
				if(found && e==null){
					try {
						// Walks the cloud result rather than the catalogue, so list order follows
						// the result and a SKU repeated in the result adds one row per occurrence.
						for(int i=0;i<result.length();i++){
							ParseObject c=null;
							// Linear scan for the catalogue row with this PartNumber; if several
							// match, the last one wins.
							for(ParseObject p:catalogue){
								if(p.getString("PartNumber").equals(result.getJSONObject(i).getString("skuNumberProductHierarchy")))
									c=p;
							}
							CharSequence pname=null;
							CharSequence points=null;
							if(c!=null){
							// HTML entity text is turned into the registered and trademark signs
							// for display.
							pname=c.getString("WebFriendlyName").replace("&reg;", "\u00AE").replace("&trade;", "\u2122");
							points=String.valueOf(c.getInt("Points"));
							Log.e("Pname",pname.toString());
							Log.e("points",points.toString());
							}
							// Results with no catalogue match are logged and skipped, so the lists
							// only ever hold matched products.
							if(pname!=null){
								
							Log.e("pname",pname.toString());
							productnames.add((pname.toString()));
							// Negative values are made positive, e.g. points -25 becomes "25" and
							// a quantity of "-2" becomes "2"; the adapter later multiplies these
							// strings as integers.
							ProcessAbbyyText.this.points.add(String.valueOf(Math.abs((Integer.valueOf(points.toString())))));
							imgitems.add(getResources().getDrawable(R.drawable.tm));
							productids.add(result.getJSONObject(i).getString("skuNumberProductHierarchy"));
							qty.add(String.valueOf(Math.abs(Integer.valueOf(result.getJSONObject(i).getString("customerInvoiceQuantity")))));
							Log.e("result",result.getJSONObject(i).getString("customerInvoiceQuantity"));
							Log.e("result",result.getJSONObject(i).getString("skuNumberProductHierarchy"));
							}
							else{
								Log.e("db","No product name found for product id"+result.getJSONObject(i).getString("skuNumberProductHierarchy"));
							}
							
							
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				
				 
				 
				  
				  // Whether nothing matched or a call failed, an empty list leads to the alert
				  // rather than an empty screen.
				  if(productnames.isEmpty()){
					  pg.cancel();
					  showAlert();
				  }
				  else{
					  
					  // The adapter keeps these very lists, not copies.
					  adapter=new CustomAdapter(ProcessAbbyyText.this,productnames, imgitems,qty,points);
					  setListAdapter(adapter);
					  pg.cancel();
				  }
				}
				});
			  }
			 
		});
		next.setOnClickListener(new OnClickListener(){
			 private ArrayList<CharSequence> prodnamearray;

				@Override
			public void onClick(View arg0) {
				
				 // Until the query finishes there is no adapter, so a tap then counts as an empty
				 // selection and only shows the toast.
				 prodnamearray=adapter==null?new ArrayList<CharSequence>():adapter.getSelected();
				if(prodnamearray.isEmpty()){
					Toast.makeText(getBaseContext(), "Please select a product",
							Toast.LENGTH_SHORT).show();
				}
				else{
				Intent i=new Intent(ProcessAbbyyText.this,ProductInfoScan.class);
				// The selection lists are index-aligned, so entry i of prodname, quantity and
				// points describe one checked product.
				i.putCharSequenceArrayListExtra("prodname", adapter.getSelected());
				i.putCharSequenceArrayListExtra("quantity", adapter.getQtySelected());
				i.putCharSequenceArrayListExtra("points", adapter.getPointsSelected());
				i.putExtra("totalpoints", adapter.getTotalPoints());
				
				startActivity(i);
				// Finishing removes this screen, so going back from ProductInfoScan skips it.
				finish();
				}
			}
		});
		
			 
		
	 }	
	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder{
		TextView text;
		 ImageView im;
		 TextView text2;
		 TextView text3;
	}
	/**
	 * Both choices go to HomeTab and finish this screen; only Yes passes tabindex 1.
	 */
	protected void showAlert(){
		AlertDialog.Builder builder=new AlertDialog.Builder(ProcessAbbyyText.this);

		builder.setTitle("Sorry");
		builder.setMessage("No products found. Enter Manually?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

      	public void onClick(DialogInterface dialog, int arg1) {
      		dialog.dismiss();
      		Intent i=new Intent(ProcessAbbyyText.this,HomeTab.class);
      		i.putExtra("tabindex", 1);
      		startActivity(i);
      		finish();				
      	}
      });
      builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

          	public void onClick(DialogInterface dialog, int arg1) {
          		dialog.dismiss();
          		Intent i=new Intent(ProcessAbbyyText.this,HomeTab.class);
          		startActivity(i);
          		finish();
          	}
          });

      myAlertDialog=builder.create();
      myAlertDialog.show();
		}

 
	 /**
	  * Shows one row per matched product and keeps four selection lists (name, quantity, points,
	  * row position) in the order rows were checked, plus a per-position checked flag and the
	  * running total.
	  */
	 class CustomAdapter extends BaseAdapter{
		    private LayoutInflater inflater;
		    private ArrayList<String> data;
		    private int pos;
		    private ArrayList<CharSequence> selected=new ArrayList<CharSequence>();
		    private ArrayList<CharSequence> qtySelected=new ArrayList<CharSequence>();
		    private ArrayList<CharSequence> pointsSelected=new ArrayList<CharSequence>();
		    /**
		     * Row position of each selected entry; its index is the key used to remove the same
		     * entry from the other three selection lists.
		     */
		    private ArrayList<Integer> selectedrows=new ArrayList<Integer>();
		    private ArrayList<CharSequence> qtydata;
		    private ArrayList<CharSequence> ptdata;
		    /**
		     * Checked state by list position, sized to the item count in the constructor, so a
		     * recycled row view can be restored to the right state.
		     */
		    private ArrayList<Boolean> checked=new ArrayList<Boolean>();
		    private ArrayList<Drawable> imgdata;
		    /**
		     * Sum of quantity times points over the checked rows.
		     */
		    int sum=0;
		    ViewHolder holder;
		    CustomAdapter(Context context,ArrayList<String> items,ArrayList<Drawable> imgitems,ArrayList<CharSequence> item2,ArrayList<CharSequence> item3){
		    	inflater=LayoutInflater.from(context);
		    	this.data=items;
		    	this.imgdata=imgitems;
		    	this.qtydata=item2;
		    	this.ptdata=item3;
		    	for(int i=0;i<items.size();i++){
		    		checked.add(i,false);
		    	}
		    }
		    @Override
		    public int getCount() {
		        return data.size();
		    }

		    @Override
		    public Object getItem(int position) {
		        // Returns the position itself, not the product name.
		        return position;
		    }

		    @Override
		    public long getItemId(int position) {
		        return position;
		    }
		    
		    @Override
		    public View getView(final int position, View convertView, ViewGroup parent) {
		        if (convertView == null) {
		            convertView = inflater.inflate(R.layout.processtextlistrow, null);
		            holder = new ViewHolder();
		            holder.text = (TextView) convertView.findViewById(R.id.processtext);
		            holder.text2 = (TextView) convertView.findViewById(R.id.productqty);
		            holder.text3 = (TextView) convertView.findViewById(R.id.productpts);
		            holder.im = (ImageView) convertView.findViewById(R.id.processimage);
		            convertView.setTag(holder);
		            
		        } else {
		            holder = (ViewHolder) convertView.getTag();
		        }
		        // Captured as finals so the click listener uses this row's values even after the
		        // view is rebound to another position.
		        final String temp =data.get(position);
		        final CharSequence q=qtydata.get(position);
		        final CharSequence p=ptdata.get(position);
		        pos=position;
		        holder.text.setText(data.get(position));
		        holder.text2.setText(qtydata.get(position));
		        holder.text3.setText(ptdata.get(position));
		        holder.im.setImageDrawable(imgdata.get(position));
		        // Track the selection and running point total for this row
		        
		        final CheckBox cb=(CheckBox)convertView.findViewById(R.id.processnamebox);
		        // A fresh listener replaces the one left from the view's earlier row each time the
		        // view is bound.
		        cb.setOnClickListener(new OnClickListener(){

					public void onClick(View v) {
						CheckBox cb=(CheckBox)v;
						if(cb.isChecked()){
					    	
			                selected.add(temp);
			                qtySelected.add(q);
			                pointsSelected.add(p);
			                selectedrows.add(position);
			                // Example: quantity "3" and points "50" add 150; unchecking the same
			                // row subtracts the same 150.
			                sum=sum+(Integer.valueOf(q.toString())*Integer.valueOf(p.toString()));
			                checked.set(position, true);
			                Log.e("Selected",selected.get(0).toString());
			            }
			            else{
			                // Finds where this position sits in the selection order; row is an
			                // int, so remove(row) removes by index in all four lists and keeps
			                // them aligned.
			                int row=selectedrows.indexOf(position);
			                selectedrows.remove(row);
			                selected.remove(row);
			                qtySelected.remove(row);
			                pointsSelected.remove(row);
			                sum=sum-(Integer.valueOf(q.toString())*Integer.valueOf(p.toString()));
			                checked.set(position, false);
			                if(!selected.isEmpty())
			                Log.e("Selected",selected.get(0).toString());
			                
			            }
						
					}
			      });
		       // setChecked does not fire the click listener, so restoring the saved state does
		       // not add the row to the selection again.
		       cb.setChecked(checked.get(pos));
		       return convertView;
		    }
		    
		    public ArrayList<CharSequence> getSelected() {
		        return selected;
		    }
		    public ArrayList<CharSequence> getQtySelected() {
		        return qtySelected;
		    }
		    public ArrayList<CharSequence> getPointsSelected() {
		        return pointsSelected;
		    }
		    public int getTotalPoints() {
		        return sum;
		    }

	 }

	
	 

 
}
