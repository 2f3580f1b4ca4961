/*
 * Performs blocking HTTP transfers: loadData streams a URL into a byte array, sendReq sends a GET
 * or form-encoded POST and returns the body as text, and uploadFile does the same with a multipart
 * POST carrying files and string fields. sendReq and uploadFile share the static cookieStores map,
 * keyed by the host part of the URL. sendReq saves a client's cookie store after a 200 reply that
 * holds cookies, and both methods reuse a saved store on later requests to the same host. Both add
 * the same platform and app-version headers, return null on non-200 replies and shut the client's
 * connections down on every exit.
 */
package cn.o.android.io;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * HTTP网络请求管理类
 */
public class NetworkManager
{
    /**
     * 保存http请求的Cookie，key:ip地址或域名，value:CookieStore对象
     */
    private static HashMap<String, CookieStore> cookieStores = new HashMap<String, CookieStore>();
    
    /**
     * 加载指定URL的数据
     * @param url 指定的url
     * @return 字节数组数据
     * @throws IOException 连接异常
     */
    public static byte[] loadData(String url) throws IOException
    {
        InputStream inputStream = null;
        BufferedInputStream bufferedInput = null;
        ByteArrayOutputStream byteOut = null;
        
        // Opening happens outside the try, so a malformed URL or a failed connection throws
        // IOException to the caller before any stream exists to close.
        URL source = new URL(url);
        inputStream = source.openStream();
        bufferedInput = new BufferedInputStream(inputStream);
        byteOut = new ByteArrayOutputStream();
        int len = 0;
        // Reads in 1024-byte chunks. read returns -1 only at end of stream, and each write copies
        // just len bytes because the last chunk is usually short.
        byte[] buffer = new byte[1024];
        try
        {
            while ((len = bufferedInput.read(buffer)) != -1)
            {
                byteOut.write(buffer, 0, len);
            }
        }
        finally
        {
            // Closed on a read error too.
            bufferedInput.close();
        }
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns everything
        // written. An empty response yields a zero-length array.
        byteOut.flush();
        byteOut.close();
        return byteOut.toByteArray();
    }
    
    /**
     * 根据指定的URL发送GET或POST请求，返回http响应内容，不上传文件
     * @param url 请求url
     * @param isPost 是否是POST请求
     * @param postData POST请求提交的参数
     * @param context 上下文环境
     * @return 响应内容
     * @throws OutOfMemoryError OutOfMemoryError
     */
    public static String sendReq(String url, boolean isPost, List<NameValuePair> postData, Context context) throws OutOfMemoryError
    {
        // A null URL returns null before any client is built.
        if (url == null)
        {
            return null;
        }
        HttpParams params = new BasicHttpParams();
        // Waits up to 20 s to connect and up to 60 s between reads of the response.
        HttpConnectionParams.setSoTimeout(params, 60 * 1000);
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        DefaultHttpClient client = new DefaultHttpClient(params);
        
        // Spaces and line feeds are percent-encoded because HttpGet and HttpPost parse the string
        // as a java.net.URI, which rejects those characters.
        url = url.replace(" ", "%20");
        url = url.replace("\n", "%0a");
        
        try
        {
            // 以URL的IP作为key放入Map
            String domain = url.substring(7, url.indexOf("/", 7));
            // 如果当前地址已有cookie，放到请求中
            if (cookieStores.containsKey(domain))
            {
                // The saved store object itself is installed, so cookies set by this reply are
                // added to it and seen by the next request to that host.
                client.setCookieStore(cookieStores.get(domain));
            }
            
            // Sent as the VERSION header. It stays empty when no context is given or the package
            // lookup fails.
            String version = "";
            if (context != null)
            {
                try
                {
                    version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
            
            HttpResponse res;
            
            if (isPost)
            {
                HttpPost httpPost = new HttpPost(url);
                // A POST with null postData is sent with no body.
                if (postData != null)
                {
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, HTTP.UTF_8);
                    httpPost.setEntity(entity);
                }
                httpPost.addHeader("OCNPlatform", "androidMap");
                httpPost.addHeader("VERSION", version);
                res = client.execute(httpPost);
            }
            else
            {
                HttpGet httpGet = new HttpGet(url);
                httpGet.addHeader("OCNPlatform", "androidMap");
                httpGet.addHeader("VERSION", version);
                res = client.execute(httpGet);
            }
            // Any status other than 200, including other 2xx codes, yields null and leaves
            // cookieStores untouched.
            int statusCode = res.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == statusCode)
            {
                CookieStore cookieStore = client.getCookieStore();
                List<Cookie> cookies = cookieStore.getCookies();
                // A store is recorded only when it holds cookies, so a host that never sets one
                // gets no entry.
                if (cookies.size() > 0)
                {
                    cookieStores.put(domain, cookieStore);
                }
                
                InputStream is = res.getEntity().getContent();
                StringBuilder sb = new StringBuilder();
                // readLine splits on \n, \r or \r\n and drops the terminator. Each line is
                // re-appended with \n, so line endings in the result come out as \n.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, HTTP.UTF_8), 512 * 1024);
                String line = null;
                while ((line = bufferedReader.readLine()) != null)
                {
                    sb.append(line + "\n");
                }
                bufferedReader.close();
                String content = sb.toString();
                if (content == null)
                {
                    return null;
                }
                // Removes the single \n added after the last line. A body "a\r\nb" becomes
                // "a\nb\n" and is returned as "a\nb". An empty body stays "".
                if (content.endsWith("\n"))
                {
                    return content.substring(0, content.length() - "\n".length());
                }
                return content;
            }
            else
            {
                return null;
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            // Requests a collection once the response buffers are unreachable, and reports the
            // failure as null instead of letting the error escape.
            System.gc();
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Closes the connection this client opened.
            client.getConnectionManager().shutdown();
        }
    }
    
    /**
     * 根据指定的URL发送GET或POST请求，返回http响应内容
     * @param url 请求url
     * @param isPost 是否是POST请求
     * @param postData POST请求提交的参数
     * @param fileData 要上传的二进制文件
     * @param context 上下文环境
     * @return 响应内容
     * @throws OutOfMemoryError OutOfMemoryError
     */
    public static String uploadFile(String url, boolean isPost, List<NameValuePair> postData, List<NameValuePair> fileData, Context context)
            throws OutOfMemoryError
    {
        
        // Follows sendReq's steps with four differences: the socket timeout is 300 s, the POST
        // body is multipart, cookies are only read from cookieStores and never saved, and two
        // failures return marker strings instead of null.
        if (url == null)
        {
            return null;
        }
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, 300 * 1000);
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        DefaultHttpClient client = new DefaultHttpClient(params);
        
        // Same escaping as sendReq. Here the domain is cut before the try, so a URL with no '/'
        // after index 7 throws StringIndexOutOfBoundsException to the caller instead of returning
        // null.
        url = url.replace(" ", "%20");
        url = url.replace("\n", "%0a");
        
        // 以URL的IP作为key放入Map
        String domain = url.substring(7, url.indexOf("/", 7));
        // 如果当前地址已有cookie，放到请求中
        if (cookieStores.containsKey(domain))
        {
            client.setCookieStore(cookieStores.get(domain));
        }
        
        String version = "";
        if (context != null)
        {
            try
            {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        
        try
        {
            HttpResponse res;
            
            if (isPost)
            {
                HttpPost httpPost = new HttpPost(url);
                // BROWSER_COMPATIBLE mode writes part headers as a browser form upload does. File
                // parts are added before the string fields.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                if (fileData != null)
                {
                    for (int index = 0; index < fileData.size(); index++)
                    {
                        // Each fileData value is a file path and its name is the form field name.
                        // The file's contents are read when execute writes the body.
                        entity.addPart(fileData.get(index).getName(), new FileBody(new File(fileData.get(index).getValue())));
                    }
                }
                if (postData != null)
                {
                    for (int index = 0; index < postData.size(); index++)
                    {
                        // String fields are sent as UTF-8 text parts.
                        entity.addPart(postData.get(index).getName(), new StringBody(postData.get(index).getValue(), Charset.forName(HTTP.UTF_8)));
                    }
                }
                httpPost.setEntity(entity);
                httpPost.addHeader("OCNPlatform", "androidMap");
                httpPost.addHeader("VERSION", version);
                res = client.execute(httpPost);
            }
            else
            {
                HttpGet httpGet = new HttpGet(url);
                httpGet.addHeader("OCNPlatform", "androidMap");
                httpGet.addHeader("VERSION", version);
                res = client.execute(httpGet);
            }
            int statusCode = res.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == statusCode)
            {
                InputStream is = res.getEntity().getContent();
                StringBuilder sb = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, HTTP.UTF_8), 512 * 1024);
                String line = null;
                while ((line = bufferedReader.readLine()) != null)
                {
                    sb.append(line + "\n");
                }
                bufferedReader.close();
                String content = sb.toString();
                if (content == null)
                {
                    return null;
                }
                if (content.endsWith("\n"))
                {
                    return content.substring(0, content.length() - "\n".length());
                }
                return content;
            }
            else
            {
                return null;
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (SocketTimeoutException e)
        {
            e.printStackTrace();
            // A SocketTimeoutException returns the marker string socketTimeoutError, so callers
            // can tell it apart from a null failure. Other IOExceptions fall to the generic catch
            // and give null.
            return "socketTimeoutError";
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            System.gc();
            // Returns the marker string OutOfMemoryError after requesting a collection.
            return "OutOfMemoryError";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Runs after every return above, so each call's client releases its connections.
            client.getConnectionManager().shutdown();
        }
    }
}
