/*
 * Takes the launcher activity from the package manager instead of naming it, builds it, and
 * gathers its buttons in view order. It clicks each button and checks the screen that starts and
 * that the intent carries no extras. collectButtons walks the view tree depth first and is reused
 * by ShareAyahTest. writePng renders a laid-out view into a PNG file.
 */
package zozo.android.ayahsurra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: MyApp first, then the activity the manifest names for
 * MAIN/LAUNCHER. Prints the menu's labels and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherShowsTheMenuAndEachButtonOpensItsScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MyApp);
		// MyApp has loaded all 114 surah names before any activity starts.
		assertEquals(114, QuranData.INSTANCE.getSurrahsNames().size());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity menu = Robolectric.buildActivity(launcher, launch).setup().get();

		List<Button> buttons = new ArrayList<Button>();
		ViewGroup content = (ViewGroup) menu.findViewById(android.R.id.content);
		collectButtons(content, buttons);
		List<String> labels = new ArrayList<String>();
		for (Button b : buttons)
			labels.add(b.getText().toString());
		System.out.println("Main screen: " + String.join(" | ", labels));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist.
		writePng(menu.getWindow().getDecorView(), "target/main-screen.png");

		// Five buttons in layout order: four screens, then exit.
		assertEquals(5, buttons.size());
		int[] labelIds = { R.string.start, R.string.levels_mode, R.string.complete, R.string.statistics };
		List<Class<? extends Activity>> screens = Arrays.asList(Question.class, LevelsListActivity.class,
				LevelsCompleteAyahActivity.class, StatsActivity.class);
		for (int i = 0; i < screens.size(); i++) {
			// Each label must match the string at the same index, so reordering the buttons breaks
			// this loop.
			assertEquals(labels.get(i), menu.getString(labelIds[i]));
			buttons.get(i).performClick();
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
			assertNull(started.getExtras()); // for Question, no extras means practice
			// Each started screen must open without finishing itself.
			assertFalse(Robolectric.buildActivity(screens.get(i), started).setup().get().isFinishing());
		}
		assertEquals(menu.getString(R.string.exit), labels.get(4));
		buttons.get(4).performClick();
		assertTrue(menu.isFinishing());
	}

	static void collectButtons(View v, List<Button> out) {
		if (v instanceof Button)
			out.add((Button) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectButtons(((ViewGroup) v).getChildAt(i), out);
	}

	static void writePng(View v, String path) throws Exception {
		// The view must be laid out, because Bitmap.createBitmap throws on a zero width or height.
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		FileOutputStream out = new FileOutputStream(path);
		// PNG is lossless, so the quality argument has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
