/*
 * Feeds answers into the shared UserStats through count. It then checks StatsActivity's summary,
 * FullStatsActivity's list, and the ordering and saving of per-surah accuracy. Accuracy is right
 * answers over all answers, shown as a truncated percentage: 2 right and 1 wrong shows 66%.
 */
package zozo.android.ayahsurra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The statistics screens over the answers that UserStats counted. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
	private final String fatiha = QuranData.INSTANCE.getSurrahName(0);
	private final String baqara = QuranData.INSTANCE.getSurrahName(1);
	private final String imran = QuranData.INSTANCE.getSurrahName(2);

	@Test
	public void summaryShowsAccuracyCountsAndTheHardestSurahs() {
		// Totals of 2 right and 2 wrong give 50%. Surah 1 at 0 of 1 ranks hardest, then surah 0 at
		// 2 of 3.
		count(fatiha, 2, 1);
		count(baqara, 0, 1);
		StatsActivity activity = Robolectric.buildActivity(StatsActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();

		assertEquals("50%", text(screen, R.id.accuracy));
		assertEquals("2", text(screen, R.id.correct));
		assertEquals("2", text(screen, R.id.wrong));
		assertEquals(baqara, text(screen, R.id.surrahName1));
		assertEquals("0%", text(screen, R.id.surrahAccuracy1));
		assertEquals(fatiha, text(screen, R.id.surrahName2));
		assertEquals("66%", text(screen, R.id.surrahAccuracy2));
		// Only two surahs have answers, so the third slot is empty.
		assertEquals("", text(screen, R.id.surrahName3));

		// The full-stats button opens FullStatsActivity.
		screen.findViewById(R.id.fullStatsButton).performClick();
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullStatsActivity.class.getName(), full.getComponent().getClassName());
	}

	@Test
	public void fullListShowsEachSurahWithAWrongAnswerLowestFirst() {
		count(fatiha, 2, 1);
		count(baqara, 1, 1);
		// Surah 2 has no wrong answer and is left out; the rest are listed lowest accuracy first,
		// 50% before 66%.
		count(imran, 3, 0);
		ListView list = Robolectric.buildActivity(FullStatsActivity.class).setup().get().findViewById(R.id.listView1);

		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, list);
		assertEquals(baqara, text(row, R.id.surrahName));
		assertEquals("50%", text(row, R.id.score));
		row = adapter.getView(1, null, list);
		assertEquals(fatiha, text(row, R.id.surrahName));
		assertEquals("66%", text(row, R.id.score));
	}

	@Test
	public void accuracyOrderingAndSavedStats() {
		// A surah with no answers counts as fully accurate.
		assertEquals(1.0, new UserStats.SurrahStats(0, 0).accuracy(), 0);
		count(fatiha, 1, 1);
		count(baqara, 2, 2);
		// Surah 2 at 0 of 1 comes first. Surahs 0 and 1 both sit at 50%, and surah 1 has 2 wrong
		// against surah 0's 1.
		count(imran, 0, 1);
		List<Pair<String, UserStats.SurrahStats>> sorted = app.stats.getSurrahByAccuracy();
		assertEquals(imran, sorted.get(0).first);
		assertEquals(baqara, sorted.get(1).first); // same accuracy, more wrong answers first
		assertEquals(fatiha, sorted.get(2).first);

		// Saving and rerunning onCreate reloads the totals of 3 right and 4 wrong and the same
		// order.
		app.stats.save(app, MyApp.USER_STATS_FILENAME);
		app.onCreate();
		assertEquals(3, app.stats.globalTrue());
		assertEquals(4, app.stats.globalFalse());
		assertEquals(imran, app.stats.getSurrahByAccuracy().get(0).first);
	}

	private void count(String surah, int right, int wrong) {
		for (int i = 0; i < right; i++)
			app.stats.correctAnswer(surah);
		for (int i = 0; i < wrong; i++)
			app.stats.wrongAnswer(surah);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
