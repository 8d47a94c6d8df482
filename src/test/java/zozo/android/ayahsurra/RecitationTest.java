/*
 * Checks recitation through the quiz, with ShadowMediaPlayer answering every request. The setup
 * records each data source asked for and each player created. It shapes every response from the
 * duration, broken and serverDies fields, which a test sets before starting the quiz. The helpers
 * build the expected URL from baseUrl, a reader folder and the 1-based surah and ayah numbers.
 * They find the player in the STARTED state and check the play icon and the buffering bar
 * together.
 */
package zozo.android.ayahsurra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * Recitation through the quiz screen and its AyahPlayer. ShadowMediaPlayer stands for the device's
 * player and the recitation server: every recording asked for gets the duration and preparation
 * delay set here, or an error as soon as it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class RecitationTest {

	/**
	 * Every data source requested, in order, prefetches included.
	 */
	private final List<DataSource> asked = new ArrayList<DataSource>();
	/**
	 * The shadow of every MediaPlayer created, in creation order.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Length of each recording in ms. Preparation takes 100 ms, so idling 150 ms lets a requested
	 * ayah start.
	 */
	private int duration = 5000;
	private boolean broken;
	private boolean serverDies;

	@Before
	public void recitationServer() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(shadow);
			// EMULATE makes a call in the wrong state fail as it would on the device.
			if (serverDies) // a released player refuses reuse, as the device's does
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			asked.add(source);
			MediaInfo info = new MediaInfo(duration, 100);
			if (broken)
				info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			// Only the first two requests get the server-died error, so players made later play
			// normally.
			if (serverDies && asked.size() <= 2)
				info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
			return info;
		});
	}

	@Test
	public void quizRecitesTheShownAyahTogglesAndPrefetchesTheNext() {
		// All surahs, level index 18, mode 0, guess-surah type.
		Question quiz = QuizTest.start(QuizTest.level(0, 113, 18, 0, 0)).get();
		DataSource shown = url(quiz.telaweInfoCur, 0);
		DataSource next = url(quiz.telaweInfoNext, 0);
		// The shown ayah and the next one are both requested on start. Until the first is ready,
		// the button shows play with the buffering bar visible.
		assertTrue(asked.contains(shown));
		assertTrue(asked.contains(next));
		assertIcon(quiz, R.drawable.button_play, View.VISIBLE);

		idle(150);
		assertEquals(shown, playing());
		assertIcon(quiz, R.drawable.button_pause, View.INVISIBLE);
		// The button pauses and resumes the same recording, swapping its icon each time.
		quiz.playButton.performClick();
		assertNull(playing());
		assertIcon(quiz, R.drawable.button_play, View.INVISIBLE);
		quiz.playButton.performClick();
		assertEquals(shown, playing());

		// By 6000 ms the 5000 ms recording has ended, so nothing plays and the icon is back to
		// play.
		idle(6000);
		assertNull(playing());
		assertIcon(quiz, R.drawable.button_play, View.INVISIBLE);

		// Answering plays the prefetched next recording, which was requested only once.
		QuizTest.answer(quiz, true);
		assertEquals(next, playing());
		assertEquals(1, Collections.frequency(asked, next));
		assertIcon(quiz, R.drawable.button_pause, View.INVISIBLE);
	}

	@Test
	public void readerChangeAndAutoPlayOffAndOn() {
		Question quiz = QuizTest.start(QuizTest.level(0, 113, 18, 0, 0)).get();
		idle(150);
		// 21 readers. Picking reader 5 replays the current ayah in that voice and prefetches the
		// next one.
		assertEquals(21, quiz.readerSpin.getAdapter().getCount());
		quiz.readerSpin.setSelection(5);
		idle(150);
		assertEquals(url(quiz.telaweInfoCur, 5), playing());
		assertTrue(asked.contains(url(quiz.telaweInfoNext, 5)));

		// Unticking auto-play stops playback, and a new question then plays nothing.
		quiz.checkAuto.performClick();
		assertFalse(quiz.checkAuto.isChecked());
		assertIcon(quiz, R.drawable.button_play, View.INVISIBLE);
		QuizTest.answer(quiz, true);
		int before = asked.size();
		assertIcon(quiz, R.drawable.button_play, View.INVISIBLE);

		// Ticking auto-play again requests the current ayah and then the next one, in that order,
		// and buffers until the current one is ready.
		quiz.checkAuto.performClick();
		assertEquals(url(quiz.telaweInfoCur, 5), asked.get(before));
		assertEquals(url(quiz.telaweInfoNext, 5), asked.get(before + 1));
		assertIcon(quiz, R.drawable.button_play, View.VISIBLE);
		idle(150);
		assertEquals(url(quiz.telaweInfoCur, 5), playing());

		// Reader 19 is checked against its folder name directly, so a change in the reader table
		// shows here.
		quiz.readerSpin.setSelection(19);
		idle(150);
		assertEquals("محمد المنشاوي (ترتيل)", quiz.readerSpin.getSelectedItem());
		assertEquals(url(quiz.telaweInfoCur, "Minshawy_Murattal_128kbps"), playing());
	}

	@Test
	public void aPlayerWhoseServerDiedIsReplacedForTheFollowingAyahs() {
		serverDies = true;
		Question quiz = QuizTest.start(QuizTest.level(0, 113, 18, 0, 0)).get();
		idle(150);
		// The first request dies, so nothing plays until the reader change brings a request that
		// works. After answering, the next ayah still plays.
		assertNull(playing());
		quiz.readerSpin.setSelection(5);
		idle(150);
		assertEquals(url(quiz.telaweInfoCur, 5), playing());
		assertTrue(asked.contains(url(quiz.telaweInfoNext, 5)));
		QuizTest.answer(quiz, true);
		assertEquals(url(quiz.telaweInfoCur, 5), playing());
	}

	@Test
	public void anErrorSwitchesAutoPlayOffThenShowsTheConnectionDialog() {
		// Every recording errors 1 ms in. The first error turns auto-play off without a dialog,
		// and a play by hand then brings the connection-error dialog.
		broken = true;
		Question quiz = QuizTest.start(QuizTest.level(0, 113, 18, 0, 0)).get();
		idle(150);
		assertFalse(quiz.checkAuto.isChecked());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertIcon(quiz, R.drawable.button_play, View.INVISIBLE);

		quiz.playButton.performClick();
		assertIcon(quiz, R.drawable.button_play, View.VISIBLE);
		idle(150);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("خطأ في الإتصال!", shadowOf(dialog).getTitle().toString());
		assertIcon(quiz, R.drawable.button_play, View.INVISIBLE);
	}

	@Test
	public void nextAyahModeCutsEachEndAndPlaysTwoAyahsInTurn() {
		// Short recordings, so the cut at each ayah's end falls within the idles below.
		duration = 1200;
		// Level index 23, mode 1, type 1: the quiz shows the first two ayahs of a surah, and both
		// are recited in turn.
		Question quiz = QuizTest.start(QuizTest.level(0, 113, 23, 1, 1)).get();
		AyahPlayer.TelaweInfo shown = quiz.telaweInfoCur;
		AyahPlayer.TelaweInfo second = new AyahPlayer.TelaweInfo(shown);
		second.ayahId = 1;
		idle(150);
		assertEquals(url(shown, 0), playing());
		idle(1000); // 200 ms left of the first ayah: cut, and the second goes on
		assertEquals(url(second, 0), playing());
		assertIcon(quiz, R.drawable.button_pause, View.INVISIBLE);
		// After another second the second ayah is cut too, nothing plays and the icon shows play.
		idle(1000);
		assertNull(playing());
		assertIcon(quiz, R.drawable.button_play, View.INVISIBLE);
	}

	@Test
	public void leavingTheNextAyahQuizStopsItsEndCutting() {
		ActivityController<Question> controller = QuizTest.start(QuizTest.level(0, 113, 23, 1, 1));
		// The start that was asked for before leaving still happens once the player is ready.
		controller.pause().stop(); // left while the ayah buffers: it plays once ready
		idle(150);
		assertEquals(url(controller.get().telaweInfoCur, 0), playing());
		controller.destroy();
		idle(3000);
		// After destroy nothing is left scheduled on the looper, so the end-cutting callbacks stop
		// with the activity.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	private DataSource url(AyahPlayer.TelaweInfo info, int reader) {
		return url(info, AyahPlayer.reader_url[reader]);
	}

	private DataSource url(AyahPlayer.TelaweInfo info, String reader) {
		// Surah 0, ayah 6 gives 001007.mp3 under the reader's folder.
		return DataSource.toDataSource(AyahPlayer.baseUrl + reader + "/"
				+ String.format("%03d%03d.mp3", info.surahId + 1, info.ayahId + 1));
	}

	private DataSource playing() {
		for (ShadowMediaPlayer p : players)
			if (p.getState() == State.STARTED)
				return p.getDataSource();
		return null;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void assertIcon(Question quiz, int icon, int buffering) {
		ImageButton play = quiz.playButton;
		assertEquals(icon, shadowOf(play.getDrawable()).getCreatedFromResId());
		// The buffering bar's visibility is checked alongside the icon.
		assertEquals(buffering, quiz.bufferingBar.getVisibility());
	}
}
