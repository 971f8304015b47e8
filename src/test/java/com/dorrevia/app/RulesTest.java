/*
 * Checks the helpers the screens rely on, with no activity started: PaginatorHelper's page bounds,
 * UserUtils' stored user and session city in shared preferences, the JSON parsing of deals,
 * cities, areas and answer codes, the avatar crop and the empty-text placeholder. Robolectric
 * gives each test a fresh application, so preferences start empty, which the first assertions of
 * the user and city tests depend on.
 */
package com.dorrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dorrevia.app.models.AreaModel;
import com.dorrevia.app.models.CityModel;
import com.dorrevia.app.models.DealModel;
import com.dorrevia.app.models.Model;
import com.dorrevia.app.utils.HTTPRequestUtil;
import com.dorrevia.app.utils.PaginatorHelper;
import com.dorrevia.app.utils.StringUtils;
import com.dorrevia.app.utils.UserUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: paging, the stored user and city, and the parsing of answers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * The Robolectric application serves as the context for shared preferences.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void paginatorMovesWithinItsBoundsAndResets() {
		// From the assertions, this helper starts at page 1, stays within pages 1 to 3 and reports
		// an amount of 5: back from 1 stays at 1, three moves forward from 1 stop at 3, a jump to
		// 7 is ignored and a jump to 2 is taken.
		PaginatorHelper pages = new PaginatorHelper(1, 1, 3, 1, 5);
		pages.moveBackward();
		assertEquals(1, pages.getCurrentPage());
		pages.moveFoward();
		pages.moveFoward();
		pages.moveFoward();
		assertEquals(3, pages.getCurrentPage());
		pages.moveToPage(7);
		assertEquals(3, pages.getCurrentPage());
		pages.moveToPage(2);
		assertEquals(2, pages.getCurrentPage());
		// done sets the flag isDone reads; reset clears it and returns to page 1, while the amount
		// stays 5.
		pages.done();
		assertTrue(pages.isDone());
		pages.reset();
		assertFalse(pages.isDone());
		assertEquals(1, pages.getCurrentPage());
		assertEquals(5, pages.getAmmount());
	}

	@Test
	public void storedUserComesFromUserInfoAndAFailedSaveKeepsThePreviousOne() throws Exception {
		assertFalse(UserUtils.isLogued(context));
		// With no stored user the API id falls back to the literal default rather than null.
		assertEquals("YOUR_DEFAULT_API_ID", UserUtils.getUserApiId(context));
		UserUtils.saveUserFromResponseString(context, "{\"code\":\"API_SUCCESS\",\"data\":{\"user_info\":"
				+ "{\"email\":\"ann@example.com\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"phone\":null,"
				+ "\"user_field_avatar\":\"\",\"user_field_api_id\":\"7\"}}}");
		// This second answer succeeds but has no user_info, and the user saved from the first
		// answer is still there afterwards.
		UserUtils.saveUserFromResponseString(context, "{\"code\":\"API_SUCCESS\",\"data\":{}}");
		assertTrue(UserUtils.isLogued(context));
		assertEquals("Ann Lee", UserUtils.getUserCompleteName(context));
		assertEquals("7", UserUtils.getUserApiId(context));
		// A JSON null phone and a key never stored both read as null, and the empty avatar string
		// reads as null too.
		assertNull(UserUtils.getUserField(context, "phone"));
		assertNull(UserUtils.getUserField(context, "missing"));
		assertNull(UserUtils.getUserFieldAvatar(context));
		// Clearing the preferences logs the user out and drops the stored name.
		UserUtils.clearUserPreferences(context);
		assertFalse(UserUtils.isLogued(context));
		assertNull(UserUtils.getUserCompleteName(context));
	}

	@Test
	public void sessionCityIsMergedOrRebuiltAndDefaultsToMyLocation() throws Exception {
		// With nothing stored the city reads as My Location, and so does a stored current_city
		// holding the string "null".
		assertEquals("My Location", UserUtils.getCurrentCityLocationFromSessionData(context));
		UserUtils.saveSessionDataFromResponseString(context, "{\"data\":{\"session_data\":{\"current_city\":\"null\"},\"other\":1}}");
		assertEquals("My Location", UserUtils.getCurrentCityLocationFromSessionData(context));
		// Merging into session data that has session_data keeps its other keys: other is still 1
		// after Austin is set.
		UserUtils.mergeSessionDataAndLocationCity(context, "Austin");
		assertEquals("Austin", UserUtils.getCurrentCityLocationFromSessionData(context));
		JSONObject stored = new JSONObject(context.getSharedPreferences("CONFIG_PREFERENCES", Context.MODE_PRIVATE).getString("session_data", null));
		assertEquals(1, stored.getInt("other"));

		// Session data without session_data is rebuilt around the city alone.
		UserUtils.saveSessionDataFromResponseString(context, "{\"data\":{\"other\":1}}");
		// Here session_data is absent, so the merge writes new session data holding only the city,
		// and other is gone.
		UserUtils.mergeSessionDataAndLocationCity(context, "Dallas");
		assertEquals("Dallas", UserUtils.getCurrentCityLocationFromSessionData(context));
		stored = new JSONObject(context.getSharedPreferences("CONFIG_PREFERENCES", Context.MODE_PRIVATE).getString("session_data", null));
		assertFalse(stored.has("other"));
		// An empty city name reads back as My Location.
		UserUtils.mergeSessionDataAndLocationCity(context, "");
		assertEquals("My Location", UserUtils.getCurrentCityLocationFromSessionData(context));
	}

	private static JSONObject rawDeal() throws JSONException {
		// Builds a deal with the 23 keys used here, each set to its own name plus "-value", so
		// every parsed field can be matched to the key it came from.
		JSONObject deal = new JSONObject();
		for (String key : new String[] { "business_phone_number", "business_phone_number_digits", "business_city", "image",
				"video", "business_name", "slider_thumbnails", "id", "title", "image_width", "business_address",
				"business_description", "detail_image", "dl_id", "expires_on", "description", "business_geo_long", "slider",
				"image_height", "business_geo_lat", "page", "box_color", "fine_print" }) {
			deal.put(key, key + "-value");
		}
		return deal;
	}

	@Test
	public void dealNeedsItsRequiredKeysAndKeepsDefaultsForAbsentOptionalOnes() throws Exception {
		DealModel plain = DealModel.fillFromRawDeal(rawDeal().toString());
		assertEquals("title-value", plain.title);
		// Keys left out of the raw deal keep their defaults: is_public 0, both flags false and the
		// optional strings null.
		assertEquals(0, plain.is_public);
		assertFalse(plain.expired);
		assertFalse(plain.is_code_revealed);
		assertNull(plain.reveal_code);
		assertNull(plain.business_facebook_profile);

		// JSON null values become Java null, not the text "null", and public 1 sets is_public.
		JSONObject full = rawDeal().put("public", 1).put("reveal_code", JSONObject.NULL).put("expired", true)
				.put("is_code_revealed", true).put("business_twitter_profile", "http://t").put("uuid_code", JSONObject.NULL);
		DealModel deal = DealModel.fillFromRawDeal(full);
		assertEquals(1, deal.is_public);
		assertNull(deal.reveal_code);
		assertNull(deal.uuid_code);
		assertTrue(deal.expired);
		assertEquals("http://t", deal.business_twitter_profile);

		// Refilling as a bought deal updates voucher_date and uuid_code and leaves fields it is
		// not given, such as expires_on, as they were; a later JSON null uuid_code clears it
		// again.
		deal.refillBoughtDealWithJSON(new JSONObject().put("voucher_date", "2026-01-02").put("uuid_code", "AB12"));
		assertEquals("2026-01-02", deal.voucher_date);
		assertEquals("AB12", deal.uuid_code);
		assertEquals("expires_on-value", deal.expires_on);
		deal.refillBoughtDealWithJSON(new JSONObject().put("uuid_code", JSONObject.NULL));
		assertNull(deal.uuid_code);

		// Without fine_print, parsing throws JSONException, so no deal is built from an answer
		// missing that key.
		JSONObject missing = rawDeal();
		missing.remove("fine_print");
		try {
			DealModel.fillFromRawDeal(missing);
			fail("a deal without fine_print was read");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void citiesAndAreasAreReadInOrder() throws Exception {
		// The numeric id 1 is read as the string "1", a city without a name gets a null name, and
		// toString gives the name.
		List<Model> cities = CityModel.getCityListFromRaw(new JSONArray("[{\"id\":1,\"name\":\"Austin\"},{\"id\":2}]"));
		assertEquals("Austin", cities.get(0).toString());
		assertEquals("1", cities.get(0).id);
		assertEquals("2", cities.get(1).id);
		assertNull(cities.get(1).name);
		try {
			// One element that is not an object makes the whole list fail with JSONException.
			CityModel.getCityListFromRaw(new JSONArray("[1]"));
			fail("a city that is not an object was read");
		} catch (JSONException expected) {
		}

		CityModel city = new CityModel();
		// Areas are parsed from the city's JSON string; an area without id or name gets null for
		// each.
		city.areas = "[{\"id\":\"5\",\"name\":\"Downtown\"},{\"name\":\"No id\"}]";
		List<Model> areas = city.getAreas();
		assertEquals("Downtown", areas.get(0).name);
		assertNull(areas.get(1).id);
		assertNull(areas.get(1).name);
		assertEquals("Zilker", AreaModel.fillAreaFromRawArea(new JSONObject("{\"id\":9,\"name\":\"Zilker\"}")).name);
	}

	@Test
	public void onlyApiSuccessIsASuccessAndAnAnswerWithoutCodeThrows() throws Exception {
		// Only the code API_SUCCESS counts as success; any other code gives false, and an answer
		// with no code throws JSONException.
		assertTrue(HTTPRequestUtil.responseWasSuccess("{\"code\":\"API_SUCCESS\"}"));
		assertFalse(HTTPRequestUtil.responseWasSuccess("{\"code\":\"API_LOGIN_FAILED\"}"));
		try {
			HTTPRequestUtil.responseWasSuccess("{\"data\":{}}");
			fail("an answer without code was taken");
		} catch (JSONException expected) {
		}
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void avatarIsTheCentreOfAWidePicture() {
		// A 300 by 100 red picture gets a black band from x 100 to 200, since a default Paint
		// draws opaque black; a centre crop to the short side, 100, starts at (300 - 100) / 2 =
		// 100, so the avatar is 100 wide and all black, which the pixels at x 10 and x 50 check.
		android.graphics.Bitmap wide = android.graphics.Bitmap.createBitmap(300, 100, android.graphics.Bitmap.Config.ARGB_8888);
		wide.eraseColor(android.graphics.Color.RED);
		new android.graphics.Canvas(wide).drawRect(100, 0, 200, 100, new android.graphics.Paint());
		android.graphics.Bitmap avatar = new com.dorrevia.app.picasso.transformations.AvatarTransformation().transform(wide);
		assertEquals(100, avatar.getWidth());
		assertEquals(android.graphics.Color.BLACK, avatar.getPixel(50, 50));
		assertEquals(android.graphics.Color.BLACK, avatar.getPixel(10, 50));
	}

	@Test
	public void emptyTextsGetThePlaceholder() {
		// null and empty text get the placeholder, while a single space counts as text and is
		// kept.
		assertEquals("No description", StringUtils.validateString(null));
		assertEquals("No description", StringUtils.validateString(""));
		assertEquals(" ", StringUtils.validateString(" "));
		assertTrue(StringUtils.isEmpty(null));
		assertTrue(StringUtils.isEmpty(""));
		assertFalse(StringUtils.isEmpty(" "));
	}
}
