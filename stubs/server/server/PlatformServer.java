/*
 * Stand-in for the car GPS-tracker platform's web service (a server that commands the trackers),
 * for running and testing the app on this machine only. It listens on loopback, keeps users,
 * devices, commands, warnings, track points and fences in memory from seed.json, and answers the
 * app's methods with the names, parameters and reply fields the app uses. A tracker "answers" a
 * command on the first GetResponse poll by changing its state. Not part of the app.
 *
 * Run alone: java -cp <test classpath> server.PlatformServer [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
	/** One web method: form parameters in, reply text out. */
	public interface Method {
		String call(Map<String, String> params) throws JSONException;
	}

	public static final String SEED = "stubs/server/seed.json";

	private final HttpServer http;
	private final Map<String, Method> methods = new HashMap<String, Method>();
	/** The seed's users, devices, warnings and history, changed in place by the methods. */
	public final JSONObject data;
	/** Commands sent through SendCommandByAPP, by id, in sending order. */
	public final Map<Integer, JSONObject> commands = new LinkedHashMap<Integer, JSONObject>();
	private int nextCommandId = 1;
	/** The names of the methods called, in order. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public PlatformServer(int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		on("Login", this::login);
		on("GetDeviceList", this::getDeviceList);
		on("GetDeviceStatus", this::getDeviceStatus);
		on("GetDeviceSetInfo", this::getDeviceSetInfo);
		on("SendCommandByAPP", this::sendCommand);
		on("GetResponse", this::getResponse);
		on("GetTracking", this::getTracking);
		on("GetDeviceDetail", this::getDeviceDetail);
		HomeMethods.register(this);
		ForgotMethods.register(this);
		MoreMethods.register(this);
		MapMethods.register(this);
		SettingMethods.register(this);
		PayMethods.register(this);
	}

	public static PlatformServer start(int port) throws IOException, JSONException {
		PlatformServer server = new PlatformServer(port);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18321;
		start(port);
		System.out.println("platform stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
	}

	public void on(String name, Method method) {
		methods.put(name, method);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		Method method = methods.get(name);
		calls.add(name);
		String reply;
		int code = 200;
		try {
			reply = method == null ? "no such method: " + name : method.call(form(exchange.getRequestBody()));
			if (method == null) {
				code = 404;
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = e.toString();
			code = 500;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	// ---- data helpers for the methods ----

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String state(int state) {
		return "{\"state\":" + state + "}";
	}

	/** Parses a numeric parameter; a missing or malformed one gives -1. */
	public static int number(Map<String, String> params, String name) {
		try {
			return Integer.parseInt(params.get(name));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public JSONArray devices() throws JSONException {
		return data.getJSONArray("devices");
	}

	/** The device with this id, or null. */
	public JSONObject device(int id) throws JSONException {
		for (int i = 0; i < devices().length(); i++) {
			if (devices().getJSONObject(i).getInt("id") == id) {
				return devices().getJSONObject(i);
			}
		}
		return null;
	}

	/** The user with this id, or null. */
	public JSONObject user(int id) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getInt("userID") == id) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** Copies the named fields of from into a new object. */
	public static JSONObject pick(JSONObject from, String... names) throws JSONException {
		JSONObject to = new JSONObject();
		for (String name : names) {
			to.put(name, from.get(name));
		}
		return to;
	}

	private String pageUrl(String page) {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/page/" + page;
	}

	// ---- methods ----

	/** LoginType 0: a user by login name; 1: a device by its plate. A wrong name or password gives state 1001. */
	private String login(Map<String, String> p) throws JSONException {
		String name = p.get("Name"), pass = p.get("Pass");
		JSONObject info = null;
		String key = null;
		if (number(p, "LoginType") == 0) {
			JSONArray users = data.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				if (user.getString("loginName").equals(name) && user.getString("password").equals(pass)) {
					info = pick(user, "userID", "name", "timeZone", "warnStr");
					key = "userInfo";
				}
			}
		} else {
			for (int i = 0; i < devices().length(); i++) {
				JSONObject device = devices().getJSONObject(i);
				if (device.getString("plate").equalsIgnoreCase(name) && device.getString("password").equals(pass)) {
					info = pick(device, "sendCommand", "maintainDate", "insuranceDate", "speedLimit", "factoryName",
							"factoryPhone", "distributorName", "distributorPhone", "money", "carNum", "cellPhone", "model", "warnStr");
					info.put("deviceID", device.getInt("id")).put("deviceName", device.getString("name"))
							.put("timeZone", user(device.getInt("userID")).getString("timeZone"));
					key = "deviceInfo";
				}
			}
		}
		if (info == null) {
			return "{\"state\":1001,\"message\":\"wrong name or password\"}";
		}
		info.put("instructionsUrl", pageUrl("instructions")).put("weizhangUrl", pageUrl("violations"))
				.put("tishitext", "The car number or the owner's phone is missing.|Fill in the owner info now?");
		return new JSONObject().put("state", 0).put(key, info).toString();
	}

	/** The devices of user ID; state 2002 when it has none. */
	private String getDeviceList(Map<String, String> p) throws JSONException {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < devices().length(); i++) {
			JSONObject device = devices().getJSONObject(i);
			if (device.getInt("userID") == number(p, "ID")) {
				arr.put(pick(device, "id", "name", "sendCommand", "model", "carNum", "cellPhone", "maintainDate",
						"insuranceDate", "speedLimit", "factoryName", "factoryPhone", "distributorName", "distributorPhone"));
			}
		}
		return arr.length() == 0 ? state(2002) : new JSONObject().put("state", 0).put("arr", arr).toString();
	}

	/** "1" moving (engine on), "2" stopped, "3-suffix" offline; with the device's newest warning. */
	private String getDeviceStatus(Map<String, String> p) throws JSONException {
		JSONObject device = device(number(p, "DeviceID"));
		if (device == null) {
			return state(2002);
		}
		String status = !device.getBoolean("online") ? "3-12h" : device.getString("isStartUp").equals("1") ? "1" : "2";
		JSONObject reply = new JSONObject().put("state", 0).put("status", status).put("warnTxt", "").put("warnTime", "");
		JSONArray warnings = data.getJSONArray("warnings");
		for (int i = 0; i < warnings.length(); i++) {
			JSONObject warning = warnings.getJSONObject(i);
			if (warning.getInt("deviceID") == device.getInt("id")) {
				reply.put("warnTxt", warning.getString("warnTxt")).put("warnTime", warning.getString("warnTime"));
			}
		}
		return reply.toString();
	}

	private String getDeviceSetInfo(Map<String, String> p) throws JSONException {
		JSONObject device = device(number(p, "DeviceID"));
		if (device == null) {
			return state(2002);
		}
		return pick(device, "isStartUp", "isOpen", "isGPS", "s54Time", "lockSet", "gpsxh", "gsmxh", "dy", "wd")
				.put("state", 0).toString();
	}

	/** The new command's id, or -1 for an unknown device and -2 for an offline one. */
	private String sendCommand(Map<String, String> p) throws JSONException {
		JSONObject device = device(number(p, "DeviceID"));
		if (device == null) {
			return "-1";
		}
		if (!device.getBoolean("online")) {
			return "-2";
		}
		int id = nextCommandId++;
		commands.put(id, new JSONObject().put("id", id).put("deviceID", device.getInt("id"))
				.put("commandName", p.get("CommandType")).put("param", p.containsKey("Paramter") ? p.get("Paramter") : "")
				.put("sendDate", now()).put("isSend", 1).put("isResponse", 0).put("responseDate", "").put("responseText", ""));
		return String.valueOf(id);
	}

	/**
	 * A device that responds answers on the first poll: the command takes effect on its state
	 * (C961/C960 engine, C981/C980 lock, S620/S621 GPS, S54 startup time, S64 lock setting; the
	 * others are only acknowledged). State 2002 for an unknown command id.
	 */
	private String getResponse(Map<String, String> p) throws JSONException {
		JSONObject command = commands.get(number(p, "CommandID"));
		if (command == null) {
			return state(2002);
		}
		JSONObject device = device(command.getInt("deviceID"));
		if (command.getInt("isResponse") == 0 && device.getBoolean("responds")) {
			String param = command.getString("param");
			switch (command.getString("commandName")) {
			case "C961": device.put("isStartUp", "1"); break;
			case "C960": device.put("isStartUp", "0"); break;
			case "C981": device.put("isOpen", "0"); break;
			case "C980": device.put("isOpen", "1"); break;
			case "S620": device.put("isGPS", "0"); break;
			case "S621": device.put("isGPS", "1"); break;
			case "S54": device.put("s54Time", param); break;
			case "S64": device.put("lockSet", param); break;
			default: break;
			}
			command.put("isResponse", 1).put("responseDate", now()).put("responseText", command.getString("commandName") + " OK");
		}
		return pick(command, "isResponse", "responseText").put("state", 0).toString();
	}

	/** The device's position, course and status; a running engine moves it on about 50 m along its course. */
	private String getTracking(Map<String, String> p) throws JSONException {
		JSONObject device = device(number(p, "DeviceID"));
		if (device == null) {
			return state(2002);
		}
		boolean moving = device.getBoolean("online") && device.getString("isStartUp").equals("1");
		if (moving) {
			double course = Math.toRadians(device.getInt("course"));
			device.put("lat", device.getDouble("lat") + 0.00045 * Math.cos(course));
			device.put("lng", device.getDouble("lng") + 0.00045 * Math.sin(course));
		}
		return pick(device, "lat", "lng").put("state", 0).put("course", String.valueOf(device.getInt("course")))
				.put("status", !device.getBoolean("online") ? "3-12h" : moving ? "1" : "2")
				.put("positionTime", now()).put("speed", moving ? "30" : "0").toString();
	}

	private String getDeviceDetail(Map<String, String> p) throws JSONException {
		JSONObject device = device(number(p, "DeviceID"));
		if (device == null) {
			return state(2002);
		}
		return pick(device, "sn", "hireExpireTime", "type", "phone", "money", "name", "userName", "carNum", "cellPhone",
				"identityCard").put("state", 0).toString();
	}
}
