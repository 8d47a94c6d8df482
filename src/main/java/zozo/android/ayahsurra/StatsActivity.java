/*
 * Shows quiz statistics from the app-wide UserStats: overall accuracy and answer counts, up to
 * three surahs with the lowest accuracy among those with a wrong answer, and a button that opens
 * FullStatsActivity.
 */
package zozo.android.ayahsurra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class StatsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats);
		
		// statistics
		final MyApp app = (MyApp)getApplication();
		TextView accuracyView = (TextView)findViewById(R.id.accuracy);
		// The 1.0 forces floating division; with no answers yet it is 0/0.0, which is NaN, and the
		// int cast then shows 0%.
		double accuracy = app.stats.globalTrue()/
				(app.stats.globalTrue() + app.stats.globalFalse()*1.0);
		// Truncates, so 0.666 shows as 66%.
		accuracyView.setText((int)(100*accuracy) + "%");

		((TextView)findViewById(R.id.correct)).setText("" + app.stats.globalTrue());
		((TextView)findViewById(R.id.wrong)).setText("" + app.stats.globalFalse());
		
		// surrahs sorted by accuracy
		ArrayList<Pair<String, UserStats.SurrahStats>> sorted = app.stats.getSurrahByAccuracy();
		// difficult sorrahs
		int len = sorted.size();
		// The list is sorted by ascending accuracy, so entry 0 is the hardest surah; with fewer
		// entries the remaining rows keep their layout text.
		if (len > 0) {
			fill(R.id.surrahName1, R.id.surrahAccuracy1, sorted.get(0).first, sorted.get(0).second.accuracy());
		}
		if (len > 1) {
			fill(R.id.surrahName2, R.id.surrahAccuracy2, sorted.get(1).first, sorted.get(1).second.accuracy());
		}
		if (len > 2) {
			fill(R.id.surrahName3, R.id.surrahAccuracy3, sorted.get(2).first, sorted.get(2).second.accuracy());
		}
		findViewById(R.id.fullStatsButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(StatsActivity.this, FullStatsActivity.class);
						startActivity(intent);
					}
				});
	}
	/**
	 * d is a fraction from 0 to 1, shown as a truncated percentage.
	 */
	private void fill(int surrahNameId, int accuracyId, String name, Double d) {
		TextView tn = (TextView)findViewById(surrahNameId);
		tn.setText(name);
		TextView ta = (TextView)findViewById(accuracyId);
		ta.setText((int)(d*100) + "%");
	}

}
