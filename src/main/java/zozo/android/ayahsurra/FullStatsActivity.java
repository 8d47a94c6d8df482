/*
 * Lists each surah with its answer accuracy as a whole percentage, in the order that
 * UserStats.getSurrahByAccuracy returns. onCreate takes that list from the app-wide stats on MyApp
 * and hands it to SurrahAdapter. The adapter fills one surah_stats_row per entry.
 */
package zozo.android.ayahsurra;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FullStatsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_stats);
		ListView lv = (ListView) findViewById(R.id.listView1);
		MyApp myApp = (MyApp) getApplication();
		ArrayList<Pair<String, UserStats.SurrahStats>> sorted = myApp.stats
				.getSurrahByAccuracy();
		SurrahAdapter adapter = new SurrahAdapter(this,
				 sorted);
		lv.setAdapter(adapter );
	}

	static class SurrahAdapter extends
			ArrayAdapter<Pair<String, UserStats.SurrahStats>> {
		public SurrahAdapter(Context ctx,
				List<Pair<String, UserStats.SurrahStats>> data) {
			// No layout or text-view id is given, since getView inflates and fills its own row.
			super(ctx, 0, 0, data);
		}

		@Override
		public View getView(int pos, View v, ViewGroup p) {
			// Reuses a recycled row when the list offers one and inflates only when none is given.
			if (v == null) {
				v = ((Activity) getContext()).getLayoutInflater().inflate(
						R.layout.surrah_stats_row, p, false);
			}
			Pair<String, UserStats.SurrahStats> item = getItem(pos);
			TextView tv = (TextView) v
					.findViewById(R.id.surrahName);
			tv.setText(item.first);

			tv = (TextView) v.findViewById(R.id.score);
			double acc = item.second.accuracy();
			// accuracy() is treated as a fraction, and the cast truncates, so 0.876 shows as
			// "87%".
			tv.setText((int) (acc * 100) + "%");

			return v;
		}
	}

}
