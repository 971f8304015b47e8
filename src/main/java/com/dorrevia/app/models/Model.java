package com.dorrevia.app.models;

/**
 * General model object
 */
public class Model {

	/**
	 * CityModel and AreaModel fill both fields from the JSON keys "id" and "name".
	 */
	public String id;
	public String name;
	
}
