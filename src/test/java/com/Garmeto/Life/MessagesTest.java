/*
 * Exercises the inbox screen Messages, the detail screen MessageDetails and the device database
 * helper DataSource under Robolectric, with rows stored through the Parse SDK. Each test seeds its
 * rows first, then builds the activities it needs. Lists, images and badge counts arrive only
 * after queries finish, so each check polls with waitFor. HomeTab.badge, Messages.images and
 * MessageDetails.readIndices are static and read by the screens, so each test sets them before it
 * builds a screen. The swipes are driven by hand-dispatched touch events and by calling the swipe
 * handlers directly.
 */
package com.Garmeto.Life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Alnodor.Life.R;
import com.example.database.DataSource;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MessagesTest extends AppTest {

	/**
	 * Each call returns a separate badge on its own icon, which is given a parent first, so one
	 * test can check several counts without sharing text or visibility.
	 */
	private static BadgeView badge() {
		FrameLayout holder = new FrameLayout(RuntimeEnvironment.getApplication());
		ImageView icon = new ImageView(RuntimeEnvironment.getApplication());
		holder.addView(icon);
		return new BadgeView(RuntimeEnvironment.getApplication(), icon);
	}

	@Test
	public void messagesTabOpensMessagesAndBadgeFollowsReadAndDelete() throws Exception {
		ParseObject user = HomeTest.logIn(10);
		String email = user.getString("Email");
		HomeTest.message(user, "First", 2, 5);
		HomeTest.message(user, "Second", 2, 5);
		ParseObject third = HomeTest.message(user, "Third", 2, 5);
		// The badge is installed before Messages is built, because the screen writes its unread
		// count to this static field as soon as its list loads.
		HomeTab.badge = badge();
		Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
		ListView list = messages.getListView();
		// The list fills from a query, so the test waits for all three rows. "Third" at position 0
		// shows that the newest message comes first.
		waitFor(() -> list.getCount() == 3);
		assertEquals("Third", list.getAdapter().getItem(0));
		assertEquals("3", HomeTab.badge.getText().toString());

		// open the oldest, swipe to the one before it, go back: both are read
		shadowOf(list).performItemClick(2);
		// Position 2 is the oldest message. Its intent carries the text, its index 2 and all three
		// object ids, so the detail screen can swipe among the other messages.
		Intent open = shadowOf(messages).getNextStartedActivityForResult().intent;
		assertEquals("First text", open.getStringExtra("message"));
		assertEquals(2, open.getIntExtra("index", -1));
		assertEquals(3, open.getStringArrayListExtra("objectIds").size());
		MessageDetails details = Robolectric.buildActivity(MessageDetails.class, open).setup().get();
		// Swiping right moves to index 1, so that message is read too. A cancelled result is
		// enough for the list to recount: 3 unread less 2 read leaves "1".
		details.onRightSwipe();
		shadowOf(messages).receiveResult(open, Activity.RESULT_CANCELED, null);
		assertEquals("1", HomeTab.badge.getText().toString());
		BadgeView counted = badge();
		// countMessages recounts from the stored rows rather than from the screen, so the "1"
		// shows that both reads were saved.
		Messages.countMessages(email, counted);
		waitFor(() -> "1".equals(counted.getText().toString()) && counted.getVisibility() == View.VISIBLE);

		// open the newest and delete it: it leaves the list and the user's addressees
		shadowOf(list).performItemClick(0);
		open = shadowOf(messages).getNextStartedActivityForResult().intent;
		details = Robolectric.buildActivity(MessageDetails.class, open).setup().get();
		// Delete finishes the detail screen with a result. Handing its code and intent back to the
		// list drops the row, leaving 2 with "Second" first. The badge hides because the two
		// remaining messages were both read.
		details.findViewById(R.id.delete).performClick();
		shadowOf(messages).receiveResult(open, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		assertEquals(2, list.getCount());
		assertEquals("Second", list.getAdapter().getItem(0));
		assertEquals(View.GONE, HomeTab.badge.getVisibility());
		// Deleting removes only this user's email from messageToArray. The other addressee stays,
		// so the Messages row itself still exists.
		waitFor(() -> !ParseQuery.getQuery("Messages").get(third.getObjectId()).getList("messageToArray").contains(email));
		assertTrue(ParseQuery.getQuery("Messages").get(third.getObjectId()).getList("messageToArray").contains("other@test.example"));
		Messages again = Robolectric.buildActivity(Messages.class).setup().get();
		waitFor(() -> again.getListView().getCount() == 2);
		BadgeView none = badge();
		// The badge is preset to "x" so the wait proves that countMessages replaced it with "0". A
		// zero count also hides the badge.
		none.setText("x");
		Messages.countMessages(email, none);
		waitFor(() -> "0".equals(none.getText().toString()));
		assertEquals(View.GONE, none.getVisibility());
	}

	/**
	 * Sends down, move and up events 20 ms apart at height 40, ending at toX. A fromX larger than
	 * toX, such as 300 to 20, is a leftward swipe, which shows the next message.
	 */
	private static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 40, 0));
	}

	@Test
	public void detailsSwipeThroughMessagesWithImageAndInstrumentLink() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ParseFile image = new ParseFile("msg.png", png.toByteArray());
		image.save();
		Messages.images.clear();
		Messages.images.addAll(Arrays.asList(image, null));
		// The nanoTime suffix makes the object ids unique to each run, so bitmaps cached under ids
		// from earlier runs cannot answer for these messages.
		String id = String.valueOf(System.nanoTime());
		// Messages.images is read by message index: index 0 has the saved PNG and index 1 is null,
		// so only the first message shows an image.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetails.class).putExtra("from", "Team")
				.putExtra("message", "Hello <b>you</b>").putExtra("time", "t0").putExtra("index", 0)
				.putStringArrayListExtra("msgsfrom", new ArrayList<>(Arrays.asList("Team", "Lab")))
				.putStringArrayListExtra("messages", new ArrayList<>(Arrays.asList("Hello <b>you</b>", "Tap Register Instrument now")))
				.putStringArrayListExtra("timestamps", new ArrayList<>(Arrays.asList("t0", "t1")))
				.putStringArrayListExtra("objectIds", new ArrayList<>(Arrays.asList("a" + id, "b" + id)));
		MessageDetails details = Robolectric.buildActivity(MessageDetails.class, intent).setup().get();
		ImageView shown = details.findViewById(R.id.msg_image);
		waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
		TextView message = details.findViewById(R.id.message);
		TextView from = details.findViewById(R.id.from);
		// The message text is rendered as HTML, so "Hello <b>you</b>" shows as "Hello you".
		assertEquals("Hello you", message.getText().toString());

		// A left swipe moves to index 1: the sender becomes "Lab", the time "t1", readIndices
		// holds only 1, and the image view hides because images[1] is null.
		swipe(message, 300, 20);
		assertEquals("Lab", from.getText().toString());
		assertEquals("t1", ((TextView) details.findViewById(R.id.timestamp)).getText().toString());
		assertEquals(Collections.singleton(1), MessageDetails.readIndices);
		assertEquals(View.GONE, shown.getVisibility());
		// A second left swipe on the last message leaves it in place, so swiping does not wrap.
		// The same holds for the right swipe at index 0 below.
		swipe(message, 300, 20);
		assertEquals("Lab", from.getText().toString());
		swipe(message, 20, 300);
		assertEquals("Team", from.getText().toString());
		assertEquals(View.VISIBLE, shown.getVisibility());
		swipe(message, 20, 300);
		assertEquals("Team", from.getText().toString());

		// The second message contains "Register Instrument". That phrase becomes a ClickableSpan,
		// and the TextView becomes clickable.
		swipe(message, 300, 20);
		assertTrue(message.isClickable());
		ClickableSpan link = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0];
		assertEquals("Register Instrument", message.getText().subSequence(((Spanned) message.getText()).getSpanStart(link),
				((Spanned) message.getText()).getSpanEnd(link)).toString());
		// The link starts MyAccountTab with "to" set to "instruments" and finishes the detail
		// screen.
		link.onClick(message);
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(MyAccountTab.class.getName(), next.getComponent().getClassName());
		assertEquals("instruments", next.getStringExtra("to"));
		assertTrue(details.isFinishing());
	}

	@Test
	public void detailsImageIsScaledDownAndStaysWithItsMessage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ParseObject row = new ParseObject("Messages");
		row.put("messageToArray", Arrays.asList(uniqueEmail("image")));
		row.put("image", new ParseFile("big.png", png.toByteArray()));
		row.save();
		Messages.images.clear();
		// The file is read back from the saved row so that it has a stored location to download
		// from, as a message's image would.
		Messages.images.addAll(Arrays.asList(ParseQuery.getQuery("Messages").get(row.getObjectId()).getParseFile("image"), null));
		String id = String.valueOf(System.nanoTime());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetails.class).putExtra("from", "Team")
				.putExtra("message", "One").putExtra("index", 0)
				.putStringArrayListExtra("msgsfrom", new ArrayList<>(Arrays.asList("Team", "Lab")))
				.putStringArrayListExtra("messages", new ArrayList<>(Arrays.asList("One", "Two")))
				.putStringArrayListExtra("timestamps", new ArrayList<>(Arrays.asList("t0", "t1")))
				.putStringArrayListExtra("objectIds", new ArrayList<>(Arrays.asList("a" + id, "b" + id)));
		// create() alone leaves the screen unresumed, so the image load is still under way when
		// the swipe below happens.
		MessageDetails details = Robolectric.buildActivity(MessageDetails.class, intent).create().get();
		ImageView shown = details.findViewById(R.id.msg_image);
		// the user swipes on before the first message's image arrives
		details.onLeftSwipe();
		// A new ImageCache finds the bitmap the screen stored, so its memory cache must be shared
		// across instances. Either id is accepted because the test does not fix which key the late
		// image is stored under.
		ImageCache cache = new ImageCache();
		waitFor(() -> cache.getBitmapFromMemCache("a" + id) != null || cache.getBitmapFromMemCache("b" + id) != null);
		details.onRightSwipe();
		// The 600-pixel-wide image comes back 150 wide, a quarter of each side, and it is shown
		// only once the user swipes back to its own message.
		assertEquals(150, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		// Moving on to the second message hides the view, so the first message's late image does
		// not stay on the wrong message.
		details.onLeftSwipe();
		assertEquals(View.GONE, shown.getVisibility());
	}

	@Test
	public void dataSourceOpensAndCountsItsDevices() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The constructor gives DataSource its context, and the static openDb, close and
		// checkDataBaseExists calls then use that context.
		new DataSource(app);
		DataSource.openDb();
		DataSource.close();
		// checkDataBaseExists is false with no ProductsDB, still false with an empty device table,
		// and true after one row, so it reports whether any device row exists.
		assertFalse(DataSource.checkDataBaseExists());
		SQLiteDatabase products = app.openOrCreateDatabase("ProductsDB", Context.MODE_PRIVATE, null);
		products.execSQL("CREATE TABLE device (deviceid TEXT, username TEXT)");
		assertFalse(DataSource.checkDataBaseExists());
		products.execSQL("INSERT INTO device VALUES ('d1', 'ann')");
		products.close();
		assertTrue(DataSource.checkDataBaseExists());
	}
}
