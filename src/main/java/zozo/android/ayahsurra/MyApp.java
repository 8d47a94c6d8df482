/*
 * Loads the Quran text, then restores the saved stats, level progress and complete-ayah progress
 * once at process start and hands them to activities.
 */
package zozo.android.ayahsurra;

import android.app.Application;

import com.appbrain.AppBrain;

public class MyApp extends Application {

	/**
	 * Names of app-private files; renaming one leaves saved progress unread, since fromFile then
	 * finds no file.
	 */
	public static String USER_STATS_FILENAME = "user_stats2";
	public static String LEVEL_DATA_FILENAME = "levels_data";
	public static String LEVEL_AYAH_COMPLETE_DATA_FILENAME = "levels_complete_data";
	

	public UserStats stats;
	private LevelsData levelsData;
	public CompleteAyahLevels completeAyahLevels;

	@Override
	public void onCreate() {
		super.onCreate();
		QuranData.INSTANCE.loadData(this, R.raw.quran_simple);
		initStats();
		initLevels();
		initCompleteAyaLevels();
		
		AppBrain.initApp(this);
	}

	private void initStats() {
		stats = UserStats.fromFile(getApplicationContext(), USER_STATS_FILENAME);
	}
	
	private void initLevels() {
		// May be null: fromFile returns null on read errors other than a missing file.
		levelsData = LevelsData.fromFile(getApplicationContext(), LEVEL_DATA_FILENAME);
	}
	

	private void initCompleteAyaLevels() {
		completeAyahLevels = CompleteAyahLevels.fromFile(getApplicationContext(), LEVEL_AYAH_COMPLETE_DATA_FILENAME);
	}


	LevelsData getLevelsData() {
		return levelsData;
	}
	
	public CompleteAyahLevels getLevelsCompleteAyahData() {
		return completeAyahLevels;
	}
	
}
