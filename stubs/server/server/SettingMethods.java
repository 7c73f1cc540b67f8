/* Part of the platform stand-in (see PlatformServer): the methods of the Command tab and the account screens. */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SettingMethods {
	static void register(PlatformServer server) {
		server.on("UpdateDeviceSpeed", p -> update(server, p, "SpeedLimit", "speedLimit"));
		server.on("UpdateDeviceMaintainDate", p -> update(server, p, "MaintainDate", "maintainDate"));
		server.on("UpdateDeviceInsuranceDate", p -> update(server, p, "InsuranceDate", "insuranceDate"));

		// The device's commands, newest first, PageCount a page; 2002 when it has none.
		server.on("GetCommandList", p -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject command : server.commands.values()) {
				if (command.getInt("deviceID") == PlatformServer.number(p, "DeviceID")) {
					list.add(command);
				}
			}
			if (list.isEmpty()) {
				return PlatformServer.state(2002);
			}
			Collections.reverse(list);
			int size = Math.max(PlatformServer.number(p, "PageCount"), 1);
			int from = Math.max(PlatformServer.number(p, "PageNo") - 1, 0) * size;
			JSONArray arr = new JSONArray();
			for (int i = from; i < Math.min(from + size, list.size()); i++) {
				arr.put(PlatformServer.pick(list.get(i), "commandName", "sendDate", "responseDate", "isResponse", "isSend",
						"responseText"));
			}
			return new JSONObject().put("state", 0).put("resSize", list.size()).put("commandArr", arr).toString();
		});

		// Owner info; 2003 when another device already has the car number, 2005 when saved.
		server.on("UpdateDevice2", p -> {
			JSONObject device = server.device(PlatformServer.number(p, "DeviceID"));
			if (device == null) {
				return PlatformServer.state(2002);
			}
			for (int i = 0; i < server.devices().length(); i++) {
				JSONObject other = server.devices().getJSONObject(i);
				if (other != device && other.getString("carNum").equalsIgnoreCase(p.get("CarNum"))) {
					return PlatformServer.state(2003);
				}
			}
			device.put("name", p.get("DeviceName")).put("userName", p.get("CarUserName")).put("carNum", p.get("CarNum"))
					.put("cellPhone", p.get("CellPhone")).put("identityCard", p.get("IdentityCard"));
			return PlatformServer.state(2005);
		});

		server.on("GetUserInfo", p -> {
			JSONObject user = server.user(PlatformServer.number(p, "UserID"));
			if (user == null) {
				return PlatformServer.state(2002);
			}
			return PlatformServer.pick(user, "name", "loginName", "contact", "phone", "email", "address").put("state", 0)
					.toString();
		});

		// Plain "1" when the old password matches and the new one is stored, else "0".
		server.on("UpdateUserPass", p -> changePass(server.user(PlatformServer.number(p, "UserID")), p));
		server.on("UpdateDevicePass", p -> changePass(server.device(PlatformServer.number(p, "DeviceID")), p));
	}

	/** Stores the parameter param of the device under field; 2005 when saved, 2002 for an unknown device. */
	private static String update(PlatformServer server, Map<String, String> p, String param, String field)
			throws JSONException {
		JSONObject device = server.device(PlatformServer.number(p, "DeviceID"));
		if (device == null) {
			return PlatformServer.state(2002);
		}
		device.put(field, p.get(param));
		return PlatformServer.state(2005);
	}

	private static String changePass(JSONObject account, Map<String, String> p) throws JSONException {
		if (account == null || !account.getString("password").equals(p.get("OldPass"))) {
			return "0";
		}
		account.put("password", p.get("NewPass"));
		return "1";
	}
}
