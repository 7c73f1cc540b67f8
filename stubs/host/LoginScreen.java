/*
 * Host stand-in: starts the app the way the phone's launcher does, under Robolectric (which stands
 * for Android here), after starting the platform stand-in, and prints what the launcher screen
 * Login shows. README: "Start the app".
 */
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.xuanxin.R;
import com.fw.xuanxin.activity.Login;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LoginScreen {
	@Test
	public void start() throws Exception {
		URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url));
		PlatformServer server = PlatformServer.start(url.getPort());
		System.out.println("platform stand-in at " + url);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		TabHost tabs = login.getTabHost();
		System.out.println("== " + login.getClass().getSimpleName() + " ==");
		for (String tag : new String[] { "tab_plate", "tab_username" }) {
			View indicator = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorAsView();
			System.out.println("tab " + tag + ": \"" + ((TextView) indicator.findViewById(R.id.tab_item_view_textview)).getText()
					+ "\"" + (tag.equals(tabs.getCurrentTabTag()) ? " (current)" : ""));
		}
		print(login.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(view.getClass().getSimpleName() + " " + id + ": \"" + text.getText() + "\""
					+ (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : "")
					+ (view instanceof CompoundButton ? " checked=" + ((CompoundButton) view).isChecked() : ""));
		} else if (view instanceof Spinner) {
			System.out.println("Spinner " + id + ": \"" + ((Spinner) view).getSelectedItem() + "\"");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
