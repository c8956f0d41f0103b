/*
 * Lists account actions and opens the chosen one as a page through WiGame.activityHost. The
 * adapter chooses between two menus on every call by checking whether the current account is
 * bound. A bound account gets the full list, which adds the unbind item, and an unbound account
 * gets the reduced list. Each row's item id is the string resource of its label, and
 * onListItemClick dispatches on that id, so the label resource also serves as the action key.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A control panel that lets the player perform actions on their account.
 *
 */
public class ControlPanel extends ListActivity {
    /**
     * Shown when the account is bound and differs from reducedMenuItems only by the unbind entry;
     * the array order is the display order.
     */
    private static final int[] fullMenuItems = new int[] { R.string.wy_item_edit_account_retrieval,
        R.string.wy_item_change_name, R.string.wy_item_change_avatar, R.string.wy_item_switch_account,
        R.string.wy_item_create_new_account, R.string.wy_item_unbind_account,
        R.string.wy_item_privacy_and_other_settings, R.string.wy_item_import_friends };

    /**
     * Shown for an unbound account, so unbinding is not offered there.
     */
    private static final int[] reducedMenuItems = new int[] { R.string.wy_item_edit_account_retrieval,
        R.string.wy_item_change_name, R.string.wy_item_change_avatar, R.string.wy_item_switch_account,
        R.string.wy_item_create_new_account, R.string.wy_item_privacy_and_other_settings,
        R.string.wy_item_import_friends };

    private void initEmpty() {
    }

    private void setupAdapter() {
        setListAdapter(new MenuAdapter());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_control_panel);

        initEmpty();
        setupAdapter();
    }

    @Override
    protected void onDestroy() {
        setListAdapter(null);

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Dispatches on the row id, which getItemId returns as the label's string resource, rather
        // than on position. This lets the same branches serve both menus even though positions
        // after the unbind entry differ between them.
        if (id == R.string.wy_item_edit_account_retrieval) {
            WiGame.activityHost.startPage(AccountRetrieval.class, null);
        } else if (id == R.string.wy_item_change_name) {
            WiGame.activityHost.startPage(ChangeMyName.class, null);
        } else if (id == R.string.wy_item_change_avatar) {
            WiGame.activityHost.startPage(ChangeMyPortrait.class, null);
        } else if (id == R.string.wy_item_switch_account) {
            // Switch account opens in embedded form, signalled by the "embedded" extra.
            Intent extras = new Intent();
            extras.putExtra("embedded", true);
            WiGame.activityHost.startPage(SwitchAccount.class, extras);
        } else if (id == R.string.wy_item_create_new_account) {
            // Creating an account reuses the Login page, with both "new_user" and "embedded" set
            // to true.
            Intent newUserLoginExtras = new Intent();
            newUserLoginExtras.putExtra("new_user", true);
            newUserLoginExtras.putExtra("embedded", true);
            WiGame.activityHost.startPage(Login.class, newUserLoginExtras);
        } else if (id == R.string.wy_item_unbind_account) {
            WiGame.activityHost.startPage(UnbindAccount.class, null);
        } else if (id == R.string.wy_item_privacy_and_other_settings) {
            WiGame.activityHost.startPage(PrivacyAndOtherSettings.class, null);
        } else if (id == R.string.wy_item_import_friends) {
            WiGame.activityHost.startPage(SearchUser.class, null);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private final class MenuAdapter extends BaseAdapter {
        public MenuAdapter() {
        }

        /**
         * The bound state is read again on each call, so the row count reflects the account at the
         * moment the list asks.
         */
        public int getCount() {
            return WiGame.getAccount().isBound() ? fullMenuItems.length : reducedMenuItems.length;
        }

        /**
         * Rows are identified only through getItemId; no item object is provided.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            // Returns the string resource id of the row's label. For example, position 5 gives the
            // unbind label for a bound account but the privacy-settings label for an unbound one.
            return WiGame.getAccount().isBound() ? fullMenuItems[position] : reducedMenuItems[position];
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(ControlPanel.this);
                // The inflated layout is used directly as a TextView, so its root must be one for
                // the cast below.
                convertView = li.inflate(R.layout.wy_list_item_menu_style1, null);
            }

            TextView tv = (TextView) convertView;
            // The long id is narrowed back to the int resource id it came from.
            tv.setText((int) getItemId(position));
            return convertView;
        }
    }
}
