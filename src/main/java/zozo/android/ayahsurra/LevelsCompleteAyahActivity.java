/*
 * Lists the complete-the-ayah levels with their best scores and opens Question for the level
 * tapped. The levels come from the CompleteAyahLevels instance shared through MyApp. getView reads
 * each row's level from that instance by position. onResume refreshes the total and redraws the
 * rows, so scores saved while Question was open appear on return. The header row shifts click
 * positions by one.
 */
package zozo.android.ayahsurra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class LevelsCompleteAyahActivity extends Activity {

	ArrayAdapter<CompleteAyahLevels.Level> adapter;
	private TextView totalPoints;
	int levelToOpen = 0;

	CompleteAyahLevels getLevels() {
		return ((MyApp) getApplication()).getLevelsCompleteAyahData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_list);
		ListView lv = (ListView) findViewById(R.id.listView1);
		// The header is added as not selectable, so clicks on it do not reach the item listener.
		lv.addHeaderView(getLayoutInflater().inflate(R.layout.list_header_level,
				null), null, false);
		// Found from the activity because the inflated header is already attached to the list.
		totalPoints = (TextView) findViewById(R.id.txtHeader);
		adapter = new LevelsAdapter(this, R.layout.list_row_level,
				getLevels().getLevels());

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long l) {
				// skip the header row
				position--;
				levelToOpen = position;
				startQuestion(parent.getContext(), position);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		totalPoints.setText("مجموع النقاط : " + getLevels().totalPoints());
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Surah bounds are passed 0-based: tapping level 0 sends first_surah 99 and last_surah 113.
	 * The question type is always guess-next-ayah.
	 */
	private void startQuestion(Context ctx, int clickedLevel) {
		Bundle bundle = new Bundle();
		bundle.putInt("first_surah", getLevels().getLevelStartSurah(
				clickedLevel));
		bundle.putInt("last_surah", getLevels().getLevelLastSurah(clickedLevel));
		bundle.putInt("levelIndex", clickedLevel);
		bundle.putInt("levelMode", getLevels().getLevelMode(clickedLevel));
		bundle.putInt("question_type", Question.QuestionTypeGuessNextAyah);
		Intent newIntent = new Intent(ctx, Question.class);
		newIntent.putExtras(bundle);
		startActivity(newIntent);

	}

	static class LevelsAdapter extends ArrayAdapter<CompleteAyahLevels.Level> {
		int list_row_item_layout_id;
		private LevelsCompleteAyahActivity act;

		public LevelsAdapter(LevelsCompleteAyahActivity act,
				int list_row_item_layout_id, CompleteAyahLevels.Level[] levels) {
			super(act, list_row_item_layout_id, levels);
			this.list_row_item_layout_id = list_row_item_layout_id;
			this.act = act;
		}

		/**
		 * The row position doubles as the item id.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View v, ViewGroup p) {
			if (v == null) {
				LayoutInflater inflater = ((Activity) getContext())
						.getLayoutInflater();
				v = inflater.inflate(list_row_item_layout_id, p, false);
			}
			TextView name = (TextView) v.findViewById(R.id.levelText);
			TextView points = (TextView) v.findViewById(R.id.pointsText);
			ImageView pic = (ImageView) v.findViewById(R.id.imgItem);

			// The level is read from the shared app data by position rather than from the
			// adapter's own item.
			CompleteAyahLevels.Level level = act.getLevels().getLevel(pos);

			name.setText(level.name);
			// Scores are shown out of 10.
			String str = level.points + "/10";
			System.out.println(pos + " = " + str);
			points.setText(str);

			name.setTextColor(Color.BLACK);
			points.setTextColor(Color.BLACK);
			// Rows with 9 or more points get the complete icon; 8 points still shows as
			// incomplete.
			if (level.points <= 8)
				pic.setImageResource(R.drawable.level_incomplete);
			else
				pic.setImageResource(R.drawable.level_complete);

			return v;
		}

		static class ViewHolder {
			TextView name;
			ImageView pic;
			TextView points;
		}
	}
}
