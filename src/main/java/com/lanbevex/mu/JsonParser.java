/*
 * Takes the top candidate of each word slot: slots with candidates 你 and then 世界 or 视界 give 你世界. A
 * missing key also throws JSONException, so it too gives "".
 */
package com.lanbevex.mu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON results of speech dictation.
 */
public class JsonParser 
{
	/**
	 * Joins the first candidate word of each "ws" entry in order; JSON that doesn't parse gives "".
	 */
	public static String parseIatResult(String json) 
	{
		StringBuffer ret = new StringBuffer();
		try 
		{
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) 
			{
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			return "";
		}
		return ret.toString();
	}
}
