/*
 * Groups HTTP and network helpers: finding the client address of a servlet request from forwarding
 * headers, fetching pages by GET or POST through one of two shared commons-httpclient clients, and
 * looking up an area for an IP. The direct client and the proxy client each own a multi-threaded
 * connection manager, configured once in the first static block. The proxy settings written by the
 * instance setters are static and are copied onto the proxy client's host configuration on every
 * proxied call. getRemoteAddr and getIp both start from forwardedFor, which honours forwarding
 * headers only when the peer is local. A second static block records a site-local address of this
 * host.
 */
package cn.melneria.common.util;

import cn.melneria.adc.frontend.message.AdClientMessage;
import cn.melneria.common.exception.ForbidAccessException;
import cn.melneria.whoisfront.publisher.IpService;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.http.client.methods.HttpPost;
import org.gelivable.web.EnvUtils;

public final class NetworkUtils {
    /**
     * Prefixes compared with startsWith by isLocalIp: the 192.168 and 10 private ranges and the
     * 172 prefixes from 16 to 31.
     */
    public static String[] LOCAL_IPS = { "192.168.", "10.", "172.16", "172.17", "172.18", "172.19", "172.20", "172.21", "172.22", "172.23", "172.24", "172.25", "172.26", "172.27", "172.28", "172.29", "172.30", "172.31" };
    /**
     * Fallback charset used by readHtml4Post when the caller passes none and the Content-Type
     * header names none.
     */
    public static String DEFAULT_ENCODING = "GBK";
    public static int TIME_OUT = 5 * 1000;
    /**
     * Used as the retry count of DefaultHttpMethodRetryHandler for both clients, with retrying of
     * requests that were already sent turned off.
     */
    public static int RETRY_HANDLER_LIMIT = 1;

    /**
     * Static fields written by the instance setters; while host or port is null, proxied calls use
     * a built-in default host and port 1080.
     */
    private static String proxyHost = null;
    private static String proxyPort = null;
    private static String proxyAccount = null;
    private static String proxyPassword = null;
    
    private static final MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
    private static final MultiThreadedHttpConnectionManager proxyConnectionManager = new MultiThreadedHttpConnectionManager();
    private static final HttpClient httpClient= new HttpClient(connectionManager);
    private static final HttpClient proxyhttpClient= new HttpClient(proxyConnectionManager);
    
    /**
     * Default for the connect and socket timeouts of both clients, and the read timeout of the
     * readHtml overloads that take none.
     */
    public static final int DEF_TIMEOUT = 10 * 1000;
    
    static {
    	// The direct client allows 64 connections per host and 1024 in total; the proxy client
    	// below only sets a total of 32 and keeps the library's per-host default.
    	httpClient.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(64);
    	httpClient.getHttpConnectionManager().getParams().setMaxTotalConnections(1024);
    	httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(DEF_TIMEOUT);
    	httpClient.getHttpConnectionManager().getParams().setSoTimeout(DEF_TIMEOUT);
    	httpClient.getHttpConnectionManager().getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(RETRY_HANDLER_LIMIT, false));

    	proxyhttpClient.getHttpConnectionManager().getParams().setMaxTotalConnections(32);
    	proxyhttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(DEF_TIMEOUT);
    	proxyhttpClient.getHttpConnectionManager().getParams().setSoTimeout(DEF_TIMEOUT);
    	proxyhttpClient.getHttpConnectionManager().getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(RETRY_HANDLER_LIMIT, false));
    }
    
    /**
     * These instance methods write static fields, so a value set through any instance applies to
     * every later proxied call in the process.
     */
    public void setProxyHost(String proxyHost) {
        NetworkUtils.proxyHost = proxyHost;
    }
    public void setProxyPort(String proxyPort) {
        NetworkUtils.proxyPort = proxyPort;
    }
    public void setProxyAccount(String proxyAccount) {
        NetworkUtils.proxyAccount = proxyAccount;
    }
    public void setProxyPassword(String proxyPassword) {
        NetworkUtils.proxyPassword = proxyPassword;
    }

    /**
     * 转发头只在直连方是本机或内网代理时可信：X-Forwarded-For，没有则X-Real-IP，否则直连地址
     */
    private static String forwardedFor(final HttpServletRequest request) {
        String peer = request.getRemoteAddr();
        String tmp = null;
        // A peer in a private range, a 127. loopback address or the IPv6 loopback is treated as a
        // proxy in front of this server; headers from any other peer are ignored and that peer's
        // own address is returned.
        if (isLocalIp(peer) || StringUtils.startsWith(peer, "127.") || "0:0:0:0:0:0:0:1".equals(peer)) {
            tmp = request.getHeader("X-Forwarded-For");
            if (StringUtils.isBlank(tmp)) {
                tmp = request.getHeader("X-Real-IP");
            }
        }
        // May return a comma-separated chain taken from the header; the peer address is returned
        // when both headers are blank or were not consulted.
        return StringUtils.isBlank(tmp) ? peer : tmp;
    }

    /**
     * Returns the last non-blank entry of the forwarded chain, trimmed, or null when nothing is
     * available; for example, a header value "a, b, " from a local proxy gives b.
     */
    public static final String getRemoteAddr(
            final HttpServletRequest request) {
        String ip = null;

        // 取代理追加的最后一段，客户端自填的前几段不算
        String tmpip = forwardedFor(request);
        if ("0:0:0:0:0:0:0:1".equals(tmpip)) {
            tmpip = "127.0.0.1";
        }
        if (StringUtils.isNotBlank(tmpip)) {
            final String[] ips = tmpip.split(",");
            if (ips != null && ips.length > 0) {
                
                for (int i = ips.length - 1; i >= 0; i--) {
                    String s = ips[i];
                    if (s == null || s.trim().length() == 0) {
                        continue;
                    }
                    ip = s.trim();
                    break;
                }
                // Reached only when every entry is blank, for example " , "; the untrimmed first
                // entry is then returned.
                if (ip == null){
                    ip = ips[0];
                }
                return ip;
            }
        }
        return ip;
    }
    
    /**
     * 获取客户端IP
     * @param request
     * @return
     */
    public static String getIp(HttpServletRequest request) {
        String ip = null;

        // 从右往左跳过内网代理
        String tmp = forwardedFor(request);
        if (StringUtils.isNotBlank(tmp)) {
            final String[] ips = tmp.split(",");
            if (ips != null && ips.length > 0) {
                for (int i = ips.length - 1; i >= 0; i--) {
                    String s = ips[i];
                    if (StringUtils.isBlank(s)) {
                        continue;
                    }
                    ip = s.trim();
                    // Internal hops are cleared and skipped, so for a chain "client,
                    // internal-proxy" this returns client, where getRemoteAddr would return the
                    // last entry.
                    if (isLocalIp(ip)) {
                        ip = null;
                        continue;
                    }
                    break;
                }
                // When every entry is blank or internal, the untrimmed first entry is returned, so
                // a chain made only of private addresses still yields a value.
                if (ip == null) {
                    ip = ips[0];
                }
                return ip;
            }
        }
        return ip;
    }
    
    /**
     * Returns false for null or blank input; otherwise it returns true as soon as the text starts
     * with any listed prefix.
     */
    public static boolean isLocalIp(String ip) {
        if (!StringUtils.isBlank(ip)) {
            for (String s : LOCAL_IPS) {
                if (ip.startsWith(s)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * The overloads fill in defaults: DEF_TIMEOUT, proxy on, no file to save, charset taken from
     * the response, no extra headers.
     */
    public final static String readHtml(String url) {
        return readHtml(url, DEF_TIMEOUT, true, null);
    }
    
    public final static String readHtml(String url, boolean useProxy) {
        return readHtml(url, DEF_TIMEOUT, useProxy, null);
    }

    public final static String readHtml(String url, int timeout) {
        return readHtml(url, timeout, true, null);
    }
    
    public final static String readHtml(String url, int timeout, boolean useProxy, String saveTo) {
    	return readHtml(url, timeout, useProxy, saveTo, null, null);
    }

    public final static String readHtml(String url, int timeout, boolean useProxy, String saveTo, String charset) {
        return readHtml(url, timeout, useProxy, saveTo, charset, null);
    }
    
    /**
     * Performs a GET and returns the decoded body, optionally also writing it to saveTo. It
     * returns null for any status other than 200 or 304 and after any IOException, which is
     * printed.
     */
    public final static String readHtml(String url, int timeout, boolean useProxy, String saveTo, String charset, Map<String, String> header) {
        // The thread carries the current time and at most the first 100 characters of the URL in
        // its name during the call; the outer finally restores the old name.
        String threadName = Thread.currentThread().getName();
        String name = "readHtml(" + DateUtils.getCurTimeStr() + "):" + (url.length() > 100 ? url.substring(0, 100) : url);
        Thread.currentThread().setName(name);

        GetMethod method = null;
        boolean upxy = useProxy;
        // Hosts starting with 192.168., 172. or 127.0.0. skip the proxy even when one is
        // requested; the other methods skip only 192.168. and 127.0.0.
        if (upxy && (url.startsWith("http://192.168.") || url.startsWith("http://172.")
        		|| url.startsWith("http://127.0.0."))) {
			upxy = false;
		}
       
        if (upxy) {
            // The proxy is set on the shared client on every call, so all concurrent proxied calls
            // use whatever values the setters last stored.
            proxyhttpClient.getHostConfiguration().setProxy(proxyHost == null ? "192.168.239.200" : proxyHost, proxyPort == null ? 1080 : Integer.parseInt(proxyPort));
            if (StringUtils.isNotBlank(proxyAccount)) {
                proxyhttpClient.getParams().setAuthenticationPreemptive(true);
                proxyhttpClient.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyAccount, proxyPassword));
            }
            
        }
        
        try {
            method = new GetMethod(url);
            // This per-method socket timeout, in milliseconds, replaces the manager's DEF_TIMEOUT
            // for this request only.
            method.getParams().setParameter("http.socket.timeout", timeout);
            method.setRequestHeader("Accept-Encoding", "gzip, deflate");
            if (header != null) {
				for (String key : header.keySet()) {
					// addRequestHeader appends, so a caller's Accept-Encoding is sent alongside
					// the one set above rather than replacing it.
					method.addRequestHeader(key, header.get(key));
				}
			}
            
            int result;
            try {
                result = upxy ? proxyhttpClient.executeMethod(method) : httpClient.executeMethod(method);
                
                // A 304 is handled like a 200, and its body is read and decoded the same way.
                if (result != HttpStatus.SC_OK && result != HttpStatus.SC_NOT_MODIFIED) {
                    return null;
                }
                InputStream is = null;
                OutputStream fileOut = null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    is = new BufferedInputStream(method.getResponseBodyAsStream());
                    if (method.getResponseHeader("Content-Encoding") != null && method.getResponseHeader("Content-Encoding").getValue().toLowerCase().contains("gzip")) {
                        is = new GZIPInputStream(is);
                    }
                    
                    // The File object is built even when saveTo is null, but it is opened only for
                    // a non-blank saveTo; the body is first written to name.tmp and renamed
                    // afterwards, so a partial download never sits under saveTo.
                    File file = new File(saveTo+".tmp");
                    try {
                        if (StringUtils.isNotBlank(saveTo)) {
                            if (file.exists()) {
                                file.delete();
                            }
                            if (!file.getAbsoluteFile().getParentFile().exists()) {
                                file.getAbsoluteFile().getParentFile().mkdirs();
                            }
                            fileOut = new BufferedOutputStream(new FileOutputStream(file));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    byte[] buff = new byte[2048];
                    int len = 0;
                    // The loop stops when read returns -1 at end of stream; each chunk goes to the
                    // memory buffer and, when it is open, to the file.
                    while ((len = is.read(buff)) > 0) {
                        out.write(buff, 0, len);
                        if (fileOut != null) {
                            fileOut.write(buff, 0, len);
                        }
                    }  
                    if (fileOut != null) {
                        fileOut.flush();
                        fileOut.close();
                        fileOut = null;
                        // Any existing target file is deleted first, so the rename can take its
                        // name.
                        File destFile = new File(saveTo);
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                        file.renameTo(destFile);
                    }
                    out.flush();
                    
                    // Charset precedence: the caller's charset, then what getResponseCharSet
                    // reports, then utf-8.
                    return new String(out.toByteArray(), StringUtils.isNotBlank(charset) ? charset : StringUtils.isNotBlank(method.getResponseCharSet()) ? method.getResponseCharSet() : "utf-8");
                } finally {
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                    if (fileOut != null) {
                        fileOut.close();
                        fileOut = null;
                    }
                    out.close();
                }
            } catch (IOException ex) {
                System.err.println("url:" + url);
                ex.printStackTrace();
            }
        } finally {
            if (method != null) {
                // Returns the connection to its manager on every path, including the early null
                // returns.
                method.releaseConnection();
            }
            Thread.currentThread().setName(threadName);
        }
        return null;
    }
    
    /**
     * 
     * @param url
     * @param useProxy
     * @param method
     * @param charsetName if none, DEFAULT_ENCODING; a charset in the Content-Type header takes precedence
     * @param timeout unused
     * @param retry unused
     * @return
     */
    public static String readHtml4Post(String url, boolean useProxy, PostMethod method, String charsetName, int timeout, int retry) throws IOException{

        boolean upxy = useProxy;
        if (upxy && (url.startsWith("http://192.168.") || url.startsWith("http://127.0.0."))) {
            upxy = false;
        }
        if (upxy) {
            proxyhttpClient.getHostConfiguration().setProxy(proxyHost == null ? "192.168.239.200" : proxyHost, proxyPort == null ? 1080 : Integer.parseInt(proxyPort));
            if (StringUtils.isNotBlank(proxyAccount)) {
                proxyhttpClient.getParams().setAuthenticationPreemptive(true);
                proxyhttpClient.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyAccount, proxyPassword));
            }
        }

        try {
            int statusCode = upxy ? proxyhttpClient.executeMethod(method) : httpClient.executeMethod(method);
            System.out.println(url+",HttpStatus statusCode=" + statusCode);
            // Charset precedence: a charset= parameter in Content-Type, then charsetName, then
            // DEFAULT_ENCODING; for example, "text/html; charset=UTF-8" gives UTF-8 whatever
            // charsetName is.
            String _charset = charsetName != null && charsetName.trim().length() > 0 ? charsetName : DEFAULT_ENCODING;
            System.out.println("readHtml4Post charsetName 1=" + charsetName);
            Header header = method.getResponseHeader("Content-Type");
            if (header != null) {
                System.out.println("readHtml4Post Content-Type header=" + header);
                String regex = ".*charset=([\\w|-]+).*";
                String value = StringUtils.defaultString(header.getValue());
                System.out.println("readHtml4Post Content-Type value=" + value);
                if (value.matches(regex)) {
                    String sourceCharset = value.replaceAll(regex, "$1").trim();
                    if(!StringUtils.isBlank(sourceCharset))
                    	_charset = sourceCharset;	
                    System.out.println("readHtml4Post sourceCharset=" + sourceCharset);
                }
            }
            System.out.println("readHtml4Post charsetName 2=" + charsetName);
            byte[] responseBody = method.getResponseBody();
            
            // Every newline followed by whitespace becomes a single newline, and leading
            // whitespace up to the first newline is dropped; for example, "a\n   \n b" becomes
            // "a\nb".
            String html = (new String(responseBody, _charset)).replaceAll("\n\\s+", "\n").replaceFirst("^\\s+\n", "");
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NOT_MODIFIED) {
                // A 200 or 304 page containing the text Servlet Exception is reported as an error;
                // the message carries the status and the page text with tags stripped by
                // filterHtmlTag.
                if(html.indexOf("Servlet Exception")!=-1){
                    throw new IOException("readHtml4Post Servlet Exception:" + statusCode+" "+HttpStatus.getStatusText(statusCode)+"\n"+filterHtmlTag(html));
                }
                return html;
            } else {
                throw new IOException("readHtml4Post error HttpStatus:" + statusCode+" "+HttpStatus.getStatusText(statusCode)+"\n"+filterHtmlTag(html));
            }
            
        }finally {
            if (method != null) {
                method.releaseConnection();
            }
        }
    }
    
    /**
     * Turns an HTML error page into readable text for exception messages; null input gives an
     * empty string.
     */
    private static String filterHtmlTag(String text){
        if(text == null)
            return "";
        String pre_reg="(?i)<pre\\s*>([\\s\\S]*?)</pre\\s*>";
        Pattern p = Pattern.compile(pre_reg);
        Matcher m =  p.matcher(text);
        // When the page has a pre block, the whole text is replaced by that block's content; the
        // greedy leading .* makes this the last pre block on the page.
        if(m.find(0)){
            text = text.replaceAll("(?si).*<pre\\s*>([\\s\\S]*?)</pre\\s*>.*", "$1");
        }
        //过滤script标签
        text = text.replaceAll("(?si)<\\s*\\bscript\\b(.*?)>(.*?)</script>","");
        //过滤style标签
        text = text.replaceAll("(?si)<\\s*\\bstyle\\b(.*?)>(.*?)</style>","");
        //过滤所有标签
        text = text.replaceAll("(?s)<\\s*[\\w|/][^>]*>","");

        //过滤<!DOCTYPE >标签
        text = text.replaceAll("<\\!DOCTYPE\\s+[^>]*>","");
        //替换&nbsp;为空格
        text = text.replaceAll("&nbsp;"," ");
        //除去\n 空白
        text = text.replaceAll("\n\\s+","\n").replaceFirst("^\\s+\n", "");

        return text;
    }
    
    /**
     * Returns the shared proxy client, configured first as in readHtml, or the shared direct
     * client; the caller executes its own methods on a client that every other method here also
     * uses.
     */
    public final static HttpClient getHttpClient(String url, boolean useProxy){
        if (useProxy && (url.startsWith("http://192.168.") || url.startsWith("http://127.0.0."))) {
            useProxy = false;
        }
        if (useProxy) {
            proxyhttpClient.getHostConfiguration().setProxy(proxyHost == null ? "192.168.239.200" : proxyHost, proxyPort == null ? 1080 : Integer.parseInt(proxyPort));
            if (StringUtils.isNotBlank(proxyAccount)) {
                proxyhttpClient.getParams().setAuthenticationPreemptive(true);
                proxyhttpClient.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyAccount, proxyPassword));
            }
        }
        return useProxy?proxyhttpClient:httpClient;
    }

    /**
     * Hands the area lookup to ThreadExecutor and returns at once; the client's area is set later
     * on the worker thread, which is renamed with the client's IP while it runs, and any exception
     * is only printed.
     */
    public final static void asyncArea(final AdClientMessage client) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
            	Thread curThread = Thread.currentThread();
                String name = curThread.getName();
                try {
                    curThread.setName(name + ":whois-" + client.getIp());
                    String area = getArea(client.getIp());
                    client.setArea(area);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                	curThread.setName(name);
                }
            }
        };
        ThreadExecutor.exec(r);
    }
    
    /**
     * Sends jsonObject as an application/json body and returns the response text on a 200. Every
     * failure, including a non-200 status or a null headers map, ends in a printed stack trace and
     * a null return.
     */
    public static String postJSON(String url, String charset, boolean useProxy, 
            Map<String, String> headers, JSONObject jsonObject){
        HttpPost httpPost = null;
        PostMethod postMethod = null;
        try {
            httpPost = new HttpPost(url);
            postMethod = new PostMethod(url);
            
            boolean upxy = useProxy;
            if (upxy && (url.startsWith("http://192.168.") || url.startsWith("http://127.0.0."))) {
                upxy = false;
            }
            postMethod.setRequestHeader("Content-Type", "application/json");
            postMethod.setRequestHeader("Charset", charset);
            for (Map.Entry<String, String> entry: headers.entrySet()) {
                postMethod.setRequestHeader(entry.getKey(), entry.getValue());
            }
            
            if (upxy) {
                proxyhttpClient.getHostConfiguration().setProxy(proxyHost == null ? "192.168.239.200" : proxyHost, proxyPort == null ? 1080 : Integer.parseInt(proxyPort));
                if (StringUtils.isNotBlank(proxyAccount)) {
                    proxyhttpClient.getParams().setAuthenticationPreemptive(true);
                    proxyhttpClient.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyAccount, proxyPassword));
                }
            }
            
            //JSON参数添加
            if(jsonObject != null) {
                RequestEntity requestEntity = new StringRequestEntity(jsonObject.toJSONString(), "application/json", charset);               
                postMethod.setRequestEntity(requestEntity);   
            }
            
            int statusCode = upxy ? proxyhttpClient.executeMethod(postMethod) : httpClient.executeMethod(postMethod);   
            if (statusCode == HttpStatus.SC_OK) {  
               return postMethod.getResponseBodyAsString();  
            } else {  
                // The exception built here is caught just below, so it is printed rather than
                // thrown to the caller.
                throw new IOException("postJSON error HttpStatus:" + statusCode+" "+HttpStatus.getStatusText(statusCode)
                	+ ", url=" + url + ", json=" + jsonObject.toJSONString());
            }  
        }
        catch (Exception ex) {
            ex.printStackTrace();   
        } finally{
            if (httpPost != null) {
                httpPost.abort();
            }
            if (postMethod != null) {
                postMethod.releaseConnection();
            }
        }
        return null;
    }
        
    /**
     * Looks up a location string for ip through IpService and formats it with AreaUtils; on a
     * blank result or an exception, the raw lookup value, possibly null, is returned.
     */
    public static final String getArea(String ip) {
        String ret = null;
        try {
            ret = IpService.getInstance().getLocation(ip, null, 2);
            // Cuts the text after the first 市, so "广东省广州市天河区" becomes "广东省广州市"; a null lookup
            // result throws here and is caught below, giving null.
            if (ret.contains("市") && !ret.endsWith("市")) {
            	ret = ret.split("市")[0] + "市";
            }
            if (!StringUtils.isBlank(ret)) {
                return AreaUtils.format(ret).toString();
            }
            System.out.println("getArea error:" + ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public static final String getArea(HttpServletRequest request) {
        String ip = getRemoteAddr(request);
        return getArea(ip);
    }
    
    /**
     * Allows only addresses starting with 192.168. or 127.0.0 and throws ForbidAccessException
     * otherwise; a null address from getRemoteAddr throws NullPointerException instead.
     */
    public static final void authCrontabIp(HttpServletRequest request) throws ForbidAccessException{
        String ip = getRemoteAddr(request);
        if(!(ip.startsWith("192.168.") || ip.startsWith("127.0.0"))){
            throw new ForbidAccessException();
        }
    }
    
    /**
     * Set once by the static block below to a site-local address of this host, or left null when
     * the host has none or enumeration fails.
     */
    private static String serverIp = null;
    private static long serverPort = -1;
    
    static {
        serverIp = null;
        try {
            Enumeration netIf = NetworkInterface.getNetworkInterfaces();
            while (netIf.hasMoreElements()) {
                NetworkInterface nwi = (NetworkInterface) netIf.nextElement();
                Enumeration address = nwi.getInetAddresses();
                while (address.hasMoreElements()) {
                    InetAddress in = (InetAddress) address.nextElement();
                    // The break leaves only the address loop of the current interface, so the
                    // outer loop continues and the last interface with a site-local address wins.
                    if (in.isSiteLocalAddress()) {
                        serverIp = in.getHostAddress();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        serverPort = -1;
    }
    
    public final static String getServerIp() {
        return serverIp;
    }
    
    /**
     * The local port of the request that EnvUtils holds at the first call is cached and returned
     * on all later calls.
     */
    public final static Long getServerPort() {
        if (serverPort == -1) {
            serverPort = EnvUtils.getEnv().getRequest().getLocalPort();
        }
        return serverPort;
    }
    
    /**
     * Performs a GET through the proxy with a fixed Referer header and DEF_TIMEOUT, returning the
     * body text or null.
     */
    public final static String readPicFtp(String url) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Referer", "ad-analysis.example");
        return readHtml(url, DEF_TIMEOUT, true, null, null, header);
    }

    /**
     * 是否来自办公室IP
     * @param request
     * @return
     */
    public static final boolean isOfficeIp(final HttpServletRequest request) {
        String ip = getRemoteAddr(request);
        String officeIpArray[] = {"127.0.0.1", "203.0.113.[34-46]", "203.0.113.[194-222]", "203.0.113.[194-254]", "203.0.113.[242-246]", "203.0.113.[129-158]", "203.0.113.[98-126]",
                "203.0.113.242"};
        // A null or blank address never counts as an office address.
        if (StringUtils.isNotBlank(ip)) {
            for (String myIp : officeIpArray) {
                if (myIp.contains("[")) {
                    //特殊处理：末段按[起-止]范围匹配
                    String prefix = myIp.substring(0, myIp.indexOf("["));
                    if (ip.startsWith(prefix)) {
                        // For a range entry the prefix must match and the rest must parse as a
                        // number within both bounds inclusive; with [34-46], a last segment of 40
                        // matches and 47 does not, while a remainder such as "40.1" fails to parse
                        // and is skipped.
                        String[] range = myIp.substring(myIp.indexOf("[") + 1, myIp.indexOf("]")).split("-");
                        try {
                            int last = Integer.parseInt(ip.substring(prefix.length()).trim());
                            if (last >= Integer.parseInt(range[0]) && last <= Integer.parseInt(range[1])) {
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            // 末段不是数字，不匹配
                        }
                    }
                } else {
                    // Entries without brackets must equal the address exactly.
                    if (myIp.equals(ip)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isIpAddress(String ip) {
        // Matches dotted IPv4 text after trimming, with each part from 0 to 255; a leading zero
        // such as 01 is accepted, and IPv6 text gives false.
        return StringUtils.isNotBlank(ip) && ip.trim().matches("((25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])");
    }

    /**
     * Command-line check: sends a GET for the first argument, or a built-in URL, with a Referer
     * header through the direct client and prints the body.
     */
    public static void main(String[] args) throws IOException {
        GetMethod method = new GetMethod(args.length > 0 ? args[0] : "http://203.0.113.220:81/pic.php?pic=../heatmap/2014/10/16/remain.dat");
        method.setRequestHeader("Referer", "ad-analysis.example");
        httpClient.executeMethod(method);
        System.out.println(method.getResponseBodyAsString());
    }

}
