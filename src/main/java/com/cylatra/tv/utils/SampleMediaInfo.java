/*
 * Builds a Cast MediaInfo for a buffered stream from process-wide static state: a URL, a content
 * type and movie metadata, each set through the static setters. getMediaInfo fills in a default
 * content type and default metadata only when none has been set. Callers set the URL before
 * calling it. The default image URL must be set before setMmData or getMediaInfo runs for its
 * fallback to apply.
 */
package com.cylatra.tv.utils;

import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public abstract class SampleMediaInfo {
	private static MediaMetadata mmData;
	private static String url;
	private static String contentType;
	private static String defImgUrl;

	public static MediaInfo getMediaInfo() {
		if (SampleMediaInfo.contentType == null){
			setContentType(getDefCType());
		}
		// Defaults are stored in the static fields, so once filled in they persist until a setter
		// replaces them.
		if (SampleMediaInfo.mmData == null){
			setMmData(getDefTitle(), getDefSubtitle(), getDefStudio(), getDefSmallImg(), getDefBigImg());
		}
		return new MediaInfo.Builder(SampleMediaInfo.url)
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setContentType(SampleMediaInfo.contentType)
				.setMetadata(SampleMediaInfo.mmData)
				.build();
	}

	private static String getDefCType() {
		return "application/x-mpegURL";
	}

	private static String getDefTitle() {
		return "";
	}

	private static String getDefSubtitle() {
		return "";
	}

	private static String getDefStudio() {
		return "";
	}

	private static String getDefSmallImg(){
		return SampleMediaInfo.defImgUrl;
	}

	public static void setDefaultImgUrl(String url){
		defImgUrl = url;
	}

	private static String getDefBigImg() {
		return SampleMediaInfo.defImgUrl;
	}

	public static void setUrl(String url) {
		// A null URL is ignored and the previous one is kept.
		if (url != null){
			SampleMediaInfo.url = url;
		}
	}

	public static String getUrl(){
		return SampleMediaInfo.url;
	}

	public static void setContentType(String contentType) {
		SampleMediaInfo.contentType = contentType;
	}

	public static void setMmData(String title, String subtitle, String studio, String smallImg, String bigImg) {
		// Each call replaces the whole metadata object. The small image is added before the big
		// one, so it comes first in the image list.
		SampleMediaInfo.mmData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		SampleMediaInfo.mmData.putString(MediaMetadata.KEY_TITLE, title);
		SampleMediaInfo.mmData.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
		SampleMediaInfo.mmData.putString(MediaMetadata.KEY_STUDIO, studio);
		// Image URLs containing "-1" are treated as missing and replaced by the default image
		if (smallImg == null || smallImg.indexOf("-1") != -1){
			smallImg = getDefSmallImg();
		}
		SampleMediaInfo.mmData.addImage(new WebImage(Uri.parse(smallImg)));
		if (bigImg == null || bigImg.indexOf("-1") != -1){
			bigImg = getDefBigImg();
		}
		SampleMediaInfo.mmData.addImage(new WebImage(Uri.parse(bigImg)));
	}
}
