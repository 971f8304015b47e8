/*
 * Reads cities from JSON into Model lists and turns a city's areas text into AreaModel entries;
 * toString returns the name for display.
 */
package com.dorrevia.app.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityModel extends Model{

	/**
	 * Raw JSON array text; getAreas parses it again on each call and throws JSONException when it
	 * is not an array.
	 */
	public String areas;
	
	public static CityModel fillCityFromRawCity(JSONObject rawCity){
		CityModel mModel = new CityModel();
		try{
			mModel.id = rawCity.getString("id");
			mModel.name = rawCity.getString("name");
		}catch(Exception e){
			// Parse failures are only printed, and the city is still returned with whatever fields
			// were set.
			e.printStackTrace();
		}
		return mModel;
	}
	
	public static List<Model> getCityListFromRaw(JSONArray rawCityList) throws JSONException{
		List<Model> listCity = new ArrayList<Model>();
		for(int i=0 ; i < rawCityList.length() ; i++)
		{
			listCity.add(CityModel.fillCityFromRawCity(rawCityList.getJSONObject(i)));
		}
		return listCity;
	}
	
	
	public List<Model> getAreas() throws JSONException{
		List<Model> areasList = new ArrayList<Model>();
		
		//Retrieve the raw areas
		JSONArray rawAreas = new JSONArray(this.areas);
		
		JSONObject currentRawArea;
		for(int indexArea=0;indexArea < rawAreas.length() ;indexArea++)
		{
			currentRawArea = rawAreas.getJSONObject(indexArea);
			areasList.add(AreaModel.fillAreaFromRawArea(currentRawArea));
		}
		
		return areasList;
	}
	
	
	public String toString(){
		return this.name;
	}
	
}
