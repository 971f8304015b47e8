/*
 * Holds one deal as read from a JSON object, keeping most values as strings. fillFromRawDeal
 * builds a fresh model, requiring some keys and taking others only when present.
 * refillBoughtDealWithJSON later overwrites a few time and voucher fields on an existing model.
 * Fields whose keys were absent keep Java defaults: null for strings, false for the booleans and 0
 * for is_public.
 */
package com.dorrevia.app.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DealModel {
	public String business_phone_number; /** string  **/
	public String business_phone_number_digits; /** string **/
	public String already_bought; 
	public String business_city; /** string **/
	public String image; /** string **/
	public String time_left;
	public String video; /** string  **/
	public String business_name; /** string **/
	public String slider_thumbnails; /** string list  **/
	public String id; /** decimal  **/
	public String time_left_type;
	public String reveal_code; /** string **/
	
	/**
	 * Read only when the key is present, so it stays false for deals without it.
	 */
	public boolean is_code_revealed;
	
	public String title; /** string **/
	public String time_left_description;  /** string  **/
	public String image_width;  /** decimal  **/
	public String business_address;  /** string **/
	public String business_description;  /** string **/
	public String detail_image;
	public String dl_id;
	public String expires_on;
	public String description; /** string  **/
	public String business_geo_long;  /** decimal  **/
	public String slider;  /** string list  **/
	public String business_distance;  /** string  **/
	public String image_height;  /** decimal  **/
	public String business_geo_lat;  /** decimal  **/
	public String page;  /** decimal  **/
	public String box_color;  /** string **/
	public String fine_print; /** string  **/ 
	public String is_printed_only; /** boolean  **/ 
	/**
	 * Filled from the JSON key "public", not "is_public".
	 */
	public int is_public; /** int  **/
	
	public String voucher_date;
	public String uuid_code; /** String */
	public String reference_image; /** String */
	public String max_to_time; /** date */
	/**
	 * Stays false when the key is absent.
	 */
	public boolean expired; /** bool */
	
	public String mobile_slider; /** maybe doesnt have */
	public String mobile_slider_thumbnails; /** maybe doesnt have */
	public String mobile_detail_image; /** maybe doesnt have */
	
	public String business_image;
	
	public String business_facebook_profile;
	public String business_twitter_profile;
	public String business_google_profile;
	
	/**
	 * Parses the text and delegates; malformed text throws JSONException before any field is read.
	 */
	public static DealModel fillFromRawDeal(String rawDeal) throws JSONException{	
		return DealModel.fillFromRawDeal(new JSONObject(rawDeal));
	}
	
	/**
	 * Keys read with getString alone are required: a missing one throws JSONException and no model
	 * is returned. Keys guarded by has are optional.
	 */
	public static DealModel fillFromRawDeal(JSONObject jdeal) throws JSONException{	
		// Prints a banner to standard output on every parse.
		System.out.println("*****************Deal******************");
		DealModel newDealModel = new DealModel();
		newDealModel.business_phone_number = jdeal.getString("business_phone_number");
		newDealModel.business_phone_number_digits = jdeal.getString("business_phone_number_digits");
		if(jdeal.has("already_bought"))
		{
			newDealModel.already_bought = jdeal.getString("already_bought");
		}
		newDealModel.business_city = jdeal.getString("business_city");
		newDealModel.image = jdeal.getString("image");
		if(jdeal.has("time_left"))
		{
			newDealModel.time_left = jdeal.getString("time_left");
		}
		newDealModel.video = jdeal.getString("video");
		newDealModel.business_name = jdeal.getString("business_name");
		newDealModel.slider_thumbnails = jdeal.getString("slider_thumbnails");
		newDealModel.id = jdeal.getString("id");
		if(jdeal.has("time_left_type"))
		{
			newDealModel.time_left_type = jdeal.getString("time_left_type");
		}
		if(jdeal.has("reveal_code"))
		{
			// A JSON null becomes Java null here instead of going through getString.
			newDealModel.reveal_code = (jdeal.isNull("reveal_code") ? null : jdeal.getString("reveal_code"));
		}
		if(jdeal.has("is_code_revealed"))
		{
			// getBoolean throws JSONException unless the value is a boolean or the text true or
			// false.
			newDealModel.is_code_revealed = jdeal.getBoolean("is_code_revealed");
		}
		newDealModel.title = jdeal.getString("title");
		if(jdeal.has("time_left_description"))
		{
			newDealModel.time_left_description = jdeal.getString("time_left_description");
		}
		// Width, height, coordinates and page are kept as strings, and callers must parse them to
		// use them as numbers.
		newDealModel.image_width = jdeal.getString("image_width");
		newDealModel.business_address = jdeal.getString("business_address");
		newDealModel.business_description = jdeal.getString("business_description");
		newDealModel.detail_image = jdeal.getString("detail_image");
		newDealModel.dl_id = jdeal.getString("dl_id");
		newDealModel.expires_on = jdeal.getString("expires_on");
		newDealModel.description = jdeal.getString("description");
		newDealModel.business_geo_long = jdeal.getString("business_geo_long");
		newDealModel.slider = jdeal.getString("slider");
		if(jdeal.has("business_distance"))
		{
			newDealModel.business_distance = jdeal.getString("business_distance");
		}
		newDealModel.image_height = jdeal.getString("image_height");
		newDealModel.business_geo_lat = jdeal.getString("business_geo_lat");
		newDealModel.page = jdeal.getString("page");
		newDealModel.box_color = jdeal.getString("box_color");
		newDealModel.fine_print = jdeal.getString("fine_print"); 
		if(jdeal.has("is_printed_only"))
		{
			newDealModel.is_printed_only = jdeal.getString("is_printed_only");
		}
		if(jdeal.has("public"))
		{
			// getInt throws JSONException if the value is not numeric.
			newDealModel.is_public = jdeal.getInt("public");
		}
		
		// Every key from here on is optional.
		if(jdeal.has("voucher_date")){ newDealModel.voucher_date = jdeal.getString("voucher_date"); }
		// uuid_code and reference_image use the same null handling as reveal_code.
		if(jdeal.has("uuid_code")){ newDealModel.uuid_code = (jdeal.isNull("uuid_code") ? null : jdeal.getString("uuid_code")); }
		if(jdeal.has("reference_image")){ newDealModel.reference_image = (jdeal.isNull("reference_image") ? null : jdeal.getString("reference_image")); }
		// expired is set only here; refillBoughtDealWithJSON never changes it.
		if(jdeal.has("expired")){ newDealModel.expired = jdeal.getBoolean("expired"); }
				
	
		if(jdeal.has("business_image")){ newDealModel.business_image = jdeal.getString("business_image"); }
		if(jdeal.has("business_facebook_profile")){ newDealModel.business_facebook_profile = jdeal.getString("business_facebook_profile"); }
		if(jdeal.has("business_twitter_profile")){ newDealModel.business_twitter_profile = jdeal.getString("business_twitter_profile"); }
		if(jdeal.has("business_google_profile")){ newDealModel.business_google_profile = jdeal.getString("business_google_profile"); }
	
		// max_to_time is read only at creation, and refillBoughtDealWithJSON leaves it unchanged.
		if(jdeal.has("max_to_time")){ newDealModel.max_to_time = jdeal.getString("max_to_time"); }
		
		/** Mobile support */
		if(jdeal.has("mobile_slider")){ newDealModel.mobile_slider = jdeal.getString("mobile_slider"); }
		if(jdeal.has("mobile_slider_thumbnails")){ newDealModel.mobile_slider_thumbnails = jdeal.getString("mobile_slider_thumbnails"); }
		if(jdeal.has("mobile_detail_image")){ newDealModel.mobile_detail_image = jdeal.getString("mobile_detail_image"); }
		// The model is returned only after every required key has been read, so callers never get
		// a half-filled deal from this method.
		return newDealModel;
	}
	
	/**
	 * Updates only those listed fields whose keys are present in jdeal and leaves every other
	 * field as it was. A null uuid_code stays null, as in fillFromRawDeal.
	 */
	public void refillBoughtDealWithJSON(JSONObject jdeal) throws JSONException {
		if(jdeal.has("voucher_date")){ voucher_date = jdeal.getString("voucher_date"); }
		if(jdeal.has("already_bought")){ already_bought = jdeal.getString("already_bought"); }
		if(jdeal.has("time_left")){ time_left = jdeal.getString("time_left"); }
		// time_left, its type and its description are updated independently, so a reply that
		// carries only some of them leaves the others from an earlier response.
		if(jdeal.has("time_left_type")){ time_left_type = jdeal.getString("time_left_type"); }
		if(jdeal.has("time_left_description")){ time_left_description = jdeal.getString("time_left_description"); }
		if(jdeal.has("uuid_code")){ uuid_code = (jdeal.isNull("uuid_code") ? null : jdeal.getString("uuid_code")); }
		// expires_on is required in fillFromRawDeal but optional here, so an absent key keeps the
		// earlier value.
		if(jdeal.has("expires_on")){ expires_on = jdeal.getString("expires_on"); }
	}
	
}
