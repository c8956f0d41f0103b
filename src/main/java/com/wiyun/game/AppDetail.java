/*
 * Shows the detail screen for one app whose id comes in the launching intent. onCreate reads the
 * extras, registers an image-download receiver and an event-bus handler, and binds the views.
 * onPostCreate shows a loading overlay and requests the app info, keeping the returned request id.
 * handle accepts only the matching response; on the UI thread it either toasts the error and
 * finishes, or stores the AppInfo and lets refreshUi fill in the text, price, icon, market links
 * and screenshot gallery. Every bitmap goes through one shared cache map, which onDestroy recycles
 * after unregistering the receiver and the handler.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.AppInfo;
import com.wiyun.game.model.ImageSet;
import com.wiyun.game.model.MarketLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppDetail extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, EventListener {
    private ImageView headerImage;
    private TextView titleView;
    private TextView sellerView;
    private TextView priceView;
    private TextView descriptionView;
    private TextView moreInfoView;
    Gallery gallery;
    private View infoPanel;
    private View linksPanel;
    private LinearLayout linkContainer;
    AppInfo appInfo;
    private FrameLayout contentFrame;
    /**
     * Shared by every ImageLoader.loadBitmap call here (icon, market logos, screenshots); created
     * in readIntent and emptied by recycleBitmaps.
     */
    Map<String, Bitmap> bitmapCache;
    private boolean hasMarketApp;
    private String appId;
    /**
     * Id returned by ChallengeApi.requestAppInfo; handle ignores responses carrying any other id.
     */
    private long requestId;
    private BroadcastReceiver imageReceiver = new AppDetailImageReceiver(this);

    /**
     * Must run before any image loading, because it creates bitmapCache and registers both the
     * IMAGE_DOWNLOADED receiver and the event-bus handler that onDestroy later removes.
     */
    private void readIntent() {
        final Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        setTitle(intent.getStringExtra("app_name"));

        bitmapCache = new HashMap<String, Bitmap>();

        final IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);

        EventBus.getInstance().addHandler(this);

        final PackageManager pm = getPackageManager();
        try {
            // getPackageGids throws NameNotFoundException when the package is absent, so the catch
            // leaves hasMarketApp false.
            hasMarketApp = pm.getPackageGids("com.android.vending") != null;
        } catch (PackageManager.NameNotFoundException e) {
            // Market app cannot be found
        }
    }

    private void bindViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        headerImage = (ImageView) findViewById(R.id.wy_image);
        titleView = (TextView) findViewById(R.id.wy_text);
        sellerView = (TextView) findViewById(R.id.wy_text2);
        priceView = (TextView) findViewById(R.id.wy_text3);
        descriptionView = (TextView) findViewById(R.id.wy_text4);
        moreInfoView = (TextView) findViewById(R.id.wy_text5);
        infoPanel = findViewById(R.id.wy_panel2);
        linksPanel = findViewById(R.id.wy_panel3);
        linkContainer = (LinearLayout) findViewById(R.id.wy_panel4);
        gallery = (Gallery) findViewById(R.id.wy_gallery);

        // The adapter is attached while appInfo is still null, so getCount reports 0 until
        // refreshUi calls notifyDataSetChanged.
        gallery.setAdapter(new ScreenshotAdapter());
        gallery.setOnItemClickListener(this);
    }

    /**
     * Recycles each non-null bitmap that is not yet recycled, then empties the map; onDestroy
     * detaches the gallery adapter before calling this.
     */
    private void recycleBitmaps() {
        for (final Bitmap bitmap : bitmapCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
    }

    /**
     * The icon is looked up with the prefix app_ plus the app id; whatever loadBitmap returns,
     * possibly null, is set directly.
     */
    final void loadAppIcon() {
        headerImage.setImageBitmap(ImageLoader.loadBitmap(this, bitmapCache, false, "app_",
                appInfo.getId(), appInfo.getIconUrl()));
    }

    /**
     * Does nothing until handle has stored appInfo.
     */
    private void refreshUi() {
        if (null == appInfo) return;
        titleView.setText(appInfo.getName());
        sellerView.setText(String.format(getString(R.string.wy_label_seller_x), appInfo.getSeller()));
        // A price of zero or less shows the free label; otherwise the currency picks the symbol
        // and two decimals, so 2.5 in rmb shows ¥2.50 and in usd $2.50, and any other currency
        // hides the price.
        if (appInfo.getPrice() <= 0) {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(R.string.wy_label_free);
        } else if ("rmb".equals(appInfo.getCurrency())) {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(String.format("\u00a5%.02f", appInfo.getPrice()));
        } else if ("usd".equals(appInfo.getCurrency())) {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(String.format("$%.02f", appInfo.getPrice()));
        } else {
            priceView.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(appInfo.getShortDesc())) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(appInfo.getShortDesc());
        }

        loadAppIcon();
        populateLinks();

        // The info panel holds the screenshot gallery; notifying the adapter makes it re-read
        // getCount from the new appInfo.
        if (appInfo.getScreenshots().isEmpty()) {
            infoPanel.setVisibility(View.GONE);
        } else {
            infoPanel.setVisibility(View.VISIBLE);
            ((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
        }
        // The links panel's visibility follows the long description, not the number of market
        // links.
        if (TextUtils.isEmpty(appInfo.getDescription())) {
            linksPanel.setVisibility(View.GONE);
        } else {
            linksPanel.setVisibility(View.VISIBLE);
            moreInfoView.setText(appInfo.getDescription());
        }
    }

    /**
     * Clears the container first so repeated calls do not stack duplicate rows. An installed
     * package yields one help row. Otherwise, for an app with an Android platform, each android
     * market link gets a row, with a separator before every row after the first. With three valid
     * links the container holds link, separator, link, separator, link. If no link qualifies, or
     * there is no Android platform, a help row explains why.
     */
    final void populateLinks() {
        linkContainer.removeAllViews();
        boolean installed = false;
        final PackageManager pm = getPackageManager();
        try {
            // An empty package name or a NameNotFoundException both leave installed false.
            if (!TextUtils.isEmpty(appInfo.getPackageName())) {
                final PackageInfo pi = pm.getPackageInfo(appInfo.getPackageName(), 0);
                if (pi != null) {
                    installed = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }

        if (installed) {
            final View v = createHelpView(String.format(getString(R.string.wy_label_app_already_installed), appInfo.getName()));
            linkContainer.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            if (appInfo.hasAndroidPlatform()) {
                boolean found = false;
                int validCount = 0;
                for (final MarketLink link : appInfo.getMarketLinks()) {
                    if ("android".equals(link.getPlatform())) {
                        // market:// links need the market app
                        if (!hasMarketApp && link.getUrl().startsWith("market://")) {
                            continue;
                        }

                        if (validCount > 0) {
                            final View sep = createSeparator();
                            linkContainer.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        }

                        final View v = createMarketLinkView(link);
                        v.setOnClickListener(this);
                        // The tag carries the MarketLink that onClick reads back.
                        v.setTag(link);
                        linkContainer.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        found = true;
                        ++validCount;
                    }
                }
                if (!found) {
                    final View v = createHelpView(getString(R.string.wy_label_no_proper_market_links));
                    linkContainer.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            } else {
                final View v = createHelpView(String.format(getString(R.string.wy_label_no_android_version), appInfo.getName()));
                linkContainer.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Rows for an empty link name or note are hidden. The logo is looked up with the prefix mrk_
     * plus the link name rather than an id.
     */
    private View createMarketLinkView(MarketLink linkInfo) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View v = inflater.inflate(R.layout.wy_list_item_market_link, null);
        final TextView textView = (TextView) v.findViewById(R.id.wy_text);
        final TextView textView2 = (TextView) v.findViewById(R.id.wy_text2);
        final TextView textView3 = (TextView) v.findViewById(R.id.wy_text3);
        final ImageView imageView = (ImageView) v.findViewById(R.id.wy_image);

        textView.setText(String.format(getString(R.string.wy_label_from_x_market), linkInfo.getMarketName()));
        if (TextUtils.isEmpty(linkInfo.getName())) {
            textView2.setVisibility(View.GONE);
        } else {
            textView2.setVisibility(View.VISIBLE);
            textView2.setText(linkInfo.getName());
        }
        if (TextUtils.isEmpty(linkInfo.getNote())) {
            textView3.setVisibility(View.GONE);
        } else {
            textView3.setVisibility(View.VISIBLE);
            textView3.setText(linkInfo.getNote());
        }
        imageView.setImageBitmap(ImageLoader.loadBitmap(this, bitmapCache, false, "mrk_",
                linkInfo.getName(), linkInfo.getIconUrl()));
        return v;
    }

    /**
     * An empty view whose separator drawable is its only content.
     */
    private View createSeparator() {
        final View v = new View(this);
        v.setBackgroundResource(R.drawable.wy_separator_style2);
        return v;
    }

    private View createHelpView(String text) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View v = inflater.inflate(R.layout.wy_list_item_help, null);
        final TextView textView = (TextView) v.findViewById(R.id.wy_text);
        textView.setText(text);
        return v;
    }

    /**
     * View work is posted through runOnUiThread, so it runs on the UI thread whichever thread
     * delivers the event. Only request code 70 with this screen's requestId is acted on.
     */
    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 70:
            if (response.requestId != requestId) {
                break; // another detail screen's app
            }
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // On failure the response data is treated as the message string, and the
                        // screen closes after the toast.
                        Toast.makeText(AppDetail.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        AppDetail.this.finish();
                    }
                });
            } else {
                // appInfo is set before the UI update is posted, so refreshUi and the gallery
                // adapter see it.
                appInfo = (AppInfo) response.data;
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshUi();
                        ImageLoader.hideLoading(contentFrame);
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * Only market link rows use this listener, so the tag is always a MarketLink. If no activity
     * handles the URL, the RuntimeException (ActivityNotFoundException is one) becomes a toast
     * naming the market.
     */
    @Override
	public void onClick(View v) {
		final MarketLink link = (MarketLink) v.getTag();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link.getUrl()));
        try {
        	startActivity(intent);
        } catch (RuntimeException e) {
        	Toast.makeText(AppDetail.this, String.format(getString(R.string.wy_toast_x_market_is_not_available), link.getMarketName()), Toast.LENGTH_SHORT).show();
        }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_app_info);

        readIntent();
        bindViews();
    }

    /**
     * Tears down in this order: hide the overlay, detach the gallery adapter, unregister the
     * receiver and the bus handler, and only then recycle the cached bitmaps.
     */
    @Override
    protected void onDestroy() {
        ImageLoader.hideLoading(contentFrame);
        gallery.setAdapter(null);
        unregisterReceiver(imageReceiver);
        EventBus.getInstance().removeHandler(this);
        recycleBitmaps();

        super.onDestroy();
    }

	/**
	 * Opens the full-image gallery with the screenshot list, the tapped position as its start and
	 * the app id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos,
			long id) {
		if (parent == gallery) {
			final Intent intent = new Intent(AppDetail.this, FullImageGallery.class);
			intent.putExtra("screenshots", (ArrayList) appInfo.getScreenshots());
			intent.putExtra("start", pos);
			intent.putExtra("app_id", appInfo.getId());
			startActivity(intent);
		}
	}

    /**
     * The request is sent only after the views exist; the overlay stays until handle succeeds or
     * the activity is destroyed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ImageLoader.showLoading(contentFrame);
        requestId = ChallengeApi.requestAppInfo(appId);
    }

	/**
	 * Keeps a recycled row's thumbnail and progress bar so getView skips findViewById on reuse.
	 */
	private final static class ViewHolder {
    	ImageView thumbnail;
    	ProgressBar progressBar;
    }

    /**
     * Feeds the gallery directly from appInfo's screenshot list; getItem returns null and the id
     * is the position.
     */
    private final class ScreenshotAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return appInfo == null ? 0 : appInfo.getScreenshots().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when there is no recycled view to reuse.
			if (null == convertView) {
				final LayoutInflater inflater = LayoutInflater.from(AppDetail.this);
				convertView = inflater.inflate(R.layout.wy_list_item_screenshot, null);

				final ViewHolder holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.wy_image);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.wy_progress);
				convertView.setTag(holder);
			}

			final ViewHolder holder = (ViewHolder) convertView.getTag();
			final ImageSet screenshot = appInfo.getScreenshots().get(position);
			// The cache lookup uses the prefix sscr_ plus the app id and position, so each
			// screenshot slot has its own entry.
			final Bitmap bitmap = ImageLoader.loadBitmap(AppDetail.this, bitmapCache, false, "sscr_",
					appInfo.getId() + '.' + position, screenshot.getSmallUrl());
			holder.thumbnail.setImageBitmap(bitmap);
			// While the bitmap is still missing, the row shows the progress bar in place of the
			// thumbnail.
			holder.thumbnail.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
			holder.progressBar.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);

			return convertView;
		}
    }
}
