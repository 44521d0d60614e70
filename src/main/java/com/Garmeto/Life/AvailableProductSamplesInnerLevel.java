/*
 * Shows the SampleObjects passed under "sampleObjects" inside the "extras" bundle, one row per
 * sample. A tap on a claimed sample only shows a toast. A tap on an unclaimed one copies its
 * fields into separate extras for RequestSample and closes this screen. SampleAdapter and the
 * click listener both index the same sampleObjects list by list position, so row i and element i
 * are always the same sample. The list must be read before the adapter is attached.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The samples of one category (the SampleObjects AvailableProductSamples sends); an unclaimed one opens
 * RequestSample, a claimed one says so.
 */
public class AvailableProductSamplesInnerLevel extends Activity {

	/**
	 * Filled once from the intent and never reordered, so list positions stay valid for both the
	 * adapter and the click handler.
	 */
	private ArrayList<SampleObject> sampleObjects;
	private ListView list;

	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.samples_inner_level);
		list = (ListView) findViewById(R.id.samples_list);
		// The cast is unchecked, hence the annotation. A sender that omits the "extras" bundle or
		// puts something other than an ArrayList of SampleObject there makes this line throw.
		sampleObjects = (ArrayList<SampleObject>) getIntent().getBundleExtra("extras").getSerializable("sampleObjects");
		list.setAdapter(new SampleAdapter(this));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SampleObject sample = sampleObjects.get(position);
				// A claimed sample stops here, so RequestSample is only opened for unclaimed ones.
				if (sample.isClaimed()) {
					Toast.makeText(getBaseContext(), "You have already requested this sample", Toast.LENGTH_LONG).show();
					return;
				}
				// Each field goes as its own extra rather than the object itself, and
				// RequestSample reads them back by these keys.
				Intent i = new Intent(AvailableProductSamplesInnerLevel.this, RequestSample.class);
				i.putExtra("sampleName", sample.getName());
				i.putExtra("samplePoints", sample.getPoints());
				i.putExtra("sampleCategory", sample.getCategory());
				i.putExtra("imageUrl", sample.getImageUrl());
				i.putExtra("expiresIn", sample.getExpiry());
				i.putExtra("partNumber", sample.getPartNumber());
				i.putExtra("sampleFeedbackPoints", sample.getSampleFeedbackPoints());
				startActivity(i);
				// The list goes back to the categories, which look up the claims again on the next tap.
				finish();
			}
		});
	}

	class SampleAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public SampleAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return sampleObjects.size();
		}

		public Object getItem(int position) {
			return sampleObjects.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so every view in the row is set on each call, including the feedback
		 * text's visibility; otherwise a reused row would keep the previous sample's state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.samples_row_inner_level, null);
			}
			SampleObject sample = sampleObjects.get(position);
			((TextView) convertView.findViewById(R.id.line1)).setText(sample.getName());
			((TextView) convertView.findViewById(R.id.line2)).setText(sample.getPoints() + " points");
			((TextView) convertView.findViewById(R.id.expiry)).setText(sample.getExpiry() + " days left");
			((TextView) convertView.findViewById(R.id.sample_feedback_points)).setText(sample.getSampleFeedbackPoints() + " feedback points");
			// The feedback note is shown only for claimed samples and removed from the layout for
			// the rest.
			convertView.findViewById(R.id.sample_feedback_text).setVisibility(sample.isClaimed() ? View.VISIBLE : View.GONE);
			// Picasso shows productplaceholder until the image at the sample's URL has loaded.
			Picasso.with(AvailableProductSamplesInnerLevel.this).load(sample.getImageUrl()).placeholder(R.drawable.productplaceholder)
					.into((ImageView) convertView.findViewById(R.id.sample_image_row));
			return convertView;
		}
	}
}
