/*
 * Builds an application's details from a server JSON object. Parse requires a non-empty "app_id",
 * reads plain fields with opt getters and splits the platform string into an array. It then turns
 * the nested "screenshots" and "downloads" arrays into ImageSet and MarketLink lists through their
 * own parsers. After a successful parse both lists and the platform array are non-null, which
 * hasAndroidPlatform relies on.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用的详细信息
 * 
 */
public class AppInfo {

	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个表示应用信息的{@link AppInfo}对象，否则返回<code>null</code>。
	 */
	public static final AppInfo parse(JSONObject dict) {
		AppInfo info = new AppInfo();

		String id = dict.optString("app_id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}

		info.setId(id);
		info.setIconUrl(dict.optString("app_icon"));
		info.setName(dict.optString("app_name"));
		info.setSeller(dict.optString("seller"));
		// If "seller" is missing or empty, the value of "username" is used as the seller; if both
		// are absent the seller stays "".
		if (TextUtils.isEmpty(info.getSeller())) {
			info.setSeller(dict.optString("username"));
		}
		info.setPackageName(dict.optString("package_id"));
		// optDouble with no fallback gives NaN for a missing key, and the float cast keeps NaN, so
		// an absent price is NaN rather than 0.
		info.setPrice((float) dict.optDouble("price"));
		info.setCurrency(dict.optString("price_unit"));
		info.setShortDesc(dict.optString("short_decription"));
		info.setDescription(dict.optString("decription"));

		// The platform defaults to "android" when the key is absent; "android,ios" becomes
		// {"android", "ios"}, and "android" alone becomes a one-element array; entries are not
		// trimmed.
		String platform = dict.optString("platform", "android");
		if (platform.indexOf(',') == -1) {
			info.setPlatforms(new String[] { platform });
		} else {
			info.setPlatforms(platform.split(","));
		}

		List<ImageSet> imageSets = new ArrayList<ImageSet>();
		// getJSONObject throws JSONException when an element is not an object; the catch ends the
		// loop there, so screenshots parsed before that element are kept and later ones are lost.
		try {
			JSONArray screenShotsArr = dict.optJSONArray("screenshots");
			if (screenShotsArr != null) {
				final int n = screenShotsArr.length();
				JSONObject obj;
				ImageSet set;

				for (int i = 0; i < n; i++) {
					obj = screenShotsArr.getJSONObject(i);
					set = ImageSet.fromJson(obj);
					// Elements for which ImageSet.fromJson returns null are skipped, so the list
					// may be shorter than the JSON array.
					if (set != null) {
						imageSets.add(set);
					}
				}
			}
		} catch (JSONException e) {
			// Do nothing.
		}
		// The list is stored even when empty or when the key is missing, so getScreenshots after
		// parse never returns null.
		info.setScreenshots(imageSets);

		List<MarketLink> links = new ArrayList<MarketLink>();
		try {
			JSONArray linksArr = dict.optJSONArray("downloads");
			if (linksArr != null) {
				final int n = linksArr.length();
				JSONObject obj;
				MarketLink link;

				for (int i = 0; i < n; i++) {
					obj = linksArr.getJSONObject(i);
					// MarketLink.parse returns null for a link without a non-empty "url", and such
					// links are left out; a non-object element ends the loop as with screenshots.
					link = MarketLink.parse(obj);
					if (link != null) {
						links.add(link);
					}
				}
			}
		} catch (JSONException e) {
			// Do nothing.
		}
		info.setMarketLinks(links);

		return info;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setScreenshots(List<ImageSet> screenshots) {
		this.screenshots = screenshots;
	}

	public void setPlatforms(String[] platforms) {
		this.platforms = platforms;
	}

	/**
	 * Scans the platform array case-insensitively for "android" and stops at the first match;
	 * platforms must already be set, which parse always does, and a name with spaces such as "
	 * android" does not match.
	 */
	public boolean hasAndroidPlatform() {
		boolean androidPlatform = false;
		for (String platform : platforms) {
			if ("android".equalsIgnoreCase(platform)) {
				androidPlatform = true;
				break;
			}
		}
		return androidPlatform;
	}

	public String getId() {
		return id;
	}

	public void setMarketLinks(List<MarketLink> marketLinks) {
		this.marketLinks = marketLinks;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSeller(String seller) {
		this.seller = seller;
	}

	public String getSeller() {
		return seller;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public float getPrice() {
		return price;
	}

	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}

	public String getCurrency() {
		return currency;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShortDesc() {
		return shortDesc;
	}

	public String getDescription() {
		return description;
	}

	public List<ImageSet> getScreenshots() {
		return screenshots;
	}

	public List<MarketLink> getMarketLinks() {
		return marketLinks;
	}

	private String id;
	private String iconUrl;
	private String name;
	private String seller;
	private String packageName;
	private String currency;
	private float price;
	private String shortDesc;
	private String description;

	private List<ImageSet> screenshots;
	private List<MarketLink> marketLinks;

	private String[] platforms;
}
