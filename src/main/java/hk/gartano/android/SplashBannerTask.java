/*
 * Requests splash banners; bannerType "splash" is set after the caller's fields are copied, so it
 * overrides any value the caller passed.
 */
package hk.gartano.android;

import java.util.Map;

class SplashBannerTask extends BannerFetchTask {

	public SplashBannerTask(Map<String, String> params) {
		super(params);
		this.params.put("bannerType", "splash");
	}

}
