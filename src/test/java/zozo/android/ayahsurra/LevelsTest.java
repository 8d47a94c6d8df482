/*
 * Drives both level screens through Robolectric against the score objects held by the shared
 * MyApp. Each test writes scores into those objects and builds a list activity. It then reads back
 * the header total, each row's name, points and icon, and the extras of the Question intent that a
 * tap on a row starts. The last two tests save the score files and rerun MyApp.onCreate, showing
 * that scores come back from storage, including from a file written with only 19 levels.
 */
package zozo.android.ayahsurra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Both level lists, their best scores and the files that keep them. */
@RunWith(RobolectricTestRunner.class)
public class LevelsTest {

	/**
	 * The runner's application object is the one the activities read, so scores set here are what
	 * the lists show.
	 */
	private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

	@Test
	public void guessSurahListShowsLevelsAndStartsTheQuizOnTheLevelsSurahs() {
		// 17 + 15 gives the header total of 32. Level 3 with 17 of 20 gets the complete icon,
		// while level 4 with 15 does not.
		app.getLevelsData().setLevelScore(3, 17);
		app.getLevelsData().setLevelScore(4, 15);
		ListView list = Robolectric.buildActivity(LevelsListActivity.class).setup().get().findViewById(R.id.listView1);

		assertEquals("مجموع النقاط : 32", header(list));
		// 21 rows: the header takes row 0, so level i sits at position i + 1, and level 3 is row
		// 4.
		assertEquals(21, list.getAdapter().getCount());
		assertRow(list, 4, "جزء عمَّ", "17/20", R.drawable.level_complete);
		assertRow(list, 5, "جزء تبارك", "15/20", R.drawable.level_incomplete);

		// Row 1 is level 0 over 0-based surahs 99..113 in mode 0. Row 20 is the last level, index
		// 19, over all surahs 0..113 in mode 1. Both use type 0.
		assertTapStarts(list, 1, 0, 99, 113, 0, 0);
		assertTapStarts(list, 20, 0, 0, 113, 19, 1);
	}

	@Test
	public void completeAyahListShowsLevelsAndStartsTheNextAyahQuiz() {
		// Complete-ayah levels score out of 10. 9 earns the complete icon, 8 does not, and 9 + 8
		// gives the total of 17.
		app.getLevelsCompleteAyahData().setLevelScore(13, 9);
		app.getLevelsCompleteAyahData().setLevelScore(22, 8);
		ListView list = Robolectric.buildActivity(LevelsCompleteAyahActivity.class).setup().get().findViewById(R.id.listView1);

		assertEquals("مجموع النقاط : 17", header(list));
		// 26 rows are the header plus 25 levels. A level with no score yet, such as row 2, shows
		// 0/10.
		assertEquals(26, list.getAdapter().getCount());
		assertRow(list, 14, "سورة يس", "9/10", R.drawable.level_complete);
		assertRow(list, 23, "سورة البقرة", "8/10", R.drawable.level_incomplete);
		assertRow(list, 2, "البلد حتى الزلزلة", "0/10", R.drawable.level_incomplete);

		// Type 1 is the next-ayah quiz. Row 24 (index 23) spans surahs 0..113 in mode 1, and row 1
		// (index 0) spans 99..113 in mode 0.
		assertTapStarts(list, 24, 1, 0, 113, 23, 1);
		assertTapStarts(list, 1, 1, 99, 113, 0, 0);
	}

	@Test
	public void bestScoreIsKeptShownOnResumeAndReadBackAfterARestart() {
		ActivityController<LevelsListActivity> controller = Robolectric.buildActivity(LevelsListActivity.class).setup();
		ListView list = controller.get().findViewById(R.id.listView1);
		// A lower later score does not replace the best one: 12 then 7 keeps 12, and 6 then 5
		// keeps 6.
		app.getLevelsData().setLevelScore(0, 12);
		app.getLevelsData().setLevelScore(0, 7);
		app.getLevelsCompleteAyahData().setLevelScore(0, 6);
		app.getLevelsCompleteAyahData().setLevelScore(0, 5);
		// The list was built before these scores were set, so it shows 12 only after the pause and
		// resume refresh it.
		controller.pause().resume();
		assertEquals("مجموع النقاط : 12", header(list));
		// 12 of 20 stays below the complete icon, which 17 reached in the first test.
		assertRow(list, 1, LevelsData.names[0], "12/20", R.drawable.level_incomplete);

		app.getLevelsData().save(app, MyApp.LEVEL_DATA_FILENAME);
		app.getLevelsCompleteAyahData().save(app, MyApp.LEVEL_AYAH_COMPLETE_DATA_FILENAME);
		// Rerunning onCreate replaces the in-memory data with what was just saved to the two
		// files.
		app.onCreate();
		assertEquals(12, app.getLevelsData().getLevel(0).data.points);
		assertEquals(6, app.getLevelsCompleteAyahData().getLevel(0).points);
		ListView reopened = Robolectric.buildActivity(LevelsCompleteAyahActivity.class).setup().get().findViewById(R.id.listView1);
		assertEquals("مجموع النقاط : 6", header(reopened));
	}

	@Test
	public void aNineteenLevelFileIsReadBackAsTwentyLevelsKeepingEveryScore() {
		// Reading a missing file gives a fresh object, used here only to carry a hand-built
		// 19-level array to save.
		LevelsData old = LevelsData.fromFile(app, "no such file");
		old.levels = new LevelsData.LevelData[19];
		for (int i = 0; i < 19; i++)
			old.levels[i] = new LevelsData.LevelData(i + 1, i < 3, "");
		old.save(app, MyApp.LEVEL_DATA_FILENAME);

		LevelsData migrated = LevelsData.fromFile(app, MyApp.LEVEL_DATA_FILENAME);

		// Reading back pads the data to 20 levels. It keeps each of the 19 scores by position,
		// adds the last level with 0 points and its current name, and opens every level.
		assertEquals(20, migrated.levels.length);
		for (int i = 0; i < 19; i++)
			assertEquals(i + 1, migrated.levels[i].points); // 6, 7 and 10 are renamed since then
		assertEquals(0, migrated.levels[19].points);
		assertEquals(LevelsData.names[19], migrated.levels[19].name);
		for (LevelsData.LevelData level : migrated.levels)
			assertTrue(level.isOpen());
	}

	private static String header(ListView list) {
		return ((TextView) list.findViewById(R.id.txtHeader)).getText().toString();
	}

	/**
	 * Builds the row view straight from the adapter. It compares the trimmed level name, the
	 * points text and the resource the icon was made from.
	 */
	private static void assertRow(ListView list, int position, String name, String points, int icon) {
		ListAdapter adapter = list.getAdapter();
		View row = adapter.getView(position, null, list);
		assertEquals(name, ((TextView) row.findViewById(R.id.levelText)).getText().toString().trim());
		assertEquals(points, ((TextView) row.findViewById(R.id.pointsText)).getText().toString());
		ImageView image = row.findViewById(R.id.imgItem);
		assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	/** A tap on the row starts Question with the level's type, 0-based surah range, index and mode. */
	private static void assertTapStarts(ListView list, int position, int type, int first, int last, int index, int mode) {
		// The click runs synchronously, so the next started activity is the one this tap launched.
		shadowOf(list).performItemClick(position);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Question.class.getName(), started.getComponent().getClassName());
		Bundle extras = started.getExtras();
		assertEquals(type, extras.getInt("question_type"));
		assertEquals(first, extras.getInt("first_surah"));
		assertEquals(last, extras.getInt("last_surah"));
		assertEquals(index, extras.getInt("levelIndex"));
		assertEquals(mode, extras.getInt("levelMode"));
	}
}
