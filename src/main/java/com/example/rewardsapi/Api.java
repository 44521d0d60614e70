package com.example.rewardsapi;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client of the rewards-catalogue service. Each request is a form POST naming its method, the socket id, the time
 * and a uuid, signed with an HMAC-SHA1 checksum (hex) of its parameters, sorted by name as name=value joined by &amp;,
 * under the key. Calls are synchronous and answer the service's JSON, or an error_response when it cannot be reached.
 */
public class Api {
	// the service's host; stubs/backend/hosts points it at this machine
	private static final String SERVICE_URL = "http://api.rewards-catalog.example/rewards/api";
	private static final String API_KEY = "c7f3e1a94b2d6085";
	public static String socketid, hmacSha1, key, method, time, uuid;

	public Api(Context context) {
	}

	public JSONObject viewItem(String catalogItemId) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("catalog_item_id", catalogItemId);
		return request("view_item", params);
	}

	public JSONObject searchCatalog(String search, String points, String page) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("search", search);
		params.put("points", points);
		params.put("page", page);
		return request("search_catalog", params);
	}

	public JSONObject placeOrder(String catalogItemId, String catalogPrice, String externalUserId) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("catalog_item_id", catalogItemId);
		params.put("catalog_price", catalogPrice);
		params.put("external_user_id", externalUserId);
		return request("order_place", params);
	}

	private JSONObject request(String name, Map<String, String> params) {
		method = name;
		key = API_KEY;
		time = String.valueOf(System.currentTimeMillis() / 1000);
		uuid = UUID.randomUUID().toString();
		hmacSha1 = "";
		params.put("method", method);
		params.put("socket_id", String.valueOf(socketid));
		params.put("time", time);
		params.put("uuid", uuid);
		try {
			StringBuilder signed = new StringBuilder(), body = new StringBuilder();
			for (Map.Entry<String, String> p : params.entrySet()) {
				String value = String.valueOf(p.getValue());
				signed.append(signed.length() > 0 ? "&" : "").append(p.getKey()).append('=').append(value);
				body.append(p.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
			}
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(signed.toString().getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			hmacSha1 = hex.toString();
			body.append("checksum=").append(hmacSha1);

			HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
			Scanner in = new Scanner(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8");
			return new JSONObject(in.useDelimiter("\\A").next());
		} catch (Exception e) {
			try {
				return new JSONObject().put("error_response", new JSONObject().put("message", e.toString()));
			} catch (JSONException never) {
				throw new IllegalStateException(never);
			}
		}
	}
}
