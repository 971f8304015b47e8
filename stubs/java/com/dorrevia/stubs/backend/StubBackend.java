/*
 * Loads cities, deals, users, purchases and promo codes once from the given JSON file, gives each
 * loaded purchase a fresh eight-character code, and serves them from a loopback HttpServer started
 * in the constructor. handle merges query and form parameters and routes under a lock on this
 * instance; any exception becomes an API_ERROR answer, and paths under img/ get a generated PNG.
 * Apart from login, signup and forgot-password, paths under api/accounts/, get-mobile/ and
 * api/deals/ need a logged-in session, except the deal list. Purchases, used codes and new users
 * change only the in-memory lists, so each new instance starts again from the file.
 */
package com.dorrevia.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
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
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own backend, which can't be had here: a small HTTP server on this
 * machine that does the backend's work over the data in stubs/data.json. Sessions are keyed by
 * the device_id every call sends; answers are JSON with "code" and "data".
 */
public class StubBackend implements HttpHandler {

	static final String SUCCESS = "API_SUCCESS";

	/** What one device has: who is logged in, its position and its chosen city. */
	private static class Session {
		JSONObject user;
		String lat = "", lng = "";
		JSONObject city;
	}

	private final HttpServer server;
	private final List<JSONObject> cities = new ArrayList<JSONObject>();
	private final List<JSONObject> deals = new ArrayList<JSONObject>();
	private final List<JSONObject> users = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> promoCodes = new HashMap<String, JSONObject>();
	private final List<JSONObject> purchases = new ArrayList<JSONObject>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	public final List<JSONObject> messages = new ArrayList<JSONObject>();

	public StubBackend(int port, String dataFile) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		addAll(cities, data.getJSONArray("cities"));
		addAll(deals, data.getJSONArray("deals"));
		addAll(users, data.getJSONArray("users"));
		addAll(purchases, data.getJSONArray("purchases"));
		for (JSONObject bought : purchases) {
			bought.put("uuid", newUuid());
		}
		JSONArray codes = data.getJSONArray("promo_codes");
		for (int i = 0; i < codes.length(); i++) {
			promoCodes.put(codes.getJSONObject(i).getString("code"), codes.getJSONObject(i));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
	}

	/** The host the app is pointed at, ending in a slash as ServerHostUtils' hosts do. */
	public String host() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body;
		String type = "application/json";
		try {
			if (path.startsWith("img/")) {
				body = image(path);
				type = "image/png";
			} else {
				Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
				params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
				synchronized (this) {
					body = route(path, params).toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = ("{\"code\":\"API_ERROR\",\"data\":{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> parse(String encoded) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded != null && encoded.length() > 0) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}

	private JSONObject route(String path, Map<String, String> p) throws JSONException {
		Session session = sessions.get(p.get("device_id"));
		if (session == null) {
			session = new Session();
			sessions.put(p.get("device_id"), session);
		}
		Matcher m;
		if (path.equals("api/accounts/login/")) {
			JSONObject user = userByEmail(p.get("email"));
			if (user == null || !user.optString("password").equals(p.get("password"))) {
				return error("API_LOGIN_FAILED");
			}
			session.user = user;
			return userAnswer(user);
		} else if (path.equals("api/accounts/signup/")) {
			return signup(session, p);
		} else if (path.equals("api/accounts/forgot-password/")) {
			return userByEmail(p.get("email")) == null ? error("API_UNKNOWN_EMAIL") : ok(new JSONObject());
		} else if (path.startsWith("api/accounts/") || path.startsWith("get-mobile/") || path.startsWith("api/deals/")
				&& !path.startsWith("api/deals/list-deals-mobile/")) {
			if (session.user == null) {
				return error("API_NOT_LOGGED");
			}
			return loggedIn(path, session, p);
		} else if (path.equals("api/misc/set-current-position-mobile/")) {
			session.lat = value(p, "geo_lat");
			session.lng = value(p, "geo_long");
			session.city = null;
			return ok(new JSONObject());
		} else if (path.equals("api/misc/search-location/")) {
			JSONArray found = new JSONArray();
			for (JSONObject city : cities) {
				if (city.getString("name").toLowerCase().contains(value(p, "city_name").trim().toLowerCase())) {
					found.put(city);
				}
			}
			return ok(new JSONObject().put("cities", found));
		} else if ((m = Pattern.compile("api/misc/update-location/(\\d+)/").matcher(path)).matches()) {
			JSONObject city = byId(cities, m.group(1));
			if (city == null) {
				return error("API_UNKNOWN_CITY");
			}
			session.city = city;
			return ok(new JSONObject());
		} else if (path.equals("api/misc/contact-us/")) {
			if (value(p, "message").length() == 0) {
				return error("API_EMPTY_MESSAGE");
			}
			messages.add(new JSONObject(p));
			return ok(new JSONObject());
		} else if ((m = Pattern.compile("api/deals/list-deals-mobile/(\\d+)/(\\d+)/").matcher(path)).matches()) {
			return listDeals(session, value(p, "search_text"), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
		}
		return error("API_NOT_FOUND");
	}

	private JSONObject signup(Session session, Map<String, String> p) throws JSONException {
		String agent = value(p, "social_agent");
		String email = value(p, "email");
		JSONObject user;
		if (agent.length() == 0) {
			String fullName = value(p, "full_name").trim();
			if (email.length() == 0 || fullName.length() == 0 || value(p, "password1").length() == 0
					|| !value(p, "password1").equals(p.get("password2")) || userByEmail(email) != null) {
				return error("API_SIGNUP_FAILED");
			}
			String[] names = firstAndLastName(fullName);
			user = newUser(email, names[0], value(p, "last_name").length() > 0 ? value(p, "last_name") : names[1]);
			user.put("password", p.get("password1")).put("phone", value(p, "phone"))
					.put("birth_date", value(p, "birth_date").trim()).put("gender", value(p, "gender"));
		} else {
			String socialId = value(p, "social_id");
			if (socialId.length() == 0) {
				return error("API_SIGNUP_FAILED");
			}
			user = null;
			for (JSONObject known : users) {
				if (socialId.equals(known.optJSONObject("social") == null ? null : known.getJSONObject("social").optString(agent, null))) {
					user = known;
				}
			}
			if (user == null && email.length() > 0) {
				user = userByEmail(email);
			}
			if (user == null) {
				user = newUser(email, value(p, "first_name"), value(p, "last_name"));
				user.put("avatar", value(p, "user_field_avatar"));
			}
			if (user.optJSONObject("social") == null) {
				user.put("social", new JSONObject());
			}
			user.getJSONObject("social").put(agent, socialId);
		}
		session.user = user;
		return userAnswer(user);
	}

	private JSONObject loggedIn(String path, Session session, Map<String, String> p) throws JSONException {
		JSONObject user = session.user;
		Matcher m;
		if (path.equals("api/accounts/edit-email/") || path.equals("api/accounts/edit-account/")) {
			String email = value(p, "email");
			JSONObject owner = userByEmail(email);
			if (email.length() == 0 || owner != null && owner != user) {
				return error("API_EMAIL_TAKEN");
			}
			user.put("email", email);
			if (p.containsKey("full_name")) {
				String[] names = firstAndLastName(p.get("full_name").trim());
				user.put("first_name", names[0]).put("last_name", names[1]);
			}
			return userAnswer(user);
		} else if (path.equals("api/accounts/logout/")) {
			session.user = null;
			return ok(new JSONObject());
		} else if (path.equals("api/accounts/change-password/")) {
			if (value(p, "password1").length() == 0 || !value(p, "password1").equals(p.get("password2"))) {
				return error("API_PASSWORD_MISMATCH");
			}
			user.put("password", p.get("password1"));
			return ok(new JSONObject());
		} else if ((m = Pattern.compile("get-mobile/(\\d+)/").matcher(path)).matches()) {
			JSONObject deal = null;
			for (JSONObject candidate : deals) {
				if (dlId(candidate).equals(m.group(1))) {
					deal = candidate;
				}
			}
			if (deal == null) {
				return error("API_UNKNOWN_DEAL");
			}
			return ok(new JSONObject().put("deal", dealJson(deal, 1, null, purchase(user, deal))));
		} else if (path.equals("api/deals/bought-deals-mobile/")) {
			JSONArray list = new JSONArray();
			for (JSONObject bought : purchases) {
				if (bought.getString("user").equals(user.getString("email"))) {
					list.put(dealJson(byId(deals, bought.getString("deal")), 1, null, bought));
				}
			}
			return ok(new JSONObject().put("deal_list", list));
		} else if ((m = Pattern.compile("api/deals/(reveal-voucher-code|get-promo-card)/(\\d+)/").matcher(path)).matches()) {
			JSONObject bought = boughtDeal(user, m.group(2));
			if (bought == null) {
				return error("API_NOT_BOUGHT");
			}
			JSONObject deal = byId(deals, m.group(2));
			bought.put("revealed", true);
			JSONObject card = new JSONObject().put("reveal_code", deal.opt("reveal_code")).put("uuid_code", bought.get("uuid"));
			if (m.group(1).equals("get-promo-card")) {
				card.put("business_name", deal.get("business_name")).put("title", deal.get("title"))
						.put("expires_on", deal.get("expires_on"))
						.put("html", "<html><body><h2>" + deal.get("business_name") + "</h2><p>" + deal.get("title")
								+ "</p><h1>" + deal.get("reveal_code") + "</h1><p>Ref " + bought.get("uuid")
								+ "</p><p>Expires " + deal.get("expires_on") + "</p></body></html>");
			}
			return ok(card);
		} else if ((m = Pattern.compile("api/deals/redeem-voucher/([^/]+)/").matcher(path)).matches()) {
			JSONObject code = promoCodes.get(m.group(1).trim().toUpperCase());
			if (code == null || code.optBoolean("used")) {
				return error("API_INVALID_CODE");
			}
			code.put("used", true);
			purchase(user, byId(deals, code.getString("deal")));
			return ok(new JSONObject());
		}
		return error("API_NOT_FOUND");
	}

	/** The session's city's deals, or all deals (nearest first when the position is known). */
	private JSONObject listDeals(Session session, String searchText, int page, int amount) throws JSONException {
		final boolean located = session.lat.length() > 0 && session.lng.length() > 0;
		List<JSONObject> found = new ArrayList<JSONObject>();
		final Map<JSONObject, Double> distances = new HashMap<JSONObject, Double>();
		for (JSONObject deal : deals) {
			String text = (deal.getString("title") + " " + deal.getString("business_name") + " " + deal.getString("description")).toLowerCase();
			if (expired(deal) || session.city != null && deal.getInt("city") != session.city.getInt("id")
					|| !text.contains(searchText.trim().toLowerCase())) {
				continue;
			}
			found.add(deal);
			if (located) {
				distances.put(deal, distanceKm(Double.parseDouble(session.lat), Double.parseDouble(session.lng),
						deal.getDouble("lat"), deal.getDouble("long")));
			}
		}
		if (located && session.city == null) {
			Collections.sort(found, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(distances.get(a), distances.get(b));
				}
			});
		}
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * amount; i >= 0 && i < found.size() && i < page * amount; i++) {
			list.put(dealJson(found.get(i), page, distances.get(found.get(i)), null));
		}
		return ok(new JSONObject().put("deal_list", list).put("total_deals", found.size())
				.put("is_accurate", located || session.city != null));
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private JSONObject dealJson(JSONObject deal, int page, Double distance, JSONObject bought) throws JSONException {
		String id = deal.getString("id");
		String image = host() + "img/deal-" + id + ".png";
		JSONArray thumbnails = new JSONArray(), slider = new JSONArray();
		for (int i = 1; i <= deal.optInt("photos", 3); i++) {
			thumbnails.put(host() + "img/deal-" + id + "-" + i + "-thumb.png");
			slider.put(new JSONObject().put("image", host() + "img/deal-" + id + "-" + i + ".png").toString());
		}
		JSONObject json = new JSONObject()
				.put("id", id).put("dl_id", dlId(deal)).put("page", String.valueOf(page))
				.put("title", deal.get("title")).put("description", deal.get("description"))
				.put("fine_print", deal.get("fine_print"))
				.put("business_name", deal.get("business_name")).put("business_address", deal.get("business_address"))
				.put("business_description", deal.get("business_description"))
				.put("business_city", byId(cities, deal.getString("city")).get("name"))
				.put("business_phone_number", deal.get("business_phone"))
				.put("business_phone_number_digits", deal.getString("business_phone").replaceAll("\\D", ""))
				.put("business_geo_lat", deal.getString("lat")).put("business_geo_long", deal.getString("long"))
				.put("image", image).put("detail_image", image).put("mobile_detail_image", image)
				.put("business_image", host() + "img/business-" + id + ".png")
				.put("image_width", "320").put("image_height", "200").put("box_color", "#FF5910")
				.put("video", "").put("slider", "[]").put("slider_thumbnails", "[]")
				.put("mobile_slider", slider.toString()).put("mobile_slider_thumbnails", thumbnails.toString())
				.put("expires_on", deal.get("expires_on"))
				.put("time_left_type", "ENDS").put("max_to_time", deal.get("ends"))
				.put("time_left_description", "Ends today at " + deal.get("ends"))
				.put("public", deal.getInt("public")).put("is_printed_only", String.valueOf(deal.getBoolean("printed_only")))
				.put("reveal_code", deal.opt("reveal_code"))
				.put("business_facebook_profile", deal.get("facebook")).put("business_twitter_profile", deal.get("twitter"))
				.put("business_google_profile", deal.get("google"));
		if (distance != null) {
			json.put("business_distance", String.format("%.1f km", distance));
		}
		if (bought != null) {
			json.put("voucher_date", bought.get("date")).put("uuid_code", bought.get("uuid"))
					.put("already_bought", "true").put("expired", expired(deal))
					.put("is_code_revealed", bought.optBoolean("revealed"))
					.put("reference_image", host() + "img/reference-" + id + ".png");
		}
		return json;
	}

	private static boolean expired(JSONObject deal) throws JSONException {
		return LocalDate.parse(deal.getString("expires_on")).isBefore(LocalDate.now());
	}

	private static String dlId(JSONObject deal) throws JSONException {
		return String.valueOf(1000 + deal.getInt("id"));
	}

	/** The user's purchase of the deal; a second get keeps the first purchase. */
	private JSONObject purchase(JSONObject user, JSONObject deal) throws JSONException {
		JSONObject bought = boughtDeal(user, deal.getString("id"));
		if (bought == null) {
			bought = new JSONObject().put("user", user.getString("email")).put("deal", deal.getString("id"))
					.put("date", LocalDate.now().toString()).put("uuid", newUuid());
			purchases.add(bought);
		}
		return bought;
	}

	private JSONObject boughtDeal(JSONObject user, String dealId) throws JSONException {
		for (JSONObject bought : purchases) {
			if (bought.getString("user").equals(user.getString("email")) && bought.getString("deal").equals(dealId)) {
				return bought;
			}
		}
		return null;
	}

	/** A full name split at its first space; the last name is empty when there is none. */
	private static String[] firstAndLastName(String fullName) {
		String[] names = fullName.split(" ", 2);
		return new String[] { names[0], names.length > 1 ? names[1] : "" };
	}

	private static String newUuid() {
		return UUID.randomUUID().toString().substring(0, 8).toUpperCase();
	}

	private JSONObject newUser(String email, String firstName, String lastName) throws JSONException {
		JSONObject user = new JSONObject().put("email", email).put("first_name", firstName)
				.put("last_name", lastName).put("phone", "").put("avatar", "");
		users.add(user);
		return user;
	}

	private JSONObject userByEmail(String email) throws JSONException {
		for (JSONObject user : users) {
			if (email != null && email.length() > 0 && user.getString("email").equalsIgnoreCase(email.trim())) {
				return user;
			}
		}
		return null;
	}

	private JSONObject userAnswer(JSONObject user) throws JSONException {
		JSONObject info = new JSONObject()
				.put("user_field_api_id", String.valueOf(users.indexOf(user) + 1))
				.put("user_field_api_secret", Integer.toHexString(user.getString("email").hashCode()))
				.put("email", user.get("email")).put("first_name", user.get("first_name"))
				.put("last_name", user.get("last_name")).put("phone", user.get("phone"))
				.put("user_field_avatar", user.get("avatar"));
		return ok(new JSONObject().put("user_info", info).put("random_email", user.getString("email").length() == 0));
	}

	private static JSONObject byId(List<JSONObject> list, String id) throws JSONException {
		for (JSONObject item : list) {
			if (item.getString("id").equals(id)) {
				return item;
			}
		}
		return null;
	}

	private static String value(Map<String, String> p, String key) {
		return p.containsKey(key) ? p.get(key) : "";
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		return new JSONObject().put("code", SUCCESS).put("data", data);
	}

	private static JSONObject error(String code) throws JSONException {
		return new JSONObject().put("code", code).put("data", new JSONObject());
	}

	/** A small plain PNG, one solid colour picked from its name. */
	private static byte[] image(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
