package com.zalbevo.sickbeard.api;

/**
 * An empty object return by the API for methods that don't return data
 * 
 * if data is {@literal {}} then use this class with your response to 
 * create an object containing nothing.
 * 
 *
 */
public class EmptyObject {
	
}
