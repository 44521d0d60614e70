/*
 * Robolectric tests of the sample-feedback flow, run against the stub backend. Each test signs a
 * user in, saves a claim row, answers feedback screens built from question intents, then polls the
 * backend until the points and ScannedProducts rows appear. The helpers from SamplesTest share the
 * signed-in user's preferences, and the AppTest helpers (prefs, waitFor, nextStarted) share the
 * screen state. Call logIn before claim, because claim reads the user's Email. Each later feedback
 * screen is built from the intent its predecessor started.
 */
package com.Garmeto.Life;

import static com.Garmeto.Life.SamplesTest.click;
import static com.Garmeto.Life.SamplesTest.dialog;
import static com.Garmeto.Life.SamplesTest.logIn;
import static com.Garmeto.Life.SamplesTest.rows;
import static com.Garmeto.Life.SamplesTest.screen;
import static com.Garmeto.Life.SamplesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.Alnodor.Life.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SamplesFeedbackTest extends AppTest {

	/**
	 * Saves a ProdSamplesClaimed row right away, so My Samples and the payment can find it.
	 * samplePoints is stored as the string "100", while the feedback points are an int. A claim
	 * saved with submitted true is listed as already answered.
	 */
	static ParseObject claim(ParseObject user, String name, String part, int feedbackPoints, boolean submitted) throws Exception {
		ParseObject claim = new ParseObject("ProdSamplesClaimed");
		claim.put("userEmail", user.getString("Email"));
		claim.put("sampleName", name);
		claim.put("partNumber", part);
		claim.put("samplePoints", "100");
		claim.put("sampleFeedbackPoints", feedbackPoints);
		claim.put("feedbackSubmitted", submitted);
		claim.save();
		return claim;
	}

	/**
	 * From the tests, type "1" shows answer buttons and needs one chosen, "2" needs non-empty
	 * text, and "3" is the review that may be left empty. The varargs are wrapped in a new
	 * ArrayList, and with no answers the list is empty.
	 */
	static FeedbackQuestion question(String type, String text, String... answers) {
		FeedbackQuestion q = new FeedbackQuestion();
		q.setQuestionType(type);
		q.setQuestion(text);
		q.setAnswers(new ArrayList<>(Arrays.asList(answers)));
		return q;
	}

	static FeedBack feedback(Intent intent) {
		// setup() runs the activity through create, start and resume, so its views exist before
		// the caller clicks them.
		return Robolectric.buildActivity(FeedBack.class, intent).setup().get();
	}

	/** The first question's screen, as MySamples opens it for the PCR Master Mix claim. */
	static FeedBack feedback(FeedbackQuestion... questions) {
		// Both the name and the points go in as string extras, the same way My Samples puts them
		// in the intent it starts.
		return feedback(new Intent().putExtra("feedbackQuestions", new ArrayList<>(Arrays.asList(questions)))
				.putExtra("sampleName", "PCR Master Mix 1 mL").putExtra("sampleFeedbackPoints", "150"));
	}

	/** Types the answer of a text question and presses Next/Submit. */
	static void answer(FeedBack screen, String text) {
		((EditText) screen.findViewById(R.id.answer_edit)).setText(text);
		// On a screen that refuses empty text this only shows a toast. Otherwise it starts the
		// next question's screen or submits on the last one.
		screen.findViewById(R.id.next_submit_button).performClick();
	}

	/**
	 * Waits until the user's points reach the total and their ScannedProducts rows (by CouponName) are in, then checks
	 * the rows' points: rows and points are saved in one batch, whose parts the server runs in parallel.
	 */
	static void paid(ParseObject user, int total, String... expected) throws Exception {
		// Polls because the payment is saved in the background. The total must match exactly, so
		// any other value keeps the loop waiting until waitFor gives up.
		waitFor(() -> ParseQuery.getQuery("UserMaster").get(user.getObjectId()).getInt("PointsEarned") == total);
		List<String> points = new ArrayList<>();
		// The list is cleared on each attempt so retries don't pile up rows. The loop stops once
		// there are at least as many rows as expected, and the exact comparison below then fails
		// on any extra row.
		waitFor(() -> {
			points.clear();
			// Sorting by CouponName gives a fixed order even though the rows are saved in
			// parallel.
			for (ParseObject row : ParseQuery.getQuery("ScannedProducts").whereEqualTo("Email", user.getString("Email")).orderByAscending("CouponName").find())
				points.add(row.getString("CouponPoints"));
			return points.size() >= expected.length;
		});
		assertEquals(Arrays.asList(expected), points);
	}

	@Test
	public void mySamplesOpensTheTappedSamplesQuestionsAndPaysItsFeedback() throws Exception {
		// Starts at 1000 points. logIn also sets a review bonus of 100 in the preferences.
		ParseObject user = logIn("United States", 1000);
		claim(user, "DNA Gel Stain 100 uL", "SMP-1002", 50, true);
		// Claimed after the submitted one, yet the assertions below expect it in the first row.
		ParseObject pending = claim(user, "PCR Master Mix 1 mL", "SMP-1001", 150, false);
		Activity mine = screen("My Samples");
		List<View> rows = rows(mine);
		assertEquals("PCR Master Mix 1 mL", text(rows.get(0), R.id.line1));
		// line4 shows only on the row still awaiting feedback. sample_feedback_text shows only on
		// the submitted one.
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.line4).getVisibility());
		assertEquals("DNA Gel Stain 100 uL", text(rows.get(1), R.id.line1));
		assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.sample_feedback_text).getVisibility());
		click(mine, 1);
		assertEquals("Feedback already submitted. Thank you!", ShadowToast.getTextOfLatestToast());

		// the row awaiting feedback, shown first, opens its own questions, ordered by type
		click(mine, 0);
		// The Feedback dialog must be confirmed before the questions screen starts.
		dialog("Feedback").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent first = nextStarted(mine);
		assertEquals("PCR Master Mix 1 mL", first.getStringExtra("sampleName"));
		assertEquals("150", first.getStringExtra("sampleFeedbackPoints"));
		FeedBack rate = feedback(first);
		assertEquals("How did the sample perform?", ((android.widget.TextView) rate.findViewById(R.id.question)).getText().toString());
		ViewGroup answers = rate.findViewById(R.id.answer_layout);
		assertEquals(3, answers.getChildCount());
		// The first choice is the one saved as "Better than expected".
		answers.getChildAt(0).findViewById(R.id.answer_button).performClick();
		rate.findViewById(R.id.next_submit_button).performClick();
		FeedBack use = feedback(nextStarted(rate));
		answer(use, "Cell culture");
		FeedBack review = feedback(nextStarted(use));
		// The last question's button reads Submit instead of Next.
		assertEquals("Submit", ((android.widget.Button) review.findViewById(R.id.next_submit_button)).getText().toString());
		answer(review, "Works well");
		dialog("Thank You");

		// 1000 + 150 feedback points + 100 review bonus = 1250, paid as two ScannedProducts rows.
		paid(user, 1250, "150", "100");
		waitFor(() -> "1250".equals(prefs().getString("Points", null))); // the 9000 cap reads it next
		pending.fetch();
		assertTrue(pending.getBoolean("feedbackSubmitted"));
		// The answers are stored in the order the questions were asked.
		assertEquals(Arrays.asList("Better than expected", "Cell culture", "Works well"), pending.getList("feedbackAnswer"));
		assertEquals(3, pending.getList("feedbackQuestion").size());
	}

	@Test
	public void questionsNeedAnswersExceptTheReviewAndClaimsExpire() throws Exception {
		ParseObject user = logIn("United States", 1000);
		ParseObject pending = claim(user, "PCR Master Mix 1 mL", "SMP-1001", 150, false);
		FeedBack only = feedback(question("1", "Rate it", "Good", "Poor"));
		// Pressing Next with no choice made stays on the screen.
		only.findViewById(R.id.next_submit_button).performClick();
		assertEquals("Please select an answer", ShadowToast.getTextOfLatestToast());
		FeedBack use = feedback(question("2", "Use?"), question("3", "Review"));
		answer(use, "");
		assertEquals("Please enter your answer", ShadowToast.getTextOfLatestToast());
		answer(use, "PCR");
		FeedBack review = feedback(nextStarted(use));
		// An empty review still submits, unlike the text question above.
		answer(review, "");
		dialog("Thank You");
		// an empty review earns no review bonus
		paid(user, 1150, "150");
		pending.fetch();
		assertEquals(Arrays.asList("PCR", ""), pending.getList("feedbackAnswer"));

		// the server sets createdAt, so the window moves instead: a claim older than SamplesExpiryDays is not listed
		prefs().edit().putString("SamplesExpiryDays", "-2").commit();
		Activity mine = screen("My Samples");
		assertTrue(rows(mine).isEmpty());
		assertEquals("You have not claimed any samples", text(mine.getWindow().getDecorView(), R.id.available_error));
	}

	@Test
	public void aFailedPaymentIsNoThanksAndTheReviewBonusCarriesOn() throws Exception {
		// the points of a user whose row is gone cannot be saved: the user is told so, not thanked
		ParseObject gone = logIn("United States", 1000);
		claim(gone, "PCR Master Mix 1 mL", "SMP-1001", 150, false);
		// Deleting the UserMaster row makes the payment fail after the answer is given.
		gone.delete();
		answer(feedback(question("2", "Use?")), "PCR");
		waitFor(() -> "Sorry, some error occured. Please try later".equals(ShadowToast.getTextOfLatestToast()));
		// Dialogs dismissed earlier are ignored. Only a Thank You dialog that is still showing
		// fails the test.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing() && "Thank You".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));

		// a review answered before the last question still earns its bonus
		ParseObject user = logIn("United States", 1000);
		claim(user, "PCR Master Mix 1 mL", "SMP-1001", 150, false);
		// The review comes first here, so the bonus has to be carried to the last screen.
		FeedBack review = feedback(question("3", "Review"), question("2", "Use?"));
		answer(review, "Great");
		answer(feedback(nextStarted(review)), "PCR");
		dialog("Thank You");
		// 1000 + 150 + 100, the same as when the review is last.
		paid(user, 1250, "150", "100");
	}

	@Test
	public void feedbackPointsStopAt9000() throws Exception {
		// Starts 100 points below the cap.
		ParseObject user = logIn("United States", 8900);
		claim(user, "PCR Master Mix 1 mL", "SMP-1001", 150, false);
		Activity mine = screen("My Samples");
		rows(mine);
		click(mine, 0);
		// The asserted 150 equals 8900 + 150 + 100 − 9000.
		assertTrue(shadowOf(dialog("Alert")).getMessage().toString().contains("you'll lose 150 points"));
		answer(feedback(question("3", "Review")), "Great");
		dialog("Thank You");
		// the feedback points are cut to the cap and the review bonus dropped
		paid(user, 9000, "100");

		ParseObject other = logIn("United States", 8800);
		claim(other, "PCR Master Mix 1 mL", "SMP-1001", 150, false);
		answer(feedback(question("3", "Review")), "Great");
		dialog("Thank You");
		// the feedback points fit; the review bonus is cut to what is left
		paid(other, 9000, "150", "50");
		// The claim is marked submitted even though the payment was capped.
		assertTrue(ParseQuery.getQuery("ProdSamplesClaimed").whereEqualTo("userEmail", other.getString("Email")).getFirst().getBoolean("feedbackSubmitted"));
	}
}
