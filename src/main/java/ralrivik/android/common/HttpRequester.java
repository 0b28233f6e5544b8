/*
 * Runs one blocking HTTP request set up through the nested Builder and returns the response body
 * as a stream or a string. requestInputStream puts the data into the URL for GET or writes it as
 * the body for other methods, then encodes the URL, sets the headers and unwraps gzip or deflate
 * bodies. A status other than 200 makes it drain the error stream and throw a RuntimeException.
 * encodeURL and encodeParam are static and can be used on their own.
 */
package ralrivik.android.common;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;

public class HttpRequester {
    private Map<String, String> headerMap;
    private String method;
    private String data;
    private String strUrl;

    /**
     * Private, so instances come only from Builder.build.
     */
    private HttpRequester(String strUrl, Map<String, String> headerMap, String method, String data) {
        this.strUrl = strUrl;
        this.headerMap = headerMap;
        this.method = method;
        this.data = data;
    }

    /**
     * The body is read line by line and joined with no separators, so line breaks are lost.
     */
    public String request() throws IOException {
        return read(requestInputStream());
    }

    public InputStream requestInputStream() throws IOException {
        if ("GET".equals(method) && !StringUtils.isEmpty(data)) {
            if (strUrl.indexOf("?") > -1) {
                strUrl += "&" + data;
            } else {
                strUrl += "?" + data;
            }
        }
        // Encoding runs after the data is appended, so the query values are encoded too.
        strUrl = encodeURL(strUrl);
        URL url = new URL(strUrl);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        if(headerMap != null){
            Iterator<String> iterator = headerMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                connection.setRequestProperty(key, headerMap.get(key));
            }
        }
        connection.setConnectTimeout(5000);
        connection.setRequestMethod(method);
        // Other methods send data as the body in the platform default charset. Null sends nothing,
        // while the Builder default "" writes zero bytes.
        if (!"GET".equals(method)) {
            connection.setDoOutput(true);
            if (data != null) {
                write(connection, data.getBytes());
            }
        }
        // getResponseCode sends the request. Any status other than 200, including other 2xx codes
        // and redirects, throws below, and any error while reading the error body is ignored.
        int httpResponseCode = connection.getResponseCode();
        if(httpResponseCode != HttpsURLConnection.HTTP_OK){
            try {
                read(connection.getErrorStream());
            } catch (Exception e) {
            }
            throw new RuntimeException();
        }
        if(httpResponseCode != HttpsURLConnection.HTTP_OK && (httpResponseCode == HttpsURLConnection.HTTP_MOVED_TEMP|| httpResponseCode == HttpsURLConnection.HTTP_MOVED_PERM|| httpResponseCode == HttpsURLConnection.HTTP_SEE_OTHER)){
            String newUrl = connection.getHeaderField("Location");
            return new HttpRequester.Builder().setUrl(newUrl).setMethod("GET").setHeader(headerMap).setData(data).build().requestInputStream();
        }else{
            String contentEncoding = connection.getContentEncoding();
            if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")){
                return new GZIPInputStream(connection.getInputStream());
            }else if(contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")){
                // Inflater(true) expects raw deflate data without a zlib header.
                return new InflaterInputStream(connection.getInputStream(), new Inflater(true));
            }else{
                return connection.getInputStream();
            }
        }
    }

    /**
     * Form-encodes with URLEncoder, then turns "+" into "%20" and "%40" back into "@", e.g. "a
     * b@c" becomes "a%20b@c".
     */
    public static String encodeParam(String param) {
        String encodedParam;
        try {
            encodedParam = URLEncoder.encode(param, "utf-8");
            encodedParam = encodedParam.replaceAll("\\+", "%20");
            encodedParam = encodedParam.replaceAll("\\%40", "@");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException();
        }
        return encodedParam;
    }

    private static void write(HttpURLConnection connection, byte[] data) throws IOException {
        DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
        writer.write(data);
        writer.flush();
    }

    private static String read(InputStream in) throws IOException {
        String line;
        StringBuffer responsedData = new StringBuffer();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            while ((line = reader.readLine()) != null) {
                responsedData.append(line);
            }
        }
        // The byte round trip uses the platform default charset both ways. The input stream is
        // closed by the try block.
        return new String(responsedData.toString().getBytes());
    }

    // fallback: encode each query parameter value separately
    private static String encodeQueryValues(String url){
        // Without a "?", lastIndexOf gives -1, so startIndex is 0 and the whole URL is split as a
        // query. "h?q=a b&x" yields "h?q=a%20b&x=&": keys without a value get "=" and each pair
        // ends with "&".
        int startIndex = url.lastIndexOf("?") + 1;
        String encodedUrl = url.substring(0, startIndex);
        String[] params = url.substring(startIndex).split("&");
        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            String[] split = param.split("=");
            String key = split[0];
            String value = split.length > 1 ? encodeParam(split[1]) : "";
            encodedUrl = encodedUrl + key + "=" + value + "&";
        }
        return encodedUrl;
    }
    public static String encodeURL(String url){
        try {
            // The URI round trip percent-encodes non-ASCII characters. A raw space or other
            // illegal character makes toURI throw, which sends the URL to encodeQueryValues.
            URI uri = new URL(url).toURI();
            // toASCIIString percent-encodes non-ASCII characters, and parsing the result again as
            // a URL sends a malformed result to the fallback.
            url = uri.toASCIIString();
            url = new URL(url).toString();
        } catch (URISyntaxException e) {
            url = encodeQueryValues(url);
        } catch (MalformedURLException e) {
            url = encodeQueryValues(url);
        }
        return url;
    }

    /**
     * Defaults to GET with empty data and no headers.
     */
    public static class Builder{
        private String strUrl;
        private Map<String, String> headerMap;
        private String method = "GET";
        private String data = "";

        public Builder setUrl(String strUrl) {
            this.strUrl = strUrl;
            return this;
        }

        public Builder setHeader(Map<String, String> headerMap) {
            this.headerMap = headerMap;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        /**
         * Values go through URLEncoder without encodeParam's changes, so a space becomes "+", e.g.
         * {a: "1 2"} gives "a=1+2". Keys are not encoded, and pairs follow the map's iteration
         * order.
         */
        public Builder setData(Map<String, String> mapParam) {
            String strParam = "";
            Iterator<String> iterator = mapParam.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = null;
                try {
                    value = URLEncoder.encode(mapParam.get(key), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                strParam += key + "=" + value + "&";
            }
            // An empty map leaves the previously set data unchanged.
            if (!StringUtils.isEmpty(strParam)) {
                data = strParam.substring(0, strParam.length() - 1);
            }
            return this;
        }

        public HttpRequester build() {
            return new HttpRequester(strUrl,headerMap, method, data);
        }
    }

    public static void main(String[] args) throws Exception{
        // The sample address holds spaces, so toURI throws and the URL goes through
        // encodeQueryValues.
        String encodedUrl = HttpRequester.encodeURL("https://apis.daum.net/local/geo/addr2coord?apikey=YOUR_API_KEY&q=부산 해운대구 예시동 1-23&output=json");
        System.out.println(encodedUrl);

    }
}
