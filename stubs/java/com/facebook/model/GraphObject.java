package com.facebook.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's GraphObject: a Graph answer over its JSON. */
public interface GraphObject {

	JSONObject getInnerJSONObject();

	Map<String, Object> asMap();

	final class Factory {
		/**
		 * Unlike the SDK's plain GraphObject result, this always returns a GraphUser over the same
		 * JSON.
		 */
		public static GraphUser create(final JSONObject json) {
			return new GraphUser() {
				public JSONObject getInnerJSONObject() {
					return json;
				}

				public Map<String, Object> asMap() {
					Map<String, Object> map = new HashMap<String, Object>();
					for (Iterator<String> keys = json.keys(); keys.hasNext();) {
						String key = keys.next();
						map.put(key, json.opt(key));
					}
					return map;
				}

				public String getId() {
					return json.optString("id");
				}

				public String getFirstName() {
					return json.optString("first_name");
				}

				public String getLastName() {
					return json.optString("last_name");
				}
			};
		}
	}
}
