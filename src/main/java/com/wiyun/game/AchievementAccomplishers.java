/*
 * Shows a paged list of the players who completed one achievement, with a friends view and an
 * everybody view. readIntent takes the request parameters from the launching Intent.
 * ChallengeApi.getAchievementAccomplishers is called with the tab's friends flag, an offset and a
 * page size of 25, and the EventBus response with request code 40 appends that page to
 * accomplishers. The adapter builds its rows from that list plus totalCount and hasSelf: a header,
 * one row per player, then either a load-more hint or an empty-list help text. In the everybody
 * view the current user is removed from the first page that holds them and counted through
 * hasSelf, which shifts offsets and counts.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.ButtonStateListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.CompletedChallengeUser;
import com.wiyun.game.c.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementAccomplishers extends ListActivity
  implements View.OnClickListener, ButtonStateListener, EventListener
{
  private String appId;
  private String achievementId;
  private String achievementName;
  /**
   * Players in the order received; in mode 2 the current user is left out once hasSelf is set.
   */
  private List<CompletedChallengeUser> accomplishers;
  /**
   * Total reported by the server for the current tab, still counting the current user when hasSelf
   * removed them from the list.
   */
  private int totalCount;
  // the current user was found in the list and removed from it
  private boolean hasSelf;
  // id of the last page request; a reply to an earlier one (before a tab tap) is dropped
  private long requestId;
  // 1 = friends, 2 = everybody
  private int tabMode;
  private TimeFormatter dateFormatter;
  /**
   * Avatar bitmaps passed to ImageLoader.loadBitmap; this activity recycles them in onDestroy.
   */
  Map<String, Bitmap> avatarCache;
  /**
   * Registered for the image-downloaded broadcast in readIntent and unregistered in onDestroy.
   */
  private BroadcastReceiver refreshReceiver = new AccomplishersImageReceiver(this);
  private Button allTab;
  private Button friendsTab;
  private FrameLayout contentFrame;

  // 1 = header, 2 = accomplisher, 3 = load hint, 4 = help text
  private int getRowType(int index)
  {
    int t;
    // Row 0 is always the header. With players loaded, rows 1..size are players and the row after
    // them is the load hint; for example, 3 players give row 0 header, rows 1-3 players and row 4
    // hint. With none loaded, row 1 is the help text.
    switch (index)
    {
    case 0:
      t = 1;
      break;
    default:
      if (!this.accomplishers.isEmpty())
        t = index - 1 < this.accomplishers.size() ? 2 : 3;
      else
        t = 4;
    }
    return t;
  }

  private Object getRowItem(int index)
  {
    // Returns the data for each row kind: the formatted header title, a player, or the help string
    // chosen by tab mode; the load-hint row yields null.
    Object obj;
    switch (index)
    {
    case 0:
      obj = String.format(getString(R.string.wy_label_players_achieved_x), new Object[] { this.achievementName });

      break;
    default:
      if (this.accomplishers.isEmpty())
        obj = getString(this.tabMode == 1 ? 
          R.string.wy_label_no_friends_accomplish_this : 
          R.string.wy_label_nobody_accomplish_this); else {
        obj = index - 1 < this.accomplishers.size() ? 
          this.accomplishers.get(index - 1) : null;
      }
      break;
    }
    return obj;
  }

  private void readIntent()
  {
    // Besides reading the extras, this sets up per-screen state and registers the broadcast
    // receiver plus both EventBus roles, handler and filter, each of which onDestroy undoes. It
    // must run before initViews, whose adapter reads accomplishers.
    Intent intent = getIntent();

    this.appId = intent.getStringExtra("app_id");
    this.achievementId = intent.getStringExtra("achievement_id");
    this.achievementName = intent.getStringExtra("achievement_name");
    this.accomplishers = new ArrayList();
    this.avatarCache = new HashMap();
    // Starts in mode 1, matching wy_tab being selected in initViews.
    this.tabMode = 1;
    this.dateFormatter = new TimeFormatter(false);

    IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");

    registerReceiver(this.refreshReceiver, filter);
    EventBus.getInstance().addHandler(this);
    EventBus.getInstance().addFilter(this);
  }

  private void initViews()
  {
    this.contentFrame = ((FrameLayout)findViewById(android.R.id.content));
    this.allTab = ((android.widget.Button)findViewById(R.id.wy_tab));
    this.allTab.setSelected(true);
    this.allTab.setOnClickListener(this);
    this.friendsTab = ((android.widget.Button)findViewById(R.id.wy_tab2));
    this.friendsTab.setOnClickListener(this);
    // The adapter reads activity state directly, so refreshList must follow any change to
    // accomplishers, totalCount or hasSelf.
    setListAdapter(new AccomplisherAdapter());
  }

  final void refreshList()
  {
    ListAdapter adapter = getListAdapter();
    // Does nothing before initViews sets the adapter or after onDestroy clears it.
    if (adapter != null)
      ((BaseAdapter)adapter).notifyDataSetChanged();
  }

  private void recycleAvatars()
  {
    // Skips null entries and bitmaps already recycled, then empties the map so no recycled bitmap
    // stays reachable through it.
    for (Bitmap b : this.avatarCache.values())
    {
      if ((b != null) && (!b.isRecycled()))
        b.recycle();
    }
    this.avatarCache.clear();
  }

  private void loadMore() {
    // Requests only while the server reported more than is held. The offset counts the current
    // user removed from a page: 24 rows shown with hasSelf true gives offset 25, so the next page
    // starts right after the 25 players already received.
    if (this.totalCount > this.accomplishers.size() + (this.hasSelf ? 1 : 0)) {
      ImageLoader.showLoading(this.contentFrame);
      this.requestId = ChallengeApi.getAchievementAccomplishers(this.appId, this.achievementId, this.tabMode == 1, this.accomplishers.size() + (this.hasSelf ? 1 : 0), 25);
    }
  }

  @Override
  public void handle(ApiResponse response)
  {
    // Only request code 40 is handled; other codes fall through.
    switch (response.requestCode)
    {
    default:
      break;
    case 40:
      if (response.requestId != this.requestId)
        break;
      // A failed load shows the server's message and closes the screen.
      if (response.failed)
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            Toast.makeText(AchievementAccomplishers.this, (String)response.data, Toast.LENGTH_SHORT).show();
            AchievementAccomplishers.this.finish();
          }
        });
      else
      {
        // totalCount is overwritten by every page, and the page is appended rather than replacing
        // the list, so tab switches and the filter must clear the list before requesting offset 0.
        final List newAccomplishers = (List)response.data;
        // The page is added, the list refreshed and the loading view hidden on the UI thread.
        runOnUiThread(new Runnable()
        {
          @Override
          public void run() {
            if (response.requestId != AchievementAccomplishers.this.requestId)
              return;
            // This runs only in mode 2 and only until the user is found: the first entry whose id
            // equals WiGame.getCurrentUserId() is dropped and hasSelf is set, so later pages are not scanned.
            // The break right after remove keeps the loop from reading past the shortened list.
            if ((!AchievementAccomplishers.this.hasSelf) && (AchievementAccomplishers.this.tabMode == 2))
            {
              String myId = WiGame.getCurrentUserId();
              int i = 0; for (int size = newAccomplishers.size(); i < size; i++)
              {
                CompletedChallengeUser u = (CompletedChallengeUser)newAccomplishers.get(i);
                if (myId.equals(u.getUserId()))
                {
                  AchievementAccomplishers.this.hasSelf = true;
                  newAccomplishers.remove(i);
                  break;
                }
              }
            }
            AchievementAccomplishers.this.totalCount = response.totalCount;
            AchievementAccomplishers.this.accomplishers.addAll(newAccomplishers);
            AchievementAccomplishers.this.refreshList();
            ImageLoader.hideLoading(AchievementAccomplishers.this.contentFrame);
          }
        });
      }
      break;
    }
  }

  @Override
  public void filter(ApiResponse response)
  {
    // As a filter this sees responses with request code 27. On success while in mode 1 it reloads
    // the friends list from offset 0, first resetting totalCount, the list and hasSelf, so the new
    // reply is appended to an empty list.
    switch (response.requestCode)
    {
    default:
      break;
    case 27:
      if ((!response.failed) && 
        (this.tabMode == 1))
        runOnUiThread(new Runnable()
        {
          @Override
          public void run() {
            ImageLoader.showLoading(AchievementAccomplishers.this.contentFrame);
            AchievementAccomplishers.this.totalCount = 0;
            AchievementAccomplishers.this.accomplishers.clear();

            AchievementAccomplishers.this.hasSelf = false;
            AchievementAccomplishers.this.refreshList();

            AchievementAccomplishers.this.requestId = ChallengeApi.getAchievementAccomplishers(AchievementAccomplishers.this.appId, AchievementAccomplishers.this.achievementId, true, 0, 25);
          }
        });
      break;
    }
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    default:
      break;
    case R.id.wy_tab:
    case R.id.wy_tab2:
      int id = v.getId();
      // Selection is cleared on both tabs before the tapped one is marked; tapping the tab already
      // selected skips this but still reloads below.
      if (!v.isSelected())
      {
        this.allTab.setSelected(false);
        this.friendsTab.setSelected(false);

        v.setSelected(true);
      }
      // wy_tab reloads with tabMode 1 and the friends flag true, the other tab with tabMode 2 and
      // false. Both reset the list, totalCount and hasSelf and refresh the list, so the old rows
      // disappear before the first page of 25 arrives.
      if (id == R.id.wy_tab)
      {
        ImageLoader.showLoading(this.contentFrame);
        this.totalCount = 0;
        this.accomplishers.clear();
        this.tabMode = 1;
        this.hasSelf = false;
        refreshList();

        this.requestId = ChallengeApi.getAchievementAccomplishers(this.appId, this.achievementId, true, 0, 25);
      }
      else {
        ImageLoader.showLoading(this.contentFrame);
        this.totalCount = 0;
        this.accomplishers.clear();
        this.tabMode = 2;
        this.hasSelf = false;
        refreshList();

        this.requestId = ChallengeApi.getAchievementAccomplishers(this.appId, this.achievementId, false, 0, 25);
      }

      break;
    }
  }

  @Override
  public boolean onSearchRequested()
  {
    // Returning false without calling super keeps search from being started on this screen.
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.wy_activity_achievement_accomplishers);
    readIntent();
    initViews();
  }

  @Override
  protected void onDestroy()
  {
    // Detaching the adapter first stops rows from binding to avatars that are about to be
    // recycled. After that the loading view is hidden and every registration made in readIntent is
    // undone.
    setListAdapter(null);
    ImageLoader.hideLoading(this.contentFrame);
    unregisterReceiver(this.refreshReceiver);
    EventBus.getInstance().removeHandler(this);
    EventBus.getInstance().removeFilter(this);
    recycleAvatars();
    super.onDestroy();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // Player rows open that user's dashboard and the load-hint row fetches the next page; header
    // and help rows do nothing.
    switch (getRowType(position))
    {
    case 2:
      CompletedChallengeUser x1 = (CompletedChallengeUser)getRowItem(position);
      Intent intent = new Intent();
      intent.putExtra("user_id", x1.getUserId());
      intent.putExtra("username", x1.getUsername());
      intent.putExtra("avatar_url", x1.getAvatarUrl());
      
      // WiGame.activityHost starts UserDashboard with the id, name and avatar URL extras.
      WiGame.activityHost.startPage(UserDashboard.class, intent);
      break;
    case 3:
      loadMore();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    ImageLoader.showLoading(this.contentFrame);
    // The first page is requested once creation finishes, using the initial tabMode 1 as the
    // friends flag, offset 0 and page size 25.
    this.requestId = ChallengeApi.getAchievementAccomplishers(this.appId, this.achievementId, this.tabMode == 1, 0, 25);
  }

  /**
   * Turns the activity's state into rows through getRowType and getRowItem and holds no data of
   * its own.
   */
  private final class AccomplisherAdapter extends BaseAdapter
  {
    private AccomplisherAdapter()
    {
    }

    private View bindHeader(View convertView, ViewGroup parent, String name)
    {
      // ViewHolder.type records the row kind a view was built for. Because getViewTypeCount is not
      // overridden, ListView may offer a view built for any kind, so a null view or a kind
      // mismatch is replaced by a fresh inflate.
      if ((convertView == null) || (((AchievementAccomplishers.ViewHolder)convertView.getTag()).type != 1))
      {
        LayoutInflater inflater = LayoutInflater.from(AchievementAccomplishers.this);
        convertView = inflater.inflate(R.layout.wy_list_item_header, null);

        AchievementAccomplishers.ViewHolder holder = new AchievementAccomplishers.ViewHolder();
        holder.type = 1;
        holder.labelView = ((TextView)convertView.findViewById(R.id.wy_text));
        convertView.setTag(holder);
      }
      AchievementAccomplishers.ViewHolder holder = (AchievementAccomplishers.ViewHolder)convertView.getTag();
      holder.labelView.setText(name);

      return convertView;
    }

    private View bindAccomplisher(View convertView, ViewGroup parent, CompletedChallengeUser user)
    {
      if ((convertView == null) || (((AchievementAccomplishers.ViewHolder)convertView.getTag()).type != 2))
      {
        LayoutInflater inflater = LayoutInflater.from(AchievementAccomplishers.this);
        convertView = inflater.inflate(R.layout.wy_list_item_accomplisher, null);

        AchievementAccomplishers.ViewHolder holder = new AchievementAccomplishers.ViewHolder();
        holder.type = 2;
        holder.labelView = ((TextView)convertView.findViewById(R.id.wy_text));
        holder.subtitleView = ((TextView)convertView.findViewById(R.id.wy_text2));
        holder.timeView = ((TextView)convertView.findViewById(R.id.wy_text3));
        holder.countView = ((TextView)convertView.findViewById(R.id.wy_text4));
        holder.avatarView = ((ImageView)convertView.findViewById(R.id.wy_image));
        convertView.setTag(holder);
      }
      AchievementAccomplishers.ViewHolder holder = (AchievementAccomplishers.ViewHolder)convertView.getTag();
      // The current user's row shows the wy_label_me string instead of their name.
      if (WiGame.getCurrentUserId().equals(user.getUserId()))
        holder.labelView.setText(R.string.wy_label_me);
      else {
        holder.labelView.setText(user.getUsername());
      }
      // The subtitle is shown only when status is 1, with 0 and 8 being View.VISIBLE and
      // View.GONE.
      holder.subtitleView.setVisibility(user.getStatus() == 1 ? 0 : 8);
      holder.timeView.setText(String.format(AchievementAccomplishers.this.getString(R.string.wy_label_achieved_at_x), new Object[] { AchievementAccomplishers.this.dateFormatter.formatRelativeTime(AchievementAccomplishers.this, user.getCompleteTime()) }));
      holder.countView.setText(String.valueOf(user.getPoint()));

      // The avatar comes from ImageLoader.loadBitmap, given the shared avatarCache, the "p_" prefix
      // and the user's id and URL.
      holder.avatarView.setImageBitmap(ImageLoader.loadBitmap(AchievementAccomplishers.this, AchievementAccomplishers.this.avatarCache, false, "p_", user.getUserId(), user.getAvatarUrl()));

      return convertView;
    }

    private View bindLoadHint(View convertView, ViewGroup parent)
    {
      if ((convertView == null) || (((AchievementAccomplishers.ViewHolder)convertView.getTag()).type != 3))
      {
        LayoutInflater inflater = LayoutInflater.from(AchievementAccomplishers.this);
        convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);

        AchievementAccomplishers.ViewHolder holder = new AchievementAccomplishers.ViewHolder();
        holder.type = 3;
        holder.labelView = ((TextView)convertView.findViewById(R.id.wy_text));
        holder.subtitleView = ((TextView)convertView.findViewById(R.id.wy_text2));
        convertView.setTag(holder);
      }
      AchievementAccomplishers.ViewHolder holder = (AchievementAccomplishers.ViewHolder)convertView.getTag();

      // The loaded count adds the removed current user back to match the server total, while the
      // displayed total subtracts them. For example, totalCount 60 with 24 rows and hasSelf true
      // gives 25 loaded, so the label offers min(35, 25) = 25 more and the subtitle reads 24 of
      // 59.
      int totalLoadedCount = AchievementAccomplishers.this.accomplishers.size() + (AchievementAccomplishers.this.hasSelf ? 1 : 0);
      int totalCompletedCount = AchievementAccomplishers.this.totalCount - (AchievementAccomplishers.this.hasSelf ? 1 : 0);

      if (totalLoadedCount < AchievementAccomplishers.this.totalCount)
      {
        int countToLoad = Math.min(AchievementAccomplishers.this.totalCount - totalLoadedCount, 25);
        holder.labelView.setText(String.format(AchievementAccomplishers.this.getString(R.string.wy_label_load_next_x_more), new Object[] { Integer.valueOf(countToLoad) }));
      }
      else {
        // Once everything is loaded the row stays and says there is no more; tapping it calls
        // loadMore, which then sends no request.
        holder.labelView.setText(R.string.wy_label_no_more_to_load);
      }
      holder.subtitleView.setText(String.format(AchievementAccomplishers.this.getString(R.string.wy_label_showing_x_of_y), new Object[] { Integer.valueOf(AchievementAccomplishers.this.accomplishers.size()), Integer.valueOf(totalCompletedCount) }));

      return convertView;
    }

    private View bindHelp(View convertView, ViewGroup parent, String help)
    {
      if ((convertView == null) || (((AchievementAccomplishers.ViewHolder)convertView.getTag()).type != 4))
      {
        LayoutInflater inflater = LayoutInflater.from(AchievementAccomplishers.this);
        convertView = inflater.inflate(R.layout.wy_list_item_help, null);

        AchievementAccomplishers.ViewHolder holder = new AchievementAccomplishers.ViewHolder();
        holder.type = 4;
        holder.labelView = ((TextView)convertView.findViewById(R.id.wy_text));
        convertView.setTag(holder);
      }
      AchievementAccomplishers.ViewHolder holder = (AchievementAccomplishers.ViewHolder)convertView.getTag();
      holder.labelView.setText(help);

      return convertView;
    }

    @Override
    public int getCount()
    {
      // Adds a header and one trailing row, load hint or help text, around the players; an empty
      // list gives 2 rows.
      return AchievementAccomplishers.this.accomplishers.size() + 2;
    }

    @Override
    public Object getItem(int position)
    {
      // Rows get their data through getRowItem instead, so this returns null.
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view;
      switch (AchievementAccomplishers.this.getRowType(position))
      {
      case 1:
        view = bindHeader(convertView, parent, 
          (String)AchievementAccomplishers.this.getRowItem(position));

        break;
      case 2:
        view = bindAccomplisher(convertView, parent, 
          (CompletedChallengeUser)AchievementAccomplishers.this.getRowItem(position));

        break;
      case 3:
        view = bindLoadHint(convertView, parent);

        break;
      case 4:
        view = bindHelp(convertView, parent, (String)AchievementAccomplishers.this.getRowItem(position));

        break;
      default:
        // getRowType only returns 1 to 4, so valid positions never reach this.
        throw new IllegalArgumentException("unknown tag");
      }
      return view;
    }
  }

  /**
   * Tag stored on each row view; type decides reuse, and the views a row kind does not use stay
   * null.
   */
  private static final class ViewHolder
  {
    int type;
    TextView labelView;
    TextView subtitleView;
    TextView timeView;
    TextView countView;
    ImageView avatarView;
  }
}
