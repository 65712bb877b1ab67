/*
 * Shows one banner ad as an image. load sends the app code, API key and language to the banner
 * service, takes the first image of an "OK" response, downloads it to a cache file and shows it.
 * banner is assigned only once the image is shown, so a tap before that does nothing. A tap after
 * that sends a tracking request and opens the banner's click link.
 */
package hk.gartano.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The banner in the chat's pulled menu: fetched from the banner server, its image downloaded to
 * the cache and shown; a tap is tracked and opens the banner's link.
 */
final class ChatBannerAdView extends ImageView implements View.OnClickListener {

	private final int language;
	private BannerHelper banner;

	ChatBannerAdView(Context context, int language) {
		super(context);
		this.language = language;
		// Sized 320 by 50 through BannerHelper and centred horizontally in a RelativeLayout
		// parent.
		RelativeLayout.LayoutParams params = BannerHelper.createLayoutParams(context, RelativeLayout.LayoutParams.class, 320, 50);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		setLayoutParams(params);
		setOnClickListener(this);
	}

	final void load() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appCode", Fantastic.getAppCode());
		params.put("key", Fantastic.getApiKey());
		params.put("language", String.valueOf(language));
		new RegularBannerTask(params) {
			@Override
			protected void onPostExecute(Object result) {
				Map<String, Object> response = parseResponse((String) result);
				// A missing or unparsable response, a status other than "OK", no payload or an
				// empty image list all leave the view empty.
				if (response == null || !"OK".equals(response.get("status")) || response.get("payload") == null)
					return;
				List<?> images = (List<?>) ((Map<?, ?>) response.get("payload")).get("image");
				if (images == null || images.isEmpty())
					return;
				showBanner(new BannerHelper((Map<String, Object>) images.get(0)));
			}
		}.execute();
	}

	private void showBanner(final BannerHelper banner) {
		final File file = BannerHelper.getCacheFile(getContext(), banner.imagePath);
		new FileDownloadTask(banner.imagePath, file) {
			@Override
			protected void onPostExecute(Object result) {
				if (result == null)
					return;
				setImageBitmap(BannerHelper.decodeFile(file));
				// Assigned only after the download returned a result and the bitmap was set, so
				// onClick never tracks a banner that was never shown.
				ChatBannerAdView.this.banner = banner;
			}
		}.execute();
	}

	@Override
	public final void onClick(View v) {
		if (banner == null)
			return;
		new BannerTrackTask(banner.toMap()).execute();
		// clickContent is parsed as a URI and opened with ACTION_VIEW from this view's context.
		getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.clickContent)));
	}
}
