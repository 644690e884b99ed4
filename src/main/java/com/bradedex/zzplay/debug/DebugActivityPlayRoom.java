/*
 * Debug screen that fetches a play list over HTTP and opens a debug page for a chosen entry, in
 * one of two modes picked by the release_version intent extra. In basic mode the text field holds
 * a host, the JSON list is read into parallel URL and name lists shown in a ListView, and a tap
 * downloads that entry's json.txt before opening DebugPageActivity. In release mode the field
 * holds a yyyyMMdd date that the previous and next day buttons step, the list is parsed into
 * PlayDataBundle items for a RecyclerView, and a tap downloads the item's JSON through
 * PlayPresenter. Network work runs in two AsyncTask subclasses that make up to three attempts and
 * report failures from ErrorMessages. The last host and date are kept in default SharedPreferences
 * so they refill the field on the next visit.
 */
package com.bradedex.zzplay.debug;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.model.PlayDataBundle;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.HttpDnsHelper;
import com.bradedex.zzplay.ui.adapter.PlayListAdapter;

import app.AppContext;
import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugActivityPlayRoom extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PlayListAdapter.ItemClickListener {
    private static final String DEFAULT_HOST = "192.168.3.76";
    private TextView labelView;
    private EditText urlInput;
    private Button lastDayButton;
    private Button nextDayButton;
    private Button getListButton;

    private ListView listView;

    private RecyclerView releaseRecyclerView;
    private List<String> playUrls;
    private List<String> playNames;
    private ArrayAdapter<String> playNameAdapter;
    private static final String PLAY_PATH = "/anim-material/play/";
    /**
     * Built once when the class loads, from the app version code and a fixed suffix, and used as
     * the toolbar title.
     */
    private static final String TITLE_TEXT = String.format("调试版本：%d-%s", AppPreferences.getAppVersionCode(), "v1");
    private PlayListAdapter playListAdapter;
    private List<PlayDataBundle> playItems;
    /**
     * Maps each release play id to the path field of its entry; read when a tapped item opens the
     * debug page, as its dir_name extra.
     */
    private Map<Integer, String> playDirNames;

    /**
     * Set by buildLocalUrl and later read by parseBasicPlayList to build each entry URL, so a
     * basic list must be requested through buildLocalUrl before it is parsed.
     */
    private String hostInput; // http 地址

    /**
     * Read from the intent in onCreate before any view setup; every mode-dependent branch below
     * tests it.
     */
    private boolean releaseVersion = false;
    public static final String LOCAL_HOST_KEY = "zz_json_debug_local_host";
    public static final String DATE_TAG_KEY = "zz_json_debug_date_tag";
    /**
     * The %s is filled with a yyyyMMdd date by buildDateUrl.
     */
    final String dataUrlTemplate = "http://download.example/zzplay/zzplay-arrange/daily/event_%s.dat";
    /**
     * Returns an empty string when no date has been saved; callers then fall back to today.
     */
    public static String getSavedDateTag(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        return sharedPref.getString(DATE_TAG_KEY,"");
    }

    public static String getSavedLocalHost(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        return sharedPref.getString(LOCAL_HOST_KEY,"");
    }

    /**
     * Builds the URL for the current mode and starts a PlayListFetchTask with it. buildDateUrl
     * never returns an empty value, so the empty-address toast can only appear in basic mode,
     * where an empty host field stops the request.
     */
    private void requestPlayList(){
        if(releaseVersion){
            if(TextUtils.isEmpty(buildDateUrl())){
                Toast.makeText(this,"地址不能为空", Toast.LENGTH_LONG).show();
                return;
            }
            hideKeyboard();
            new DebugActivityPlayRoom.PlayListFetchTask(buildDateUrl()).execute();
        }else{
            if(TextUtils.isEmpty(buildLocalUrl())){
                Toast.makeText(this,"地址不能为空", Toast.LENGTH_LONG).show();
                return;
            }
            hideKeyboard();
            new DebugActivityPlayRoom.PlayListFetchTask(buildLocalUrl()).execute();
        }
    }

    private String buildLocalUrl(){
        hostInput = urlInput.getText().toString();
        if(TextUtils.isEmpty(hostInput)){
            return "";
        }
        // 保存这个host
        saveLocalHost(hostInput);
        String url = String.format("http://%s/%s", hostInput, PLAY_PATH);
        return url;
    }

    /**
     * An empty field becomes today's date in yyyyMMdd form, e.g. 20181109, which is saved as the
     * date tag and put into dataUrlTemplate. A non-empty field is used as typed, without checking
     * its format.
     */
    private String buildDateUrl(){
        String date = urlInput.getText().toString();
        if(TextUtils.isEmpty(date)){
            date =  new SimpleDateFormat("yyyyMMdd").format(new Date());
        }
        saveDateTag(date);
        return String.format(dataUrlTemplate, date);
    }

    /**
     * hide soft keyboard.
     */
    private void hideKeyboard(){
        // Does nothing when no view has focus, since the window token comes from the focused view.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void parseBasicPlayList(String jsonString){
        try{
            List<String> sub_urls = new ArrayList<>();
            List<String> names = new ArrayList<>();
            JSONObject playJsonListObj = new JSONObject(jsonString);
            // 1、获取到base_url
            String baseUrl = playJsonListObj.optString("base_url");
            JSONArray playListArray = playJsonListObj.getJSONArray("play_list");
            for (int i = 0; i < playListArray.length(); i++) {
                String playIdStr = playListArray.getString(i);
                names.add(playIdStr);
                String url = String.format("http://%s/%s/%s", hostInput, baseUrl, playIdStr);
                sub_urls.add(url);
            }

            // Both lists are filled in the same order so one list position indexes both; playNames
            // backs the adapter, so it is changed in place before notifying.
            playUrls.clear();
            playNames.clear();
            playUrls.addAll(sub_urls);
            playNames.addAll(names);
            playNameAdapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs DebugScriptChecker first and shows its non-empty messages in a dialog, but the parse
     * below proceeds whatever the checker reported. Each play_list entry must have play_id,
     * play_key and play_display_data; path is optional and stored as an empty string when missing.
     * A document without play_list leaves the current items unchanged.
     */
    private void parseReleasePlayList(String jsonString){
        // 客户端需要对play_list进行规范性检测
        List<DebugLine> sLefts = DebugScriptChecker.parsePlayList(jsonString);
        if(sLefts != null && sLefts.size() > 0){
            List<String> list = new ArrayList<>();
            for(DebugLine line : sLefts){
                if(line != null && !TextUtils.isEmpty(line.message)){
                    list.add(line.message);
                }
            }
            if(list.size() > 0){
                new MaterialDialog.Builder(this)
                        .title("play_list错误")
                        .items(list).positiveText("ok").show();
            }
        }
        try{
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.has("play_list")){
                JSONArray playListArray = jsonObject.getJSONArray("play_list");
                // The lists are cleared before the loop. A malformed entry stops parsing partway,
                // leaving only the entries before it, which the catch below shows.
                playItems.clear();
                playDirNames.clear();
                for(int i = 0;i < playListArray.length();i++){
                    JSONObject scriptPlayObj = playListArray.getJSONObject(i);
                    PlayData scriptPlay = new PlayData();
                    scriptPlay.setPlayId(scriptPlayObj.getInt("play_id"));
                    scriptPlay.setPlayKey(scriptPlayObj.getString("play_key"));
                    scriptPlay.setPlayDisplayData(scriptPlayObj.getString("play_display_data"));
                    playDirNames.put(scriptPlay.getPlayId(), scriptPlayObj.optString("path"));
                    PlayDataBundle bundle = new PlayDataBundle();
                    bundle.playData = scriptPlay;
                    bundle.userPlayData = null;
                    bundle.playMeta = null;
                    // playItems is the same instance handed to the adapter in initContent, so it
                    // is filled in place before notifyDataSetChanged.
                    playItems.add(bundle);
                }
                playListAdapter.notifyDataSetChanged();
            }
        }catch (JSONException e){
            e.printStackTrace();
            // Refreshes after a failure so the RecyclerView matches the partly rebuilt list.
            playListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * DebugPageActivity receives the entry's root URL and directory name as the base_url and
     * dir_name extras.
     */
    private void openPageActivity(final String rootUrl, String dirName){
        Intent intent = new Intent(DebugActivityPlayRoom.this, DebugPageActivity.class);
        intent.putExtra("base_url", rootUrl);
        intent.putExtra("dir_name", dirName);
        startActivity(intent);
    }

    public static void saveDateTag(String date){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(DATE_TAG_KEY, date);
        // commit writes synchronously on the calling thread, here the UI thread, and its boolean
        // result is ignored.
        editor.commit();
    }

    public static void saveLocalHost(String host){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(LOCAL_HOST_KEY, host);
        editor.commit();
    }
    /**
     * fetch json content from url.
     * @param url   请求的URL地址
     * @return 获取到的内容，失败时返回 null
     */
    private String fetchUrlContent(String url){
        // Returns the body only for HTTP 200; any other status, an IOException or a
        // URISyntaxException yields null. readLine drops line breaks, so a multi-line body comes
        // back joined into one line, which JSON parsing tolerates. It blocks up to two seconds to
        // connect and five seconds per read, so it runs inside PlayListFetchTask off the UI
        // thread.
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = HttpDnsHelper.openHttpConnection(url);
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                InputStreamReader in = new InputStreamReader(is);
                BufferedReader buffer = new BufferedReader(in);
                String line = null;
                StringBuilder sb = new StringBuilder();
                while ((line = buffer.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                buffer.close();
                String result = sb.toString();
                return result;
            }
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return of the body.
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Binds views and shows the controls of the current mode: date label, day buttons and
     * RecyclerView in release mode, host label and ListView otherwise. Click listeners are
     * attached in both modes.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(TITLE_TEXT);
        }
        View shadowView = findViewById(R.id.toolbar_shadow);
        shadowView.setVisibility(View.GONE);
        // The shadow view is shown only below Lollipop; the GONE set just above is overwritten
        // either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadowView.setVisibility(View.VISIBLE);
        }else {
            shadowView.setVisibility(View.GONE);
        }

        labelView = (TextView) findViewById(R.id.labelTextView);
        urlInput = (EditText) findViewById(R.id.materialFileUrl);
        getListButton = (Button) findViewById(R.id.getList);
        lastDayButton = (Button) findViewById(R.id.lastDayButton);
        nextDayButton = (Button) findViewById(R.id. nextDayButton);
        listView = (ListView) findViewById(R.id.listView);
        releaseRecyclerView = (RecyclerView) findViewById(R.id.releaseDebugRecyclerView);

        if(releaseVersion){
            lastDayButton.setVisibility(View.VISIBLE);
            nextDayButton.setVisibility(View.VISIBLE);
            labelView.setText("日期：(格式: 20181109)");
            listView.setVisibility(View.GONE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            releaseRecyclerView.setLayoutManager(layoutManager);
            releaseRecyclerView.setVisibility(View.VISIBLE);
        }else{
            labelView.setText("服务器地址：");
            listView.setVisibility(View.VISIBLE);
            releaseRecyclerView.setVisibility(View.GONE);
            lastDayButton.setVisibility(View.GONE);
            nextDayButton.setVisibility(View.GONE);
        }
        getListButton.setOnClickListener(this);
        lastDayButton.setOnClickListener(this);
        nextDayButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * Creates only the current mode's lists and adapter, leaving the other mode's fields null,
     * then fills the field from the saved value or a default and requests the list at once.
     * playItems is handed to the adapter here and must stay the same instance, since
     * parseReleasePlayList fills it in place.
     */
    private void initContent(){
        if(releaseVersion){
            String defDate = TextUtils.isEmpty(getSavedDateTag()) ? new SimpleDateFormat("yyyyMMdd").format(new Date()) : getSavedDateTag();
            urlInput.setText(defDate);
            playDirNames = new TreeMap<>();
            playItems = new ArrayList<>();
            playListAdapter = new PlayListAdapter(this);
            playListAdapter.setItemClickListener(this);
            playListAdapter.setData(playItems);
            releaseRecyclerView.setAdapter(playListAdapter);
        }else{
            String host = TextUtils.isEmpty(getSavedLocalHost()) ? DEFAULT_HOST : getSavedLocalHost();
            urlInput.setText(host);
            playUrls = new ArrayList<>();
            playNames = new ArrayList<>();
            playNameAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, playNames);
            listView.setAdapter(playNameAdapter);
        }
        requestPlayList();
    }

    /**
     * Relies on Calendar's default lenient mode, so subtracting from day 1 rolls back into the
     * previous month: 20181101 becomes 20181031. Text that does not parse as yyyyMMdd is returned
     * unchanged.
     */
    public String getPreviousDay(String today) {
        String yesterday = "";

        try{
            Date date = new SimpleDateFormat("yyyyMMdd").parse(today);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 1);
            yesterday = new SimpleDateFormat("yyyyMMdd").format(c.getTime());
        }catch (ParseException e){
            e.printStackTrace();
            return today;
        }
        return yesterday;
    }

    /**
     * Same rollover in the other direction: 20181130 becomes 20181201 and 20181231 becomes
     * 20190101.
     */
    public String getNextDay(String today) {
        String nextday = "";

        try{
            Date date = new SimpleDateFormat("yyyyMMdd").parse(today);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);
            nextday = new SimpleDateFormat("yyyyMMdd").format(c.getTime());
        }catch (ParseException e){
            e.printStackTrace();
            return today;
        }
        return nextday;
    }

    /**
     * Combines the code and message with AppUtil.buildErrorMessage and shows the result in a
     * message dialog.
     */
    public void showError(int errorCode, String error) {
        AppHelper.showMessageDialog("出错", AppUtil.buildErrorMessage(errorCode, error), false, DebugActivityPlayRoom.this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
        if (position >= 0 && position < playUrls.size()) {
            final String rootUrl = playUrls.get(position);
            String dirName = playNames.get(position);
            String jsonConfigUrl = String.format("%s/json.txt", rootUrl);
            AppUtil.clearCache();
            new DownloadDataTask(rootUrl, jsonConfigUrl, dirName).execute();
        }
    }

    /**
     * Downloads one file into the cache path PlayPresenter derives from its URL, with a
     * non-cancelable progress dialog while it runs.
     */
    public class DownloadDataTask extends AsyncTask<String, String, Boolean> {
        private int retryCount = 3;
        private String dataUrl;
        private String rootUrl;
        private String dirName;

        private ProgressDialog progressDialog;

        public DownloadDataTask(String rootUrl, String data_url, String dirName) {
            this.rootUrl = rootUrl;
            this.dataUrl = data_url;
            this.dirName = dirName;

            progressDialog = new ProgressDialog(DebugActivityPlayRoom.this);
            progressDialog.setMessage("获取数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            boolean succ = false;
            // Up to three attempts; the loop ends early on success or when ErrorMessages reports
            // either of the two codes tested below after an attempt. The cache path is recomputed
            // each pass from the same URL.
            while (!succ && retryCount > 0) {
                String cachePath = PlayPresenter.getCachePath(dataUrl);
                succ = FileTransfer.downloadFile(dataUrl, cachePath);
                // 404 或请求已取消时不再重试
                if (ErrorMessages.getErrorCode() == 404 ||
                        ErrorMessages.getErrorCode() == 23) {
                    break;
                }
                retryCount--;
            }
            return succ;
        }
        /**
         * 下载完成后回调函数 如果下载成功打开调试页面，否则显示错误信息
         */
        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            AppUtil.dismissDialogSafely(progressDialog);
            // On failure the error shown is whatever ErrorMessages holds after the last attempt.
            if (succ) {
                openPageActivity(rootUrl, dirName);
            } else {
                String errorMessage = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                showError(errCode, errorMessage);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown only when the tracked current activity is this screen;
            // onPreExecute runs on the thread that called execute.
            if (progressDialog != null && (CiDaoApplication.getCurrentActivity() instanceof DebugActivityPlayRoom)) {
                progressDialog.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getList: {
                requestPlayList();
                break;
            }
            case R.id.lastDayButton:{
                // 更改日期，通知调试界面更改
                String startDate = urlInput.getText().toString();
                // An empty field starts from today; an unparseable field comes back unchanged from
                // getPreviousDay, so the same text is requested again.
                startDate = TextUtils.isEmpty(startDate) ? new SimpleDateFormat("yyyyMMdd").format(new Date()) : startDate;
                String nextDate = getPreviousDay(startDate);
                urlInput.setText(nextDate);
                requestPlayList();
                break;
            }
            case R.id.nextDayButton:{
                // 更改日期，通知调试界面更改
                String startDate = urlInput.getText().toString();
                startDate = TextUtils.isEmpty(startDate) ? new SimpleDateFormat("yyyyMMdd").format(new Date()) : startDate;
                // Same handling as the previous-day case, stepping one day forward.
                String nextDate = getNextDay(startDate);
                urlInput.setText(nextDate);
                requestPlayList();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity_play_room);
        // Must be read before initViews and initContent, which both branch on it.
        releaseVersion = getIntent().getBooleanExtra("release_version", false);
        this.initViews();
        // Registered before initContent so the first fetch's progress dialog passes the
        // current-activity check in onPreExecute.
        CiDaoApplication.setTopActivity(this);
        this.initContent();
    }


    /**
     * 获取播放列表数据
     */
    public class PlayListFetchTask extends AsyncTask<String, String, Boolean> {
        private String url;   // 获取播放列表的URL地址
        private String jsonResult; // 返回的json播放列表
        private int retryCount = 3;
        private ProgressDialog progressDialog;

        public PlayListFetchTask(String url) {
            this.url = url;
            progressDialog = new ProgressDialog(DebugActivityPlayRoom.this);
            progressDialog.setMessage("获取数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(final String ... args) {
            // Up to three attempts with no delay between them; a null or empty body counts as a
            // failure. The body is kept in jsonResult for onPostExecute, which runs on the UI
            // thread.
            while(retryCount > 0) {
                String jsonString = fetchUrlContent(url);
                if(!TextUtils.isEmpty(jsonString)){
                    jsonResult = jsonString;
                    AppUtil.logDebug("====getPlayList.php JSON: " + jsonResult);
                    return true;
                }else{
                    retryCount--;
                }
            }
            return false;
        }

        /**
         * 获取完成后回调函数 如果获取成功解析播放列表，否则显示错误信息
         */
        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            AppUtil.dismissDialogSafely(progressDialog);
            // The parser is chosen by mode; parse errors are handled inside each parser and never
            // reach the error dialog.
            if (succ && !TextUtils.isEmpty(jsonResult)) {
                if(releaseVersion){
                    parseReleasePlayList(jsonResult);
                }else{
                    parseBasicPlayList(jsonResult);
                }
            } else {
                String errorMessage = ErrorMessages.getLocalizedError();
                int errCode = ErrorMessages.getErrorCode();
                showError(errCode, errorMessage);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && (CiDaoApplication.getCurrentActivity() instanceof DebugActivityPlayRoom)) {
                progressDialog.show();
            }
        }
    }

    @Override
    public void onItemClick2(View view, int position) {
        // Called by PlayListAdapter for release items. The tapped PlayData is given a fixed drama
        // base URL before its JSON URL is read, and that JSON is downloaded after clearing the
        // cache.
        if(position >= 0 && position < playItems.size()){
            final PlayData playData = playItems.get(position).playData;
            playData.setDramaBaseUrl("http://data.example/zzplay/zzplay-drama");
            AppUtil.clearCache();
            PlayPresenter.downloadFile(DebugActivityPlayRoom.this, playData.getJsonUrl(), new PlayPresenter.ResultCallback(){

                @Override
                public void onResult(boolean succ) {
                    if(succ){
                        // The page URL is base/play_id/play_key, e.g. id 42 and key k give
                        // base/42/k; the PlayData itself is passed too, along with the path stored
                        // for its id in playDirNames.
                        String dramaUrl = String.format("%s/%d/%s", playData.getDramaBaseUrl(), playData.getPlayId(), playData.getPlayKey());
                        Intent intent = new Intent(DebugActivityPlayRoom.this, DebugPageActivity.class);
                        intent.putExtra("base_url", dramaUrl);
                        intent.putExtra("check_display_content",false);
                        intent.putExtra("auto_enter",true);
                        intent.putExtra("play_data", playData);
                        intent.putExtra("dir_name", playDirNames.get(playData.getPlayId()));
                        startActivity(intent);
                    }else{
                        AppUtil.showToast("素材获取失败");
                    }
                }
            });

        }
    }

    /**
     * 点击菜单返回图标时，返回上一页
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The toolbar's up arrow acts like the back key.
                this.onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers this screen when it returns to the front, e.g. after DebugPageActivity
        // closes, so later fetches show their progress dialog.
        CiDaoApplication.setTopActivity(this);
    }
}
