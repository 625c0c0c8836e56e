// Stand-in for the ad SDK's banner settings (the SDK is not served here): keeps what it is given.
package com.smaato.soma;

public class AdSettings {

	AdDimension adDimension;
	long publisherId;
	long adspaceId;

	public void setAdDimension(AdDimension adDimension) {
		this.adDimension = adDimension;
	}

	public void setPublisherId(long publisherId) {
		this.publisherId = publisherId;
	}

	public void setAdspaceId(long adspaceId) {
		this.adspaceId = adspaceId;
	}
}
