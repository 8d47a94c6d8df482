/*
 * Follows sharing from the quiz. Clicking the button labelled for sharing starts
 * ViewScreenShotActivity, which shows the quiz's ayah text in a non-default typeface. A border
 * choice there changes the text's background, and share draws the text view into a picture offered
 * through a chooser. Native graphics mode gives real pixels, so the decoded picture can be checked
 * for its size, frame colour and dark text.
 */
package zozo.android.ayahsurra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** From the quiz's share button to the framed picture and the share chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAyahTest {

	@Test
	public void quizTextBecomesAFramedPictureThatIsShared() throws Exception {
		Question quiz = QuizTest.start(QuizTest.level(99, 113, 0, 0, 0)).get();
		List<Button> buttons = new ArrayList<Button>();
		StartTest.collectButtons(quiz.findViewById(android.R.id.content), buttons);
		// Clicks each button carrying that label.
		for (Button b : buttons)
			if (b.getText().toString().equals("مشاركة"))
				b.performClick();
		Intent open = shadowOf(quiz).getNextStartedActivity();
		assertEquals(ViewScreenShotActivity.class.getName(), open.getComponent().getClassName());

		ViewScreenShotActivity screen = Robolectric.buildActivity(ViewScreenShotActivity.class, open).setup().get();
		TextView text = screen.findViewById(R.id.text);
		// The screen shows exactly the text the quiz showed.
		assertEquals(quiz.ayahTextView.getText().toString(), text.getText().toString());
		assertNotEquals(Typeface.DEFAULT, text.getTypeface());
		screen.findViewById(R.id.border2).performClick();
		// Tapping border2 sets the islamic_frame2 background on the text.
		assertEquals(R.drawable.islamic_frame2, shadowOf(text.getBackground()).getCreatedFromResId());

		screen.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		File png = screen.getFileStreamPath("ayah.png");
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The picture goes out through a content URI, with read permission granted to the
		// receiving app.
		assertEquals("content", uri.getScheme());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		Bitmap picture = BitmapFactory.decodeStream(screen.getContentResolver().openInputStream(uri));
		// The picture is the text view drawn at its own width and height.
		assertEquals(text.getWidth(), picture.getWidth());
		assertEquals(text.getHeight(), picture.getHeight());
		// The alpha is forced to opaque so only the corner's colour is compared.
		assertEquals(Color.rgb(0xd7, 0xf0, 0xd7), picture.getPixel(2, 2) | 0xff000000);
		int dark = 0;
		for (int x = 0; x < picture.getWidth(); x++)
			for (int y = 0; y < picture.getHeight(); y++)
				if (Color.red(picture.getPixel(x, y)) < 100)
					dark++;
		// At least one pixel with red under 100 shows that text was drawn over the frame.
		assertTrue(dark > 0);
	}
}
