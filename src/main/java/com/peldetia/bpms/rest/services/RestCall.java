/*
 * Posts a map as JSON to a URL built from a base URL and a listener name, then returns the JSON
 * reply parsed by Gson as a map. invokeService first stores the target URL and timeout in fields,
 * and executeService then reads them. Any exception is printed and yields null. Streams and the
 * connection are released in every case.
 */
package com.peldetia.bpms.rest.services;

import com.peldetia.bpms.engine.util.StreamReader;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RestCall {

	private String BPMS_REST_URL;
	private long timeOut;
	
	// Posts the data as JSON to BPMS_REST_URL and parses the JSON reply; null on failure.
	@SuppressWarnings("unchecked")
	private Map<Object, Object> executeService(Map<Object, Object> serviceData) {
		
		Gson gson = new Gson();
		String json_str=gson.toJson(serviceData);
		Map<Object, Object> outMap = null;
		
		OutputStream os = null;
		InputStream is = null;
		HttpURLConnection url_con=null;
		try {
			URL url = new URL(BPMS_REST_URL);
			url_con = (HttpURLConnection) url.openConnection();
			// The timeout, in milliseconds, is cast to int and used for both connecting and
			// reading.
			url_con.setConnectTimeout((int) timeOut);
			url_con.setReadTimeout((int) timeOut);
			url_con.setUseCaches(false);
			url_con.setDoOutput(true);
			url_con.setRequestMethod("POST");   
			url_con.setRequestProperty("Content-Type", "application/json");
			url_con.addRequestProperty("Connection", "close"); 
			url_con.addRequestProperty("Keep-Alive", "timeout=10, max=100");
			
			os = url_con.getOutputStream();
			os.write(json_str.getBytes(StandardCharsets.UTF_8));
			is = url_con.getInputStream();
			String out = new String(StreamReader.read(is), StandardCharsets.UTF_8);
			// A reply that is not a JSON object fails the cast, is caught below, and leaves outMap
			// null.
			outMap = (Map<Object, Object>) gson.fromJson(out, Object.class);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			close(is,os,url_con);
		}
		
		return outMap;
	}

	public Map<Object, Object> invokeService(String url, String listenerName, HashMap<Object, Object> serviceData, long timeOut) {
		
		this.BPMS_REST_URL=url+"/"+listenerName;
		this.timeOut=timeOut;
		
		return executeService(serviceData);
	}

	/**
	 * Each close has its own try, so one failure does not skip the rest.
	 */
	private void close(InputStream is, OutputStream os, HttpURLConnection url_con) {
		try{
			if( is != null )is.close();
		} catch (Exception e) {}
		
		try{
			if( os != null )os.close();
		} catch (Exception e) {}
		
		try{
			if( url_con != null )url_con.disconnect();
		} catch (Exception e) {}
	}
}
