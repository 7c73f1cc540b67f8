/* Part of the platform stand-in (see PlatformServer): the methods of the recharge. */
package server;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

class PayMethods {
	static void register(PlatformServer server) {
		/* The device's fee as the seed keeps it; state 2002 for an unknown device. */
		server.on("GetAmountMoney", p -> {
			JSONObject device = server.device(PlatformServer.number(p, "DeviceID"));
			if (device == null) {
				return PlatformServer.state(2002);
			}
			return new JSONObject().put("state", 0).put("money", device.getString("money")).toString();
		});
		/*
		 * A WeChat order for DeviceId and TotalFee (cents): its ids and sign are made from those two
		 * and a counter. No money moves; the order only has to reach the WeChat SDK stand-in.
		 */
		AtomicInteger orders = new AtomicInteger();
		server.on("WxPay", p -> {
			int deviceId = PlatformServer.number(p, "DeviceId");
			int totalFee = PlatformServer.number(p, "TotalFee");
			if (server.device(deviceId) == null) {
				return "{\"state\":1,\"Message\":\"Unknown device\"}";
			}
			if (totalFee <= 0) {
				return "{\"state\":2,\"Message\":\"The fee must be more than 0\"}";
			}
			int counter = orders.incrementAndGet();
			return new JSONObject().put("state", 0).put("partnerid", "1900000109")
					.put("prepay_id", "wx" + deviceId + counter).put("nonce_str", "n" + counter)
					.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("package", "Sign=WXPay")
					.put("sign", Integer.toHexString((deviceId + ":" + totalFee + ":" + counter).hashCode())).toString();
		});
	}
}
