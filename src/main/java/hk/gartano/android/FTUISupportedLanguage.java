/*
 * Maps each text key to an array of translations indexed by language number; getString picks one
 * by key and index.
 */
package hk.gartano.android;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's own texts in English (0), Traditional Chinese (1) and Simplified Chinese (2).
 */
final class FTUISupportedLanguage {

	/**
	 * Every array has three entries in the same order, so the language index must be 0, 1 or 2.
	 */
	private static final Map<String, String[]> strings = new HashMap<String, String[]>();

	static {
		strings.put("load_more", new String[] {"Load more", "載入更多", "载入更多"});
		strings.put("send", new String[] {"Send", "傳送", "发送"});
		strings.put("about_us", new String[] {"About us", "關於我們", "关于我们"});
		strings.put("fx_store", new String[] {"FX Store", "FX 商店", "FX 商店"});
		strings.put("contact_us", new String[] {"Contact us", "聯絡我們", "联系我们"});
		strings.put("advertise_here", new String[] {"Advertise here", "在此刊登廣告", "在此刊登广告"});
		strings.put("message_copied", new String[] {"Message copied", "已複製訊息", "已复制消息"});
	}

	static String getString(String key, int language) {
		// For example, getString("send", 1) returns the array's second entry. An unknown key gives
		// null and a NullPointerException, and an index outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		return strings.get(key)[language];
	}
}
