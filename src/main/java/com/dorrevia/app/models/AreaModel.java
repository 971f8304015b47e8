/*
 * Holds an area's id and name, set directly or read from a JSON object by fillAreaFromRawArea.
 */
package com.dorrevia.app.models;

import org.json.JSONObject;

public class AreaModel extends Model {

	public AreaModel(){
		
	}
	
	public AreaModel(String mId, String mName){
		this.id = mId;
		this.name = mName;
	}
	
	public static AreaModel fillAreaFromRawArea(JSONObject rawArea){
		AreaModel mModel = new AreaModel();
		// A missing key stops the reads, so the fields not yet set stay null.
		try{
			mModel.id = rawArea.getString("id");
			mModel.name = rawArea.getString("name");
		}catch(Exception e){
			//Ignored
		}
		return mModel;
	}
	
}
