/*
 * Holds the fixed table of surah-range levels for the complete-the-ayah game, a display name for
 * each row, and each level's best score. Levels_surahs is the single source: field initialization
 * builds levelNames from it, then the constructor creates one Level per row with those names. The
 * whole object is stored with Java serialization in an app-private file through save and restored
 * through fromFile. When no file exists, fromFile returns a fresh instance with every score at
 * zero.
 */
package zozo.android.ayahsurra;

import android.content.Context;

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
import java.util.List;

public class CompleteAyahLevels implements Serializable {

	/**
	 * Must match the value in a stored file, or reading it in fromFile fails and returns null.
	 */
	private static final long serialVersionUID = 3L;
 
	/**
	 * Index i holds the Level for row i of Levels_surahs.
	 */
	private List<Level> levels = new ArrayList<Level>();
	/**
	 * Field initializers run before the constructor body, so the names exist when the constructor
	 * reads them. On deserialization this initializer does not run, and the stored array is used
	 * instead.
	 */
	private String[] levelNames = buildLevelsNames();
	// each entry: first surah, last surah (1-based), level mode
	static int[][] Levels_surahs = new int[][] {
			{ 100, 114, Level.levelModeNormal },
			{ 90, 99, Level.levelModeNormal },
			{ 83, 89, Level.levelModeNormal },
			{ 81, 82, Level.levelModeNormal },
			{ 78, 80, Level.levelModeNormal },
			{ 73, 77, Level.levelModeNormal },
			{ 67, 72, Level.levelModeNormal },
			{ 67, 77, Level.levelModeNormal },
			{ 67, 114, Level.levelModeNormal },
			{ 58, 66, Level.levelModeNormal },
			{ 51, 57, Level.levelModeNormal },
			{ 44, 50, Level.levelModeNormal },
			{ 37, 43, Level.levelModeNormal },
			{ 36, 36, Level.levelModeNormal },
			{ 29, 35, Level.levelModeNormal },
			{ 22, 28, Level.levelModeNormal },
			{ 17, 21, Level.levelModeNormal },
			{ 18, 18, Level.levelModeNormal },
			{ 13, 16, Level.levelModeNormal },
			{ 12, 12, Level.levelModeNormal },
			{ 6, 11, Level.levelModeNormal },
			{ 2, 5, Level.levelModeNormal },
			{ 2, 2, Level.levelModeNormal },
			{ 1, 114, Level.levelModeStart },
			{ 1, 114, Level.levelModeNormal }
	};

	/**
	 * A level keeps only its name and best points; its surah range and mode are looked up in
	 * Levels_surahs by the same index.
	 */
	static class Level implements Serializable {

		static final int levelModeNormal = 0;
		static final int levelModeStart = 1;

		private static final long serialVersionUID = 3L;

		String name;
		int points;

		public Level(String name, int mode, int start, int end) {
			this.name = name;
			this.points = 0;
		}

		public boolean isOpen() {
			return true;
		}
	}

	/**
	 * Sized from the table, which has as many rows as levels has entries, so toArray fills it in
	 * place. The returned Level objects are the live ones, so later score changes show through
	 * this array.
	 */
	Level[] getLevels(){
		Level[] result = new Level[Levels_surahs.length];
		levels.toArray(result);
		return result;
	}
	/**
	 * The mode and the named ranges are checked before any surah lookup. Other ranges are turned
	 * 0-based and named by shape: {81,82} becomes 80,81 and uses the two-surah form, {36,36} the
	 * single-surah form, and {100,114} the "from…to" form.
	 */
	String buildLevelName(int start, int end, int mode) {
		if (mode == Level.levelModeStart) {
			return "فواتح السور";
		}
		if (start == 1 && end == 114) {
			return "المصحف كاملاً";
		} else if (start == 78 && end == 114) {
			return "جزء عمّ";
		} else if (start == 67 && end == 77) {
			return "جزء تبارك";
		} else if (start == 67 && end == 114) {
			return "جزئي عمّ و تبارك";
		}
		// QuranData surah names are indexed from 0, while the table is 1-based.
		start--;
		end--;
		if (start + 1 == end) {
			String str = " سورتي";
			str += " ";
			str += QuranData.INSTANCE.getSurrahName(start);
			str += "و";
			str += " ";
			str += QuranData.INSTANCE.getSurrahName(end);
			return str;
		} else if (start == end) {
			String str = "سورة";
			str += " ";
			str += QuranData.INSTANCE.getSurrahName(start);
			return str;
		} else {
			String str = QuranData.INSTANCE.getSurrahName(start);
			str += " حتى ";
			str += QuranData.INSTANCE.getSurrahName(end);
			return str;
		}
	}

	/**
	 * Produces one name per table row, in the same order, so level indexes and name indexes line
	 * up.
	 */
	String[] buildLevelsNames() {
		String[] result = new String[Levels_surahs.length];
		for (int indx = 0; indx < Levels_surahs.length; indx++) {
			result[indx] = buildLevelName(Levels_surahs[indx][0],
					Levels_surahs[indx][1], Levels_surahs[indx][2]);
		}
		return result;
	}

	public String[] getLevelsNames() {
		return levelNames;
	}

	public String getLevelName(int level) {
		return levelNames[level];
	}

	public Level getLevel(int i) {
		return levels.get(i);
	}

	public int getLevelStartSurah(int l) {
		// Returns a 0-based surah index; for level 0 this is 99.
		return Levels_surahs[l][0] - 1;
	}

	public int getLevelLastSurah(int l) {
		return Levels_surahs[l][1] - 1;
	}

	public int totalPoints() {
		int total = 0;
		for (Level l : levels)
			total += l.points;
		return total;
	}

	/**
	 * Keeps only the best result; an equal or lower score leaves the stored points unchanged.
	 */
	public void setLevelScore(int level, int points) {
		if (points > levels.get(level).points) {
			levels.get(level).points = points;
		}
	}

	/**
	 * Private, so callers obtain instances only through fromFile.
	 */
	private CompleteAyahLevels() {
		for (int indx = 0; indx < Levels_surahs.length; indx++) {
			levels.add(new Level(levelNames[indx], Levels_surahs[indx][2],
					Levels_surahs[indx][0] - 1, Levels_surahs[indx][1] - 1));
		}
		// init Levels list
	}

	/**
	 * Write errors are printed and swallowed, so the caller cannot tell whether the save
	 * succeeded.
	 */
	public void save(Context ctx, String fileName) {
		try (FileOutputStream fos = ctx.getApplicationContext().openFileOutput(fileName,
					Context.MODE_PRIVATE)) {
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
	 * Only a missing file yields a new instance. A corrupt stream, another I/O error or an unknown
	 * class returns null instead.
	 */
	public static CompleteAyahLevels fromFile(Context ctx, String fileName) {
		CompleteAyahLevels result = null;
		try (FileInputStream fis = ctx.openFileInput(fileName)) {
			ObjectInputStream in = new ObjectInputStream(fis);
			result = (CompleteAyahLevels) in.readObject();
			in.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			result = new CompleteAyahLevels();
			// return new instance
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The third column of each table row holds the mode.
	 */
	public int getLevelMode(int level) {
		return Levels_surahs[level][2];
	}

}
