/* Part of the platform stand-in (see PlatformServer): the methods of the map screens. */
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MapMethods {
	static void register(PlatformServer server) {
		// The seeded track points of DeviceID whose time (now - minutesAgo) lies between Start and
		// End ("yyyy-MM-dd HH:mm:ss", this machine's time zone), oldest first.
		server.on("GetDevicesHistory", p -> {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date start, end;
			try {
				start = format.parse(p.get("Start"));
				end = format.parse(p.get("End"));
			} catch (ParseException | NullPointerException e) {
				return PlatformServer.state(1);
			}
			JSONArray history = server.data.getJSONArray("history");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (int i = 0; i < history.length(); i++) {
				JSONObject h = history.getJSONObject(i);
				Date time = new Date(System.currentTimeMillis() - h.getLong("minutesAgo") * 60000);
				if (h.getInt("deviceID") == PlatformServer.number(p, "DeviceID") && !time.before(start) && !time.after(end)) {
					found.add(new JSONObject().put("minutesAgo", h.getLong("minutesAgo")).put("pt", format.format(time))
							.put("lng", String.valueOf(h.getDouble("lng"))).put("lat", String.valueOf(h.getDouble("lat")))
							.put("c", String.valueOf(h.getInt("c"))).put("s", String.valueOf(h.getInt("s")))
							.put("stop", h.getInt("stop")).put("g", h.getInt("g")).put("stm", String.valueOf(h.getInt("stm"))));
				}
			}
			found.sort(Comparator.comparingLong((JSONObject o) -> -o.optLong("minutesAgo")));
			JSONArray points = new JSONArray();
			for (JSONObject o : found) {
				o.remove("minutesAgo");
				points.put(o);
			}
			return new JSONObject().put("state", 0).put("devices", points).toString();
		});
	}
}
