/*
 * Sends named API calls to a remote service and returns the response as a string, either as a SOAP
 * request or as an HTTP POST with a JSON body, chosen by the outputFormat field. invoke dispatches
 * to invokeJson or invokeXml. invokeJson posts to baseUrl/apiName through executeJson and
 * re-serialises the reply as a JSON object. invokeXml builds SOAP properties in executeSoap and
 * cuts the operation's Result element out of the raw reply. Credentials, namespace and the
 * optional key store are set once in a constructor and shared by every request, and failures
 * surface as VPClientException carrying a type string.
 */
package com.ixnotec.vb;

import android.text.TextUtils;

import com.ixnotec.vb.http.SecureHttpClient;
import com.ixnotec.vb.http.SoapRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.ksoap2.SoapFault12;
import org.ksoap2.serialization.PropertyInfo;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("unchecked")
public class VPClient {
	
	private static final String logTag = VPClient.class.getSimpleName();
	
	public enum OutputFormat {JSON, XML }
	
	private String baseUrl = "";
	private String namespace = "";
	private String userName = "";
	private String password = "";
	/**
	 * Optional; handed to every SecureHttpClient and SoapRequest, and whether it is null decides
	 * which certificate message executeJson reports on an SSLPeerUnverifiedException.
	 */
	private KeyStore keyStore;
	private OutputFormat outputFormat = OutputFormat.XML;	//XML is default
	
	/**
	 * The constructors differ only in whether they set keyStore and outputFormat; an omitted key
	 * store stays null and an omitted format stays XML.
	 */
	public VPClient(String BaseUrl, String Namespace, String UserName, String Password) {
		this.baseUrl = BaseUrl;
		this.namespace = Namespace;
		userName = UserName;
		password = Password;
	}
	
	public VPClient(String BaseUrl, String Namespace, String UserName, String Password, OutputFormat OutputFormat) {
		this.baseUrl = BaseUrl;
		this.namespace = Namespace;
		userName = UserName;
		password = Password;
		this.outputFormat = OutputFormat;
	}
	
	public VPClient(String BaseUrl, String Namespace, String UserName, String Password, KeyStore _keyStore) {
		this.baseUrl = BaseUrl;
		this.namespace = Namespace;
		userName = UserName;
		password = Password;
		keyStore = _keyStore;
	}
	public VPClient(String BaseUrl, String Namespace, String UserName, String Password, KeyStore _keyStore, OutputFormat OutputFormat) {
		this.baseUrl = BaseUrl;
		this.namespace = Namespace;
		userName = UserName;
		password = Password;
		keyStore = _keyStore;
		this.outputFormat = OutputFormat;
	}

	public void setOutputFormat(OutputFormat outputFormat) {
		this.outputFormat = outputFormat;
	}
	
	//We can make a decision whether to output the result into JSON or XML.
	public String invoke(String apiName, Map<String, Object> params) throws VPClientException {		
		VbLog.enter(logTag, "invoke: " + apiName);
		
		String result = null;
		switch(outputFormat) {
		case JSON:
			result = invokeJson(apiName, params);
			break;
		case XML:
			result = invokeXml(apiName, params);
		}		
		return result;
	}
	
	//private apis that each supports a certain output
	private String invokeJson(String apiName, Map<String, Object> params) throws VPClientException {

		VbLog.enter(logTag, "invokeJsonOptions: " + apiName);

		String result = null;

		try {
			// The API name becomes the last path segment of the URL, joined to baseUrl with a
			// single slash.
			String url = baseUrl + "/" + apiName;

			String content = executeJson(url, params);

			if (TextUtils.isEmpty(content)) {
				throw new VPClientException(
						"This server is responding using an invalid JSON format. Please check that the connection URL and API name are correct.",
						VPClientException.INVALID_URL_TYPE);
			}
	
			// Parsing and re-serialising checks that the body is a JSON object; a JSON array or
			// plain text makes this constructor throw JSONException, which is caught below.
			JSONObject jsonResult = new JSONObject(content);
	
			result = jsonResult.toString();
		} catch (VPClientException e) {
			// already typed, e.g. unauthorized or invalid request
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			
			String message = e.getMessage();
			if (null == message) {
				message = "This server is responding using an invalid JSON format. Please check that the connection URL and API name are correct.";
			}
			
			throw new VPClientException(message, VPClientException.INVALID_URL_TYPE);
		}
			
		return result;
	}
	
	private String invokeXml(String apiName, Map<String, Object> params) throws VPClientException {
		VbLog.enter(logTag, "invokeXmlOptions: " + apiName);
		
		String result = null;
		
		// A null map returns null without contacting the server.
		if (null==params) {
			return result;
		}

		result = executeSoap(apiName, params);
		return result;
	}
	
	public void setApplicationData(String objectId, String objectType, String attributeName, String data, String configSetName) throws VPClientException{

		Map<String, Object> payLoad = new HashMap<String, Object>();

		// sessionId is always sent as the Integer 0.
		payLoad.put("sessionId", 0);
		payLoad.put("objectId", objectId);
		payLoad.put("objectType", objectType);
		payLoad.put("attributeName", attributeName);
		payLoad.put("data", data);
		payLoad.put("configSetName", configSetName);

		// The server's reply is discarded; failure is reported only through a thrown
		// VPClientException.
		this.invoke("SetApplicationData", payLoad);
	}
	
	public String getApplicationData(String objectId, String objectType, String attributeName, String configSetName) throws VPClientException{

		String result;
		
		Map<String, Object> payLoad = new HashMap<String, Object>();

		payLoad.put("sessionId", 0);
		payLoad.put("objectId", objectId);
		payLoad.put("objectType", objectType);
		payLoad.put("attributeName", attributeName);
		payLoad.put("configSetName", configSetName);

		result = this.invoke("GetApplicationData", payLoad);

		return result;
	}
	
	/**
	 * Appends one form pair for each scalar value. A Vector is expanded recursively under the same
	 * name, so name "ids" with Vector [1, 2] yields ids=1 and ids=2, and nested Vectors are
	 * flattened. Every non-Vector value, whatever its type, is added through toString().
	 */
	@SuppressWarnings("rawtypes")
	private void addParam(List<NameValuePair> params, String name, Object value) 
	{			
		VbLog.d(logTag, "addParam - Name: " + name);
		VbLog.d(logTag, "addParam - Value: " + value.toString() +"["+value.getClass().getName()+"]");
		if (value instanceof String || value instanceof Long || value instanceof Integer || value instanceof Boolean) {
			params.add(new BasicNameValuePair(name, value.toString()));		
		}
		else if (value instanceof Vector) {
			Iterator it = ((Vector)value).iterator();
			while(it.hasNext())
			{
				addParam(params, name, it.next());
			}
		}else {
			params.add(new BasicNameValuePair(name, value.toString()));	
		}
	}
	
	
	/**
	 * Builds one PropertyInfo per map entry in the map's iteration order, which callers' HashMaps
	 * do not fix. It sends them through SoapRequest and returns only the operation's Result
	 * element, cut from the raw response text written into stream.
	 */
	private String executeSoap(String operation, Map<String, Object> paramsDic) throws VPClientException {

		List<PropertyInfo> soapObjects = new ArrayList<PropertyInfo>();			
		Iterator iter = paramsDic.keySet().iterator();
		String keyName = "";
		Object value;

		while (iter.hasNext()) {
			keyName = (String) iter.next();
			value = paramsDic.get(keyName);

			PropertyInfo soapObject = new PropertyInfo();
			soapObject.k = keyName;
			soapObject.b(namespace);
			soapObject.o = value.getClass();
			soapObject.b(value);

			soapObjects.add(soapObject);
		}

		SoapRequest request = new SoapRequest(this.namespace, baseUrl, userName,
				password,keyStore);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		String rootName = operation;
		try {
			Object result;
			// call writes the raw response into stream and returns an object; a null result is
			// passed straight back to the caller as null.
			result = request.call(rootName, soapObjects, stream);
			if (null == result) {
				return null;
			}

			// SoapFault12 is checked before SoapFault because it is a subclass of SoapFault; in
			// the other order this block could never run. Both branches throw the same exception
			// type and differ only in the log line.
			if (result instanceof SoapFault12) {
				SoapFault12 fault = (SoapFault12) result;
				String message = fault.b;
				
				VbLog.e(logTag, "Connection error: SoapFault12 - " + message);
				throw new VPClientException(message, VPClientException.INVALID_URL_TYPE);
			}
			
			if (result instanceof SoapFault) {
				SoapFault fault = (SoapFault) result;
				String message = fault.b;
				
				VbLog.e(logTag, "Connection error: SoapFault - " + message);
				throw new VPClientException(message, VPClientException.INVALID_URL_TYPE);
			}
			
			String content = stream.toString();
			if (TextUtils.isEmpty(content)) {
				throw new VPClientException("Empty response from the server. Please check that the connection URL and API name are correct.",
						VPClientException.INVALID_URL_TYPE);
			}
			
			// Example: operation "GetApplicationData" searches for "<GetApplicationDataResult>"
			// and returns everything from that tag through the end of the first
			// "</GetApplicationDataResult>", both tags included. When the start tag is absent, the
			// self-closing "<GetApplicationDataResult/>" is returned instead, so callers get an
			// empty element rather than null.
			String rootStartName = String.format(Locale.US, "<%sResult>", rootName);
			String rootEndName = String.format(Locale.US, "</%sResult>", rootName);

			int startIndex = content.indexOf(rootStartName);
			int endIndex = -1;
			String trimmedResult = "";
			if (-1 != startIndex) {
				endIndex = content.indexOf(rootEndName) + rootEndName.length();
				trimmedResult = content.substring(startIndex, endIndex);
			} else {
				trimmedResult = String.format(Locale.US,"<%sResult/>", rootName);
			}

			VbLog.d(logTag, "executeSOAPRequest: startIndex = "+startIndex);
			VbLog.d(logTag, "executeSOAPRequest: endIndex = "+endIndex);
			VbLog.d(logTag, "executeSOAPRequest: result = "+trimmedResult);
			
			stream.close();
			
			return trimmedResult;

		}catch(IOException e)
		{
			e.printStackTrace();
			throw new VPClientException("Connection error. Please check that the connection URL and API name are correct.",
					VPClientException.INVALID_URL_TYPE);
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new VPClientException("This server is responding using an invalid XML format. Please check that the connection URL and API name are correct.",
					VPClientException.INVALID_URL_TYPE);
		}
	}
	
	/**
	 * Posts the map as a URL-encoded form body, flattening Vector values through addParam, with
	 * the same credentials and status handling as executeJson.
	 */
	private String executeForm(String url, Map<String, Object> paramsDic)
			throws VPClientException {
		SecureHttpClient httpclient = new SecureHttpClient(userName, password, keyStore);
		HttpPost httppost = new HttpPost(url);
		HttpResponse response = null;
		String content = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Iterator<String> keys = paramsDic.keySet().iterator();
		String keyName = "";
		int responseCode = 0;
		Object value;

		while (keys.hasNext()) {
			keyName = keys.next();

			value = paramsDic.get(keyName);
			addParam(params, keyName, value);
		}

		VbLog.d(logTag, "post url="+url);

		try {
			if (null != params) {
				httppost.setEntity(new UrlEncodedFormEntity(params));
			}

			response = httpclient.execute(httppost);

			
			responseCode = response.getStatusLine().getStatusCode();
			content = EntityUtils.toString(response.getEntity());
			

			VbLog.d(logTag, "Response code: " + responseCode);
			VbLog.d(logTag, "Response Content: " + content);
			// Status mapping: 200 returns the body, 400 and 401 get fixed messages and types, and
			// 500 is decoded from the body by parseServerException. Any other code, such as 404,
			// is reported as a connection error.
			if (200 == responseCode) {
				return content;
			} else if (400 == responseCode) {
				throw new VPClientException("Invalid parameter or session expired.",
						VPClientException.INVALID_REQUEST_TYPE);
			} else if (401 == responseCode) {
				throw new VPClientException("Unauthorized credential or session expired",
						VPClientException.UNAUTHORIZED_TYPE);
			} else if (500 == responseCode) {
				throw parseServerException(content);
			} else {
				throw new VPClientException("Unable to connect. Please review your network settings",
						VPClientException.CONNECTION_ERROR_TYPE);
			}
		} catch (ClientProtocolException e) {
			throw new VPClientException(e.getMessage(), VPClientException.CONNECTION_ERROR_TYPE);
		} catch (IOException e) {
			throw new VPClientException(e.getMessage(), VPClientException.CONNECTION_ERROR_TYPE);
		} finally {
			// Each call creates its own client, so its connection manager is shut down here on
			// every path, including after a return or a throw.
			httpclient.getConnectionManager().shutdown();
		}

	}
	
	/**
	 * Sends params as the JSON body of a POST when params is non-null, and maps status codes the
	 * same way as executeForm, with finer handling of I/O errors below.
	 */
	private String executeJson(String url, Map<String, Object> params) throws VPClientException {
		SecureHttpClient httpclient = new SecureHttpClient(userName, password, keyStore);
		HttpResponse response = null;
		String content = null;
		int responseCode = 0;
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-Type", "application/json;charset=utf-8");
			
			VbLog.d(logTag, "URL: " + url );
			// put all parameters into a JSON object
			String requestParam = null;
			if (null != params) {
				// Each map key becomes a member of a single JSON object, which is sent as the
				// whole request body.
				JSONObject jsonObj = new JSONObject(params);
				requestParam = jsonObj.toString();
				VbLog.d(logTag, "executing request: " + requestParam);
				
				StringEntity jsonEntity = new StringEntity(requestParam, "UTF-8");
				jsonEntity.setContentType("application/json;charset=utf-8");
				jsonEntity.setContentEncoding(new BasicHeader(
						"Content-Type", "application/json;charset=utf-8"));
				httpPost.setEntity(jsonEntity);
			}
			
			response = httpclient.execute(httpPost);
			responseCode = response.getStatusLine().getStatusCode();
			VbLog.d(logTag, "Response code: " + responseCode);

			content = EntityUtils.toString(response.getEntity());
			VbLog.d(logTag, "Response Content: " + content);
			if (200 == responseCode) {
				return content;
			} else if (400 == responseCode) {
				throw new VPClientException("Invalid parameter or session expired.",
						VPClientException.INVALID_REQUEST_TYPE);
			} else if (401 == responseCode) {
				throw new VPClientException("Unauthorized credential or session expired",
						VPClientException.UNAUTHORIZED_TYPE);
			} else if (500 == responseCode) {
				throw parseServerException(content);
			} else {
				throw new VPClientException("Unable to connect. Please review your network settings",
						VPClientException.CONNECTION_ERROR_TYPE);
			}
		} catch (ClientProtocolException e) {
			throw new VPClientException(e.getMessage(), VPClientException.CONNECTION_ERROR_TYPE);
		} catch (SSLPeerUnverifiedException e) {
			if (null==keyStore) {
				throw new VPClientException("Server certificate is untrusted.", VPClientException.CONNECTION_ERROR_TYPE);
			}
			else {
				throw new VPClientException("No matching pinned certificate.", VPClientException.CONNECTION_ERROR_TYPE);
			}
		} catch (IOException e) {
			// The exception's simple class name becomes the VPClientException type, so an
			// UnknownHostException yields type "UnknownHostException"; toString() serves as the
			// message when getMessage() returns null.
			String message = e.getMessage();
			if (null==message) {
				message = e.toString();
			}			
			throw new VPClientException(message, e.getClass().getSimpleName());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Turns a 500 response body into an exception without throwing it; the callers throw the
	 * returned object. Two body shapes are recognised, and anything else, including null or empty
	 * content, gets a generic INVALID_URL_TYPE exception.
	 */
	private VPClientException parseServerException(String content) {
		VbLog.d(logTag, "parseServerException: " + content);
		
		final String MARK_NUANCE = "Nuance.VB.";
		if (!TextUtils.isEmpty(content)) {
			// parsing "Nuance.VB.<type>:<message>" format exception message
			if (content.startsWith(MARK_NUANCE)) {
				// Example: the prefix followed by "Expired:Token gone" gives type "Expired" and
				// message "Token gone". With no colon, separator becomes the length, the whole
				// remainder becomes the type, and Math.min keeps the message substring in range,
				// which yields an empty message.
				int separator = content.indexOf(':');
				if (-1 == separator) {
					separator = content.length();
				}

				String type = content.substring(MARK_NUANCE.length(), separator);
				String message = content.substring(Math.min(separator + 1, content.length()));
				return new VPClientException(message, type);
			}

			// parsing json
			if (content.startsWith("{") && content.endsWith("}")) {
				try {
					JSONObject jsonObj = new JSONObject(content);
					// getString throws JSONException when either key is missing; that is caught
					// below and falls through to the generic exception.
					String type = jsonObj.getString("ExceptionType");
					String message = jsonObj.getString("Message");
					if (TextUtils.isEmpty(type)) {
						// no type given: treat as unauthorized
						type = VPClientException.UNAUTHORIZED_TYPE;
					}
					return new VPClientException(message, type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// other unknown exceptions
		return new VPClientException("This server is responding using an invalid JSON/XML format. Please check the connection URL, method and parameters.",
				VPClientException.INVALID_URL_TYPE);
	}
}
