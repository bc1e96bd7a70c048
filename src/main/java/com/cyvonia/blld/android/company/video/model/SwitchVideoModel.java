package com.cyvonia.blld.android.company.video.model;

/**
 * One playable source of a video, by name (e.g. a resolution) and url.
 */
public class SwitchVideoModel {
	private String name;
	private String url;

	public SwitchVideoModel(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
