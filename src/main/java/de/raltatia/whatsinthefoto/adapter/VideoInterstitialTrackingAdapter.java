package de.raltatia.whatsinthefoto.adapter;

/**
 * Whether the interstitial being shown is a video, and how long ago that was set.
 */
public class VideoInterstitialTrackingAdapter {
	private static final VideoInterstitialTrackingAdapter instance = new VideoInterstitialTrackingAdapter();

	private boolean videoInterstitial;
	private long since;

	public static VideoInterstitialTrackingAdapter getInstance() {
		return instance;
	}

	public void setVideoInterstitial(boolean videoInterstitial) {
		this.videoInterstitial = videoInterstitial;
		since = System.currentTimeMillis();
	}

	public boolean isVideoInterstitial() {
		return videoInterstitial;
	}

	public String getAdNetwork() {
		return "AdNetwork";
	}

	/**
	 * @return milliseconds since setVideoInterstitial
	 */
	public long getDelay() {
		return System.currentTimeMillis() - since;
	}
}
