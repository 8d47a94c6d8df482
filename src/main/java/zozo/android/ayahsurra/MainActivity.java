package zozo.android.ayahsurra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The main menu. Its buttons call these methods through android:onClick.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	// Question with no extras plays all surahs as practice.
	public void practice(View v) {
		startActivity(new Intent(this, Question.class));
	}

	public void levels(View v) {
		startActivity(new Intent(this, LevelsListActivity.class));
	}

	public void completeAyahLevels(View v) {
		startActivity(new Intent(this, LevelsCompleteAyahActivity.class));
	}

	public void statistics(View v) {
		startActivity(new Intent(this, StatsActivity.class));
	}

	public void exit(View v) {
		finish();
	}
}
