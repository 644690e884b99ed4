/*
 * Synchronises local notebook files (.cbk in the storage root) with a server, using one SyncInfo
 * table as the shared state: each entry holds a cloud name, a setting, hashes, a modified time and
 * an opcode. Login posts the credentials and fills the tags and the signed GET and PUT URL maps.
 * StartSync then runs an initial prepare when IsFirstSync holds and a regular prepare otherwise;
 * with auto_sync on it also runs ProcessSyncMark and FinishSync. ProcessSyncMark acts on each
 * entry's opcode (upload, download, merge, delete) and rewrites it to a saved state; FinishSync
 * uploads the table as the watch file and calls Logout. With auto_sync off, StartSync returns 2
 * after the prepare step, and the caller can edit opcodes through the decision list and
 * ConvertWaitCode before calling ContinueSync. Every failure becomes a SyncException with a
 * numeric code, is copied into ErrorMessages, and clears the login state.
 */
package com.bradedex.voltmemomobile.PackCore;

import com.bradedex.player.tool.AppUtil;

import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;
import app.network.NetworkUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SyncManager {
	
	/**
	 * Opcodes stored per SyncInfo entry. Values 1 to 6 lead to work or a rewrite in
	 * ProcessSyncMark, and 7 is left alone there. Values 8 to 11 are WAIT codes: CanAutoSync
	 * refuses them, and ConvertWaitCode turns them into actions. ProcessSyncMark writes 12 and 13
	 * as end states once an entry has been handled.
	 */
	public static final int SYNC_DELETE_IN_LOCAL = 3;
	public static final int SYNC_DELETE_IN_SERVER = 4;
	public static final int SYNC_GET_TO_LOCAL = 2;
	public static final int SYNC_KEEP = 7;
	public static final int SYNC_MERGE = 6;
	public static final int SYNC_NO_SAVE_TO_FILE = 13;
	public static final int SYNC_NULL = 0;
	public static final int SYNC_PUT_TO_SERVER = 1;
	public static final int SYNC_SAVE_TO_FILE = 12;
	public static final int SYNC_SERVER_REDIR = 5;
	public static final int SYNC_WAIT_LOCAL_DELETE = 8;
	public static final int SYNC_WAIT_LOCAL_UPLOAD = 9;
	public static final int SYNC_WAIT_SERVER_DELETE = 10;
	public static final int SYNC_WAIT_SERVER_DOWNLOAD = 11;
	
	/**
	 * getSyncInfo must run first, because SetNotebookDir dereferences sync_info.
	 */
	public SyncManager(){
		getSyncInfo();
		SetNotebookDir(AppHelper.getStorageRootDir());
	}
	
	/**
	 * After this call sync_info is null. Methods that read the field directly would fail, and only
	 * getSyncInfo, which ClearSyncInfo also calls, creates a new table.
	 */
	public void release()
	{
		sync_info.Dispose();
		sync_info = null;
	}
	
	/**
	 * notebookPath joins this value directly with entry filenames, so without a trailing separator
	 * its last component acts as a filename prefix. For example, "/data/nb" plus "a.cbk" gives
	 * "/data/nba.cbk".
	 */
	public void SetNotebookDir(String nbk_dir){
		notebook_dir = nbk_dir;
		sync_info.SetNotebookDir(nbk_dir);
	}
	
	public void SetMaxRetry(int max_retry_cnt){
		max_retry_limit = max_retry_cnt;
	}
	
	/**
	 * Decides whether StartSync finishes the whole sync itself and returns 1, or stops after the
	 * prepare step and returns 2.
	 */
	public void SetAutoSync(boolean is_auto){
		auto_sync = is_auto;
	}
	
	/**
	 * The delegate gets a percentage and a status text. Login, ProcessSyncMark, FinishSync and
	 * reportProgress call it without a null check, so setProgressReport must be called before any
	 * of them.
	 */
	public interface ProgressReportDelegate{
		void reportProgress(int progressValue, String trans_file_name);	
	}
	protected ProgressReportDelegate progressReport = null; 
	
	/**
	 * A snapshot of one SyncInfo entry that the caller may edit. idx is that entry's index in
	 * sync_info, which can differ from the Decision's own position in decision_list.
	 */
	protected class Decision {
		public int opcode;
		public String nbkname;
		public int idx;
		public Decision(int p_opcode, String p_nbkname, int p_idx){
			opcode = p_opcode;
			nbkname = p_nbkname;
			idx = p_idx;
		}
	}
	/**
	 * The per-notebook table that every phase reads and rewrites. It is cleared by ClearSyncInfo.
	 */
	protected SyncInfo sync_info;
	/**
	 * Cloud name of the compressed sync data file. RegularSyncPrepare downloads it through its GET
	 * URL, and FinishSync uploads it through its PUT URL.
	 */
	protected String watch_filename = "watch.compress";
	/**
	 * Maps cloud name to signed URL. readSyncLogin or the insert methods fill the maps,
	 * ClearSyncInfo empties them, and a missing key makes GetGETSignedUrlU1 or GetPUTSignedUrlU1
	 * throw code 22.
	 */
	private Map<String, String> get_files_signed_url_map = new HashMap<String, String>();
	private Map<String, String> put_files_signed_url_map = new HashMap<String, String>();
	protected String user_home_lang_dir = null;
	protected String old_tag = null;
	protected String current_tag = null;
	protected String default_hash_file_url = null;
	protected String public_redir_base = null;
	/**
	 * Colon-separated "file" cloud names built by KeepManyFiles. When set, Logout sends it as
	 * "files".
	 */
	protected String keep_many_files = null;
	protected String notebook_dir = null;
	/**
	 * The same one-element array is passed to every postToServer call, both from Login and from
	 * RetryTalkToSyncServer.
	 */
	protected String[] cookie = new String[]{null};
	protected boolean auto_sync = false;
	protected int max_retry_limit = 3;
	protected ArrayList<Decision> decision_list = new ArrayList<Decision>();
	/**
	 * The last failure recorded by Login, StartSync or ContinueSync. TranslateErrorCode reads
	 * error_code, while ErrorMsg and ErrorCode read ErrorMessages instead.
	 */
	protected String error_msg = null;
	protected int error_code = 0;
	
	private long fileSize(String file_path)
	{
		// File.length gives 0 for a file that does not exist.
		return new File(file_path).length();
	}
	
	/**
	 * Returns notebook_dir plus the entry's filename, but only if the canonical result stays
	 * inside the notebook folder; otherwise it returns null. For example, with "/data/nb/" and
	 * "../x.cbk", the canonical path "/data/x.cbk" is not under "/data/nb/", so the result is
	 * null.
	 */
	private String notebookPath(int idx)
	{
		String path = notebook_dir + sync_info.Filename(idx);
		String dir = (notebook_dir == null) ? "" : notebook_dir;
		try {
			// An empty directory falls back to the working directory as the base.
			File base = new File(dir.length() == 0 ? "." : dir).getAbsoluteFile();
			// Without a trailing separator, the last component is only a name prefix, so
			// containment is checked against its parent.
			if (dir.length() > 0 && !dir.endsWith("/") && !dir.endsWith(File.separator)) {
				base = base.getParentFile();
			}
			// A base with no parent cannot contain anything, so the path is rejected.
			if (base == null) {
				return null;
			}
			String base_path = base.getCanonicalPath();
			// Appending the separator stops "/data/nb" from prefix-matching a sibling such as
			// "/data/nb2/x".
			if (!base_path.endsWith(File.separator)) {
				base_path += File.separator;
			}
			// Canonicalisation resolves ".." and links before the prefix test.
			if (!new File(path).getCanonicalPath().startsWith(base_path)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return path;
	}
	
	private String requireNotebookPath(int idx) throws SyncException
	{
		String path = notebookPath(idx);
		if (path == null) {
			// Callers that need the path turn a rejected filename into error code 22.
			throw new SyncException(String.format("Invalid filename: %s", sync_info.Filename(idx)), 22);
		}
		return path;
	}
	
	/**
	 * Round-trip check of a compressed file: it decompresses the file to a temp file and compares
	 * only the sizes with the original. A decompress failure and a size mismatch both throw code
	 * 502.
	 */
	private void simpleAssureCompressFile(String origin_path, String compressed_path) throws SyncException
	{
		// simple test
		String decompressed_path = AppHelper.createTempFilePath();
		if (!ToolKit.decompress_file(compressed_path, decompressed_path)) {
			throw new SyncException("simpleAssureCompressFile decompress_file fail: ", 502);
		}
		long orifile_size = fileSize(origin_path);
		long decomfile_size = fileSize(decompressed_path);
		// The temp copy is removed before the size check, so a mismatch does not leave it behind.
		AppHelper.deleteFile(decompressed_path);
		if (orifile_size != decomfile_size) {
			throw new SyncException("size is not valid", 502);
		}
	}
	
	/**
	 * An inner class, so it needs an enclosing SyncManager. The assignment in its constructor sets
	 * this class's own error_code, not the SyncManager field.
	 */
	public class SyncException extends Exception
	{
		public SyncException(String msg, int code){
			super(msg);
			error_code = code;
		}
		protected int error_code;
		public int getErrorCode(){
			return error_code;
		}
	}
	
	
	/**
	 * Adds or replaces the PUT URL for one cloud name.
	 */
	public void insertPutUrlMap(String cloud_name, String url){
		put_files_signed_url_map.put(cloud_name, url);
	}
	/**
	 * Adds or replaces the GET URL for one cloud name.
	 */
	public void insertGetUrlMap(String cloud_name, String url){
		get_files_signed_url_map.put(cloud_name, url);
	}
	
	/**
	 * Returns false if any entry still holds one of the four WAIT opcodes; an empty table gives
	 * true. The first loop only logs each opcode and has no effect on the result.
	 */
	public boolean CanAutoSync(){
		int i;
		for (i = 0; i < sync_info.Size(); ++i) {
			switch(sync_info.Opcode(i)){
			case SYNC_NULL:
				AppUtil.logDebug("SYNC_NULL");	
				break;
			case SYNC_PUT_TO_SERVER:
				AppUtil.logDebug("SYNC_PUT_TO_SERVER");
				break;
			case SYNC_GET_TO_LOCAL: 
				AppUtil.logDebug("SYNC_GET_TO_LOCAL");
				break;

			case SYNC_DELETE_IN_LOCAL:
				AppUtil.logDebug("SYNC_DELETE_IN_LOCAL");
				break;
			case SYNC_DELETE_IN_SERVER: 
				AppUtil.logDebug("SYNC_DELETE_IN_SERVER");
				break;
			case SYNC_SERVER_REDIR:
					AppUtil.logDebug("SYNC_SERVER_REDIR");
					break;
			case SYNC_MERGE:
				AppUtil.logDebug("SYNC_MERGE");
				break;
			case SYNC_KEEP:	
				AppUtil.logDebug("SYNC_KEEP");
				break;

			case SYNC_WAIT_LOCAL_DELETE: 
				AppUtil.logDebug("SYNC_WAIT_LOCAL_DELETE");
				break;
			case SYNC_WAIT_LOCAL_UPLOAD: 
				AppUtil.logDebug("SYNC_WAIT_LOCAL_UPLOAD");
				break;
			case SYNC_WAIT_SERVER_DELETE: 
				AppUtil.logDebug("SYNC_WAIT_SERVER_DELETE");
				break;
			case SYNC_WAIT_SERVER_DOWNLOAD: 
				AppUtil.logDebug("SYNC_WAIT_SERVER_DOWNLOAD");
				break;
			case SYNC_SAVE_TO_FILE: 
				AppUtil.logDebug("SYNC_SAVE_TO_FILE");
				break;
			case SYNC_NO_SAVE_TO_FILE: 
				AppUtil.logDebug("SYNC_NO_SAVE_TO_FILE");
			break;
			default:
				break;
			}
		}
		
		for (i = 0; i < sync_info.Size(); ++i) {
			int opcode = sync_info.Opcode(i);
			switch(opcode){
			case SYNC_WAIT_LOCAL_DELETE: 
			case SYNC_WAIT_LOCAL_UPLOAD: 
			case SYNC_WAIT_SERVER_DELETE: 
			case SYNC_WAIT_SERVER_DOWNLOAD: 
				return false;
			default:
				break;
			}
		}
		return true;
	}
	
	/**
	 * Merges one entry. It downloads the remote copy, gives it the recorded remote time, merges it
	 * with the local file through ToolKit.Sync, checks the result, copies it over the local file
	 * and uploads it. It then records the new time and hashes.
	 */
	protected void ComplexSync(int idx) throws SyncException   
	{
		String cloud_name = sync_info.CloudName(idx);
		String setting = sync_info.Setting(idx);
		String local_filename = requireNotebookPath(idx);
		
		String addr = null;
		int type = 0;
		// "file" reads through the signed GET URL for the cloud name. "redir:X" reads from
		// public_redir_base + X, so "redir:abc" gives base + "abc". Any other setting throws code
		// 29.
		if (setting.equals("file")) {
			type = 0;
			addr = GetNBKDir() + cloud_name;
		} else if (setting.startsWith("redir:")){
			addr = setting.substring("redir:".length());
			type = 1;
		} else {
			throw new SyncException(String.format("Invalid setting: %s, %s", setting, cloud_name), 29);
		}
		
		String remote_filename = (type == 0) ? GetGETSignedUrlU1(cloud_name) : (this.public_redir_base + addr);		
		String temporal_filename = AppHelper.createTempFilePath();
		this.SignedurlGetFileDecompresss(remote_filename, temporal_filename, true);
		
		int remote_time = sync_info.ModifiedTime(idx);
		// The downloaded copy gets the entry's recorded time before both files are merged.
		SetModifiedTimeAndOther(temporal_filename, remote_time);
		
		int local_time = GetModifiedTime(local_filename);
		String mergedname = AppHelper.createTempFilePath();
		int error_code = ToolKit.Sync(mergedname, temporal_filename, local_filename);
		// A non-zero merge code is also stored as the ErrorMessages response code before code 30
		// is thrown.
		if (0 != error_code) {
			ErrorMessages.setResponseCode(error_code);
			throw new SyncException(String.format("Code %d, Fail sync in sync: %s", error_code, AppHelper.getFileNameFromUrl(local_filename)), 30);
		}
		
		// The merged file must read fully before it replaces the local notebook, so a broken merge
		// throws code 22 and leaves the local file as it was.
		if(!ToolKit.TryReadAll(mergedname)){
			throw new SyncException(String.format("ComplexSync nbk broken: %s", AppHelper.getFileNameFromUrl(mergedname)), 22);
		}
		
		if (!AppHelper.copyFile(mergedname, local_filename)){
			throw new SyncException("Fail to copy file", 22);
		}
		// The later of the two times wins. For example, local 1700 and remote 1600 give 1700.
		int comtemp_time = (local_time > remote_time) ? local_time : remote_time; 
		SetModifiedTimeAndOther(local_filename, comtemp_time);
		
		String remote_local_filename = PutNBKDir() + cloud_name;
		String remote_signed_url = GetPUTSignedUrlU1(cloud_name);
		SignedurlPutFileCompress(remote_signed_url, local_filename);
		
		// Time and hashes are taken from the local file after the upload, so the table describes
		// exactly what was sent.
		int modified_time = GetModifiedTime(local_filename);
		sync_info.SetModifiedTime(idx, modified_time);
		sync_info.SetMd5Sum(idx, NetworkUtil.fileMd5(local_filename));
		sync_info.SetSha1Sum(idx, NetworkUtil.fileSha1(local_filename));
		sync_info.SetOpcode(idx, SYNC_SAVE_TO_FILE);
		// After the upload the book is stored under this user's PUT URL, so a former "redir:"
		// entry becomes "file".
		sync_info.SetSetting(idx, "file");
		
		// clear temp file
		AppHelper.deleteFile(temporal_filename);
		AppHelper.deleteFile(mergedname);
	}
	
	protected void DeleteLocalFile(int idx)  
	{
		// A filename that notebookPath rejects deletes nothing, yet the opcode is still set to
		// SYNC_NO_SAVE_TO_FILE below.
		String local_filename = notebookPath(idx);
		if (local_filename != null) {
			AppHelper.deleteFile(local_filename);
		}
		sync_info.SetOpcode(idx, SYNC_NO_SAVE_TO_FILE      );
	}
	
	/**
	 * Reads the shared ErrorMessages state, which Login, StartSync and ContinueSync update
	 * together with error_msg.
	 */
	public String ErrorMsg(){
		return ErrorMessages.getErrorMessage();
	}
	
	public int ErrorCode(){
		return ErrorMessages.getErrorCode();
	}
	
	/**
	 * Maps the stored error_code to a category. For example, 18 gives the credentials text, 23
	 * gives "Internet Error", and 84 (user abort) is not listed, so it gives "Unknown Error".
	 */
	public String TranslateErrorCode() {
		switch(error_code){
			case 0:
				return "No Error";
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				return "Server Error";
			case 7:
				return "Notebook synchronization is interupted";
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				return "Server Error";
			case 16:
				return "Local time is not universal";
			case 17:
				return "Server Error";
			case 18:
				return "Incorrect username or password";
			case 19:
			case 20:
			case 21:
				return "Server Error";
			case 22:
			case 33:
				return "Local Error";
			case 23:
				return "Internet Error";
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				return "Local Error";
		}
		return "Unknown Error";
	}

	
	
	/**
	 * Uploads the updated table as the watch file and then logs out. Logout runs only after the
	 * upload succeeds, because each earlier failure throws first; a failed save throws code 24.
	 */
	protected void FinishSync() throws SyncException
	{
		progressReport.reportProgress(95, "同步结束");
		String tmpfilename = AppHelper.createTempFilePath();
		boolean succ = sync_info.SaveSyncData(tmpfilename);
		if (!succ) {
			throw new SyncException("Fail to SaveSyncData", 24);
		}
		
		String remote_file = PutNBKDir() + watch_filename;
		String remote_singed_url = GetPUTSignedUrlU1(watch_filename);
		SignedurlPutFileCompress(remote_singed_url, tmpfilename);
		// The temp table is removed only after a successful upload.
		AppHelper.deleteFile(tmpfilename);
		Logout();
	}
	
	/**
	 * Does the same work as RegularSyncExecute.
	 */
	protected void InitialSyncExecute() throws SyncException
	{
		ProcessSyncMark();
	}
	
	/**
	 * Loads the default hash list and then registers the md5 and sha1 of each known .cbk book in
	 * the storage root. A failed load throws code 25, and a rejected AddHashInfo throws code 26.
	 */
	protected void InitialSyncPrepare() throws SyncException
	{
		String get_default_hash = GetDefaultHashFileU1();
		boolean loaded = sync_info.LoadDefaultHash(get_default_hash);
		// The temp hash file is removed before the load result is checked, so it is cleaned up on
		// failure too.
		AppHelper.deleteFile(get_default_hash);
		if(!loaded){
			throw new SyncException("Fail to LoadDefaultHash", 25);
		}

		File folder = new File(AppHelper.getStorageRootDir());
		File[] listOfFiles = folder.listFiles(new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	        	// The extension match ignores case, so "A.CBK" is included.
	        	name = name.toLowerCase();
	            return name.endsWith(".cbk");
	        }
		});
		// listFiles returns null when the folder is missing or unreadable; in that case no books
		// are added.
		for(int i = 0; listOfFiles != null && i < listOfFiles.length; ++i){
			String absolute_path = listOfFiles[i].getPath();
			String basename = AppHelper.getFileBaseName(absolute_path);
			if(AppUtil.isKnownBook(basename)){
				String md5sum = NetworkUtil.fileMd5(absolute_path);
				String sha1sum = NetworkUtil.fileSha1(absolute_path);
				if (!sync_info.AddHashInfo(md5sum, sha1sum, AppHelper.getFileNameFromUrl(absolute_path))) {
					throw new SyncException("Fail to AddHashInfo", 26);
				}
			}
		}
	}
	
	/**
	 * Throws the server's own message and code when the XML reply's /ans/stat is not "succ". A
	 * reply without that element evaluates to an empty string and counts as a failure. Any parse
	 * problem throws code 22.
	 */
	protected void InterpretFailAns(String xml_ans) throws SyncException
	{
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
        	// refuse DOCTYPE declarations so no external entities are resolved
        	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
        	// the parser does not support this feature
        }
        DocumentBuilder builder = null;
        try {
			builder = factory.newDocumentBuilder();
	        InputSource str_to_xml = new InputSource(new StringReader(xml_ans));
	        Document doc = builder.parse(str_to_xml);
	        XPath xpath = XPathFactory.newInstance().newXPath();
	        String stat = xpath.evaluate("/ans/stat", doc);
	        if (!stat.equals("succ")) {
				String err_msg = xpath.evaluate("/ans/msg", doc);
				String err_code = xpath.evaluate("/ans/code", doc);
				// A non-numeric /ans/code makes Integer.parseInt throw NumberFormatException,
				// which none of the catches below handle.
				throw new SyncException(err_msg, Integer.parseInt(err_code));
			}
        } catch (ParserConfigurationException e) {
        	throw new SyncException("Fail to decipher xml", 22);
		} catch (SAXException e){
        	throw new SyncException("Fail to decipher xml", 22);
		} catch (XPathExpressionException e) {
	    	throw new SyncException("Fail to decipher xml", 22);
		} catch (IOException e) {
	    	throw new SyncException("Fail to decipher xml", 22);
		}
	}
	
	/**
	 * Throws for a parsed reply whose stat is not "succ". A JSONException is printed and thrown
	 * as a SyncException with code 22.
	 */
	protected void InterpretJsonAns(String json_ans) throws SyncException
	{
		try {
			// getString throws JSONException when a key is missing, so a failure reply without
			// "msg" or "code" also ends as code 22.
			JSONObject json = new JSONObject(json_ans);
			if (!json.getString("stat").equals("succ")) {
				String err_msg = json.getString("msg");
				String err_code = json.getString("code");
				// A non-numeric code throws NumberFormatException, which the JSONException catch
				// does not handle.
				throw new SyncException(err_msg, Integer.parseInt(err_code));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new SyncException("Fail to decipher json", 22);
		}
	}
	
	/**
	 * True only when every entry is SYNC_KEEP or SYNC_SERVER_REDIR; an empty table is also true.
	 */
	public boolean IsCloudConsist()
	{
		int i;
		for (i = 0; i < sync_info.Size(); ++i) {
			int code = sync_info.Opcode(i);
			if ( !(SYNC_KEEP == code || SYNC_SERVER_REDIR == code)){
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * True only when both tags are set and equal. After ClearSyncInfo both tags are null, so it
	 * returns false. StartSync uses it to choose the initial path.
	 */
	public boolean IsFirstSync()
	{
		if (old_tag!=null && current_tag!=null && old_tag.equals(current_tag)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * current_tag is set only by readSyncLogin and cleared by ClearSyncInfo.
	 */
	public boolean IsLogin()
	{
		return current_tag!=null;
	}
	
	/**
	 * Marks every SYNC_KEEP and SYNC_GET_TO_LOCAL entry as saved, and collects the cloud names of
	 * the "file" ones. For example, "a" and "b" give "a:b:", which becomes "a:b". An empty list
	 * sets keep_many_files to null, so Logout sends no "files".
	 */
	protected void KeepManyFiles() throws SyncException
	{
		String file_list = "";
		for (int i = 0; i < sync_info.Size(); ++i) {
			
			String cloud_name = sync_info.CloudName(i);
			String setting = sync_info.Setting(i);
			int opcode = sync_info.Opcode(i);
			if(opcode == SYNC_KEEP || opcode == SYNC_GET_TO_LOCAL ){ 
				if (setting.equals("file")) {
					file_list += cloud_name+":";
				} else if (!setting.startsWith("redir:")) {
					throw new SyncException(String.format("Invalid setting: %s, %s", setting, cloud_name), 29);
				}
				sync_info.SetOpcode(i, SYNC_SAVE_TO_FILE);
			}		
		}
		if(file_list.length()<1){
			keep_many_files = null;
			return;
		}
		keep_many_files = file_list.substring(0, file_list.length()-1);
	}

	protected boolean Login(String user_email_addr, String user_passwd, String default_note_type, String mkey, String il)
	{
		// State left from an earlier session is dropped first, so the maps hold only this reply's
		// URLs.
		ClearSyncInfo();
		try {
			progressReport.reportProgress(9, "同步通信");
			
			// Seconds since the epoch, cut to int, are sent as local_time.
			int local_time = (int)(System.currentTimeMillis() / 1000L);

			Map<String, String> postData = new HashMap<String, String>();
			postData.put("cmd", "sync_login_u1");
			postData.put("user_email", user_email_addr);
			// The password and mkey are sent Base64-encoded through FileTransfer.encodeBase64.
			postData.put("user_passwd", FileTransfer.encodeBase64(user_passwd));
			postData.put("mkey", FileTransfer.encodeBase64(mkey));
			postData.put("default_note_type", default_note_type);
			postData.put("local_time", String.valueOf(local_time));
			postData.put("nbk_version", "6.15-158");
			postData.put("il", il);
			
			String received_string = NetworkUtil.postToServer(postData, cookie);
			// A null reply means either a user cancel (code 84) or a transport failure (code 23).
			// Either way the method returns false without clearing state again.
			if (received_string == null) {
				if (FileTransfer.isCancelled()) {
					ErrorMessages.setError("User Abort", 84);
				} else {
					ErrorMessages.setError("Fail to retry_talk_to_sync_server", 23);
				}
				ErrorMessages.getErrorMessage();
				return false;
			}
			// A malformed reply or a missing key throws JSONException, which the generic catch
			// records as code 22.
			JSONObject json = new JSONObject(received_string);
			if (!json.getString("stat").equals("succ")) {
				String err_msg = json.getString("msg");
				String err_code = json.getString("code");
				throw new SyncException(err_msg, Integer.parseInt(err_code));
			}		
			readSyncLogin(json);
				
			String.format("Current %s, Old %s", current_tag, old_tag);
			return true;
		} catch (SyncException e) {
			e.printStackTrace();
			error_msg = e.getMessage();
			error_code = e.getErrorCode();
			ErrorMessages.setError(error_msg, error_code);
		} catch (Exception e) {
			e.printStackTrace();
			error_msg = String.format("Exception: %s", e.getMessage());
			error_code = 22;
			ErrorMessages.setError(error_msg, error_code);
		}
		// Any failure after the post leaves no partial login state behind.
		ClearSyncInfo();
		return false;
	}

	/**
	 * The sync fields of a sync_login_u1 answer: the user's cloud folder, the tags, the default
	 * hash file, the public books' base and the signed URLs of the user's files.
	 */
	protected void readSyncLogin(JSONObject json) throws JSONException
	{
		String sync_home_lang_nbk_dir = json.getString("sync_home_lang_nbk_dir");
		String current_tag_tmp = json.getString("current_tag");
		String old_tag_tmp = json.getString("old_tag");
		String default_hash_file_url_tmp = json.getString("default_hash_file_url");
		String public_redir_base_tmp = json.getString("public_redir_base");
		// All five values are read before any field is assigned, so a missing key leaves the
		// earlier fields unchanged.
		user_home_lang_dir = sync_home_lang_nbk_dir;
		current_tag = current_tag_tmp;
		old_tag = old_tag_tmp;
		default_hash_file_url = default_hash_file_url_tmp;
		public_redir_base = public_redir_base_tmp;

		// GET URLs are loaded only when the tags differ. When they are equal (IsFirstSync), GET
		// lookups throw code 22 unless insertGetUrlMap added the URL.
		if(!old_tag.equals(current_tag)){
			JSONObject json_get_dic = json.getJSONObject("get_files_signed_url_map");
			Iterator<?> keys = json_get_dic.keys();
			while(keys.hasNext()){
				String key = (String)keys.next();
				String val = json_get_dic.getString(key);
				get_files_signed_url_map.put(key, val);
			}
		}
		
		// PUT URLs are always loaded and added to the existing entries.
		JSONObject json_put_dic = json.getJSONObject("put_files_signed_url_map");
		Iterator<?> keys = json_put_dic.keys();
		while(keys.hasNext()){
			String key = (String)keys.next();
			String val = json_put_dic.getString(key);
			put_files_signed_url_map.put(key, val);
		}
	}

	public String SyncBookname(){
		return "";
	}
	
	/**
	 * A JSONException inside InterpretJsonAns is thrown as a SyncException, so an unparsable
	 * reply fails before sync info is cleared here.
	 */
	protected void Logout() throws SyncException
	{
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("cmd", "finish_nbk_sync_u1");
		// "files" is sent only when KeepManyFiles found at least one "file" entry.
		if (keep_many_files != null) {
			postData.put("files", keep_many_files);
		}
		
		// Makes one post; a null reply has already been turned into an exception there, so this
		// check sees only non-null text.
		String received_string = RetryTalkToSyncServer(postData);
		if (received_string == null) {
			throw new SyncException("Fail to retry_talk_to_sync_server", 23);
		}
		
		InterpretJsonAns(received_string);
		// Login state is cleared only after the server accepts the finish command.
		ClearSyncInfo();
	}
	
	/**
	 * Returns 1 when the sync completed, and 2 when only the prepare step ran (auto_sync off) and
	 * ContinueSync is expected later. It returns 0 on any failure, after recording the error and
	 * clearing the login state.
	 */
	public int StartSync()
	{
		try {
			if (IsFirstSync()) {
				InitialSyncPrepare();
				if (auto_sync) {
					InitialSyncExecute();
					FinishSync();
					return 1;
				} else {
					return 2;
				}
			} else {
				RegularSyncPrepare();
				if(auto_sync){
					RegularSyncExecute();
					FinishSync();
					return 1;
				} else {
					return 2;
				}
			}
		} catch (SyncException e) {
			e.printStackTrace();
			error_msg = e.getMessage();
			error_code = e.getErrorCode();	
			ErrorMessages.setError(error_msg, error_code);
		} catch (Exception e) {
			e.printStackTrace();
			error_msg = String.format("Exception: %s", e.getMessage());
			error_code = 22;
			ErrorMessages.setError(error_msg, error_code);
		}
		// reaching here implicates error
		ClearSyncInfo();
		return 0;
	}
	
	protected String Nbkname(int idx)
	{
		return sync_info.Filename(idx);
	}
	
	protected int Opcode(int idx)
	{
		return sync_info.Opcode(idx);
	}
	
	/**
	 * Runs the planned action for every entry in table order and then builds the keep list. An
	 * exception stops the loop, so later entries stay unprocessed.
	 */
	protected void ProcessSyncMark() throws SyncException
	{
		String defaulthash = GetDefaultHashFileU1();
		// The default hash file is fetched again here, and the table is checked against it before
		// any entry is acted on.
		sync_info.ExamConvertRedir(defaulthash);
		AppHelper.deleteFile(defaulthash);
		
		// Progress runs from 10 toward 90 in integer steps of 80 / Size. For example, 3 entries
		// give 26 each: 36, 62 and 88. With more than 80 entries the step is 0 and progress stays
		// at 10. An empty table never enters the loop, so there is no division by zero.
		int percent_pos = 10;
		int i;
		for(i = 0; i < sync_info.Size(); ++i){
			int op = sync_info.Opcode(i);
			switch(op){
			// This switch only formats strings that are discarded; it changes no state.
			case SYNC_NULL:
				String.format("SYNC_NULL %s", sync_info.Filename(i));
				break;
			case SYNC_PUT_TO_SERVER:
				String.format("SYNC_PUT_TO_SERVER %s", sync_info.Filename(i));
				break;
			case SYNC_GET_TO_LOCAL: 
				String.format("SYNC_GET_TO_LOCAL %s", sync_info.Filename(i));
				break;

			case SYNC_DELETE_IN_LOCAL:
				String.format("SYNC_DELETE_IN_LOCAL %s", sync_info.Filename(i));
				break;
			case SYNC_DELETE_IN_SERVER: 
				String.format("SYNC_DELETE_IN_SERVER %s Tag SYNC_NO_SAVE_TO_FILE ", sync_info.Filename(i));
				break;
			case SYNC_SERVER_REDIR:
				String.format("SYNC_SERVER_REDIR %s Tag SYNC_SAVE_TO_FILE", sync_info.Filename(i));
				break;
			case SYNC_MERGE:
				String.format("SYNC_MERGE %s", sync_info.Filename(i));
				break;
			case SYNC_KEEP:	
				String.format("Later Work %s", sync_info.Filename(i));
				break;

			case SYNC_WAIT_LOCAL_DELETE: 
				String.format("SYNC_WAIT_LOCAL_DELETE %s", sync_info.Filename(i));
				break;
			case SYNC_WAIT_LOCAL_UPLOAD: 
				String.format("SYNC_WAIT_LOCAL_UPLOAD %s", sync_info.Filename(i));
				break;
			case SYNC_WAIT_SERVER_DELETE: 
				String.format("SYNC_WAIT_SERVER_DELETE %s", sync_info.Filename(i));
				break;
			case SYNC_WAIT_SERVER_DOWNLOAD: 
				String.format("SYNC_WAIT_SERVER_DOWNLOAD %s", sync_info.Filename(i));
				break;
			case SYNC_SAVE_TO_FILE: 
				String.format("SYNC_SAVE_TO_FILE %s", sync_info.Filename(i));
				break;
			case SYNC_NO_SAVE_TO_FILE: 
				String.format("SYNC_NO_SAVE_TO_FILE %s", sync_info.Filename(i));
			break;
			default:
				String.format("Invalid opcode: %s", op);
				break;
			}
			
			percent_pos += 80/sync_info.Size(); 
			// Entries with real work show the book's base name, with "collect" replaced by a fixed
			// label. SYNC_KEEP and SYNC_SERVER_REDIR show a generic status text.
			if (op!=SYNC_KEEP && op!=SYNC_SERVER_REDIR) {
				String notebook_name = AppHelper.getFileBaseName(sync_info.Filename(i));
				if (notebook_name.equals("collect")) {
					notebook_name = "生词本";
				}
				String log = "同步 "+notebook_name;
				progressReport.reportProgress(percent_pos, log);
			} else {
				progressReport.reportProgress(percent_pos, "同步计算中");
			}
			// WAIT codes and the end states 12 and 13 reach default and are skipped. WAIT entries
			// therefore need ConvertWaitCode before this runs.
			switch(op){
			case SYNC_NULL:
				break;
			case SYNC_PUT_TO_SERVER:
				PutToServer(i);
				break;
			case SYNC_GET_TO_LOCAL: 
				GetToLocal(i);
				break;

			case SYNC_DELETE_IN_LOCAL:
				DeleteLocalFile(i);
				break;
			case SYNC_DELETE_IN_SERVER: 
				// Nothing is deleted on the server here; only the entry's state changes.
				sync_info.SetOpcode(i, SYNC_NO_SAVE_TO_FILE);
				break;
			case SYNC_SERVER_REDIR:
				sync_info.SetOpcode(i, SYNC_SAVE_TO_FILE);
				break;
			case SYNC_MERGE:
				ComplexSync(i);
				break;
			case SYNC_KEEP:	
				break;
				
			default:
				break;
			}
		}
		KeepManyFiles();
		progressReport.reportProgress(90, "同步数据结束");
	}
	
	/**
	 * Folder for the current tag. For example, "home/" plus "t2" gives "home/t2/".
	 */
	protected String PutNBKDir()
	{
		return user_home_lang_dir + current_tag + "/";
	}
	
	protected void RegularSyncExecute() throws SyncException
	{
		ProcessSyncMark();
	}
	
	/**
	 * Folder for the previous tag, where GetToLocal and ComplexSync look for "file" entries.
	 */
	protected String GetNBKDir()
	{
		return user_home_lang_dir + old_tag + "/";
	}

	/**
	 * Builds the plan for a regular sync. It loads the previous watch file into the table,
	 * registers the hashes of the local known books, and lets ProcessFileCompare assign the
	 * opcodes. A failed load throws code 27 and a failed compare throws code 28.
	 */
	protected void RegularSyncPrepare() throws SyncException
	{
		// prepare sync data
		String get_cloud = AppHelper.createTempFilePath();
		String remote_filename = GetNBKDir() + watch_filename;
		String remote_singed_url = GetGETSignedUrlU1(watch_filename);
		// The watch file is only decompressed, without a TryReadAll check.
		SignedurlGetFileDecompresss(remote_singed_url, get_cloud, false);
		
		boolean succ = sync_info.LoadSyncData(get_cloud);
		if (!succ) {
			throw new SyncException("Fail to LoadSyncData", 27);
		}
		
		// The temp file is removed only after a successful load.
		AppHelper.deleteFile(get_cloud);
		
		File folder = new File(AppHelper.getStorageRootDir());
		File[] listOfFiles = folder.listFiles(new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	        	name = name.toLowerCase();
	            return name.endsWith(".cbk");
	        }
		});
		for(int i = 0; listOfFiles != null && i < listOfFiles.length; ++i){
			String absolute_path = listOfFiles[i].getPath();
			String basename = AppHelper.getFileBaseName(absolute_path);
			if(AppUtil.isKnownBook(basename)){
				String md5sum = NetworkUtil.fileMd5(absolute_path);
				String sha1sum = NetworkUtil.fileSha1(absolute_path);
				// Unlike AddHashInfo in the initial path, the result of PrepareHashExam is not
				// checked.
				sync_info.PrepareHashExam(md5sum, sha1sum, AppHelper.getFileNameFromUrl(absolute_path));
			}
		}

		succ = sync_info.ProcessFileCompare();
		if (!succ) {
			throw new SyncException("Fail to ProcessFileCompare", 28);
		}
	}
	
	/**
	 * Makes a single postToServer call with no retry loop. A null reply becomes code 84 when the
	 * transfer was cancelled, and code 23 otherwise.
	 */
	protected String RetryTalkToSyncServer(Map<String, String> post_data) throws SyncException
	{
		String received_string = NetworkUtil.postToServer(post_data, cookie);
		if (received_string == null) {
			if (FileTransfer.isCancelled()) {
				throw new SyncException("Fail to talk to server", 84);
			} else {
				throw new SyncException("Fail to talk to server", 23);
			}
		}
		return received_string;
	}
	
	protected void SetModifiedTimeAndOther(String local_filename, int time) throws SyncException
	{
		ToolKit.setModifiedTimeEx(local_filename, time);
	}
	
	/**
	 * Tries the download up to 6 times, with a 2-second pause before each retry, so the worst case
	 * is 5 pauses (10 s). Only ErrorMessages code 23 is retried; any other code is thrown at once
	 * with that code.
	 */
	protected void SignedurlGetFile(String remote_filename, String local_filename) throws SyncException
	{
		int retry_count = 0;
		boolean res;
		do {
			if(retry_count != 0){
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// The interrupt flag is restored before giving up with code 23.
					Thread.currentThread().interrupt();
					throw new SyncException("Fail to get file, interrupted", 23);
				}
			}
			res = NetworkUtil.downloadSigned(remote_filename, local_filename);
			if (res) {
				return;
			}
			if (ErrorMessages.getErrorCode() != 23) {
				throw new SyncException("Fail to get file", ErrorMessages.getErrorCode());
			}
			retry_count++;
		} while (retry_count < 6);
		throw new SyncException("Fail to get file, retry fail", 23);
	}
	
	/**
	 * Compresses to a temp file and confirms that it decompresses back to the original size before
	 * uploading. A compress failure throws code 32. The temp file is removed only after a
	 * successful upload.
	 */
	protected void SignedurlPutFileCompress(String remote_filename, String local_filename) throws SyncException
	{
		String temporal_filename = AppHelper.createTempFilePath();
		boolean succ = ToolKit.compress_file(local_filename, temporal_filename);
		if (!succ) {
			throw new SyncException("Fail to compress_file", 32);
		}
		
		//test if compress file is valid
		simpleAssureCompressFile(local_filename, temporal_filename);
		SignedurlPutFile(remote_filename, temporal_filename);
		AppHelper.deleteFile(temporal_filename);
	}
	
	/**
	 * Runs up to 4 rounds of download and decompress. The counter goes 1 to 4, and the loop ends
	 * once it exceeds 3. Each failed decompress waits 100 ms times the round (100, 200, 300, 400).
	 * An exception from SignedurlGetFile ends the method at once without further rounds.
	 */
	protected void SignedurlGetFileDecompresss(String remote_filename, String local_filename, boolean try_test_read) throws SyncException
	{
		// Code 0 here is never thrown: reaching the throw requires a failed round, and every
		// failed round replaces this value.
		SyncException send_error_code = new SyncException("", 0);
		boolean succ = false;
		int total_decompress_time = 0;
		do {
			++total_decompress_time;
			String temporal_filename = AppHelper.createTempFilePath();
			SignedurlGetFile(remote_filename, temporal_filename);
			succ = ToolKit.decompress_file(temporal_filename, local_filename);
			AppHelper.deleteFile(temporal_filename);
			
			if(!succ){
				send_error_code = new SyncException(String.format("Error %d, SignedurlGetFileDecompresss decompress_file fail", 31), 31);
				int sleep_time = total_decompress_time * 100;
				try {
					Thread.sleep(sleep_time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// With try_test_read set, a decompressed file that does not read fully counts as a
			// failed round with code 22.
			if(try_test_read && succ){
				succ = ToolKit.TryReadAll(local_filename);
				if(!succ){
					send_error_code = new SyncException(String.format("SignedurlGetFileDecompresss nbk broken"), 22);
				}
			}
		} while (!succ && total_decompress_time<=3);
		if (!succ) {
			throw send_error_code;
		}
	}
	
	/**
	 * The same policy as SignedurlGetFile: up to 6 uploads, 2-second pauses, and only code 23
	 * retried.
	 */
	protected void SignedurlPutFile(String remote_filename, String local_filename) throws SyncException
	{
		// try to upload N times
		int retry_count = 0;
		boolean res;
		do {
			if(retry_count != 0){
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					throw new SyncException("Fail to put file, interrupted", 23);
				}
			}
			res = NetworkUtil.uploadSigned(remote_filename, local_filename);
			if (res) {
				return;
			}
			if (ErrorMessages.getErrorCode() != 23) {
				throw new SyncException("Fail to put file", ErrorMessages.getErrorCode());
			}
			retry_count++;
		} while (retry_count < 6);
		throw new SyncException("Fail to put file", 23);
	}
	
	protected int Size()
	{
		return sync_info.Size();
	}
	
	public void setProgressReport(ProgressReportDelegate delegate){
		progressReport = delegate;
	}
	
	/**
	 * Forwards to the delegate and needs setProgressReport first.
	 */
	public void reportProgress(int value, String content){
		progressReport.reportProgress(value, content);
	}
	
	public void ClearDecisionData(){
		decision_list.clear();
	}
	
	/**
	 * Downloads one entry straight onto its local path, choosing the source from the setting as
	 * ComplexSync does. The file gets the entry's recorded time and the entry is marked as saved.
	 */
	protected void GetToLocal(int idx) throws SyncException
	{
		String cloud_name = sync_info.CloudName(idx);
		String setting = sync_info.Setting(idx);
		String local_filename = requireNotebookPath(idx);
		
		String addr = null;
		int type = 0;
		if (setting.equals("file")) {
			type = 0;
			addr = GetNBKDir() + cloud_name;
		} else if (setting.startsWith("redir:")){
			addr = setting.substring("redir:".length());
			type = 1;
		} else {
			throw new SyncException(String.format("Invalid setting: %s, %s", setting, cloud_name), 29);
		}
		
		String remote_filename = (type == 0) ? GetGETSignedUrlU1(cloud_name) : (this.public_redir_base + addr);
		// The read test rejects a corrupt download before the recorded time is applied.
		SignedurlGetFileDecompresss(remote_filename, local_filename, true);
		SetModifiedTimeAndOther(local_filename, sync_info.ModifiedTime(idx));
		if (setting.equals("file") || setting.startsWith("redir:")) {
			sync_info.SetOpcode(idx, SYNC_SAVE_TO_FILE);
		} else {
			throw new SyncException(String.format("Invalid setting: %s, %s", setting, cloud_name), 29);
		}
	}
	
	/**
	 * Returns a temp file holding the default hash list. A local copy at the hash path takes
	 * priority over a download from default_hash_file_url. The caller owns the temp file and must
	 * delete it.
	 */
	protected String GetDefaultHashFileU1() throws SyncException
	{
		String temp = AppHelper.createTempFilePath();
		
		if(AppHelper.fileExists(AppUtil.getNbkHashPath()))
			AppHelper.copyFile(AppUtil.getNbkHashPath(), temp);
		else
			SignedurlGetFileDecompresss(this.default_hash_file_url, temp, false);
		
		return temp;
	}
	
	protected String GetPUTSignedUrlU1(String cloud_name) throws SyncException
	{
		String stringed_url = put_files_signed_url_map.get(cloud_name);
		
		if(stringed_url==null){
			throw new SyncException("not url for cloud_name", 22);
		}
		return stringed_url;
	}
	
	protected String GetGETSignedUrlU1(String cloud_name) throws SyncException
	{
		String stringed_url = get_files_signed_url_map.get(cloud_name);
		if(stringed_url==null){
			throw new SyncException("not url for cloud_name", 22);
		}
		return stringed_url;
	}
	
	/**
	 * Uploads one local book after checking that it reads fully (code 22 if not). It then records
	 * the file's time, md5 and sha1, and marks the entry saved as "file".
	 */
	protected void PutToServer(int idx) throws SyncException{
		String cloud_name = sync_info.CloudName(idx);
		String setting = sync_info.Setting(idx);

		String local_filename = requireNotebookPath(idx);
		
		boolean succ = ToolKit.TryReadAll(local_filename);
		if(!succ){
			throw new SyncException(String.format("PutToServer nbk broken: %s", AppHelper.getFileNameFromUrl(local_filename)), 22);
		} 
		
		String remote_filename = PutNBKDir() + cloud_name;
		String remote_singed_url = GetPUTSignedUrlU1(cloud_name);
		SignedurlPutFileCompress(remote_singed_url, local_filename);
		
		int modified_time = GetModifiedTime(local_filename);
		sync_info.SetModifiedTime(idx, modified_time);
		// The hashes come from the uncompressed local file, not from the uploaded compressed copy.
		sync_info.SetMd5Sum(idx, NetworkUtil.fileMd5(local_filename));
		sync_info.SetSha1Sum(idx, NetworkUtil.fileSha1(local_filename));
		sync_info.SetOpcode(idx, SYNC_SAVE_TO_FILE);
		sync_info.SetSetting(idx, "file");
	}
	
	protected int GetModifiedTime(String filepath){
		return ToolKit.getModifiedTimeEx(filepath);
	}
	
	/**
	 * Resets the table and all login-derived state. The decision list, error fields, cookie and
	 * auto_sync keep their values.
	 */
	public void ClearSyncInfo(){
		getSyncInfo().Clear();
		user_home_lang_dir = null;
		old_tag = null;
		current_tag = null;
		default_hash_file_url = null;
		public_redir_base = null;
		keep_many_files = null;
		get_files_signed_url_map.clear();
		put_files_signed_url_map.clear();
	}
	
	/**
	 * d_idx is a position in decision_list, not a sync_info index. For example, with entries
	 * [KEEP, WAIT_LOCAL_UPLOAD], decision 0 refers to entry 1.
	 */
	public int DecisionOpcode(int d_idx){
		return decision_list.get(d_idx).opcode;
	}
	
	public String DecisionNbkname(int d_idx){
		return decision_list.get(d_idx).nbkname;
	}
	
	/**
	 * Writes the choice into both the snapshot and the SyncInfo entry it came from, so
	 * ProcessSyncMark acts on it later.
	 */
	public void DecisionSetOpcode(int d_idx, int p_opcode){
		decision_list.get(d_idx).opcode = p_opcode;
		SetOpcode(decision_list.get(d_idx).idx, p_opcode);
	}
	
	protected void SetOpcode(int idx, int opcode){
		sync_info.SetOpcode(idx, opcode);
	}
	
	public int DecisionSize(){
		return decision_list.size();
	}
	
	/**
	 * Turns every WAIT code into its action: 8 becomes 3, 9 becomes 1, 10 becomes 4 and 11 becomes
	 * 2. This must run before ContinueSync, since ProcessSyncMark skips WAIT codes.
	 */
	public void ConvertWaitCode(){
		for(int i = 0; i < sync_info.Size(); i++){
			switch( sync_info.Opcode(i) ){
				case SYNC_WAIT_LOCAL_DELETE: sync_info.SetOpcode(i, SYNC_DELETE_IN_LOCAL); break;
				case SYNC_WAIT_LOCAL_UPLOAD: sync_info.SetOpcode(i, SYNC_PUT_TO_SERVER); break;    
				case SYNC_WAIT_SERVER_DELETE: sync_info.SetOpcode(i, SYNC_DELETE_IN_SERVER); break;
				case SYNC_WAIT_SERVER_DOWNLOAD: sync_info.SetOpcode(i, SYNC_GET_TO_LOCAL); break;   
				default: break;
			}
		}
	}
	
	/**
	 * Swaps each WAIT code with its opposite (local delete and upload, server delete and download)
	 * and returns other codes unchanged. The result takes effect only when it is passed to
	 * DecisionSetOpcode.
	 */
	public int ToggleOpcode(int p_opcode){
		int tmp_res = p_opcode;
		switch( p_opcode ){
			case SYNC_WAIT_LOCAL_DELETE: tmp_res = SYNC_WAIT_LOCAL_UPLOAD; break;
			case SYNC_WAIT_LOCAL_UPLOAD: tmp_res = SYNC_WAIT_LOCAL_DELETE; break;    
			case SYNC_WAIT_SERVER_DELETE: tmp_res = SYNC_WAIT_SERVER_DOWNLOAD; break;  
			case SYNC_WAIT_SERVER_DOWNLOAD: tmp_res = SYNC_WAIT_SERVER_DELETE; break;  
			default: break;
		}
		return tmp_res;
	}
	
	/**
	 * True when the decision holds one of the four WAIT codes, which ToggleOpcode can switch.
	 */
	public boolean hasOptions(int d_idx){
		boolean tmp_res = false;
		switch( DecisionOpcode(d_idx) ){
			case SYNC_WAIT_LOCAL_DELETE: tmp_res = true; break;
			case SYNC_WAIT_LOCAL_UPLOAD: tmp_res = true; break;    
			case SYNC_WAIT_SERVER_DELETE: tmp_res = true; break;  
			case SYNC_WAIT_SERVER_DOWNLOAD: tmp_res = true; break;  
			default: break;
		}
		return tmp_res;
	}
	
	/**
	 * True if any decision still holds a WAIT delete code, local or server.
	 */
	public boolean hasDeleteActions(){
		boolean tmp_res = false;
		for(int i = 0; i < DecisionSize(); i++ ){
			int opcode = DecisionOpcode(i);
			if( opcode == SYNC_WAIT_LOCAL_DELETE || opcode == SYNC_WAIT_SERVER_DELETE ){
				tmp_res = true;
				break;
			}
		}
		return tmp_res;
	}
	
	/**
	 * Sets the shared cancel flag. Null server replies are then reported as code 84 instead of 23.
	 */
	public void abortSync(){
		FileTransfer.cancel();
	}
	
	/**
	 * Rebuilds the list from every entry except SYNC_KEEP, including entries that need no choice,
	 * while keeping each entry's table index.
	 */
	public void PrepareDecisionData(){
		ClearDecisionData();
		for(int i = 0; i < Size(); i++){
			int op = Opcode(i);
			if( SYNC_KEEP != op){
				decision_list.add(new Decision(op, Nbkname(i), i));
			}				
		}
	}
	
	/**
	 * Always runs the regular execute path, which does the same work as the initial one. It
	 * returns 1 on success, or 0 after recording the error and clearing the login state.
	 */
	public int ContinueSync(){
		try {
			RegularSyncExecute();
			FinishSync();
			return 1;
		} catch (SyncException e) {
			e.printStackTrace();
			error_msg = e.getMessage();
			error_code = e.getErrorCode();
			ErrorMessages.setError(error_msg, error_code);
		} catch (Exception e) {
			e.printStackTrace();
			error_msg = String.format("Exception: %s", e.getMessage());
			error_code = 22;
			ErrorMessages.setError(error_msg, error_code);
		}
		// reaching here implicates error
		ClearSyncInfo();
		return 0;
	}
	
	/**
	 * Reflects the flag set by abortSync.
	 */
	public boolean isSyncAbort(){
		return FileTransfer.isCancelled();
	}
	
	/**
	 * Creates and initialises the table on first use, and again after release.
	 */
	SyncInfo getSyncInfo(){
		if(sync_info==null){
			sync_info = new SyncInfo();
			sync_info.Initial();
		}
		return sync_info;
	}
}
