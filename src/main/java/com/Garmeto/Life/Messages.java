/*
 * Loads the unexpired Messages rows addressed to the stored "userid", newest first, into seven
 * parallel lists. The adapter, the click handler and MessageDetails all index these lists by the
 * same position. Each load first runs cache(), which adds rows that are new to the local database
 * as unread and returns the ids stored as read; the unread count then drives HomeTab.badge.
 * Opening a message marks it read. The result from MessageDetails marks the messages reached by
 * swiping and may delete one by removing the user from its server-side addressees.
 */
package com.Garmeto.Life;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.example.database.DatabaseHelper;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.readystatesoftware.viewbadger.BadgeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The Messages tab: the user's unexpired Parse Messages rows, newest first, with their read state kept in
 * DatabaseHelper's table. The lists handed to MessageDetails and images share one order.
 */
public class Messages extends ListActivity {

	/** The image of each listed message (null for none), read by MessageDetails at its index. */
	public static ArrayList<ParseFile> images = new ArrayList<ParseFile>();
	private static final int DETAILS = 2;
	/**
	 * Parallel lists: index i of each of these, of images and of read describes the same message,
	 * so every add, clear and remove must touch all seven together.
	 */
	private ArrayList<String> objectIds = new ArrayList<String>(), titles = new ArrayList<String>(), froms = new ArrayList<String>(),
			details = new ArrayList<String>(), timestamps = new ArrayList<String>();
	private ArrayList<Boolean> read = new ArrayList<Boolean>();
	/**
	 * The logged-in address. It is used both to query and as the value removed from messageToArray
	 * on delete.
	 */
	private String email;
	private DatabaseHelper db;
	/** Set while a delete is saved, so that a reload does not bring the message back. */
	private boolean deleting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messages);
		email = PreferenceManager.getDefaultSharedPreferences(this).getString("userid", null);
		db = new DatabaseHelper(this, null, null, 1);
		// The adapter is backed by titles itself, so refilling the lists and calling
		// notifyDataSetChanged updates the rows; getView fills the other columns from the same
		// position.
		setListAdapter(new ArrayAdapter<String>(this, R.layout.message_row, R.id.title, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(R.id.from)).setText(froms.get(position));
				((TextView) row.findViewById(R.id.timestamp)).setText(timestamps.get(position));
				// The unread marker is visible only while the message is unread.
				row.findViewById(R.id.read).setVisibility(read.get(position) ? View.INVISIBLE : View.VISIBLE);
				return row;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped while a delete is being saved, because a load could still return the row; the
		// save's callback reloads instead.
		if (!deleting)
			load();
	}

	@Override
	protected void onDestroy() {
		db.closeDatabase();
		super.onDestroy();
	}

	private void load() {
		// Runs in the background. On an error the lists keep their previous contents.
		query(email).findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> rows, ParseException e) {
				if (e != null) {
					e.printStackTrace();
					return;
				}
				// cache runs before the lists are cleared. It inserts unseen rows as unread and
				// returns only the ids the database already marks read, so new messages appear
				// unread.
				Set<String> readIds = cache(db, rows, email);
				// All seven lists are cleared and refilled in one loop to keep them aligned.
				for (List<?> list : Arrays.<List<?>>asList(objectIds, titles, froms, details, timestamps, images, read))
					list.clear();
				for (ParseObject row : rows) {
					objectIds.add(row.getObjectId());
					titles.add(row.getString("messageTitle"));
					froms.add(row.getString("messageFrom"));
					details.add(row.getString("messageDetails"));
					timestamps.add(timeStamp(row));
					// images is static and read by MessageDetails, so it is rebuilt on every load.
					images.add(row.getParseFile("image"));
					read.add(readIds.contains(row.getObjectId()));
				}
				showChanges();
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// MessageDetails reports the messages reached by swiping; the one opened is read here.
		db.markMessageRead(objectIds.get(position));
		// The in-memory flag is set as well, so the row and the badge change without a reload.
		read.set(position, true);
		Intent intent = new Intent(this, MessageDetails.class);
		intent.putExtra("from", froms.get(position));
		intent.putExtra("message", details.get(position));
		intent.putExtra("time", timestamps.get(position));
		// The whole lists are passed so MessageDetails can swipe between messages; index says
		// which one is open.
		intent.putStringArrayListExtra("msgsfrom", froms);
		intent.putStringArrayListExtra("messages", details);
		intent.putStringArrayListExtra("timestamps", timestamps);
		intent.putStringArrayListExtra("objectIds", objectIds);
		intent.putExtra("index", position);
		startActivityForResult(intent, DETAILS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Read marks are applied before any delete because these indices refer to positions before
		// a row is removed. They are applied whatever the result code.
		for (int i : MessageDetails.readIndices) {
			db.markMessageRead(objectIds.get(i));
			read.set(i, true);
		}
		// data can be null when MessageDetails set no result intent. If deleteIndex is missing it
		// defaults to 0.
		if (data != null && data.getBooleanExtra("delete", false)) {
			// Deleting takes the user off the row's addressees, so the message does not come back.
			int i = data.getIntExtra("deleteIndex", 0);
			ParseObject row = ParseObject.createWithoutData("Messages", objectIds.get(i));
			row.removeAll("messageToArray", Arrays.asList(email));
			// Set before the save starts and cleared in its callback, whatever the outcome, and
			// that callback reloads from the server.
			deleting = true;
			row.saveInBackground(new SaveCallback() {
				public void done(ParseException e) {
					deleting = false;
					load();
				}
			});
			// The local copy and every list entry are removed at once, so the screen updates
			// before the server answers.
			db.deleteMessage(objectIds.get(i));
			for (List<?> list : Arrays.<List<?>>asList(objectIds, titles, froms, details, timestamps, images, read))
				list.remove(i);
		}
		showChanges();
	}

	private void showChanges() {
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
		// The badge exists only after HomeTab has created it. The count is the number of false
		// entries in read.
		if (HomeTab.badge != null)
			showCount(HomeTab.badge, Collections.frequency(read, false));
	}

	/** Counts the user's unread messages onto the badge; needs no Messages screen. */
	public static void countMessages(final String email, final BadgeView badge) {
		query(email).findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> rows, ParseException e) {
				if (e == null) {
					// A helper of its own on the badge's context, closed right after cache,
					// because no Messages activity may be running.
					DatabaseHelper db = new DatabaseHelper(badge.getContext(), null, null, 1);
					Set<String> readIds = cache(db, rows, email);
					db.closeDatabase();
					int unread = 0;
					for (ParseObject row : rows)
						if (!readIds.contains(row.getObjectId()))
							unread++;
					showCount(badge, unread);
				}
			}
		});
	}

	/**
	 * Zero hides the badge, though its text is still set to "0".
	 */
	private static void showCount(BadgeView badge, int unread) {
		badge.setText(String.valueOf(unread));
		if (unread > 0)
			badge.show();
		else
			badge.hide();
	}

	private static ParseQuery<ParseObject> query(String email) {
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Messages");
		query.whereEqualTo("messageToArray", email);
		// Only rows with messageExpiry now or later are fetched, so expired messages never reach
		// the lists or the count.
		query.whereGreaterThanOrEqualTo("messageExpiry", Calendar.getInstance().getTime());
		query.addDescendingOrder("createdAt");
		return query;
	}

	/** Adds the rows that the database lacks as unread, and returns the ids that it holds as read. */
	private static Set<String> cache(DatabaseHelper db, List<ParseObject> rows, String email) {
		// known holds every stored id, and readIds only those whose messageRead is 1.
		Set<String> known = new HashSet<String>(), readIds = new HashSet<String>();
		Cursor c = db.getAllMessages();
		// A null cursor is treated as an empty database.
		while (c != null && c.moveToNext()) {
			known.add(c.getString(c.getColumnIndex("objectId")));
			if (c.getInt(c.getColumnIndex("messageRead")) == 1)
				readIds.add(c.getString(c.getColumnIndex("objectId")));
		}
		if (c != null)
			c.close();
		for (ParseObject row : rows) {
			// Only rows not yet stored are inserted, so a message already marked read keeps its
			// flag.
			if (!known.contains(row.getObjectId())) {
				ParseFile image = row.getParseFile("image");
				// String.valueOf turns a missing expiry into the text "null" instead of throwing.
				db.insertMessageToDB(row.getObjectId(), image == null ? null : image.getUrl(), row.getString("messageDetails"),
						String.valueOf(row.getDate("messageExpiry")), row.getString("messageFrom"), 0, row.getString("messageTitle"),
						email, row.getInt("messageType"), 0, timeStamp(row));
			}
		}
		return readIds;
	}

	private static String timeStamp(ParseObject row) {
		// Gives a two-digit day, short month, four-digit year and 12-hour time with AM/PM, in the
		// device's time zone. Locale.US keeps month names and AM/PM in English on every device.
		return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(row.getCreatedAt());
	}
}
