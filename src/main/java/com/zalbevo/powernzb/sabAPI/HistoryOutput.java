/*
 * Holds the history part of a JSON response, which Gson fills from the object under the history
 * key, with one HistorySlot per entry in slots.
 */
package com.zalbevo.powernzb.sabAPI;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HistoryOutput {
	static final String LOG ="SABQueueOutput";


	public String kbpersec;
	public boolean paused;
	public HistorySlot[] slots;

	public String status;
    public String timeleft;

	public static HistoryOutput parseJson(String s) throws JSONException
	{
		Gson gson = (new GsonBuilder()).setPrettyPrinting().serializeNulls().create();

		// The text must parse to a JSON object that contains a history object, or the cast or
		// getJSONObject throws.
		JSONObject j = (JSONObject) new JSONTokener(s).nextValue();
		j = j.getJSONObject("history");

        return gson.fromJson(j.toString(), HistoryOutput.class);
	}
}
