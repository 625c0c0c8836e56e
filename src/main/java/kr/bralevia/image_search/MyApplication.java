package kr.bralevia.image_search;

import android.app.Application;

/**
 * Holds the state shared by the app's activities: whether the next picked image is cropped, and
 * how many times MainActivity has been paused since the counter was last reset.
 */
public class MyApplication extends Application {

	/**
	 * Held only in memory: both values go back to false and 0 whenever the process restarts.
	 */
	private boolean imgFlag = false;
	private int adViewCnt = 0;

	public boolean isImgFlag() {
		return imgFlag;
	}

	public void setImgFlag(boolean imgFlag) {
		this.imgFlag = imgFlag;
	}

	public int getAdViewCnt() {
		return adViewCnt;
	}

	public void setAdViewCnt(int adViewCnt) {
		this.adViewCnt = adViewCnt;
	}
}
