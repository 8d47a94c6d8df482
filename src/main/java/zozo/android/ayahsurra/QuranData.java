/*
 * Loads the ayah list from an XML raw resource into one shared instance and answers the quiz's
 * questions about it: random ayah picks within a range of surahs, random wrong surah names, nearby
 * ayah texts as answer options, and joined ayah text for display. Ayahs are indexed globally from
 * 0 across the whole text, and a surah id is its position in surrahsNames. loadData fills the ayah
 * list, the name list and the last-ayah table that every other method reads, so it must run first.
 */
package zozo.android.ayahsurra;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public class QuranData {
    /**
     * Single shared instance built when the class loads; the constructor is private.
     */
    public static QuranData INSTANCE = new QuranData();
	final int NUMBER_OF_SURRAHS;
	private QuranData() {
		// loadData writes one table entry per distinct surah name, so the resource must hold at
		// most this many names.
		NUMBER_OF_SURRAHS = 114;
		surrahsLastAyah = new int[NUMBER_OF_SURRAHS];
		// Used only by getRandomSurrahsName(int, String); getRandom makes its own Random on each
		// call.
		rand = new Random(System.currentTimeMillis());
	}
	/**
	 * Each pair is (ayah text, surah name), in resource order; the global ayah index is the list
	 * position.
	 */
	private List<Pair<String, String>> ayahs = new ArrayList<Pair<String, String>>();
	private List<String> surrahsNames = new ArrayList<String>();
	private Random rand;
	public List<String> getSurrahsNames() {
		return surrahsNames;
	}

	/**
	 * Entry s holds the global index of surah s's last ayah; a surah's first ayah is the previous
	 * entry plus one.
	 */
	private int surrahsLastAyah[];
	/**
	 * A surah ends wherever a new name appears, so each surah's ayahs must be contiguous. For
	 * example, names A,A,B,B,B give last[0]=1 when B appears at i=2, and last[1]=4 after the loop.
	 * On a parse error the trace is printed and the lists keep their earlier contents.
	 */
	public void loadData(Context context, int resID) {
        try {
            InputStream xmlRaw = context.getResources().openRawResource(resID);
            QuranXmlParser quranXml = new QuranXmlParser();
            ayahs	 = quranXml.parse(xmlRaw);
            int i=0;
            for (Pair<String, String> pair: ayahs) {
            	if (!surrahsNames.contains(pair.second)) {
            		if (!surrahsNames.isEmpty())
            			surrahsLastAyah[surrahsNames.size() - 1] = i - 1;
            		surrahsNames.add(pair.second);
            	}
            	i++;
            }
            // Closes the final surah, which no later name change would close.
            if (!surrahsNames.isEmpty())
            	surrahsLastAyah[surrahsNames.size() - 1] = i - 1;

            // Debug output of each surah's last global ayah index and the totals.
            int indx = 0;
            for (String surrah: surrahsNames)
            	System.out.println("Surrah: " + surrah + "  Length: " + surrahsLastAyah[indx++]);
            System.out.println("#ayat " + ayahs.size());
            System.out.println("#surrah " + surrahsNames.size());
            
        } catch (IOException ex) {
        	ex.printStackTrace();
        } catch (XmlPullParserException ex) {
        	ex.printStackTrace();
        }		
	}
	
	/**
	 * Inclusive on both ends: (3,5) gives nextInt(3)+3, so 3, 4 or 5. If end is below start,
	 * nextInt gets a non-positive bound and throws.
	 */
	public static int getRandom(int start, int end) {
        Random rand = new Random();
        return rand.nextInt((end-start)+1)+start;
	}
	/**
	 * Surah 0 starts at global index 0; every other surah starts just after the previous one's
	 * last ayah.
	 */
	private int getFirstAyah(int sorrahId) {
		return sorrahId == 0 ? 0 : surrahsLastAyah[sorrahId-1] + 1;
	}
	/**
	 * Bit flags ORed into the control argument of getRandomAyah.
	 */
	final static int quranDataControlNotLastAyah = 0x00000001; // e.g. you did not choose to start from the last ayah
	final static int quranDataControlFirstAyah =   0x00000002; // e.g. you only choose a surrah. so you get the first ayah.
	/**
	 * Linear scan over the surahs in range, true if the index ends any of them.
	 */
	private boolean isLastAyah(int ayahIndex, int firstSurrah, int lastSurrah) {
		
		for (int i = firstSurrah; i <= lastSurrah; ++i)
			if (getLastAyah(i) == ayahIndex)
				return true;
		return false;
	}
	private int getLastAyah(int sorrahId) {
		return surrahsLastAyah[sorrahId];
	}
	
	public int getSurahLength(int surrahId) {
		// For example, first 7 and last 13 give 7 ayahs.
		return getLastAyah(surrahId) - getFirstAyah(surrahId) + 1; 
	}
	/**
	 * Result of getRandomAyah: 0-based ayah position within the surah, surah id, and how many
	 * consecutive ayahs to show.
	 */
	static class AyahData {
		public AyahData(){}
		public AyahData(String ayah, String surrah, int ayahNumber, int sorrahNumber, int NumberOfAyahs) {
			this.ayahNumber = ayahNumber;
			this.surahNumber = sorrahNumber;
			this.NumberOfAyahs = NumberOfAyahs;
		}
		int ayahNumber;
		int surahNumber;
		int NumberOfAyahs;
	}
	public String getSurrahName(int surrahId) {
		return surrahsNames.get(surrahId);
	}
	
	/**
	 * Converts a global index to a 0-based position inside the given surah.
	 */
	private int getAyahNumberinSurrah(int ayahNumber, int surrahID) {
		return ayahNumber - getFirstAyah(surrahID);
	}
	
	/**
	 * Draws a global index between firstSurrah's first ayah and lastSurrah's last. The surah of
	 * the result is found again by name, so a range spanning surahs still reports the right surah.
	 */
	public AyahData getRandomAyah(int firstSurrah, int lastSurrah, int control) {
		AyahData rv = new AyahData();
		int ayahNumber, surrahID;
		rv.NumberOfAyahs = 1;
		
		int firstAyah = getFirstAyah(firstSurrah); // ayah number from the beginning of the Quran
        int lastAyah = getLastAyah(lastSurrah);
		// The range collapses to one surah's first ayah, and two ayahs are requested.
		if ((control & quranDataControlFirstAyah) != 0) {
			final int sorrahId = getRandom(firstSurrah, lastSurrah); // choose one sorah
			firstAyah = getFirstAyah(sorrahId);
			lastAyah = firstAyah; // one ayah
			rv.NumberOfAyahs = 2;
		}
		int tries = 10;
		ayahNumber = firstAyah;

		// Up to 10 draws avoid an ayah that ends a surah; after the tenth such draw the index
		// falls back to firstAyah.
		if ((control & quranDataControlNotLastAyah) != 0) {
			while (tries > 0) {
				ayahNumber = getRandom(firstAyah, lastAyah);
				if (!isLastAyah(ayahNumber, firstSurrah, lastSurrah))
					break;
				if (--tries == 0)
					ayahNumber = firstAyah;
			}
		} else {
			ayahNumber = getRandom(firstAyah, lastAyah);
		}
		Pair<String, String>ayah = ayahs.get(ayahNumber);
		surrahID = surrahsNames.indexOf(ayah.second);
		rv.surahNumber = surrahID;
		rv.ayahNumber = getAyahNumberinSurrah(ayahNumber, surrahID);
		return rv;
	}
	public Set<String> getRandomSurrahsName(int howmany, String except) {
		Set<String> rv = new HashSet<String>();
		while (rv.size() < howmany) {
			rv.add(surrahsNames.get(rand.nextInt(surrahsNames.size())));
			rv.remove(except);
		}
		return rv;
	}
	public Set<String> getRandomSurrahsName(int howmany, int surrahID, int firstID, int LastID) {
		// 17/2 is 8 in integer division, so the window spans 8 ids on each side, clipped to
		// [firstID, LastID]. For example, id 3 with bounds 0..113 gives 0..11.
		String except = surrahsNames.get(surrahID);
		int start = Math.max(surrahID - 17/2, firstID);
		int end = Math.min(surrahID + 17/2, LastID);
		// Too few other names in range: the whole Quran supplies them, so the loop below can end.
		if (end - start < howmany)
			return getRandomSurrahsName(howmany, except);
		Set<String> rv = new HashSet<String>();
		// Repeats until enough distinct names remain; removing except after each add keeps the
		// right answer out.
		while (rv.size() < howmany) {
			rv.add(surrahsNames.get(getRandom(start, end)));
			rv.remove(except);
		}
		return rv;
	}
	/**
	 * firstAyah and lastAyah are 0-based positions inside the surah. Candidates run from 3 before
	 * the question to 5 after it, clipped to the surah. If fewer than 8 remain, min moves back by
	 * the shortfall, possibly into the previous surah. With first 7, last 13 and a question at 7:
	 * max=12, min=7, 6 candidates, remain=2, min=5. The result can hold fewer than howmany texts.
	 */
	public Set<String> getRandomAyahAround(int howmany, int firstAyah, int lastAyah, int surrahNumber) {
		Set<String> rv = new HashSet<String>();
		final int sideSpread = 3; // ayahs shown before the start of the question
		final int firstOfSurrah = getFirstAyah(surrahNumber);
		final int lastOfSurrah = getLastAyah(surrahNumber);
		final int start = firstAyah + firstOfSurrah;
		final int end = lastAyah + firstOfSurrah;
		final int total = 8;
		int max = Math.min(end + sideSpread + 2, lastOfSurrah);
		int min = Math.max(start - sideSpread, firstOfSurrah); // 3 before 1st
		int remain = total - (max - min + 1);
		if (remain > 0)
			min = Math.max(0, min - remain);
		 
		List<Integer> answers = new ArrayList<Integer>(); // all candidates
		for (int ayat = min; ayat <= max; ++ayat)
			answers.add(ayat);
		Collections.shuffle(answers); // randomize them
		Iterator<Integer> it = answers.iterator(); // iterate them
		// Ayahs inside the question range are skipped, and equal texts collapse in the set.
		while (rv.size() < howmany && it.hasNext()) {
			int newAyah = it.next();
			if (newAyah < start || newAyah > end) {
				// add only those not within the question ayahs
				Pair<String, String>ayah = ayahs.get(newAyah);
				rv.add(getFirstWords(ayah.first));
			}
		}
		return rv;
	}
	/**
	 * Returns the text unchanged.
	 */
	public static String getFirstWords(String arabicAyah) {
		return arabicAyah;
	}
	/**
	 * Joins numberOfAyah consecutive texts from the surah offset, separated by the character and
	 * two spaces; a count of 0 or 1 gives one text. The run can cross into the next surah.
	 */
	public String getAyahString(int surahId, int ayahNumber, int numberOfAyah) {
		final char c = '\u2460';
		String chars = Character.toString(c);
		
		int ayah = getFirstAyah(surahId);
		ayah += ayahNumber;
		
		Pair<String, String>pair = ayahs.get(ayah);
		String result; 
		if (numberOfAyah != 1) {
			result = pair.first;
			for (int i = 1; i < numberOfAyah; ++i) {
				pair = ayahs.get(ayah + i);
				result += chars + "  " + pair.first;
		    }
		} else {
			result = pair.first;
		}
		
		return result;
	}
	/**
	 * Same join, starting from a global ayah index.
	 */
	public String getAyahString(int ayah, int numberOfAyah) {
		final char c = '\u2460';
		String chars = Character.toString(c);

		Pair<String, String>pair = ayahs.get(ayah);
		String result; 
		if (numberOfAyah != 1) {
			result = pair.first;
			for (int i = 1; i < numberOfAyah; ++i) {
				pair = ayahs.get(ayah + i);
				result += chars + "  " + pair.first;
		    }
		} else {
			result = pair.first;
		}
		
		return result;
	}
}
