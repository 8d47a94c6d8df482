/*
 * Activity that only shows the game_over layout when created; no views are looked up or wired
 * here.
 */
package zozo.android.ayahsurra;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public class DialogActivity extends Activity {

	Button MainButton;
	TextView score;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game_over);
	}

}
