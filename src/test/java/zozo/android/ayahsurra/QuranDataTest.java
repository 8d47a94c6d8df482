/*
 * Checks QuranData over the text MyApp loads at start: surah lengths and names, the joining of
 * consecutive ayahs across a surah boundary, and the drawing of wrong surah names.
 */
package zozo.android.ayahsurra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** QuranData over the real text that MyApp loads. */
@RunWith(RobolectricTestRunner.class)
public class QuranDataTest {

	private final QuranData quran = QuranData.INSTANCE;

	@Test
	public void surahLengthsComeOutRightAtTheEndsAndInside() {
		// Surahs are indexed from 0: surah 0 has 7 ayahs and the last, 113, has 6.
		assertEquals(7, quran.getSurahLength(0));
		assertEquals(286, quran.getSurahLength(1));
		assertEquals(83, quran.getSurahLength(35));
		assertEquals(6, quran.getSurahLength(113));
		assertEquals("الفاتحة", quran.getSurrahName(0));
	}

	@Test
	public void ayahStringJoinsAyahsAcrossTheMark() {
		String lastOfFatiha = quran.getAyahString(0, 6, 1);
		String firstOfBaqara = quran.getAyahString(1, 0, 1);
		String joined = lastOfFatiha + "\u2460  " + firstOfBaqara;
		// Two ayahs from the last one of surah 0 run into the first ayah of surah 1. The
		// two-argument call with 6 and 2 gives the same text.
		assertEquals(joined, quran.getAyahString(0, 6, 2));
		assertEquals(joined, quran.getAyahString(6, 2));
	}

	@Test
	public void wrongSurahNamesComeEvenWhenTheLevelHoldsFewerSurahs() throws InterruptedException {
		List<Set<String>> names = new ArrayList<Set<String>>();
		// Three wrong names are asked for surah 113 from a range holding only 112 and 113. The
		// draw must still finish with 3 names, none of them 113's.
		Thread draw = new Thread(() -> names.add(quran.getRandomSurrahsName(3, 113, 112, 113)));
		draw.setDaemon(true); // a draw that never ends fails the test instead of hanging the run
		draw.start();
		// Waits ten seconds at most; names stays empty if the draw has not finished by then.
		draw.join(10000);
		assertEquals(1, names.size());
		assertEquals(3, names.get(0).size());
		assertFalse(names.get(0).contains(quran.getSurrahName(113)));
	}
}
