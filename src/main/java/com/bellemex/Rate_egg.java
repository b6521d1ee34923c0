/*
 * Posts to a given URL through Apache HttpClient and returns the response body as text, also
 * storing it in a field.
 */
package com.bellemex;

import android.app.Activity;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Rate_egg{
	String xiaoheng5;
	String xiaoheng6;
	String xiaoheng8;
	String xiaoheng10;
	String heng1;
	String heng2;
	String heng3;
	String heng4;
	String heng5;
	String heng6;
	public Rate_egg(Activity activity) {
	}
	
	/**
	 * Creates a new client for every call; on a protocol or I/O failure the stack trace is printed
	 * and null is returned instead of throwing.
	 */
	private String getHtml(String str){
		HttpClient client=new DefaultHttpClient();
		HttpPost post1=new HttpPost(str);
		try {
			HttpResponse response=client.execute(post1);
			HttpEntity entity=response.getEntity();
			xiaoheng5=EntityUtils.toString(entity);
			return xiaoheng5;
		} catch (ClientProtocolException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


}
