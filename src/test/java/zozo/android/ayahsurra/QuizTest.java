/*
 * Plays Question the way a user would. Each right or wrong button is found by working out the
 * right answer again from telaweInfoCur. The button is clicked, and the main looper is idled 3
 * seconds so the blink ends and the next question loads. The tests cover the guess-surah and
 * next-ayah level types, practice started with no extras, the first-ayahs mode, and the answer
 * buttons' colouring. They check the score dialog, the best level score written on pause and the
 * UserStats counts. RecitationTest and ShareAyahTest reuse the helpers at the bottom.
 */
package zozo.android.ayahsurra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The quiz screen played as a user would: clicks on its buttons, the looper idled past each blink. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

	/**
	 * The text colour a right answer turns; a wrong answer turns red.
	 */
	private static final int GREEN = Color.parseColor("#095D33");
	private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
	private final QuranData quran = QuranData.INSTANCE;

	@Test
	public void guessSurahLevelPlaysToTheScoreDialogAndSavesTheBestScore() {
		// Level index 0 over surahs 99..113, mode 0, question type 0 (guess the surah).
		ActivityController<Question> controller = start(level(99, 113, 0, 0, 0));
		Question quiz = controller.get();
		for (int n = 1; n <= 20; n++) {
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(n + "/20", text(quiz, R.id.level));
			AyahPlayer.TelaweInfo shown = quiz.telaweInfoCur;
			assertTrue(shown.surahId >= 99 && shown.surahId <= 113);
			assertEquals(quran.getAyahString(shown.surahId, shown.ayahId, 1), text(quiz, R.id.TypeWriter));
			// Alternating answers give 10 right and 10 wrong over the 20 questions.
			answer(quiz, n % 2 == 0);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("النتيجة", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message.contains(LevelsData.names[0]));
		// The message names the level and ends with the number of right answers.
		assertTrue(message.endsWith("الأجوبة الصحيحة: 10"));
		assertEquals(10, app.stats.globalTrue());
		assertEquals(10, app.stats.globalFalse());

		// The positive button ends the quiz.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(quiz.isFinishing());
		// Only after the pause do the files hold the best score of 10 and all 20 counted answers.
		controller.pause();
		assertEquals(10, LevelsData.fromFile(app, MyApp.LEVEL_DATA_FILENAME).getLevel(0).data.points);
		assertEquals(20, UserStats.fromFile(app, MyApp.USER_STATS_FILENAME).globalTrue()
				+ UserStats.fromFile(app, MyApp.USER_STATS_FILENAME).globalFalse());
	}

	@Test
	public void nextAyahLevelAsksForTheFollowingAyahTenTimes() {
		// Type 1 over surah 35 alone, saved under complete-ayah level index 13.
		Intent intent = level(35, 35, 13, 0, 0).putExtra("question_type", 1);
		ActivityController<Question> controller = start(intent);
		Question quiz = controller.get();
		for (int n = 1; n <= 10; n++) {
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(n + "/10", text(quiz, R.id.level));
			AyahPlayer.TelaweInfo shown = quiz.telaweInfoCur;
			assertEquals(35, shown.surahId);
			// The shown ayah is followed by the surah name and its 1-based ayah number, and the
			// following ayah is one of the answers.
			assertEquals(quran.getAyahString(35, shown.ayahId, 1) + "\n\n\n- سورةيس,اية " + (shown.ayahId + 1) + " -",
					text(quiz, R.id.TypeWriter));
			assertTrue(answers(quiz).contains(quran.getAyahString(35, shown.ayahId + 1, 1)));
			answer(quiz, true);
		}
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(": 10"));
		controller.pause();
		// Ten right answers out of 10 are saved as 10 points at index 13 of the complete-ayah
		// file.
		assertEquals(10, CompleteAyahLevels.fromFile(app, MyApp.LEVEL_AYAH_COMPLETE_DATA_FILENAME).getLevel(13).points);
	}

	@Test
	public void practiceCoversAllSurahsSavesNoLevelScoreAndSharesTheResult() {
		// With no extras, Question runs as practice over every surah, 0..113.
		ActivityController<Question> controller = start(new Intent(app, Question.class));
		Question quiz = controller.get();
		assertEquals(0, quiz.first_surah);
		assertEquals(113, quiz.last_surah);
		for (int n = 1; n <= 20; n++)
			answer(quiz, true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog and the shared text both carry the practice label.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("{تمرين}"));

		// The neutral button shares through a chooser that wraps an ACTION_SEND text intent. 20
		// right answers make 20 points in that text.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		Intent chooser = shadowOf(quiz).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String shared = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared.contains(" 20 نقطة "));
		assertTrue(shared.contains("{تمرين}"));
		assertTrue(shared.contains("{أية وسورة - إعرف السورة}"));

		controller.pause();
		// Practice writes no level score but still adds its answers to UserStats.
		assertEquals(0, LevelsData.fromFile(app, MyApp.LEVEL_DATA_FILENAME).totalPoints());
		assertEquals(20, UserStats.fromFile(app, MyApp.USER_STATS_FILENAME).globalTrue());
		// The negative button closes the quiz.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(quiz.isFinishing());
	}

	@Test
	public void firstAyahsModeShowsTheOpeningTwoAyahsOfASurah() {
		// Mode 1 at index 19 always starts at ayah 0 and shows two ayahs, joined by the mark that
		// getAyahString puts between them.
		Question quiz = start(level(0, 113, 19, 1, 0)).get();
		for (int n = 1; n <= 5; n++) {
			AyahPlayer.TelaweInfo shown = quiz.telaweInfoCur;
			assertEquals(0, shown.ayahId);
			assertEquals(2, shown.NumberOfAyahs);
			String opening = quran.getAyahString(shown.surahId, 0, 1) + "\u2460  " + quran.getAyahString(shown.surahId, 1, 1);
			assertEquals(opening, text(quiz, R.id.TypeWriter));
			answer(quiz, true);
		}
	}

	@Test
	public void answersAreFourDistinctWithTheRightOneAndAWrongClickMarksBoth() {
		// Level index 17 over surahs 1..5; the buttons must hold four different texts, one of them
		// the shown surah's name.
		Question quiz = start(level(1, 5, 17, 0, 0)).get();
		Set<String> answers = answers(quiz);
		assertEquals(4, answers.size());
		String right = quran.getSurrahName(quiz.telaweInfoCur.surahId);
		assertTrue(answers.contains(right));

		Button wrong = button(quiz, false);
		// A wrong click turns that button red and the right button green, bold and animated, and
		// it counts one wrong answer at once.
		wrong.performClick();
		assertEquals(Color.RED, wrong.getCurrentTextColor());
		Button rightButton = button(quiz, true);
		assertEquals(GREEN, rightButton.getCurrentTextColor());
		assertEquals(Typeface.BOLD, rightButton.getTypeface().getStyle());
		assertNotNull(rightButton.getAnimation());
		assertEquals(1, app.stats.globalFalse());

		// While the blink runs, a click counts nothing.
		rightButton.performClick(); // no second answer during the blink
		assertEquals(0, app.stats.globalTrue());
		// Once the blink ends, question 2/20 loads and the button colours return to black.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("2/20", text(quiz, R.id.level));
		assertEquals(Color.BLACK, button(quiz, true).getCurrentTextColor());
	}

	@Test
	public void gameOverScreenOpensWithItsLayout() {
		// DialogActivity opens with a LinearLayout at the root of its content and stays open.
		DialogActivity screen = Robolectric.buildActivity(DialogActivity.class).setup().get();
		ViewGroup content = screen.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof LinearLayout);
		assertFalse(screen.isFinishing());
	}

	static Intent level(int first, int last, int index, int mode, int type) {
		return new Intent(RuntimeEnvironment.getApplication(), Question.class).putExtra("first_surah", first)
				.putExtra("last_surah", last).putExtra("levelIndex", index).putExtra("levelMode", mode)
				.putExtra("question_type", type);
	}

	static ActivityController<Question> start(Intent intent) {
		return Robolectric.buildActivity(Question.class, intent).setup();
	}

	static String text(Question quiz, int id) {
		return ((TextView) quiz.findViewById(id)).getText().toString();
	}

	static Set<String> answers(Question quiz) {
		Set<String> all = new HashSet<String>();
		for (Button b : new Button[] { quiz.ans0, quiz.ans1, quiz.ans2, quiz.ans3 })
			all.add(b.getText().toString());
		return all;
	}

	/** The button whose answer is right (or a wrong one), worked out from the shown ayah. */
	static Button button(Question quiz, boolean right) {
		AyahPlayer.TelaweInfo shown = quiz.telaweInfoCur;
		// For type 0 the right answer is the surah name. Otherwise it is the ayah right after the
		// shown ones, at ayahId + NumberOfAyahs.
		String correct = quiz.questionType == 0 ? QuranData.INSTANCE.getSurrahName(shown.surahId)
				: QuranData.INSTANCE.getAyahString(shown.surahId, shown.ayahId + shown.NumberOfAyahs, 1);
		for (Button b : new Button[] { quiz.ans0, quiz.ans1, quiz.ans2, quiz.ans3 })
			if (b.getText().toString().equals(correct) == right)
				return b;
		return null;
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs whatever the dialog's button click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void answer(Question quiz, boolean right) {
		Button b = button(quiz, right);
		b.performClick();
		// The colour is checked before idling, while the blink still shows it.
		assertEquals(right ? GREEN : Color.RED, b.getCurrentTextColor());
		// Three seconds outlasts the blink, so the next question is shown on return.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}
}
