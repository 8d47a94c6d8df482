/*
 * Counts correct and wrong answers overall and per surah name, and saves them as one serialized
 * object in an app-private file. fromFile restores that object or builds a fresh one. A fresh one
 * seeds a zero entry for each name in QuranData.INSTANCE, so the Quran data must be loaded first.
 * Each answer replaces the surah's entry with a new SurrahStats.
 */
package zozo.android.ayahsurra;

import android.content.Context;
import android.util.Pair;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class UserStats implements Serializable {
	private static final long serialVersionUID = 1L;
	static class SurrahStats implements Serializable {
		private static final long serialVersionUID = 1L;
		SurrahStats(int correct, int wrong) {
			this.correct = correct;
			this.wrong = wrong;
		}
		public Integer correct;
		public Integer wrong;
		/**
		 * Surahs with no answers count as 1, a perfect score; 3 correct and 1 wrong give 0.75.
		 */
		public double accuracy() {
			double a = 1;
			if (correct != 0 || wrong != 0) {
				a = correct.doubleValue()/(correct + wrong*1.0);
			}
			
			return a;
		}
	}
	/**
	 * Only fromFile creates instances, when there is nothing readable to restore.
	 */
	private UserStats() {
		for (String s: QuranData.INSTANCE.getSurrahsNames()) {
			surrahStats.put(s, new SurrahStats(0, 0));
		}
	}
	/**
	 * surrahName must be a loaded surah name, because the map lookup returns null otherwise.
	 */
	public void correctAnswer(String surrahName) {
		++this.globalTrue;
		SurrahStats stat = surrahStats.get(surrahName);
		// Replaces the entry instead of changing the stored object.
		surrahStats.put(surrahName, new SurrahStats(stat.correct + 1, stat.wrong));
	}
	public void wrongAnswer(String surrahName) {
		++this.globalFalse;

		SurrahStats stat = surrahStats.get(surrahName);
		surrahStats.put(surrahName, new SurrahStats(stat.correct, stat.wrong + 1));
	}
	public int globalTrue() {
		return globalTrue;
	}
	public int globalFalse() {
		return globalFalse;
	}
	/**
	 * Starts at 100, so the first surah found (accuracy at most 1) replaces it. Ties keep
	 * whichever HashMap iteration reaches first; an empty map gives ("", 100).
	 */
	public Pair<String, Double> getLowestAccuracy() {
		String min = "";
		Double minval = 100d;
		for (String sorah: surrahStats.keySet()) {
			double a = getSurrahAccuracy(sorah);
			if (a < minval) {
				min = sorah;
				minval = a;
			}
		}
		return new Pair<String, Double>(min, minval);
	}
	private double getSurrahAccuracy(String surrah) {
		return surrahStats.get(surrah).accuracy();
	}
	/**
	 * Keeps only surahs with a wrong answer and sorts them by ascending accuracy. On equal
	 * accuracy the one with more wrong answers comes first: 1/2 and 2/4 are both 0.5, and 2/4
	 * sorts first.
	 */
	public ArrayList<Pair<String, SurrahStats>> getSurrahByAccuracy() {
		ArrayList<Pair<String, SurrahStats>> rv = new ArrayList<Pair<String, SurrahStats>>();
		for (String surrah: surrahStats.keySet()) {
			SurrahStats s = surrahStats.get(surrah);
			if (s.wrong != 0)
				rv.add(new Pair<String, SurrahStats>(surrah, s));
		}
		System.out.println("# of Surrahs with error answer= " + rv.size());
		Collections.sort(rv, new Comparator<Pair<String, SurrahStats>>() {
			@Override
			public int compare(Pair<String, SurrahStats> lhs,
					Pair<String, SurrahStats> rhs) {
				double l = lhs.second.accuracy();
				double r = rhs.second.accuracy();
				return l == r ? rhs.second.wrong - lhs.second.wrong :
					Double.compare(l, r);
			}
		});
		for (Pair<String, SurrahStats> p: rv) {
			System.out.println( p.first + " " + p.second.correct + "/" + (p.second.correct+p.second.wrong));
		}
		return rv;
	}
	private int globalTrue = 0;
	private int globalFalse = 0;

	private HashMap <String, SurrahStats> surrahStats;
	{
		surrahStats = new HashMap<String, UserStats.SurrahStats>();
	}
	/**
	 * Serializes the whole object, map included; failures are printed, not thrown.
	 */
	public void save(Context ctx, String fileName) {
		try (FileOutputStream fos = ctx.getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
		    ObjectOutput out = new ObjectOutputStream(fos);
		    out.writeObject(this);
		    out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Any read failure, including a missing file on first launch, yields a fresh instance. The
	 * subclass catches come before IOException, as Java requires.
	 */
	public static UserStats fromFile(Context ctx, String fileName) {
		UserStats rv = null;

		try (FileInputStream fis = ctx.openFileInput(fileName)) {
		    ObjectInputStream in = new ObjectInputStream(fis);
		    rv = (UserStats)in.readObject();
		    in.close();
		} catch (StreamCorruptedException e) {
			rv = new UserStats();
		} catch (FileNotFoundException e) {
			rv = new UserStats();
		} catch (IOException e) {
			rv = new UserStats();
		} catch (ClassNotFoundException e) {
			rv = new UserStats();
		}
		return rv;
	}
}
