/*
 * Sends HTTP requests with Apache HttpClient and returns each response body as a string. The
 * constructor stores the base URLs in static fields and builds one client. Each public request
 * method picks a base URL and appends a path. The post and get variants hand the request to a
 * shared routine that adds headers, times the call and reads the body. After a request the caller
 * reads getStatus to tell a 200 reply (0) from another code (1) or an I/O failure (3).
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder.API;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.jaldanix.Gtracker_Wizard_RemoteReminder.Common;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpClient {
	
	private HttpClient httpClient;
	private HttpPost postMethod;
	private HttpGet getMethod;
	private HttpDelete delMethod;

	/**
	 * startTime and endTime bracket the execute call in milliseconds; an I/O failure during
	 * execute leaves endTime unchanged.
	 */
	private long startTime;
	private long endTime;
	private int status; // 0 is OK, 1 is a non-200 response, 3 is an I/O exception
	private String token;
	/**
	 * Only this token, not token, is sent with requests, as an X-Authorization bearer header when
	 * it is not empty.
	 */
	private String Accesstoken;
	/**
	 * The base URLs are static, so constructing any instance with a non-null api replaces them for
	 * every existing instance too.
	 */
	private static String apiURL = "";
	private static String apiURL2 = "";
	private static String apiURL3 = "";
	private static String apiAirURL = "";
	private static String apiAirURL2 = "";

	public JsonHttpClient(String api) {
		this.httpClient = null;
		this.postMethod = null;
		this.getMethod = null;
		this.delMethod = null;
		this.startTime = 0;
		this.endTime = 0;
		this.status = 0;
		this.token = "";
		this.Accesstoken = "";

		// With a null api no client is created and the URLs keep their old values, so requests
		// need an instance built with a non-null api.
		if( null != api ) {
			BasicHttpParams params = new BasicHttpParams();
			// Connecting may take up to 10000 ms and waiting for data up to 60000 ms before an
			// IOException ends the request with status 3.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 60000); // Set timeout to 60s

			apiURL = api;
			apiURL2 = Common.iotServer1;
			apiURL3 = Common.iotServer2;
			apiAirURL = Common.AirServer_TW;
			apiAirURL2 = Common.AirServer_HK;
			this.httpClient = new DefaultHttpClient(params);
		}
	}

    public String post(String path, String data) {
        this.postMethod = new HttpPost(apiURL + path);
		return postProcess(this.postMethod, data);
    }

	public String post2(String path, String data) {
		this.postMethod = new HttpPost(apiURL2 + path);
		return postProcess(this.postMethod, data);
	}

	public String post3(String path, String data) {
		this.postMethod = new HttpPost(apiURL3 + path);
		return postProcess(this.postMethod, data);
	}
    
    /**
     * Posts go to apiAirURL2, while get_Airs reads from apiAirURL.
     */
    public String post_Air(String path, String data) {
		this.postMethod = new HttpPost(apiAirURL2 + path);
		return postProcess(this.postMethod, data);
    }
    
    /**
     * Synchronized with getProcess, so requests through these two routines on one instance run one
     * at a time. Each caller builds a new request object, so the added headers do not pile up.
     */
    private synchronized String postProcess(HttpPost postMethod, String data) {
    	HttpResponse httpResponse;
        HttpEntity entity;
        String s = null;
            
        // Null, empty or blank data sends nothing and returns null without touching status, so
        // status keeps the value from the previous call.
        if (postMethod != null & data != null && !"".equals(data.trim())) {
            try {
				this.status = 0;
                // Drops pooled connections whose keep-alive has run out, so the request does not
                // go out on a stale one.
                this.httpClient.getConnectionManager().closeExpiredConnections();

    			if( Accesstoken.isEmpty() == false ) {
    				postMethod.addHeader("X-Authorization", "Bearer " + this.Accesstoken);
    			}
                postMethod.addHeader("Content-type", "application/json; charset=utf-8");
				postMethod.setHeader("Accept", "application/json");
                // The body is encoded as UTF-8, the charset declared above, on every API level.
                postMethod.setEntity(new StringEntity(data, StandardCharsets.UTF_8.toString()));

				this.startTime = System.currentTimeMillis();
    			httpResponse = this.httpClient.execute(postMethod);
				this.endTime = System.currentTimeMillis();
           		// A non-200 reply still has its body read and returned; only status tells it
           		// apart, so a 401 gives status 1 along with the server's error body.
           		if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
           			this.status = 1;
           		}
				entity = httpResponse.getEntity();
           		s = EntityUtils.toString(entity);
            }
            catch (IOException e) {
				// The method then returns null; if the failure came while reading the body, the 1
				// set for a non-200 reply is replaced by 3.
				this.status = 3;
            }
        }
        return s;
    }

	public String get(String path) {				 
	    this.getMethod = new HttpGet(apiURL + path);
		return getProcess(this.getMethod);
	}
	public String get_Airs(String path) {
        this.getMethod = new HttpGet(apiAirURL + path);
        return getProcess(this.getMethod);
    }
	/**
	 * Same steps as postProcess without a body, so the JSON Content-type header is sent on a GET
	 * as well.
	 */
	private synchronized String getProcess(HttpGet getMethod) {
		HttpResponse httpResponse = null;
        HttpEntity entity = null;
        String s = null;
        if (getMethod != null)
        {
            try
            {
				this.status = 0;
                this.httpClient.getConnectionManager().closeExpiredConnections();

    			if( Accesstoken.isEmpty() == false ) {
    				getMethod.addHeader("X-Authorization", "Bearer "+this.Accesstoken);
    			}
                getMethod.addHeader("Content-type", "application/json; charset=utf-8");
				getMethod.setHeader("Accept", "application/json");

				this.startTime = System.currentTimeMillis();
    			httpResponse = this.httpClient.execute(getMethod);
				this.endTime = System.currentTimeMillis();
           		if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
           			this.status = 1;
           		}
        		entity = httpResponse.getEntity();
                s = EntityUtils.toString(entity);
            }
            catch (IOException e)
            {
				this.status = 3;
            }
        }

        return s;
	}

    /**
     * Like get, status is reset to 0 first, so an earlier 1 or 3 does not carry over.
     */
    public String getTextPlain(String path) {

	    String s = null;

		HttpResponse httpResponse = null;
        HttpEntity entity = null;
	    // Unlike get, no expired-connection cleanup runs first, and the headers ask for plain text
	    // instead of JSON.
	    this.getMethod = new HttpGet(apiURL + path);

	    try {
			this.status = 0;
			if( Accesstoken.isEmpty() == false ) {
				this.getMethod.addHeader("X-Authorization", "Bearer "+this.Accesstoken);
            }

            this.getMethod.addHeader("Content-type", "text/plain; charset=utf-8");
            this.getMethod.setHeader("Accept", "text/plain");

			this.startTime = System.currentTimeMillis();
            httpResponse = this.httpClient.execute(this.getMethod);
			this.endTime = System.currentTimeMillis();
            if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	this.status = 1;
            }
            entity = httpResponse.getEntity();
            s = EntityUtils.toString(entity);
		}
		catch (IOException e) {
			this.status = 3;
		}

	    return s;
	}

    /**
     * Status is reset here too, but there is no expired-connection cleanup before the request. A
     * reply with no body, such as 204 No Content, returns "".
     */
    public String delete(String path) {

	    String s = null;
		HttpResponse httpResponse = null;
	    HttpEntity entity = null;
	    this.delMethod = new HttpDelete(apiURL + path);
	    
	    try
	    {
			this.status = 0;
			if( Accesstoken.isEmpty() == false ) {
				this.delMethod.addHeader("X-Authorization", "Bearer "+this.Accesstoken);
            }

            this.delMethod.addHeader("Content-type", "application/json; charset=utf-8");
            this.delMethod.setHeader("Accept", "application/json");

			this.startTime = System.currentTimeMillis();
            httpResponse = this.httpClient.execute(this.delMethod);
			this.endTime = System.currentTimeMillis();
            if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	this.status = 1;
            }
            entity = httpResponse.getEntity();
            s = entity != null ? EntityUtils.toString(entity) : "";
		}
		catch (IOException e) {
			this.status = 3;
		}

	    return s;
	}
    
	/**
	 * Logs in by posting the credentials from Common as JSON and keeps the returned token with
	 * setToken; the request methods do not send that field, only Accesstoken.
	 */
	public static void main(String [] args) {	
		
	    String res;
		JsonHttpClient httpUtil = new JsonHttpClient(apiURL);

		//do login
		JSONObject obj = new JSONObject();
		try {
			obj.put("username", Common.g_szUser);
			obj.put("password", Common.g_szPwd);
			res = httpUtil.post("/api/auth/login", obj.toString());
			JSONObject jsonFinal = new JSONObject(res);
			String token_s = jsonFinal.getString("token");
			httpUtil.setToken(token_s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One value is shared by every request method of the instance, and the next request overwrites
	 * it.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getToken() {
		return token;
	}

	public String getAccesstoken() {
		return Accesstoken;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * An empty string stops the X-Authorization header from being sent.
	 */
	public void setAccesstoken(String tk) {
		this.Accesstoken = tk;
	}

}
