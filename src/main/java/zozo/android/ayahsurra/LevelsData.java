/*
 * Keeps the player's progress (points and an open flag) for a fixed table of levels, each tied to
 * a name and a range of surah numbers, and stores it as one serialized object in an app-private
 * file. fromFile restores it, copies progress by name into a full-length array when the saved
 * array is shorter, and creates fresh data when no file exists; save writes it back. getLevel
 * joins a table row with its stored progress. The key methods weigh summed points against the
 * number of open levels.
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

public class LevelsData implements Serializable {

	/**
	 * Must match the value in saved files: Java serialization rejects a mismatch with an
	 * InvalidClassException, which fromFile catches as an IOException, so it returns null.
	 */
	private static final long serialVersionUID = 2L;
	
	/**
	 * Points one key costs per open level, e.g. with three open levels getNextKeyScore gives 48.
	 */
	static final int KEY_PRICE = 16;
	static final int NUMBER_OF_START_KEYS = 1;
	
	/**
	 * Level names as the first layout stored them, 19 entries. A saved array of exactly this length
	 * is that layout, whose level i is level i of names, so fromFile gives it the current names
	 * before matching levels by name.
	 */
	static String[] first_version_names = {"العاديات حتى الناس",     //0
												    "البلد حتى الناس",         //1
												    "النبأ حتى الفجر",         //2
												    "جزء عمَّ", 		        //3
												    "جزء تبارك",               //4
												    "جزء تبارك وعمَّ معأ",	    //5
													"جزء قد سمع ( المجادله حتى التحريم)", //6
													"جزء الذ اريات ( الذاريات حتى الحديد)", //7
													"الزخرف حتى ق", 			//8
													"يس حتى الشورى",            //9
													"ربع يس (يس حتى ال ناس)", //10
												    "الروم حتى فاطر",          //11
												    "النور حتى العنكبوت",          //12
												    "الكهف حتى المؤمنون",         //13
												    "نصف القران (الكهف حتى الناس)",   //14
												    "يوسف حتى الإسراء",         //15
												    "الأعراف حتى هود",    		//16
												    "البقرة حتى الأنعام",		 //17
												    "المصحف كاملاً",};

	static String[] names = {"العاديات حتى الناس",     	             //0
												    "البلد حتى الناس",         			//1
													"النبأ حتى الفجر",         			//2
													"جزء عمَّ", 		        		//3
													"جزء تبارك",               		    //4
													"جزء تبارك وعمَّ معأ",	    		//5
													"جزء قد سمع (المجادله حتى التحريم)", 		//6
													"جزء الذاريات (الذاريات حتى الحديد)", 		//7
													"الزخرف حتى ق", 					//8
													"يس حتى الشورى",            		//9
													"ربع يس (يس حتى الناس)", 	//10
													"الروم حتى فاطر",          		//11
													"النور حتى العنكبوت",          	//12
													"الكهف حتى المؤمنون",         		//13
													"نصف القران (الكهف حتى الناس)",   	//14
													"يوسف حتى الإسراء",         		//15
													"الأعراف حتى هود",    				//16
													"البقرة حتى الأنعام",		 		//17
													"المصحف كاملاً",    //18
													"فواتح السور",    //19
													};
	
	/**
	 * First and last surah, 1-based and inclusive, for the entry of names at the same index;
	 * getLevel makes them 0-based.
	 */
	static int[][] Levels_surahs = { {100, 114},         //*0
														{90, 114},               //*1
														{78 , 89},               //*2
														{78, 114},               //*3
														{67, 77},                //*4
														{67, 114},               //*5
														{58, 66},                //*6
														{51, 57},				 //*7
														{43, 50},			    //*8
														{36, 42},			    //*9
														{36, 114},               //*10
														{30, 35},			    //*11
														{24, 29},			    //*12
														{18, 23},			    //*13
														{18, 114},               //*14
														{12, 17},			    //*15
														{7 , 11},			    //*16
														{2 , 6},             //*17
														{1 , 114}, // Full Quran
														{1 , 114}, // Fowatih
														};
	
	/**
	 * One row per layout, listing the indices of levels that layout added, ended by -1; only
	 * upgradeVersion reads it.
	 */
	static int[][] versionNewLevels = {{-1},
									 {1, -1},
									 };
											
	LevelData[] levels = new LevelData[names.length];

	private LevelsData() {
		// create new levels
		for (int indx = 0; indx < LevelsData.names.length; indx++) {
			levels[indx] = new LevelData(0, true, LevelsData.names[indx]);
		}
	}
	
	private static LevelsData upgradeVersion(int from, int to, LevelsData old) {
		LevelsData upgraded = new LevelsData();
		int newIndx = 0;
		for (int indx = 0; indx < LevelsData.names.length; indx++) {
			int cur_new = versionNewLevels[to][newIndx];
			if(indx == cur_new ) {
				newIndx++;
			}
			else {
				upgraded.levels[indx]  = old.levels[indx + newIndx];
			}
		}
		
		return upgraded;
	}

	public void openLevel(int levelIndex) {
		levels[levelIndex].open = true;
		
	}

	/**
	 * Name and range come from the static tables, not from the stored entry; for index 0 the range
	 * {100, 114} becomes start 99 and end 113.
	 */
	public Level getLevel(int levelIndex) {
		Level result = new Level();
		result.name = LevelsData.names[levelIndex];
		result.start = LevelsData.Levels_surahs[levelIndex][0] - 1;
		result.end = LevelsData.Levels_surahs[levelIndex][1] - 1;
		result.data = levels[levelIndex];
		return result;
	}

	public LevelData setLevelData(int level, LevelData data) {
		levels[level] = data;
		return data;
	}

	public int totalPoints() {
		int total = 0;
		for (LevelData level : levels) {
			total += level.points;
		}
		return total;
	}

	int openCount() {
		int count = 0;
		for (LevelData level : levels) {
			count += (level.isOpen()) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Keeps only the best score: an equal or lower result is ignored.
	 */
	public void setLevelScore(int level, int points) {
		if (points > levels[level].points)
			levels[level].points = points;
	}

	/**
	 * Uses the open count as an index, which matches the first locked level only while the open
	 * levels fill the front of the array.
	 */
	int getFirstLocked() {
		return openCount();
	}
	

	public int getNextKeyScore() {
		return openCount() * KEY_PRICE;
	}

	/**
	 * True when no level is open, which also avoids dividing by zero, or when the integer average
	 * of points per open level reaches KEY_PRICE: 2 open levels with 33 points average 16 and
	 * pass, with 31 points average 15 and fail.
	 */
	public boolean hasKeys() {
		int openCount = openCount();
		int total = totalPoints();
		return (openCount == 0 || (total / openCount) >= KEY_PRICE);
	}

	/**
	 * Overwrites the file with this whole object. Write errors are only printed, so the caller
	 * cannot tell whether progress was saved.
	 */
	public void save(Context ctx, String fileName) {
		try (FileOutputStream fos = ctx.getApplicationContext().openFileOutput(
					fileName, Context.MODE_PRIVATE)) {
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
	 * Order matters: a 19-entry array is renamed first so that migrateOldData, which matches by
	 * name, finds its entries, since some first-layout names are spelled differently. For example,
	 * a saved 19-entry array is renamed, then rebuilt to 20 entries, where index 19 has no match
	 * and starts at zero points. Every index of names is then marked open, whatever was saved. A
	 * missing file gives fresh data; any other caught error leaves the result null.
	 */
	public static LevelsData fromFile(Context ctx, String fileName) {

		LevelsData result = null;
		try (FileInputStream fis = ctx.openFileInput(fileName)) {

			ObjectInputStream in = new ObjectInputStream(fis);
			result = (LevelsData) in.readObject();
			if(result.levels.length == first_version_names.length)
				setLevelsNames(result);
			if (names.length > result.levels.length) // then a new level has been added
				result = LevelsData.migrateOldData(result);
			result.openAllLevels();
			in.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			result = new LevelsData();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}



	
	private void openAllLevels() {
		for (int indx = 0; indx < names.length; indx++) {
			levels[indx].open = true;
		}
		
	}

	/**
	 * Saved progress for one level; name is what migrateOldData matches on, so it must equal the
	 * entry in names.
	 */
	static class LevelData implements Serializable {

		private static final long serialVersionUID = 2L;
		String name;
		int points;
		boolean open;

		public LevelData(int points, boolean open, String name) {
			this.points = points;
			this.open = open;
			this.name = name;
		}

		public boolean isOpen() {
			return open;
		}

	}

	/**
	 * Built by getLevel: start and end are 0-based surah indices, and data is the stored entry
	 * itself, so changes to it reach what save writes.
	 */
	static class Level {
		String name;
		int start;
		int end;
		LevelData data;

	
	}

	
	/**
	 * Linear search returning the first entry whose name matches; an unmatched name yields a
	 * locked entry with zero points.
	 */
	private static LevelData getLevelbyName(String name, LevelsData old) {
		for (int indx = 0; indx < old.levels.length; indx++) {
			if(old.levels[indx].name.equals(name)) {
				return old.levels[indx];
			}
		}
		return new LevelData(0, false, name);
	}
	
	
	/**
	 * Builds a full-length array in the order of names, so progress survives levels being inserted
	 * or reordered as long as their names stay the same.
	 */
	private static LevelsData migrateOldData(LevelsData old) {
		LevelsData migrated = new LevelsData();
		for (int indx = 0; indx < LevelsData.names.length; indx++) {
			migrated.levels[indx]  = getLevelbyName(LevelsData.names[indx], old);
		}
		
		return migrated;
}

	/**
	 * Needs the array to be no longer than names, which the 19-entry first layout satisfies.
	 */
	private static void setLevelsNames(LevelsData levels) {
		for (int i = 0; i < levels.levels.length; i++) {
			levels.levels[i].name = names[i];
		}
		
	}

	public int getLevelMode(int clickedLevel) {
		// == matches here because equal string literals are the same interned object. Returns the
		// start mode only for the last entry of names.
		return (names[clickedLevel] == "فواتح السور") ? CompleteAyahLevels.Level.levelModeStart
				: CompleteAyahLevels.Level.levelModeNormal;
	}
}
