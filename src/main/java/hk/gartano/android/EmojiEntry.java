/*
 * Reads assets/emoticons.plist with a pull parser into a list of maps, one per dict element. Each
 * map pairs the text of a key element with the text of the string element after it, in document
 * order. Any failure, such as a missing asset or bad XML, is printed, and the entries parsed so
 * far are returned, possibly an empty list.
 */
package hk.gartano.android;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The emoticon table of the app's assets/emoticons.plist: an array of dicts, each mapping an
 * emoticon key to the name of its drawable.
 */
final class EmojiEntry {

	static List<Map<String, String>> parsePlist(Context context) {
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		try {
			InputStream in = context.getAssets().open("emoticons.plist");
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			Map<String, String> entry = null;
			String key = null;
			// A key's text is held until the next string element pairs with it; a string element
			// before any dict leaves entry null, and the resulting exception is caught below.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					if (parser.getName().equals("dict")) {
						// LinkedHashMap keeps the plist order, which becomes the order of the
						// cells in the picker grid.
						entry = new LinkedHashMap<String, String>();
						entries.add(entry);
					} else if (parser.getName().equals("key")) {
						key = parser.nextText();
					} else if (parser.getName().equals("string")) {
						entry.put(key, parser.nextText());
					}
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entries;
	}
}
