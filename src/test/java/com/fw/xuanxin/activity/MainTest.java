/*
 * Checks which tab screens Main builds for each stored login type, and the device switch made from
 * the DeviceList tab. tabs() builds a fresh Main and reads each tab's intent by tag, so it
 * reflects the store at the moment of the call.
 */
package com.fw.xuanxin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TabHost;

import com.fw.xuanxin.AppTest;
import com.fw.xuanxin.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends AppTest {

	/** The activity class of each tab of a new Main, "-" for a missing tab. */
	private String tabs() {
		// A new Main on every call, so the tab set follows the login type stored just before.
		TabHost host = Robolectric.buildActivity(Main.class).setup().get().getTabHost();
		StringBuilder classes = new StringBuilder();
		for (String tag : new String[] {"tab_home", "tab_list", "tab_setting", "tab_more"}) {
			TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tag);
			// A missing tab prints "-", keeping each position tied to its tag in the fixed order
			// home, list, setting, more.
			classes.append(spec == null ? "-" : shadowOf(spec).getContentAsIntent().getComponent().getShortClassName()).append(' ');
		}
		return classes.toString().trim();
	}

	@Test
	public void userLoginHasTheDeviceListTabAndPlateLoginNot() {
		// Type 0 is a user-name login, which gets the DeviceList tab; type 1, a plate login, does
		// not.
		store().setLoginType(0);
		assertEquals(".activity.Home .activity.DeviceList .activity.SettingNew .activity.More", tabs());
		store().setLoginType(1);
		assertEquals(".activity.Home - .activity.SettingNew .activity.More", tabs());
	}

	@Test
	public void pickInTheDeviceListMakesItCurrentAndMainShowsHome() {
		// Logs in through HomeTest's helper as user demo, which fills the two-device list the tab
		// shows.
		HomeTest.logIn(1, "demo", "123456");
		TabHost host = Robolectric.buildActivity(Main.class).setup().get().getTabHost();
		host.setCurrentTabByTag("tab_list");
		// Cleared first so the assertion below proves that picking a device sets it again.
		Home.firstLoad = false;
		// DeviceList is built from the tab's own intent, as the tab host would start it.
		DeviceList list = Robolectric.buildActivity(DeviceList.class,
				shadowOf(shadowOf(host).getSpecByTag("tab_list")).getContentAsIntent()).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.listView);
		assertEquals(2, listView.getCount());
		assertEquals("White Van", listView.getItemAtPosition(1));
		// Picking row 1, White Van, makes it current and sends Main back to tab 0, Home.
		listView.performItemClick(null, 1, 1);
		waitUntil(() -> host.getCurrentTab() == 0);
		assertTrue(Home.firstLoad);
		assertEquals(102, store().getDeviceId());
		assertEquals("White Van", store().getDeviceName());
		// The picked device's command list and model are stored too, model 0 for the van.
		assertEquals("C981,C980", store().getString("sendCommand"));
		assertEquals(0, store().getDeviceModel());
	}
}
