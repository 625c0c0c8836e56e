// Stand-in for the ad SDK's banner view (the SDK is not served here): no network, no ads. Loading
// a banner shows a plain grey placeholder of the chosen dimension.
package com.smaato.soma;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class BannerView extends TextView {

	private final AdSettings adSettings = new AdSettings();
	int autoReloadFrequency;

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdSettings getAdSettings() {
		return adSettings;
	}

	public void setAutoReloadFrequency(int seconds) {
		autoReloadFrequency = seconds;
	}

	public void asyncLoadNewBanner() {
		float density = getResources().getDisplayMetrics().density;
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = Math.round(adSettings.adDimension.width * density);
		params.height = Math.round(adSettings.adDimension.height * density);
		setLayoutParams(params);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}
}
