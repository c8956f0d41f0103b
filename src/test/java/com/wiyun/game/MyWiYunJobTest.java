/*
 * Walks every row of the home screen's two tabs and checks that each opens the right page inside
 * the home, with the row's label as the title. The page runs embedded in the home, so the checks
 * read the home's current local activity rather than the top screen.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Each row of my items and of the store opens its screen. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWiYunJobTest extends SocialTestBase {
	@Test
	public void eachRowOpensItsScreen() throws Exception {
		loginAs(newUser("Vega"));
		WiGame.startUI();
		screens.idle(500);
		final HomeV3 home = (HomeV3) screens.top();
		final TextView title = (TextView) home.findViewById(R.id.wy_title);
		// A one-element row is a tab id to click, which switches tabs. A two-element row holds a
		// label and the page class it must open.
		final Object[][] rows = { { "wy_tab2" }, { "My friends", FriendList.class }, { "My games", UserAppList.class },
				{ "My messages", MessageThreads.class }, { "My neighbors", NeighborList.class }, { "Notices", NoticeList.class },
				{ "Edit profile", ControlPanel.class }, { "Find friends", FindFriends.class }, { "wy_tab3" },
				{ "Featured games", StoreAppList.class }, { "Games my friends play", StoreAppList.class },
				{ "Most popular", StoreAppList.class }, { "Recently added", StoreAppList.class },
				{ "More from this developer", StoreAppList.class }, { "Five random games", StoreAppList.class } };
		for (Object[] row : rows) {
			screens.click((String) row[0]);
			if (row.length == 1) {
				screens.idle(300);
				continue;
			}
			assertEquals(row[1], home.getLocalActivityManager().getCurrentActivity().getClass());
			assertEquals(row[0], title.getText().toString());
			// Back returns to the tab list before the next row is clicked.
			screens.back();
		}
	}
}
