/* Part of the platform stand-in (see PlatformServer): the methods of the More screen's items. */
package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MoreMethods {
	static void register(PlatformServer server) {
		// Warnings of device ID (TypeID 1) or of all devices of user ID (TypeID 0), newest first; 2002 when none.
		server.on("GetWarnList", p -> {
			List<JSONObject> found = new ArrayList<JSONObject>();
			JSONArray warnings = server.data.getJSONArray("warnings");
			for (int i = 0; i < warnings.length(); i++) {
				JSONObject warning = warnings.getJSONObject(i);
				JSONObject device = server.device(warning.getInt("deviceID"));
				int owner = PlatformServer.number(p, "TypeID") == 0 ? device.getInt("userID") : device.getInt("id");
				if (owner == PlatformServer.number(p, "ID")) {
					found.add(PlatformServer.pick(warning, "warnTxt", "warnTime"));
				}
			}
			found.sort((a, b) -> b.optString("warnTime").compareTo(a.optString("warnTime")));
			return found.isEmpty() ? PlatformServer.state(2002) : new JSONObject().put("state", 0).put("arr", new JSONArray(found)).toString();
		});
		// The device's fence: centre and radius in metres; 2002 when it has none.
		server.on("GetGeofence", p -> {
			JSONObject device = server.device(PlatformServer.number(p, "DeviceID"));
			if (device == null || !device.has("fence")) {
				return PlatformServer.state(2002);
			}
			return PlatformServer.pick(device.getJSONObject("fence"), "lat", "lng", "radius").put("state", 0).toString();
		});
		// Stores the device's fence; 2005 when saved, 2002 for an unknown device or a radius that is not a positive number.
		server.on("SaveGeofence", p -> {
			JSONObject device = server.device(PlatformServer.number(p, "DeviceID"));
			int radius = PlatformServer.number(p, "Radius");
			if (device == null || radius <= 0) {
				return PlatformServer.state(2002);
			}
			device.put("fence", new JSONObject().put("lat", Double.parseDouble(p.get("Lat")))
					.put("lng", Double.parseDouble(p.get("Lng"))).put("radius", radius));
			return PlatformServer.state(2005);
		});
	}
}
