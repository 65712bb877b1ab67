/*
 * Posts the caller's fields to the banner tracking endpoint, reusing every inherited step.
 */
package hk.gartano.android;

import java.util.Map;

class BannerTrackTask extends ApiRequestTask {

	public BannerTrackTask(Map<String, String> params) {
		super(params);
	}

	@Override
	protected final String getUrl() {
		return "https://banners.messaging.example:8080/api_banner_track";
	}

}
