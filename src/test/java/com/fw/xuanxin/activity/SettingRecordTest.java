/*
 * Pages through SettingRecord's command history against commands put on the server. An empty
 * history gives the no_result toast; 35 commands then load as 30 rows, newest first, and reaching
 * the bottom loads the last 5. scrollToEnd feeds the list's own scroll listener the state a scroll
 * to the bottom leaves, so paging runs without real layout. The checks after the last page show
 * that no further request is made and that refresh clears the rows before page 1 returns.
 */
package com.fw.xuanxin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.xuanxin.R;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingRecordTest extends CommandTabTest {

	/** Scrolls so that the last row shows and lets the list come to rest. */
	private static void scrollToEnd(ListView list) {
		int count = list.getAdapter().getCount();
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		// First visible row count-10 with 10 visible puts the last row on screen (with 30 rows,
		// rows 20 to 29); the idle state change follows, so the list is at rest at the end.
		listener.onScroll(list, count - 10, 10, count);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void pagesThroughTheCommandsNewestFirst() throws Exception {
		login(1);
		SettingRecord record = Robolectric.buildActivity(SettingRecord.class).setup().get();
		settle();
		assertEquals(record.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
		for (int id = 1; id <= 35; id++) {
			// Minute 10+id keeps send times distinct and in id order: id 35 gives 10:45, the
			// newest, which is why row 0 shows 10:45:00.
			server.commands.put(id, new JSONObject().put("id", id).put("deviceID", 101).put("commandName", "S54")
					.put("sendDate", "2026-12-17 10:" + (10 + id) + ":00").put("isSend", 1).put("isResponse", 1)
					.put("responseDate", "2026-12-17 10:" + (10 + id) + ":05").put("responseText", "S54 OK " + id));
		}
		record.findViewById(R.id.button_refresh).performClick();
		settle();
		ListView list = record.findViewById(R.id.listView);
		assertEquals(30, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Sent:2026-12-17 10:45:00", ((TextView) row.findViewById(R.id.list_item_textView_SendTime)).getText());
		assertEquals(record.getString(R.string.commandsendsuccess),
				((TextView) row.findViewById(R.id.list_item_textView_Status)).getText());

		scrollToEnd(list);
		settle();
		// The second page adds the remaining 5, and row 34 is id 1, the oldest.
		assertEquals(35, list.getAdapter().getCount());
		View last = list.getAdapter().getView(34, null, list);
		assertEquals("S54 OK 1", ((TextView) last.findViewById(R.id.list_item_textView_Command)).getText());
		// The last page is shown: scrolling to the end again asks for nothing.
		android.app.Dialog latest = ShadowDialog.getLatestDialog();
		scrollToEnd(list);
		assertSame(latest, ShadowDialog.getLatestDialog());
		// Three GetCommandList calls are the opening, the refresh and page 2; together with the
		// unchanged latest dialog this shows the second scroll to the end asked for nothing.
		assertEquals(3, Collections.frequency(server.calls, "GetCommandList"));

		// Refresh empties the list at once: laid out again before page 1 is back (as a first touch
		// of the screen does), it shows no rows.
		record.findViewById(R.id.button_refresh).performClick();
		list.onTouchModeChanged(true);
		assertEquals(0, list.getChildCount());
		settle();
		assertEquals(30, list.getAdapter().getCount());
	}
}
