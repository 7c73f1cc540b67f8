/* Part of the platform stand-in (see PlatformServer): the methods of the forgotten password. */
package server;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A check code goes to a device owner's phone ("cellPhone"); here it is printed instead. The codes
 * live in data "checkCodes", by phone: {"code", "time" (ms when sent)}.
 */
class ForgotMethods {
	static final long LIFETIME = 5 * 60 * 1000;
	static final long RESEND_WAIT = 60 * 1000;

	static void register(PlatformServer server) {
		// 1 code sent; -2 no device has this owner phone; -3 asked again within 60 s.
		server.on("ForgotCheck", p -> {
			String phone = p.get("phoneNumber");
			if (owned(server, phone) == null) {
				return PlatformServer.state(-2);
			}
			JSONObject codes = codes(server);
			long now = System.currentTimeMillis();
			if (codes.has(phone) && now - codes.getJSONObject(phone).getLong("time") < RESEND_WAIT) {
				return PlatformServer.state(-3);
			}
			String code = String.format("%06d", new Random().nextInt(1000000));
			codes.put(phone, new JSONObject().put("code", code).put("time", now));
			System.out.println("SMS to " + phone + ": your check code is " + code + ", valid for 5 minutes.");
			return PlatformServer.state(1);
		});
		// 1 the device's password is now passWord; -3 code expired; -4 wrong or no code; -1 unknown phone.
		server.on("Forgot", p -> {
			String phone = p.get("phoneNumber");
			JSONObject device = owned(server, phone);
			if (device == null) {
				return PlatformServer.state(-1);
			}
			JSONObject sent = codes(server).optJSONObject(phone);
			if (sent == null || !sent.getString("code").equals(p.get("checkNumber"))) {
				return PlatformServer.state(-4);
			}
			if (System.currentTimeMillis() - sent.getLong("time") > LIFETIME) {
				return PlatformServer.state(-3);
			}
			codes(server).remove(phone);
			device.put("password", p.get("passWord"));
			return PlatformServer.state(1);
		});
	}

	/** The device whose owner phone this is, or null. */
	private static JSONObject owned(PlatformServer server, String phone) throws JSONException {
		for (int i = 0; phone != null && !phone.isEmpty() && i < server.devices().length(); i++) {
			if (server.devices().getJSONObject(i).getString("cellPhone").equals(phone)) {
				return server.devices().getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject codes(PlatformServer server) throws JSONException {
		if (!server.data.has("checkCodes")) {
			server.data.put("checkCodes", new JSONObject());
		}
		return server.data.getJSONObject("checkCodes");
	}
}
