/* Part of the platform stand-in (see PlatformServer): the methods of the Home screen and the Alert service. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class HomeMethods {
	static void register(PlatformServer server) {
		// The oldest warning after LastID of user ID's devices (TypeID 0) or of device ID (TypeID 1); 2002 when none is newer.
		server.on("GetNewWarn", p -> {
			int id = PlatformServer.number(p, "ID");
			boolean byUser = PlatformServer.number(p, "TypeID") == 0;
			JSONArray warnings = server.data.getJSONArray("warnings");
			JSONObject found = null;
			for (int i = 0; i < warnings.length(); i++) {
				JSONObject warning = warnings.getJSONObject(i);
				JSONObject device = server.device(warning.getInt("deviceID"));
				boolean mine = byUser ? device != null && device.getInt("userID") == id : warning.getInt("deviceID") == id;
				if (mine && warning.getInt("id") > PlatformServer.number(p, "LastID")
						&& (found == null || warning.getInt("id") < found.getInt("id"))) {
					found = warning;
				}
			}
			return found == null ? PlatformServer.state(2002)
					: PlatformServer.pick(found, "id", "deviceID", "warnTxt", "warnTime").put("state", 0).toString();
		});
	}
}
