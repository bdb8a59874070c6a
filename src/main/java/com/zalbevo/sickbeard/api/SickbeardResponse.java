/*
 * Generic wrapper for an API response: a result string, a payload of type T, and a message.
 */
package com.zalbevo.sickbeard.api;

public class SickbeardResponse<T> {
	public String result;
	public T data;
	public String message;

}
