/*
 * Fetches banner data by posting the inherited form fields to a fixed banner endpoint, then parses
 * the reply into nested maps. Top-level fields become strings, the payload object becomes its own
 * map, and its image array becomes a list of string maps. getUrl is final, so subclasses can vary
 * only the posted fields.
 */
package hk.gartano.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class BannerFetchTask extends ApiRequestTask {

	public BannerFetchTask(Map<String, String> params) {
		super(params);
	}
	
	@Override
	protected final String getUrl() {
		return "https://banners.messaging.example:8080/api_request";
	}
	
	@Override
	protected final Map<String, Object> parseResponse(final String response) {
		Map<String, Object> map = null;
		try {
			// For {"a":"1","payload":{"b":"2","image":[{"src":"x"}]}} the result is {a="1",
			// payload={b="2", image=[{src="x"}]}}.
			map = new HashMap<String, Object>();
            final JSONObject jsonObject = new JSONObject(response);
			// Keys listed here are left out of the flat copy and handled below; with only
			// "payload" listed, the loop runs once.
			final String[] arrays = new String[] {"payload"};
            BannerHelper.putJsonValues(jsonObject, map, arrays);
            for (final String key : arrays) {
            	if (key.equals("payload")) {
            		final Map<String, Object> deeper = new HashMap<String, Object>();
        			final JSONObject payload = jsonObject.optJSONObject(key);
                    // optJSONObject gives null when payload is absent or is not an object, and the
                    // map is then returned with the top-level strings but no payload key.
                    if (payload != null) {
        				final String[] arrays2 = new String[] {"image"};
		                BannerHelper.putJsonValues(payload, deeper, arrays2);
		                for (final String kk : arrays2) {
		                	if (kk.equals("image")) {
		                		// getJSONArray throws when payload has no image array, and the
		                		// catch then turns the whole result into null.
		                		final JSONArray images = payload.getJSONArray(kk);
		                		final List<Map<String, String>> arr = new ArrayList<Map<String, String>>();
		                		deeper.put(kk, arr);
		                		for (int i = 0 ; i < images.length() ; i++) {
									final Map<String, String> image = new HashMap<String, String>();
		                			BannerHelper.putJsonValues(images.getJSONObject(i), image, null);
		                			arr.add(image);
		                		}
		                	}
		                }
            			map.put(key, deeper);
        			} else {
        				return map;
        			}
            	}
            }
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
		return map;
	}

}
