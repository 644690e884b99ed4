/*
 * Sends URL-encoded form POSTs, computes lowercase hex MD5 and SHA-1 digests of files, and passes
 * signed-URL file transfers on to FileTransfer. Both POST methods build the body from the
 * parameter map, open a connection through HttpDnsHelper, send the optional cookie, write the
 * body, capture Set-Cookie when no cookie was supplied, and join the response lines. An
 * IOException causes a two-second pause and another attempt, up to six attempts in all. The cookie
 * travels in cookie[0], so callers must pass an array of at least one element and read any
 * captured value back from it. postToServer also switches between two configured addresses and
 * records which kind succeeded.
 */
package app.network;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.HttpDnsHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 网络工具：POST 表单请求、文件传输、MD5/SHA1 校验计算。
 */
public class NetworkUtil {

    /**
     * Each byte becomes exactly two hex digits. Adding 0x100 to the unsigned value forces a
     * three-digit base-16 string, and its leading 1 is then dropped: 0x0A gives 266, "10a", "0a",
     * and -1 gives 511, "1ff", "ff".
     */
    private static String toHexString(byte[] bytes){
        StringBuilder builder = new StringBuilder();

        for(byte b:bytes){
            String strHex = Integer.toString((b & 0xFF)+0x100,16).substring(1);
            builder.append(strHex);
        }

        return builder.toString().toLowerCase();
    }

    /**
     * Reads the file in 1024-byte chunks so it is never loaded whole. Any failure, such as a
     * missing file, yields null, and the stream is closed on every path with close errors ignored.
     */
    private static String computeMd5(String filePath){
        String strOut;
        InputStream inputStream = null;
        try {
            byte[] buffer = new byte[1024];
            int nRet = 0;
            inputStream = new FileInputStream(filePath);
            MessageDigest digester = MessageDigest.getInstance("MD5");

            while(nRet != -1){
                nRet = inputStream.read(buffer);
                if(nRet > 0){
                    digester.update(buffer, 0, nRet);
                }
            }

            byte[] digest = digester.digest();
            strOut = toHexString(digest);
        }
        catch(Exception e){
            strOut = null;
        }
        finally {
            if(inputStream!=null){
                try{
                    inputStream.close();
                }
                catch(Exception e){}
            }
        }

        return strOut;
    }

    /**
     * Uses the same chunked reading and null-on-failure rule as computeMd5, but with SHA-1, giving
     * 40 hex characters instead of 32.
     */
    private static String computeSha1(String filePath){
        String strOut;
        InputStream inputStream = null;
        try {
            byte[] buffer = new byte[1024];
            int nRet = 0;
            inputStream = new FileInputStream(filePath);
            MessageDigest digester = MessageDigest.getInstance("SHA-1");

            while(nRet != -1){
                nRet = inputStream.read(buffer);
                if(nRet > 0){
                    digester.update(buffer, 0, nRet);
                }
            }

            byte[] digest = digester.digest();
            strOut = toHexString(digest);
        }
        catch(Exception e){
            strOut = null;
        }
        finally {
            if(inputStream!=null){
                try{
                    inputStream.close();
                }
                catch(Exception e){}
            }
        }

        return strOut;
    }

    /**
     * 计算文件 MD5（小写十六进制，失败返回 null）。
     * @param filePath 文件绝对路径
     */
    public static String fileMd5(String filePath){
        return computeMd5(filePath);
    }

    /**
     * 计算文件 SHA-1（小写十六进制，失败返回 null）。
     * @param filePath 文件绝对路径
     */
    public static String fileSha1(String filePath){
        return computeSha1(filePath);
    }

    /**
     * POST 表单请求，IO 失败时间隔 2 秒重试（最多 6 次）。
     * @param params 表单字段 Map
     * @param cookie Cookie 数组（传入传出）
     * @param site 目标 URL
     * @return 响应字符串（失败返回 null）
     */
    public static String postWithRetry(Map<String, String> params, String[] cookie, String site){
        InputStream inputStream=null;
        OutputStream outputStream=null;
        HttpURLConnection conn=null;
        String resp=null;
        // fetchCount counts finished attempts. The loop condition pre-increments it, so attempts
        // run with counts 0 to 5, which is six attempts and at most five two-second sleeps.
        int fetchCount=0;
        boolean retry=false;

        do{
            outputStream=null;
            inputStream=null;
            conn=null;
            if (retry){
                retry=false;
                try{
                    // Only reached on a retry, so the first attempt is sent at once. An interrupt
                    // abandons the request and returns null.
                    Thread.sleep(2000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                    return null;
                }
            }

            try {
                StringBuilder builder = new StringBuilder();
                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // Keys are written as they are, while values are URL-encoded as UTF-8: {q:
                        // "a b"} gives "q=a+b", and the trailing '&' is removed afterwards. Null
                        // or empty params give an empty body with Content-Length 0.
                        builder.append(entry.getKey()).append('=')
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                                .append('&');
                    }
                    builder.deleteCharAt(builder.length() - 1);
                }
                byte[] httpBody = builder.toString().getBytes();

                //打开连接
                conn = HttpDnsHelper.openHttpConnection(site);
                //设置时间以及连接方式
                conn.setConnectTimeout(2000); //设置连接超时为2秒
                conn.setReadTimeout(5000); //读取超时为5秒
                conn.setRequestMethod("POST"); //设置请求方式为POST
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(httpBody.length));
                //检查Cookie是否存在
                if(cookie[0]!=null) {
                    conn.setRequestProperty("Cookie", cookie[0]);
                }
                //检查是否取消
                if(FileTransfer.isCancelled()){
                    // Returning here still runs the finally block, which disconnects the
                    // connection just opened.
                    return null;
                }
                //获取输出流
                outputStream = conn.getOutputStream();
                //写入请求
                outputStream.write(httpBody);

                // Set-Cookie is captured only when the caller had no cookie. The header name match
                // is case-sensitive, and the name=value part of each value is joined with "; ".
                if(cookie[0]==null) {
                    // Only an exact "Set-Cookie" key matches. If the response has none, cookie[0]
                    // stays null and the next call will look again.
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    Set<String> headerFieldsSet = headerFields.keySet();
                    for (String k : headerFieldsSet) {
                        if (k != null && k.equals("Set-Cookie")) {
                            List<String> v = headerFields.get(k);
                            StringBuilder sb = new StringBuilder();
                            for (String v1 : v) {
                                if (sb.length() > 0) sb.append("; ");
                                int semi = v1.indexOf(';');
                                sb.append(semi >= 0 ? v1.substring(0, semi) : v1);
                            }
                            cookie[0] = sb.toString();
                        }
                    }
                }
                //解析返回来的数据
                inputStream = conn.getInputStream();
                // readLine strips line terminators, so a body "a\nb" comes back as "ab".
                InputStreamReader isreader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(isreader);
                String line;
                resp = "";
                while((line = bufferedReader.readLine())!=null){
                    resp+=line;
                }
                bufferedReader.close();
                return resp;
            }catch(UnsupportedEncodingException | MalformedURLException | ProtocolException | URISyntaxException e){
                e.printStackTrace();
                return null;
            }catch(IOException e){
                NetLog.debug(e.getLocalizedMessage());
                e.printStackTrace();
                // Only IOException sets retry. The finally block closes this attempt's streams and
                // connection before the loop decides whether to try again.
                retry=true;
            }finally {
                try{
                    if (outputStream != null) outputStream.close();
                    if (inputStream != null) inputStream.close();
                }catch(IOException e){
                }
                if (conn != null) conn.disconnect();
            }
        }while(retry&&++fetchCount<6);

        // Reached only after all six attempts failed with IOException.
        return null;
    }

    /**
     * POST 表单请求，在主站与备用地址之间切换，IO 失败时间隔 2 秒重试（最多 6 次）。
     * @param params 表单字段 Map
     * @param cookie Cookie 数组（传入传出）
     * @return 响应字符串（失败返回 null）
     */
    public static String postToServer(Map<String, String> params, String[] cookie) {
        InputStream inputStream=null;
        OutputStream outputStream=null;
        HttpURLConnection conn=null;
        String resp=null;
        int fetchCount=0;
        String usingURL;
        boolean retry=false;
        do{
            outputStream=null;
            inputStream=null;
            conn=null;
            if (retry){
                retry=false;
                try{
                    Thread.sleep(2000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                    return null;
                }
            }
            try {
                StringBuilder builder = new StringBuilder();
                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        builder.append(entry.getKey()).append('=')
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                                .append('&');
                    }
                    builder.deleteCharAt(builder.length() - 1);
                }
                byte[] httpBody = builder.toString().getBytes();

                //使用默认Zzplay url地址
                if (fetchCount == 0 || fetchCount == 2) {
                    // Attempts 0 and 2 use getZzplayUrl(true), and attempts 1, 3, 4 and 5 use
                    // getZzplayUrl(false). Both addresses are tried early, and the last three
                    // attempts stay on the second one.
                    usingURL = AppPreferences.getZzplayUrl(true);
                } else { //使用备用URL地址
                    usingURL = AppPreferences.getZzplayUrl(false);
                }

                conn = HttpDnsHelper.openHttpConnection(usingURL);
                //设置时间以及连接方式
                conn.setConnectTimeout(2000); //设置连接超时为2秒
                conn.setReadTimeout(5000); //读取超时为5秒
                conn.setRequestMethod("POST"); //设置请求方式为POST
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(httpBody.length));
                //检查Cookie是否存在
                if(cookie[0]!=null) {
                    conn.setRequestProperty("Cookie", cookie[0]);
                }
                //检查是否取消
                if(FileTransfer.isCancelled()){
                    return null;
                }
                //获取输出流
                outputStream = conn.getOutputStream();
                //写入请求
                outputStream.write(httpBody);

                // Same capture as in postWithRetry, with an extra cancellation check before the
                // headers are read. For example, values "sid=1; Path=/" and "lang=en" give "sid=1;
                // lang=en".
                if(cookie[0]==null) {
                    if(FileTransfer.isCancelled()){
                        return null;
                    }
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    Set<String> headerFieldsSet = headerFields.keySet();
                    for (String k : headerFieldsSet) {
                        if (k != null && k.equals("Set-Cookie")) {
                            List<String> v = headerFields.get(k);
                            StringBuilder sb = new StringBuilder();
                            for (String v1 : v) {
                                if (sb.length() > 0) sb.append("; ");
                                int semi = v1.indexOf(';');
                                sb.append(semi >= 0 ? v1.substring(0, semi) : v1);
                            }
                            cookie[0] = sb.toString();
                        }
                    }
                }
                //解析返回来的数据－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
                inputStream = conn.getInputStream();
                InputStreamReader isreader = new InputStreamReader(inputStream);

                BufferedReader bufferedReader = new BufferedReader(isreader);
                String line;
                resp = "";
                while((line = bufferedReader.readLine())!=null){
                    // Cancellation is checked between lines, so a long response can be abandoned
                    // part way and whatever was read is discarded.
                    if(FileTransfer.isCancelled()){
                        return null;
                    }
                    resp+=line;
                }
                bufferedReader.close();

                //记录当前使用的地址类型
                AppPreferences.setLastSyncHostType(usingURL.equals("http://203.0.113.10/app/") ? 1 : 2);

                // Before returning, the host type is stored as 1 when usingURL equals the fixed
                // address literal and as 2 otherwise, so only a successful attempt updates it.
                return resp;
            }catch(UnsupportedEncodingException | MalformedURLException | ProtocolException | URISyntaxException e){
                e.printStackTrace();
                return null;
            }catch(IOException e){
                NetLog.debug(e.getLocalizedMessage());
                e.printStackTrace();
                retry = true;
            }
            finally {
                try{
                    if (outputStream != null) outputStream.close();
                    if (inputStream != null) inputStream.close();
                }catch(IOException e){
                }
                if (conn != null) conn.disconnect();
            }
            // Logged after each attempt that did not return, showing the count before the loop
            // condition increments it.
            AppUtil.logDebug(String.format("Retry %d", fetchCount));
        }while(retry&&++fetchCount<6);

        return null;
    }

    /**
     * 通过签名地址传输文件。
     * @param url 签名 URL
     * @param file 本地文件路径
     */
    public static boolean uploadSigned(String url, String file){
        // The result comes directly from FileTransfer.uploadFile; downloadSigned likewise returns
        // FileTransfer.downloadFile unchanged.
        return FileTransfer.uploadFile(url, file);
    }

    /**
     * 通过签名地址传输文件。
     * @param url 签名 URL
     * @param file 本地文件路径
     */
    public static boolean downloadSigned(String url, String file) {
        return FileTransfer.downloadFile(url, file);
    }


}
