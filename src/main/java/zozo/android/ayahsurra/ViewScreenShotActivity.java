/*
 * Shows the text passed in the "text" extra in an asset font and lets the user choose one of five
 * frame backgrounds. Sharing renders the TextView to a PNG in app-private storage and wraps it in
 * a FileProvider content URI. The URI is sent through an ACTION_SEND chooser.
 */
package zozo.android.ayahsurra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViewScreenShotActivity extends Activity {
	private TextView text;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_screenshot);
        
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				sharePic(saveScreenShot());
			}
		});
        
        text = (TextView) findViewById(R.id.text);
        
        setBorderChangeListener(findViewById(R.id.border1), R.drawable.islamic_frame1);
        setBorderChangeListener(findViewById(R.id.border2), R.drawable.islamic_frame2);
        setBorderChangeListener(findViewById(R.id.border3), R.drawable.islamic_frame3);
        setBorderChangeListener(findViewById(R.id.border4), R.drawable.islamic_frame4);
        setBorderChangeListener(findViewById(R.id.border5), R.drawable.islamic_frame5);
        
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; getExtras returns null otherwise.
        text.setText(extras.getString("text"));
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/cordoba.ttf");
        text.setTypeface(tf);
	}
	/**
	 * The chosen frame becomes the text view's background, so it appears in the shared image.
	 */
	private void setBorderChangeListener(View v, final int border) {
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				text.setBackgroundResource(border);
			}
		});
	}

	protected void sharePic(Uri uri) {
	    Intent share = new Intent();
	    share.setAction(Intent.ACTION_SEND);
	    share.setType("image/*");
	    share.putExtra(Intent.EXTRA_TEXT, "http://app.example/ayah");
	    share.putExtra(Intent.EXTRA_STREAM, uri);            
	    // Lets the receiving app read the content URI without file permissions.
	    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    startActivity(Intent.createChooser(share, "Send To")); 
	}
	private Uri saveScreenShot() {
		File f = takeScreenShot(findViewById(R.id.text));
		// The authority must match a FileProvider declared for the app, and the file must lie
		// under one of its configured paths, or getUriForFile throws.
		Uri imgUri = FileProvider.getUriForFile(this, "zozo.android.ayahsurra.fileprovider", f);
		System.out.println("uri = " + imgUri);
		return imgUri;
	}
	private File takeScreenShot(View v) {
		// Fixed name, so each share overwrites the previous image.
		String fName = "ayah.png";
		Bitmap bmp = getBitmapFromView(v);
		saveBitmap(bmp, fName);    
		return getFileStreamPath(fName);
	}
	private void saveBitmap(Bitmap bmp, String fName) {
	    // Private file: the receiving app reads it through the FileProvider URI that the share grants.
	    try (FileOutputStream f = openFileOutput(fName, Context.MODE_PRIVATE)) {
	          // PNG is lossless, so the quality value has no effect.
	          bmp.compress(Bitmap.CompressFormat.PNG, 90, f);
	          f.flush();
	    } catch (FileNotFoundException e) {
	          e.printStackTrace();
	    } catch (IOException e) {
	          e.printStackTrace();
	    }
	}
	public Bitmap getBitmapFromView(View v) {
		// createBitmap throws on a zero width or height, so the view must already be laid out; the
		// white fill gives transparent areas a white background.
		Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(returnedBitmap);
	    canvas.drawColor(Color.WHITE);
	    v.draw(canvas);

	    return returnedBitmap;
	}


}
