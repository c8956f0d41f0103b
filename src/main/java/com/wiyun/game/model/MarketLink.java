/*
 * Holds one store download link from server JSON; parse needs a non-empty "url" and reads the
 * icon, names, note and platform with opt getters.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 应用商店的链接信息
 * 
 */
public class MarketLink {

	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个{@link MarketLink}对象，否则返回<code>null</code>。
	 */
	public static final MarketLink parse(JSONObject dict) {
		MarketLink link = new MarketLink();

		String url = dict.optString("url");
		if (TextUtils.isEmpty(url)) {
			// Returning null here is how AppInfo.parse knows to leave a link out of its list.
			return null;
		}

		link.setUrl(url);
		link.setIconUrl(dict.optString("icon"));
		link.setName(dict.optString("name"));
		link.setMarketName(dict.optString("market_name"));
		link.setNote(dict.optString("note"));
		// The platform defaults to "android" when absent and is kept as one string; a value such
		// as "android,ios" is not split, unlike AppInfo's platform list.
		link.setPlatform(dict.optString("platform", "android"));

		return link;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMarketName() {
		return marketName;
	}

	public void setMarketName(String marketName) {
		this.marketName = marketName;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	private String url;
	private String iconUrl;
	private String name;
	private String note;
	private String marketName;
	private String platform;
}
