/*
 * Lists every level with its score and a completion icon under a header, and shows the total
 * points from the app-wide LevelsData. Tapping an open level starts the Question activity with its
 * 0-based surah range, index and mode. Tapping a locked one either offers to spend a key or says
 * how many points are needed. Rows are drawn through getLevel on the shared object, so each
 * refresh shows its current state.
 */
package zozo.android.ayahsurra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class LevelsListActivity extends Activity {

	LevelsData getLevels() {
		return ((MyApp) getApplication()).getLevelsData();
	}

	ArrayAdapter<LevelsData.LevelData> adapter;
	private TextView totalPoints;
	/**
	 * Set on each click because the dialog buttons run later and need the index of the tapped
	 * level.
	 */
	int levelToOpen = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_list);
		
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.addHeaderView(getLayoutInflater().inflate(R.layout.list_header_level,null) , null, false);
		
		
		totalPoints = (TextView) findViewById(R.id.txtHeader);
		
		adapter = new LevelsAdapter(this, R.layout.list_row_level, getLevels().levels);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				
				// the header occupies position 0
				int clickedLevel = pos - 1;
				levelToOpen = clickedLevel;
				// Locked levels go through the key check, which compares the average points per
				// open level with KEY_PRICE.
				if (!getLevels().levels[clickedLevel].isOpen() ) {
					if(getLevels().hasKeys())
						openNewLevelDialog();
					else
						noKeysDialog();
				}
				else {
					startQuestion(parent.getContext(), clickedLevel);
				}
				
			}
		});

	}

	/**
	 * Refreshes the total and the rows each time the activity returns, so scores changed while it
	 * was paused appear.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String total = "مجموع النقاط : " + getLevels().totalPoints();
		totalPoints.setText(total);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Both ends come from getLevel and are 0-based: level 0 sends first_surah 99 and last_surah
	 * 113.
	 */
	private void startQuestion(Context ctx, int clickedLevel) {
		Bundle bundle = new Bundle();
		bundle.putInt("first_surah", getLevels().getLevel(clickedLevel).start);
		bundle.putInt("last_surah", getLevels().getLevel(clickedLevel).end);
		bundle.putInt("levelIndex", clickedLevel);
		bundle.putInt("levelMode", getLevels().getLevelMode(clickedLevel));
		
		Intent newIntent = new Intent(ctx, Question.class);
		newIntent.putExtras(bundle);
		startActivity(newIntent);
	}
	 /**
	  * Opening raises the open count, so the next key needs a higher average; no points are
	  * deducted. The list is refreshed before leaving so the row is current on return.
	  */
	 private void removeLockAndStartLevel(int level_id) {
		 getLevels().openLevel(level_id);
		 adapter.notifyDataSetChanged();
		 startQuestion(this, level_id);
	 }
	 
		private void openNewLevelDialog() {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
			alertDialogBuilder.setTitle("النتيجة");
			
			alertDialogBuilder.setMessage("هل تريد إستعمال مفتاح لفتح هذه المرحل?")
			.setCancelable(false)
			.setPositiveButton("نعم",new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog,int id) {
					 removeLockAndStartLevel(levelToOpen);
				}
			  })
			.setNegativeButton("لا",new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog,int id) {
			          
			 	}
			  });
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			
			alertDialog.show();
		}
		
		private void noKeysDialog() {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
			alertDialogBuilder.setTitle("انتبه!");
			
			// The amount is the tapped index times KEY_PRICE, e.g. the fourth row (index 3) asks
			// for 48 points.
			alertDialogBuilder.setMessage("لفتح المستوى " + (levelToOpen+1) + " تحتاج إلى مجموع نقاط " + levelToOpen * LevelsData.KEY_PRICE)
			.setCancelable(false)
			.setPositiveButton("موافق",new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog,int id) {
					 
				}
			  });
			
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			
			alertDialog.show();
		}

	/**
	 * Wraps the stored levels array directly, so an entry replaced through setLevelData shows
	 * after the next notifyDataSetChanged.
	 */
	static class LevelsAdapter extends ArrayAdapter<LevelsData.LevelData> {

		static class ViewHolder {
			TextView name;
			TextView points;
			ImageView pic;
		}

		int list_row_item_layout_id;
		private LevelsListActivity act;

		public LevelsAdapter(LevelsListActivity act, int list_row_item_layout_id,
				LevelsData.LevelData[] levels) {
			super(act, list_row_item_layout_id, levels);
			this.list_row_item_layout_id = list_row_item_layout_id;
			this.act = act;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given; the text and icon are set on every call because a
			// recycled row still holds the previous level's values.
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = ((Activity) getContext())
						.getLayoutInflater();
				row = inflater.inflate(list_row_item_layout_id, parent, false);
			}

			TextView name = (TextView) row.findViewById(R.id.levelText);
			TextView points = (TextView) row.findViewById(R.id.pointsText);
			ImageView lock = (ImageView) row.findViewById(R.id.imgItem);
			LevelsData.Level level = act.getLevels().getLevel(position);
			name.setText(level.name);

			String scoreText = level.data.points + "/20";
			System.out.println(position + " = " + scoreText);
			points.setText(scoreText);

			// Scores up to 15 show as incomplete, 16 and above as complete; the maximum of 20 is
			// fixed text.
			if(level.data.points <= 15) { 
				lock.setImageResource(R.drawable.level_incomplete);
			}
			else {
				lock.setImageResource(R.drawable.level_complete);
			}
			
			
			return row;
		}
	}
}
