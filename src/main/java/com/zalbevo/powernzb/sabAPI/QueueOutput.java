/*
 * Holds the queue part of a JSON response: parseJson takes the object under the queue key and Gson
 * matches its fields to these by name, with one QueueSlot per entry in slots.
 */
package com.zalbevo.powernzb.sabAPI;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QueueOutput {
	static final String LOG ="SABQueueOutput";

	public boolean paused;
	public String uniconfig;
	public QueueSlot[] slots;
	public String[] categories;
	public String status;
	public String kbpersec;
	public String timeleft;
	public String uptime;
	public int noofslots;

	public static QueueOutput parseJson(String s) throws JSONException
	{
		// Pretty printing and null output only affect serializing, so they do not change what
		// fromJson produces.
		Gson gson = (new GsonBuilder()).setPrettyPrinting().serializeNulls().create();

		JSONObject j = (JSONObject) new JSONTokener(s).nextValue();
		j = j.getJSONObject("queue");

        return gson.fromJson(j.toString(), QueueOutput.class);
	}
}
