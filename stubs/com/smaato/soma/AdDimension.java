// Stand-in for the ad SDK's banner dimension (the SDK is not served here): size in dp.
package com.smaato.soma;

public enum AdDimension {
	MEDIUMRECTANGLE(300, 250);

	final int width;
	final int height;

	AdDimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
