/*
 * Client-side calls to the app's backend servers: account registration, feedback submission and
 * two form-POST helpers. registerAccount, registerSocialAccount and submitFeedback build a
 * parameter list, Base64-encode most values, add a SignUtil signature over the raw values, send it
 * through sendPost and read an XML <ans> reply with XPath. postForm is a separate
 * HttpURLConnection path that retries, switches between sync hosts and carries a session cookie in
 * a caller-supplied one-element array. Failures are reported through the static state in
 * ErrorMessages rather than by thrown exceptions.
 */
package com.bradedex.player.tool;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Xml;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;

import app.network.ErrorMessages;
import app.network.FileTransfer;
import app.network.SignUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only constants and static methods, with no instance state, so all shared state lives in
 * AppPreferences and ErrorMessages.
 */
public class ServerApi {
	/**
	 * Payment notification endpoints; none of the methods in this class sends requests to them.
	 */
	public static final String ALIPAY_PARTNER_NOTIFY_URL = "http://203.0.113.10/zzplay/pay/zzalipay_partner_notify.php";
	public static final String ALIPAY_CLASS_NOTIFY_URL = "http://203.0.113.10/zzplay/pay/zzalipay_class_notify.php";
	public static final String ALIPAY_NOTIFY_URL = "http://203.0.113.10/zzplay/pay/zzalipay_notify.php";
	public static final String ALIPAY_GOLD_NOTIFY_URL = "http://203.0.113.10/zzplay/pay/zzalipay_gold_notify.php";
	public static final String WXPAY_NOTIFY_URL = "http://203.0.113.10/zzplay/wxpay/wxpay_notify.php";
	public static final String WXPAY_PARTNER_NOTIFY_URL = "http://203.0.113.10/zzplay/wxpay/wxpay_partner_notify.php";
	public static final String WXPAY_GOLD_NOTIFY_URL = "http://203.0.113.10/zzplay/wxpay/wxpay_gold_notify.php";
	public static final String WXPAY_CLASS_NOTIFY_URL = "http://203.0.113.10/zzplay/wxpay/wxpay_class_notify.php";

	public static final String COMM_URL = "http://203.0.113.10/comm/";
	public static final String COMM_CONTENT_URL = "http://203.0.113.10/comm/content/";
	public static final String QUEST_ROOT_URL = "http://data.example/zuizui/quest/";
	/**
	 * Built by concatenating compile-time constants, so the value is fixed at compile time like
	 * the literals around it.
	 */
	public static final String DAILY_QUEST_MATCH_TALK_URL = QUEST_ROOT_URL
			+ "dailyQuest/matchTalk/";;
	public static final String CLASS_QUEST_DATA_URL = QUEST_ROOT_URL
			+ "class-quest/question-data/";
	public static final String DATA_ROOT_URL = "http://data.example/";
	/**
	 * Holds the same value as DATA_ROOT_URL and DATA_ROOT_ALT_URL, so choosing between these three
	 * constants changes nothing unless their values are edited.
	 */
	public static final String DATA_ROOT_MIRROR_URL = "http://data.example/";

	public static final String DATA_ROOT_ALT_URL = "http://data.example/";

	public static final String ZZPLAYBASE_URL = "http://data.example/zzplaybase/";

	public static final String ZZPLAY_URL = "http://203.0.113.10/zzplay/";
	public static final String ZZPLAY_PUBLIC_URL = "http://app-domain.example/zzplay/public/";
	public static final String ZZPLAY_MIRROR_URL = "http://203.0.113.10/zzplay/";
	public static final String PUBLIC_ROOT_URL = "http://203.0.113.10/zzplay/public/";
	public static final String ZZPLAY_DOMAIN_URL = "http://app-domain.example/zzplay/";
	public static final String ZUIZUI_DOMAIN_URL = "http://app-domain.example/zzplay/zuizui/";
	public static final String ZZPLAY_IP_URL = "http://203.0.113.10/zzplay/";
	/**
	 * postForm compares its url argument against this exact string to turn on host switching, and
	 * compares the host it actually used against it to record which host type succeeded.
	 */
	public static final String ZUIZUI_IP_URL = "http://203.0.113.10/zzplay/zuizui/";
	public static final String ANDROID_URL = "http://203.0.113.10/zzplay/android/";
	public static final String SOCIAL_URL = "http://203.0.113.10/zzplay/social/";
	public static final String MYSTAT_URL = "http://203.0.113.10/zzplay/mystat/";
	/**
	 * Already carries its query string, so callers must append further parameters with '&' rather
	 * than '?'.
	 */
	public static final String UPDATE_CHECK_URL = "http://203.0.113.10/zzplay/" +
			"public/get_update_info.php?msg=checkUpdate";

	public static final String STAT_LOG_URL = "http://203.0.113.10/zzplay/public/stat_log.php";

	public static final String SERVER_ROOT_URL = "http://203.0.113.10/";
	public static final String OSS_BASE_URL = "http://web-bucket.example/zzplaybase/";
	public static final String PUBLIC_IP_URL = "http://203.0.113.10/zzplay/public/";
	public static final String TODAY_TOPIC_JSON_URL = PUBLIC_IP_URL + "today_json_topic.txt";
	public static final String PARTNER_LESSON_JSON_URL = PUBLIC_IP_URL + "partner_lesson_json.txt";
	public static final String SHARE_LINK_URL = "http://203.0.113.10/zzplay/redir.php?g=shareLink";
	public static final String SHARE_CODE_URL = ZZPLAY_PUBLIC_URL + "share.php?code=";

	public static final String VOICE_URL = "http://voice.example/";
	public static final String DRAMA_URL = DATA_ROOT_URL + "zzplay/zzplay-drama";
	public static final String STORE_BREAK_URL = "https://store-bucket.example/zzbreak/";
	public static final String PRIVACY_PAGE_URL = "http://web.example/zzplay/privacy.html";
	public static final String USER_DEAL_PAGE_URL = "http://web.example/zzplay/user-deal.html";

	public static final String SALE_METHOD_IMAGE_URL = "http://image.example/zuizui/app/sale/method/";
	public static final String DEFAULT_CODE = "189898";
	/**
	 * Passed as the second argument to AppUtil.buildErrorMessage when the feedback summary is
	 * built.
	 */
	public static final String EMPTY_STRING = "";

	/**
	 * Milliseconds, used by both HTTP paths; postForm also reuses CONNECT_TIMEOUT_MS as the
	 * 2-second pause before each retry.
	 */
	public static final int READ_TIMEOUT_MS  = 5000;
	public static final int CONNECT_TIMEOUT_MS = 2000;

	/*
	 *
	 * XZ Series API
	 *
	 */

	public static boolean registerAccount(String user_email, String user_passwd, String user_name){
		// Registers an account and returns true only when the reply's /ans/stat is "succ"; every
		// other outcome returns false, with the details left in ErrorMessages.
		boolean result = false;
		String channel = StatTracker.channel;
		String mkey = AppPreferences.getIdentifyMkey();
		String version = AppPreferences.getAppVersionName();
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);
		// The signature covers the raw values, not their Base64 forms, in the order email, name,
		// password, version, mkey, "jpn", which differs from the parameter order; changing that
		// order or any single value changes the signature.
		String sign = SignUtil.sign(user_email + user_name + user_passwd +
									version + mkey + "jpn");
		// cmd and sign are sent as plain text; every other field is Base64-encoded.
		params.add(new BasicNameValuePair("cmd", "app_register_sync_account"));
		params.add(new BasicNameValuePair("email", FileTransfer.encodeBase64(user_email)));
		params.add(new BasicNameValuePair("username", FileTransfer.encodeBase64(user_name)));
		params.add(new BasicNameValuePair("password", FileTransfer.encodeBase64(user_passwd)));
		params.add(new BasicNameValuePair("mkey", FileTransfer.encodeBase64(mkey)));
		params.add(new BasicNameValuePair("version", FileTransfer.encodeBase64(version)));
		params.add(new BasicNameValuePair("nbtype", FileTransfer.encodeBase64("jpn")));
		params.add(new BasicNameValuePair("channel", FileTransfer.encodeBase64(channel)));
		params.add(new BasicNameValuePair("sign", sign));

		// Tries the IP host first and falls back to the domain host once, only when the first call
		// returns null (network error, non-2xx status or missing body).
		String str = sendPost(params, ZUIZUI_IP_URL);
		if (str == null) {
			str = sendPost(params, ZUIZUI_DOMAIN_URL);
		}
		// Both hosts failed; sendPost has already recorded error 23.
		if (str == null) {
			return result;
		}

		try {
			InputSource ins = new InputSource(new StringReader(str));
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(ins);
			XPath xpath = XPathFactory.newInstance().newXPath();
			// XPath evaluate returns "" for a missing node, so a reply without <stat> takes the
			// failure branch, where an empty <code> makes parseInt throw and the catch below
			// records code 33 instead.
			String stat = xpath.evaluate("/ans/stat", doc);
			if (stat.equals("succ")) {
				result = true;
			} else {
				String msg = xpath.evaluate("/ans/msg", doc);
				String code = xpath.evaluate("/ans/code", doc);
				ErrorMessages.setError("Get share fail: " + msg, Integer.parseInt(code));
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse, XPath or number failure is reported under code 33 with the exception
			// message.
			ErrorMessages.setError("Decipher xml error: " + e.getMessage(), 33);
			result = false;
		}

		return result;
	}

	/**
	 * Posts params as a URL-encoded form and returns the response lines joined with no separators,
	 * or null. It makes at most six attempts; sessionCookieArr must be non-null with at least one
	 * element, because element 0 is read as the cookie to send and is filled from Set-Cookie when
	 * it starts out null.
	 */
	public static String postForm(Map<String, String> params, String[] sessionCookieArr, String url){
		OutputStream out = null;
		InputStream in = null;
		HttpURLConnection conn = null;
		String resp = "";
		int delay = 0;
		int syncRetries = 0;

		String hostUrl = url;

		// Host switching applies only when the caller passes exactly ZUIZUI_IP_URL; any other URL
		// is used unchanged on every attempt.
		boolean isZuiZui = hostUrl.equals(ZUIZUI_IP_URL);

		while (true) {
			out = null;
			in = null;
			conn = null;
			// delay is 0 on the first attempt and set to 1 after a failure, so every retry first
			// waits 2000 ms; an interrupt during the wait ends the call with null and no further
			// attempts.
			if (delay != 0) {
				try {
					Thread.sleep(CONNECT_TIMEOUT_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}
			try {
			StringBuilder sb = new StringBuilder();
			                    
	        // Only values are percent-encoded; keys go in as they are, and the trailing '&' is
	        // removed, so {a:"x y", b:"1"} becomes "a=x+y&b=1" in the map's iteration order. A
	        // null or empty map yields an empty body.
	        if (params != null && !params.isEmpty()) {
	            for (Map.Entry<String, String> entry : params.entrySet()) {
				    sb.append(entry.getKey()).append('=')
	                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
	                    .append('&');
	             }
	            sb.deleteCharAt(sb.length() - 1);
			}
	        
	        byte[] entityBytes = sb.toString().getBytes();
	        if (isZuiZui) {
	        	// Attempts 0 and 2 ask AppPreferences.getZuizuiUrl(true), while attempts 1, 3, 4
	        	// and 5 ask getZuizuiUrl(false), so the two host choices alternate early on.
	        	if (syncRetries == 0 || syncRetries == 2) {
	        		hostUrl = AppPreferences.getZuizuiUrl(true);
	        	} else {
	            	hostUrl = AppPreferences.getZuizuiUrl(false);
	        	}
	        }
	        conn = HttpDnsHelper.openHttpConnection(hostUrl);

			// Timeout
				conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
				conn.setReadTimeout(READ_TIMEOUT_MS);
	
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The length is taken from the encoded byte array, so it matches exactly what is
				// written below.
				conn.setRequestProperty("Content-Length", String.valueOf(entityBytes.length));
	
				// A cookie is sent only once one has been captured, either by an earlier call
				// sharing this array or by an earlier attempt in this loop.
				if (sessionCookieArr[0] != null) {
					conn.setRequestProperty("Cookie", sessionCookieArr[0]);
				}
	
				out = conn.getOutputStream();
				out.write(entityBytes);
	
				// For each Set-Cookie value only the part before the first ';' is kept, and the
				// parts are joined with "; ", so "sid=1; Path=/" and "t=2; HttpOnly" become
				// "sid=1; t=2". The header name must match "Set-Cookie" exactly.
				if (sessionCookieArr[0] == null) {
					Map<String, List<String>> headers =  conn.getHeaderFields();
					for (String key : headers.keySet()) {
						if (key != null && key.equals("Set-Cookie")) {
							List<String> headerList = headers.get(key);
							StringBuilder sbc = new StringBuilder();
							for (String header : headerList) {
								if (sbc.length() > 0) {
									sbc.append("; ");
								}
								sbc.append(header.split(";", 2)[0]);
							}
							String cookie = sbc.toString();
							sessionCookieArr[0] = cookie;
						}
					}
				}
			
				// HttpURLConnection throws IOException here for error statuses, which sends the
				// attempt into the retry path below.
				in= conn.getInputStream();
				InputStreamReader tmp = new InputStreamReader(in);
				BufferedReader reader = new BufferedReader(tmp);
				String line;
				resp = "";
				// readLine strips line terminators, so a multi-line body comes back as one string
				// with the lines run together.
				while ((line = reader.readLine()) != null) {
					 resp += line;
				}
				reader.close();
				// Records 1 when the host that answered equals ZUIZUI_IP_URL and 2 for any other
				// host, but only after a body has been read successfully.
				if (isZuiZui) {
					int hostType = 2;//1: IP host, 2: other host
					if (hostUrl.equals(ZUIZUI_IP_URL)) {
						hostType = 1;
					}
					AppPreferences.setLastSyncHostType(hostType);
				}
			} catch (UnsupportedEncodingException | MalformedURLException |
					 ProtocolException | URISyntaxException e) {
				// These failures are treated as final: the loop ends at once with null and makes
				// no retry.
				e.printStackTrace();
				resp =  null;
				break;
			} catch (IOException e) {
				// Network and HTTP-status failures keep the message in ErrorMessages and leave
				// resp null, so the retry logic below decides whether to try again.
				ErrorMessages.setResponseMessage(e.getLocalizedMessage());
				e.printStackTrace();
				resp =  null;
			} finally {
				// Close errors are ignored, and the connection is disconnected after every
				// attempt, whether it succeeded or failed.
				try {
					if (out != null) {
						out.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
				if (conn != null) {
					conn.disconnect();
				}
			} // try
			// Any non-null body counts as success, including an empty one.
			if (resp != null) {
				break;
			}
			// The counter runs from 1 to 6 across failures; the sixth failure stops the loop, so
			// there are six attempts in total.
			syncRetries ++;
			if (syncRetries < 6) {
				delay = 1;
			} else {
				resp = null;
				break;
			}
		} // while true

		return resp;
	}


	/*
	 * XZ Series API
	 */

	public static int submitFeedback(String user_email, String user_comment) {
		// Gathers device, screen and error-state details, writes them with the user's text into a
		// <comment> XML document and posts it, signed, to COMM_URL. Returns 20 if the XML cannot
		// be built, 200 if no reply arrives, 220 if a reply cannot be turned into a number, and
		// otherwise the server's code (0 for "succ").
		String nb_root = AppPreferences.getLanguage2();
		String device = AppPreferences.getDeviceInfo();
		String uid = String.valueOf(PresenterHolder.getPresenter().getUserNumber());
		String nb_name = AppPreferences.getLastNotebookName();
		// Usable bytes are divided by 1024*1024 and truncated to whole MiB, so 3,000,000,000 bytes
		// becomes 2861 and size_str becomes "2861M".
		int ext_size = (int)(AppUtil.getExternalFilesRoot().getUsableSpace()/(1024*1024));
		String size_str = String.format("%dM", ext_size);
		int sdk_ver = android.os.Build.VERSION.SDK_INT;

		// Needs a current activity; its resources and window manager supply all the screen figures
		// below.
		Context ctx = CiDaoApplication.getCurrentActivity();
	
		String screen_density = AppUtil.getScreenSizeLabel(ctx);
		String screen_density_info = AppUtil.getDensityLabel(ctx);
	
		DisplayMetrics metrics = new DisplayMetrics();
		CiDaoApplication.getCurrentActivity().getWindowManager()
			.getDefaultDisplay()
			.getMetrics(metrics);
	
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		float density = dm.density;
		// Pixels divided by density give dp, so 1080 px wide at density 3.0 gives 360 dp.
		float dpHeight = metrics.heightPixels/density;
		float dpWidth = metrics.widthPixels/density;
	
		String szScreen = ctx.getResources().getString(R.string.screen_string);
		String height_str;
		// Display.getSize exists only from API 13, so older devices report dp sizes alone; the two
		// formats also differ in their separator, " X " versus ", ".
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			CiDaoApplication.getCurrentActivity()
				.getWindowManager()
				.getDefaultDisplay()
				.getSize(size);
			int screenWidth = size.x;
			int screenHeight = size.y;
			height_str = String.format("%s, %s, (%5.0f X %5.0f) %s (%d x %d)", screen_density,
					screen_density_info, dpWidth, dpHeight, szScreen, screenWidth, screenHeight);
		} else{
			height_str = String.format("%s, %s, (%5.0f, %5.0f) %s", screen_density,
					screen_density_info, dpWidth, dpHeight, szScreen);
		}

		String radio_version = "No-getRadioVersion";
		// getRadioVersion was added in API 14; on older systems the NoSuchMethodError is swallowed
		// and the placeholder text stays.
		try {
			radio_version = android.os.Build.getRadioVersion();
		} catch (NoSuchMethodError e) {
		}
		String os_info = device + ", "
				+ radio_version +
				", " + android.os.Build.MODEL + ", "
				+ SystemInfo.getDeviceName() + ", "
				+ size_str + ", "
				+ sdk_ver;

		String channel = StatTracker.channel;
		// Read before sendPost runs below, so the report carries the error left by earlier
		// requests, not by this one.
		int errCode = ErrorMessages.getErrorCode();
		String result_code = String.format("%d", errCode);
		// Fields are separated by ';' in this order: channel, notebook name, formatted error
		// message, last response message, numeric code.
		String last_info = channel + ";" + nb_name + "; "
				+ AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), EMPTY_STRING) + ";" +
				ErrorMessages.getResponseMessage() + ";" + result_code;
		String szVersion = AppPreferences.getAppVersionName() + "-" + AppPreferences.getAppVersionCode();

		// The serializer escapes the user's text; endDocument flushes the output before the stream
		// is read into xml.
		XmlSerializer serializer = Xml.newSerializer();
		
		String xml;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			serializer.setOutput(stream, "utf-8");
			serializer.startTag("", "comment");
			serializer.attribute("", "version", szVersion);
			serializer.startTag("", "content");
			serializer.text(user_comment);
			serializer.endTag("", "content");
			serializer.startTag("", "email");
			serializer.text(user_email);
			serializer.endTag("", "email");
			serializer.startTag("", "locale");
			serializer.text(nb_root);
			serializer.endTag("", "locale");
			serializer.startTag("", "os");
			serializer.text(os_info);
			serializer.endTag("", "os");
			serializer.startTag("", "user_id");
			serializer.text(uid);
			serializer.endTag("", "user_id");
			serializer.startTag("", "screen");
			serializer.text(height_str);
			serializer.endTag("", "screen");
			serializer.startTag("", "last_infos");
			serializer.text(last_info);
			serializer.endTag("", "last_infos");
			serializer.endTag("", "comment");
			serializer.endDocument();

			xml = stream.toString();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorMessages.setError("xml write error " + e.getMessage(), 33);
			// Nothing is sent when serialization fails.
			return 20;
		}
		String mkey = AppPreferences.getIdentifyMkey();
		String nbtype = AppPreferences.getDefaultNoteType();
		// The signature covers the raw email, mkey, note type, version and the full XML text, in
		// that order.
		String sign = SignUtil.sign(user_email + mkey + nbtype + szVersion + xml);
		List<NameValuePair> params = new ArrayList<NameValuePair>(7);
		params.add(new BasicNameValuePair("code",
				String.format("%d",
						25117)));
		params.add(new BasicNameValuePair("mail", FileTransfer.encodeBase64(user_email)));
		params.add(new BasicNameValuePair("mkey", FileTransfer.encodeBase64(mkey)));
		params.add(new BasicNameValuePair("nbtp", FileTransfer.encodeBase64(nbtype)));
		params.add(new BasicNameValuePair("version", FileTransfer.encodeBase64(szVersion)));
		params.add(new BasicNameValuePair("sign", sign));
		params.add(new BasicNameValuePair("comment", FileTransfer.encodeBase64(xml)));

		// Only one attempt is made, with no fallback host, unlike the registration calls.
		String str = sendPost(params, COMM_URL);

		int nRet = 200;
		if (str != null) {
			nRet = 220;
			try {
				InputSource ins = new InputSource(new StringReader(str));
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				Document doc = docBuilder.parse(ins);
				XPath xpath = XPathFactory.newInstance().newXPath();
				String stat = xpath.evaluate("/ans/stat", doc);
				String codeString;
				// Three reply forms are accepted: <ans><stat>succ</stat></ans> gives 0, <ans> with
				// another stat gives its <code>, and a reply with no stat reads a root <code>, so
				// "<code>5</code>" returns 5.
				if (stat.length() == 0) {
					codeString = xpath.evaluate("/code", doc);
				} else if (stat.equals("succ")) {
					codeString = String.format("%d", 0);
				} else {
					codeString = xpath.evaluate("/ans/code", doc);
				}
				// A missing code gives "", and the resulting NumberFormatException leaves nRet at
				// 220.
				nRet = Integer.parseInt(codeString);
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			} catch (SAXException e1) {
				e1.printStackTrace();
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return nRet;
	}

	public static boolean registerSocialAccount(String user_email, String user_passwd,
			String user_name, String user_gender){
		// Works like registerAccount, but uses a different cmd and adds user_gender both as a
		// field and at the end of the signed string.
		boolean result = false;
		String channel = StatTracker.channel;
		String mkey = AppPreferences.getIdentifyMkey();
		String version = AppPreferences.getAppVersionName();
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);
		// The gender is appended after "jpn", so the signed string differs from registerAccount's
		// even for the same user.
		String sign = SignUtil.sign(user_email + user_name + user_passwd +
									version + mkey + "jpn" + user_gender);
		params.add(new BasicNameValuePair("cmd", "social_app_register_sync_account"));
		params.add(new BasicNameValuePair("email", FileTransfer.encodeBase64(user_email)));
		params.add(new BasicNameValuePair("username", FileTransfer.encodeBase64(user_name)));
		params.add(new BasicNameValuePair("password", FileTransfer.encodeBase64(user_passwd)));
		params.add(new BasicNameValuePair("user_gender", FileTransfer.encodeBase64(user_gender)));
		params.add(new BasicNameValuePair("mkey", FileTransfer.encodeBase64(mkey)));
		params.add(new BasicNameValuePair("version", FileTransfer.encodeBase64(version)));
		params.add(new BasicNameValuePair("nbtype", FileTransfer.encodeBase64("jpn")));
		params.add(new BasicNameValuePair("channel", FileTransfer.encodeBase64(channel)));
		params.add(new BasicNameValuePair("sign", sign));

		String str = sendPost(params, ZUIZUI_IP_URL);
		if (str == null) {
			str = sendPost(params, ZUIZUI_DOMAIN_URL);
		}
		if (str == null) {
			return result;
		}

		try {
			InputSource ins = new InputSource(new StringReader(str));
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(ins);
			XPath xpath = XPathFactory.newInstance().newXPath();
			String stat = xpath.evaluate("/ans/stat", doc);
			if (stat.equals("succ")) {
				result = true;
			} else {
				String msg = xpath.evaluate("/ans/msg", doc);
				String code = xpath.evaluate("/ans/code", doc);
				ErrorMessages.setError("Get share fail: " + msg, Integer.parseInt(code));
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorMessages.setError("Decipher xml error: " + e.getMessage(), 33);
			result = false;
		}

		return result;
	}

	/**
	 * Posts params as a UTF-8 form with Apache HttpClient and returns the body decoded as UTF-8,
	 * but only for a 2xx status that has an entity. Every other case returns null after recording
	 * error 23; a non-2xx status also stores its status line as the response message.
	 */
	public static String sendPost(List<NameValuePair> params, String url){
        // 请求超时
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT_MS);
        // 读取超时
        HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT_MS);
        String szVersion = AppPreferences.getAppVersionName();
        // The User-Agent carries the app's version name.
        String userAgent = "XZ_Zuizui Android " + szVersion;

        HttpClient client = new DefaultHttpClient(httpParams);
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        // This client doesn't read the JVM's proxy setting (http.proxyHost/http.proxyPort) by itself.
        String proxyHost = System.getProperty("http.proxyHost");
        // The proxy port falls back to 80 when http.proxyPort is unset or not a number.
        if (proxyHost != null) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(proxyHost, Integer.getInteger("http.proxyPort", 80)));
        }

        HttpPost post = new HttpPost(url);
        try{
            post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            // UnsupportedEncodingException from the entity is an IOException, so it is handled by
            // the same catch as network errors.
            HttpResponse response = client.execute(post);
            HttpEntity returnEntity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode < 200 || statusCode >= 300) {
                ErrorMessages.setResponseMessage(response.getStatusLine().toString());
            } else if (returnEntity != null) {
                return EntityUtils.toString(returnEntity, HTTP.UTF_8);
            }
    	} catch (IOException e) {
            ErrorMessages.setResponseMessage(e.getLocalizedMessage());
            e.printStackTrace();
    	} finally {
            // A new client is built for each call and its connection manager is shut down
            // afterward, even when a body has already been returned.
            client.getConnectionManager().shutdown();
    	}
        // Reached for a non-2xx status, a 2xx reply without an entity, or an IOException; it
        // overwrites whatever error code was recorded before.
        ErrorMessages.setError("Internet Error", 23);
    	return null;
	}
}
