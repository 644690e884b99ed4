/*
 * Runs the three password-recovery steps against the server: request a reset by email, verify the
 * check code the user received, and set a new password. Each step builds a form whose values are
 * Base64 encoded and adds a signature over the raw values concatenated. It posts the form through
 * ServerApi with the shared cookie holder and parses the XML reply, where stat must be "succ".
 * Every step returns true only on success; otherwise it returns false and stores a message and
 * code in the static ErrorMessages. Code 23 means no response body, 22 a parse or local failure,
 * and any other code comes from the server.
 */
package com.bradedex.play.presenter;

import app.network.ErrorMessages;
import app.network.FileTransfer;
import app.network.SignUtil;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.ServerApi;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ForgetPasswordManager {
	
	// Resolves every external entity to empty input so a response cannot pull in outside content
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};
	
	/**
	 * One-element array, so ServerApi.postForm can read and replace the cookie through the
	 * reference every request shares; null means no cookie.
	 */
	String[] cookie = new String[] {null};
	
	String lastMessage = "";

	public ForgetPasswordManager() {
	}
	
	/**
	 * Parses the reply a second time and turns a non-"succ" status into a SyncException carrying
	 * the server's msg and code; a successful reply returns normally.
	 */
	protected void checkResponse(String xml_ans) throws SyncException {		
		try{
			InputSource is = new InputSource(new StringReader(xml_ans));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
	        Document doc = builder.parse(is);
	        XPathFactory xpthFact = XPathFactory.newInstance();
	        XPath xp = xpthFact.newXPath();
			String ans = xp.evaluate("/ans/stat", doc);
			if (!ans.equals("succ")) {
				String msg = xp.evaluate("/ans/msg", doc);
				String code = xp.evaluate("/ans/code", doc);
				// If the reply has no numeric code, parseInt throws a NumberFormatException, which
				// the multi-catch below does not handle. The caller's generic catch then records
				// it with code 22 and an "Exception:" prefix.
				throw new SyncException(msg, Integer.parseInt(code)); 	
			}		
		} catch (SAXException | ParserConfigurationException | XPathExpressionException | IOException se) {
			// Malformed XML or parser setup failures all map to code 22, discarding the original
			// exception detail.
			throw new SyncException("Fail to decipher xml", 22);
		}
	}
	
	public void clearCookie() {
		cookie[0] = null;
	}
	
	public boolean requestPasswordReset(String email) {
		// A reset request starts a new session by dropping any earlier cookie, while the later
		// verify and change calls reuse whatever postForm left in the holder.
		clearCookie();
        try {
        	String mkey = AppPreferences.getIdentifyMkey();
        	String nbtype = AppPreferences.getDefaultNoteType();
        	String version = AppPreferences.getAppVersionName();
        	String key = email + version + mkey + nbtype;
        	String sign = SignUtil.sign(key);     
    		Map<String,String> params = new HashMap<String,String>();
    		params.put("cmd", "cdapp_iforget_password");
    		params.put("email", FileTransfer.encodeBase64(email));
    		params.put("mkey", FileTransfer.encodeBase64(mkey));
    		params.put("version", FileTransfer.encodeBase64(version));
    		params.put("nbtype", FileTransfer.encodeBase64(nbtype));    		
            params.put("sign", sign);
            // Null means the post produced no body; that case is reported as code 23 below.
            String responseBody = ServerApi.postForm(params, cookie, "http://203.0.113.10/app/api/");
            if (responseBody != null) {
                InputSource is = new InputSource(new StringReader(responseBody));
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
                Document doc = builder.parse(is);
                XPathFactory xpthFact = XPathFactory.newInstance();
                XPath xp = xpthFact.newXPath();
                String ans = xp.evaluate("/ans/stat", doc);
                if (ans.equals("succ")) {
                	return true;
                } else {
                	// The status here is already known to be something other than "succ", so
                	// checkResponse throws and control passes to the SyncException catch.
                	checkResponse(responseBody);
                }
            } else {
                ErrorMessages.setError("Fail to retry_talk_to_sync_server", 23);
            	AppUtil.logDebug(ErrorMessages.getErrorMessage());
            }
        } catch (SyncException e) {
        	// Server-reported and parse failures keep their own code and message for the UI to
        	// read back from ErrorMessages.
        	ErrorMessages.setError(e.getMessage(), e.getErrorCode());
        	e.printStackTrace();
        } catch (Exception e) {        	
        	e.printStackTrace();
        	// Any other failure, including signing, encoding or an unparsable error code, is
        	// recorded as code 22.
        	ErrorMessages.setError(String.format("Exception: %s", e.getMessage()), 22);
        }
        return false;
	}
	
	/**
	 * The second step does not clear the cookie, so it carries the session from
	 * requestPasswordReset. It signs email, version, check code and note type in that order.
	 */
	public boolean verifyCheckCode(String check_code, String email) {
        try {
        	String nbtype = AppPreferences.getDefaultNoteType();
        	String version = AppPreferences.getAppVersionName();
        	String key = email + version + check_code + nbtype;
            String sign = SignUtil.sign(key);	
    		Map<String,String> params = new HashMap<String,String>();
    		params.put("cmd", "cdverify_check_code");
    		params.put("email", FileTransfer.encodeBase64(email));
    		params.put("check_code", FileTransfer.encodeBase64(check_code));
    		params.put("version", FileTransfer.encodeBase64(version));
    		params.put("nbtype", FileTransfer.encodeBase64(nbtype));    		
            params.put("sign", sign);
            String responseBody = ServerApi.postForm(params, cookie, "http://203.0.113.10/app/api/");
            if (responseBody != null) {
                InputSource is = new InputSource(new StringReader(responseBody));
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
                Document doc = builder.parse(is);
                XPathFactory xpthFact = XPathFactory.newInstance();
                XPath xp = xpthFact.newXPath();
                String ans = xp.evaluate("/ans/stat", doc);
                if (ans.equals("succ")) {
                	return true;
                } else {
                	checkResponse(responseBody);
                	
                }
            } else {
            	ErrorMessages.setError("Fail to retry_talk_to_sync_server", 23);
            	AppUtil.logDebug(ErrorMessages.getErrorMessage());
            }
        } catch (SyncException e) {
        	ErrorMessages.setError(e.getMessage(), e.getErrorCode());
        	e.printStackTrace();
        } catch (Exception e) {        	
        	e.printStackTrace();
        	ErrorMessages.setError(String.format("Exception: %s", e.getMessage()), 22);
        }
        return false;
	}
	
	/**
	 * The final step also reuses the session cookie. The signature covers the new password in
	 * plain form, while the form field sends it Base64 encoded.
	 */
	public boolean changePassword(String new_password, String email) {
        try {
        	String nbtype = AppPreferences.getDefaultNoteType();
        	String version = AppPreferences.getAppVersionName();
        	String key = email + version + new_password + nbtype;
            String sign = SignUtil.sign(key);	
    		Map<String,String> params = new HashMap<String,String>();
    		params.put("cmd", "cdchange_password");
    		params.put("email", FileTransfer.encodeBase64(email));
    		params.put("password", FileTransfer.encodeBase64(new_password));
    		params.put("version", FileTransfer.encodeBase64(version));
    		params.put("nbtype", FileTransfer.encodeBase64(nbtype));    		
            params.put("sign", sign);
            String responseBody = ServerApi.postForm(params, cookie, "http://203.0.113.10/app/api/");
            if (responseBody != null) {
                InputSource is = new InputSource(new StringReader(responseBody));
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
                Document doc = builder.parse(is);
                XPathFactory xpthFact = XPathFactory.newInstance();
                XPath xp = xpthFact.newXPath();
                String ans = xp.evaluate("/ans/stat", doc);
                if (ans.equals("succ")) {
                	return true;
                } else {
                	checkResponse(responseBody);
                }
            } else {
            	ErrorMessages.setError("Fail to retry_talk_to_sync_server", 23);
            	AppUtil.logDebug(ErrorMessages.getErrorMessage());
            }
        } catch (SyncException e) {
        	ErrorMessages.setError(e.getMessage(), e.getErrorCode());
        	e.printStackTrace();
        } catch (Exception e) {        	
        	e.printStackTrace();
        	ErrorMessages.setError(String.format("Exception: %s", e.getMessage()), 22);
        }
        return false;
	}
	
	/**
	 * A non-static inner class, so it can only be created from within a ForgetPasswordManager
	 * instance; it pairs a message with the numeric code later copied into ErrorMessages.
	 */
	protected class SyncException extends Exception {
		protected int error_code;
		public SyncException(String msg, int code) {
			super(msg);
			error_code = code;
		}
		public int getErrorCode() {
			return error_code;
		}
	}
	
}
