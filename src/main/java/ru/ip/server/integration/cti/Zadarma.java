/*
 * Requests a callback call through the Zadarma telephony API with an HTTP GET, signing each
 * request with the API key and secret held by the instance. The signed string is the method path,
 * the query string and that query's MD5 checksum joined together. Its Base64 HMAC-SHA1 value is
 * sent with the key in the Authorization header. A reply with any status other than 200 becomes a
 * ServerException carrying the status and body.
 */
package ru.ip.server.integration.cti;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.ip.server.SystemProperties;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.OSUtils;

public class Zadarma {
	
	private static final Log log = Log.getLogger(Zadarma.class);

	private String key;
	private String secret;

	public Zadarma(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}

	public void callCallback(String from, String to) throws Exception {
		String method = "/v1/request/callback/";
		String query = "format=json&from=" + from+"&to="+to;
		// The query string is used both for the signature and in the URL, so the two must stay
		// identical or the signature will not match the request.
		String md5 = OSUtils.getMD5StringCheckSum(query);
		String data = method + query + md5;
		String auth = getAuth(data);

		Client client = Client.create();
		// The base URL comes from the zadarmaApiURL system property, with the public API host as
		// the substitute value.
		String callUrl = CommonUtils.emptySub(SystemProperties.getProperty("zadarmaApiURL"), "https://api.zadarma.com") + method + "?" + query;
		log.info("callUrl: "+callUrl);
		WebResource webResource = client.resource(callUrl);
		ClientResponse response = webResource.header("Authorization", auth).get(ClientResponse.class);

		// The body is read before the status check so that an error message can include the
		// server's reply.
		String respJson = response.getEntity(String.class);

		// Check response status
		if (response.getStatus() != 200) {
			throw new ServerException("ZADARMA.readMessages() Error: " + response.getStatus() + ": " + respJson);
		}

	}

	/**
	 * Get Authorization header content
	 */
	private String getAuth(String data) throws Exception {
		// The header value has the form "key:signature", where the signature is computed over
		// method, query and checksum.
		return key + ":" + sha1(data, secret);
	}

	private static String sha1(String data, String key)
			throws InvalidKeyException, NoSuchAlgorithmException {
		String algo = "HmacSHA1";
		// getBytes() with no charset uses the platform default encoding for both the secret and
		// the signed data.
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), algo);
		Mac mac = Mac.getInstance(algo);
		mac.init(keySpec);
		byte[] rawHmac = mac.doFinal(data.getBytes());
		return Base64.getEncoder().encodeToString(rawHmac);
	}

}
