/*
 * Checks the Command settings tab, SettingNew, by reading its list rows as strings and tapping
 * them by label text, so the tests follow what the user sees rather than positions. Each test logs
 * in with a login type (1 or 0 here) and opens the tab, which asks the server for
 * GetDeviceSetInfo; the rows then depend on that reply and on the login type. Dialog rows are
 * driven through the latest AlertDialog: views digs out its Spinner, CheckBox or EditText, and
 * confirm presses its positive button. Sent commands are then judged by the toast shown and by the
 * server's call log and device record.
 */
package com.fw.xuanxin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.xuanxin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingNewTest extends CommandTabTest {

	/** Opens the Command tab and waits for its GetDeviceSetInfo. */
	private SettingNew open(int loginType) throws Exception {
		login(loginType);
		SettingNew tab = Robolectric.buildActivity(SettingNew.class).setup().get();
		settle();
		return tab;
	}

	/** The rows as shown: name, "=" and the content when shown, "-" for a separator. */
	private static List<String> rows(SettingNew tab) {
		ListView list = tab.findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row whose name is GONE is a separator; content counts only when VISIBLE, so
			// "Startup time=30min" carries a value while "Window" is the bare name.
			TextView name = row.findViewById(R.id.tv_name), content = row.findViewById(R.id.tv_content);
			rows.add(name.getVisibility() == View.GONE ? "-"
					: name.getText() + (content.getVisibility() == View.VISIBLE ? "=" + content.getText() : ""));
		}
		return rows;
	}

	/** Taps the row named label; returns the dialog it opened, if any. */
	private static AlertDialog tap(SettingNew tab, int label) {
		ListView list = tab.findViewById(R.id.listView);
		List<String> rows = rows(tab);
		for (int i = 0; i < rows.size(); i++) {
			// Only the part before "=" is compared, so "Startup time=30min" matches the Startup
			// time label whatever the value; a name that itself contains "=" would never match.
			if (rows.get(i).split("=")[0].equals(tab.getString(label))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				// When the tapped row opens a screen instead of a dialog, this can be an older
				// dialog or null, so only dialog rows have their result used.
				return ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		throw new AssertionError("no row " + tab.getString(label));
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// A matching view is taken without looking inside it, and children are searched
		// depth-first in order, which is why get(0) gives the dialog's first field of that type.
		if (type.isInstance(view)) {
			found.add((T) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void waitForToast(SettingNew tab, int text) {
		waitUntil(() -> tab.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void listFollowsModelAndLoginType() throws Exception {
		// Login type 0 adds Lock setting after Window; 30min is the startup time from the
		// GetDeviceSetInfo reply.
		assertEquals("[Startup time=30min, Window, Reset Bluetooth password, -, Owner info, Device info, -, Speeding alarm, "
				+ "Alarm setting, -, Change password, Instructions]", rows(open(1)).toString());
		assertEquals("[Startup time=30min, Window, Lock setting, Reset Bluetooth password, -, Owner info, Device info, -, "
				+ "Speeding alarm, Alarm setting, -, Change password, Instructions]", rows(open(0)).toString());
	}

	@Test
	public void rowsAndButtonsOpenTheirScreens() throws Exception {
		SettingNew tab = open(1);
		int[] labels = { R.string.owner_info, R.string.deviceinfo, R.string.AlarmSetting, R.string.change_password, R.string.instructions };
		String opened = "";
		for (int label : labels) {
			tap(tab, label);
			opened += startedClass(tab) + " ";
		}
		// The Instructions row hands the page address to its screen as the "url" extra.
		assertEquals("http://127.0.0.1/page/instructions", shadowOf(tab).getNextStartedActivity().getStringExtra("url"));
		tab.findViewById(R.id.button_list).performClick();
		assertEquals(".activity.OwnerInfo .activity.DeviceInfo .activity.AlarmSet .activity.Password .activity.Wed "
				+ ".activity.SettingRecord", opened + startedClass(tab));
		// Back does not leave the tab at once; it opens a dialog with the sure_to_exit message.
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(tab.getString(R.string.sure_to_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void startupTimeIsShownAfterTheDeviceAnswers() throws Exception {
		SettingNew tab = open(1);
		AlertDialog dialog = tap(tab, R.string.startup_setting);
		Spinner spinner = views(shadowOf(dialog).getView(), Spinner.class).get(0);
		// Position 2 matches the 30min reply, and choosing position 3 leads to the 40min shown
		// once the device has answered.
		assertEquals(2, spinner.getSelectedItemPosition());
		spinner.setSelection(3);
		confirm(dialog);
		waitForToast(tab, R.string.commandsendsuccess);
		// After the successful GetResponse a second GetDeviceSetInfo is made; settle lets it
		// return before the row is read.
		settle();
		assertEquals("Startup time=40min", rows(tab).get(0));
		assertEquals("[GetDeviceSetInfo, SendCommandByAPP, GetResponse, GetDeviceSetInfo]", server.calls.toString());
	}

	@Test
	public void lockSettingPreselectsTheFlagsOfTheReply() throws Exception {
		SettingNew tab = open(0);
		List<CheckBox> boxes = views(shadowOf(tap(tab, R.string.lock_setting)).getView(), CheckBox.class);
		// The four boxes follow the device's lockSet flags in order, 1,0,0,1 at first; ticking box
		// 1 sends 1,1,0,1, and reopening the dialog preselects the saved flags.
		assertEquals("[true, false, false, true]", checked(boxes));
		boxes.get(1).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		waitForToast(tab, R.string.commandsendsuccess);
		settle();
		assertEquals("1,1,0,1", server.device(101).getString("lockSet"));
		assertEquals("[true, true, false, true]", checked(views(shadowOf(tap(tab, R.string.lock_setting)).getView(), CheckBox.class)));
	}

	private static String checked(List<CheckBox> boxes) {
		List<Boolean> flags = new ArrayList<Boolean>();
		for (CheckBox box : boxes) {
			flags.add(box.isChecked());
		}
		return flags.toString();
	}

	@Test
	public void aDeviceThatNeverAnswersIsPolledThreeTimes() throws Exception {
		server.device(101).put("responds", false);
		SettingNew tab = open(1);
		confirm(tap(tab, R.string.reset_ble_password));
		// Each unanswered poll is followed 5 s later on the looper's clock; the main thread never waits.
		waitUntilOnClock(() -> tab.getString(R.string.commandsendtimeout).equals(ShadowToast.getTextOfLatestToast()));
		// The timeout toast comes only after the third unanswered GetResponse, so three polls are
		// made and no fourth.
		assertEquals(3, Collections.frequency(server.calls, "GetResponse"));
	}

	@Test
	public void speedingAlarmSendsOnlyAValueAndSavesOn2005() throws Exception {
		SettingNew tab = open(1);
		AlertDialog dialog = tap(tab, R.string.alarmSpeeding);
		EditText speed = views(shadowOf(dialog).getView(), EditText.class).get(0);
		assertEquals("120", speed.getText().toString());
		speed.setText(" ");
		confirm(dialog);
		// A blank speed does not get past confirm: no other dialog takes the place of this one.
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
		dialog = tap(tab, R.string.alarmSpeeding);
		views(shadowOf(dialog).getView(), EditText.class).get(0).setText("100");
		confirm(dialog);
		settle();
		// After settle the saveSucess toast shows, and 100 is kept both on the server's device
		// record and in the app's store under speedLimit.
		assertEquals(tab.getString(R.string.saveSucess), ShadowToast.getTextOfLatestToast());
		assertEquals("100", server.device(101).getString("speedLimit"));
		assertEquals("100", store().getString("speedLimit"));
	}
}
