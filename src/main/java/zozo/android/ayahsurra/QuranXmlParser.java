/*
 * Streams the Quran XML with a pull parser and turns each aya start tag into a pair of its text
 * attribute and the name of the latest sura start tag seen, keeping document order.
 */
package zozo.android.ayahsurra;

import android.util.Pair;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the Quran text, <sura name="..."><aya text="..."/>...</sura>, in order. Each ayah comes
 * back as (ayah text, surah name).
 */
public class QuranXmlParser {

	public List<Pair<String, String>> parse(InputStream in) throws XmlPullParserException, IOException {
		List<Pair<String, String>> ayahs = new ArrayList<Pair<String, String>>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the pull parser detect the encoding from the document itself.
			parser.setInput(in, null);
			// An aya met before any sura tag is paired with a null surah name.
			String surah = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				if (parser.getName().equals("sura"))
					surah = parser.getAttributeValue(null, "name");
				else if (parser.getName().equals("aya"))
					ayahs.add(new Pair<String, String>(parser.getAttributeValue(null, "text"), surah));
			}
		} finally {
			// The stream is closed even when parsing throws, so the caller cannot reuse it
			// afterwards.
			in.close();
		}
		return ayahs;
	}
}
