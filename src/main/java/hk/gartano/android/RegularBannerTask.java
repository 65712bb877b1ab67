/*
 * Requests regular banners; bannerType "banner" is set after the caller's fields are copied, so it
 * overrides any value the caller passed.
 */
package hk.gartano.android;

import java.util.Map;

class RegularBannerTask extends BannerFetchTask {

	public RegularBannerTask(Map<String, String> params) {
		super(params);
		this.params.put("bannerType", "banner");
	}

}
