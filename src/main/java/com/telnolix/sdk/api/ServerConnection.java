/*
 * Sends JSON and multipart HTTP requests with HttpURLConnection, adding the bearer token and, on
 * POST, the XSRF token and cookie held in the shared TelnolixAuthentication. Every 200 reply
 * refreshes those two values from its headers, so later POSTs send what the last successful reply
 * returned. A 200 body goes through parseResponse and any other status through parseError, both
 * yielding a Response; exceptions become a "server_error" Response. The currentUrl field, set at
 * the start of request and upload, decides how readStream and parseResponse treat the body, and
 * the retrying flag limits a 401 to one repeat.
 */
package com.telnolix.sdk.api;

import com.telnolix.sdk.auth.TelnolixAuthentication;
import com.telnolix.sdk.crypto.CryptoUtil;
import com.telnolix.sdk.items.ItemFetcher;
import com.telnolix.sdk.result.Response;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnection {

    private static final Logger logger = LogManager.getLogger(ServerConnection.class);

    /**
     * Form field names and multipart delimiters that upload and openUploadConnection write into
     * the body.
     */
    private String positionKey = "position";
    private String itemIdKey = "item_id";
    private String contentKey = "content";
    private String fileName = "content";
    private String lineBreak = "\r\n";
    private String boundaryPrefix = "--";
    /**
     * The boundary must match the one in the Content-Type header; each part opens with "--" plus
     * the boundary plus CRLF, and the body ends with "--*****--".
     */
    private String boundary =  "*****";
    /**
     * Last path passed to request or upload; readStream and parseResponse check its suffix to
     * choose binary or text handling.
     */
    private String currentUrl;

    private TelnolixAuthentication authentication;

    private boolean enabled;

    /**
     * Set while request or upload retries after a 401, so that a second 401 is not retried again.
     */
    private boolean retrying;

    public ServerConnection(TelnolixAuthentication authentication) {
        this.authentication = authentication;
    }

    /**
     * Runs request on a pool thread and completes the future with the Response it returns; callers
     * cast the future's value back to Response.
     */
    public final Future requestAsync(final String path, final String method, final JSONObject query){
        final CompletableFuture future = new CompletableFuture();
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.submit(()-> future.complete(request(path, method, query)));
        return future;
    }

    public final Response request(String path, String method, JSONObject query){
        // Set first because readStream and parseResponse read it while this call's reply is
        // handled.
        currentUrl = path;
        logger.debug("ServerConn-URL" + path);
        logger.debug("ServerConn-QUERY" + maskQuery(query));
        Response response;
        try {
            String requestUrl = path;
            // GET puts the query into the URL through ItemFetcher.toQueryString, POST sends it as
            // a JSON body, and other methods send it neither way.
            if(query != null && method.equals("GET"))
                requestUrl += "?" + ItemFetcher.toQueryString(query);
            URL url = new URL(requestUrl);
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            String token = authentication.getAuthToken();
            if (token != null)
                conn.setRequestProperty("Authorization", "Bearer " + token);

            // These are the values captured from headers of an earlier 200 reply.
            if (method.equals("POST")) {
                conn.setRequestProperty("X-XSRF-TOKEN", authentication.getX_xsrf_token());
                conn.setRequestProperty("Cookie", authentication.getG_telnolix_xcsa_());
            }

            // Getting the output stream opens the connection, so the later connect() call has no
            // further effect for a POST with a body.
            if (query != null && method.equals("POST")) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query.toString());
                writer.close();
                os.close();
            }
            conn.connect();
            logger.debug("ServerConn-CODE " + conn.getResponseCode());
            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    String result = readStream(conn.getInputStream());
                    response = parseResponse(result);
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    // Every header value is scanned, not only Set-Cookie, for the two cookie
                    // prefixes.
                    for (Map.Entry<String, List<String>> headerField : headerFields.entrySet()) {
                        for (String value : headerField.getValue()) {
                            if (value.startsWith("XSRF-TOKEN")) {
                                // For "XSRF-TOKEN=abc%3D; Path=/" the text between the first '='
                                // and the first ';' is "abc%3D", and replacing %3D gives "abc="; a
                                // value with no ';' makes substring throw, and the outer catch
                                // turns that into server_error.
                                String xsrf_token = value.substring(value.indexOf("=") + 1, value.indexOf(";"));
                                xsrf_token = xsrf_token.replace("%3D", "=");
                                authentication.setX_xsrf_token(xsrf_token.trim());
                            }
                            if (value.startsWith("telnolix_xcsa_")) {
                                // Unlike the XSRF value, the name is kept, e.g. "telnolix_xcsa_=xy;
                                // Path=/" gives "telnolix_xcsa_=xy", which is sent back as the whole
                                // Cookie header on POST.
                                String telnolix_xcsa_ = value.substring(0, value.indexOf(";"));
                                telnolix_xcsa_ = telnolix_xcsa_.replace("%3D", "=");
                                authentication.setG_telnolix_xcsa_(telnolix_xcsa_.trim());
                            }
                        }
                    }

                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // Retries once with the same arguments and no change to the stored tokens; a
                    // second 401 in a row is read as an error reply.
                    if (retrying) {
                        response = parseError(readStream(conn.getErrorStream()));
                        break;
                    }
                    // The flag is raised before the nested call so its 401 branch reads the error
                    // body instead of recursing again, and lowered afterwards so a later request
                    // can retry once more.
                    retrying = true;
                    response = request(path, method, query);
                    retrying = false;
                    break;
                default:
                    // Every other status, including redirects and 5xx, is read from the error
                    // stream, logged in detail at debug level and handed to parseError.
                    String errorResult = readStream(conn.getErrorStream());
                    logger.debug("ServerConn-URL" + this.currentUrl);
                    logger.debug("ServerConn-RESPONSE" + errorResult);
                    logger.debug("ServerConn-CODE" + conn.getResponseCode());
                    logger.debug("ServerConn-METHOD" + method);
                    logger.debug("ServerConn-QUERY" + maskQuery(query));
                    response = parseError(errorResult);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.withError("server_error");
        }
        return response;
    }

    /**
     * Sends content, item_id and position as three multipart parts; the body is written only for
     * POST with a non-empty array, and a null content array throws inside the try and becomes
     * server_error.
     */
    public final Response upload(String path, String method, byte[] content, int item_id, int position){

        currentUrl = path;
        logger.debug("ServerConn-URL" + path);
        // Concatenating a byte array logs its type and identity hash, not its bytes.
        logger.debug("ServerConn-QUERY" + content);
        Response response;
        try {
            URL url = new URL(path);
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty(
                    "Content-Type", "multipart/form-data;boundary=" + this.boundary);

            String token = authentication.getAuthToken();
            if (token != null)
                conn.setRequestProperty("Authorization", "Bearer " + token);

            if (method.equals("POST")) {
                conn.setRequestProperty("X-XSRF-TOKEN", authentication.getX_xsrf_token());
                conn.setRequestProperty("Cookie", authentication.getG_telnolix_xcsa_());
            }

            // With an empty array or a method other than POST, the request goes out with no body.
            if (content.length != 0 && method.equals("POST")) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                DataOutputStream writer = new DataOutputStream(os);

                // Each part follows the same layout, e.g. the item_id part is "--*****", CRLF,
                // "Content-Disposition: form-data; name=\"item_id\"", CRLF, a blank line, "42",
                // CRLF.
                writer.writeBytes(this.boundaryPrefix + this.boundary + this.lineBreak);
                writer.writeBytes("Content-Disposition: form-data; name=\"" + this.contentKey +"\";filename=\"" + this.fileName + "\""+this.lineBreak);
                writer.writeBytes("Content-Type: application/octet-binary"+this.lineBreak);
                writer.writeBytes(this.lineBreak);
                writer.write(content);
                writer.writeBytes(lineBreak);

                writer.writeBytes(this.boundaryPrefix + this.boundary + this.lineBreak);
                writer.writeBytes("Content-Disposition: form-data; name=\"" +
                        this.itemIdKey + "\"" + this.lineBreak);
                writer.writeBytes(this.lineBreak);
                writer.writeBytes(String.valueOf(item_id));
                writer.writeBytes(this.lineBreak);

                writer.writeBytes(this.boundaryPrefix + this.boundary + this.lineBreak);
                writer.writeBytes("Content-Disposition: form-data; name=\"" +
                        this.positionKey + "\"" + this.lineBreak);
                writer.writeBytes(this.lineBreak);
                writer.writeBytes(String.valueOf(position));
                writer.writeBytes(this.lineBreak);
                // The closing delimiter adds a trailing "--" after the boundary to end the
                // multipart body.
                writer.writeBytes(this.boundaryPrefix + this.boundary + this.boundaryPrefix + this.lineBreak);

                writer.flush();
                writer.close();
                os.close();
            }
            conn.connect();
            logger.debug("ServerConn-CODE " + conn.getResponseCode());
            // The code is switched on as a string, so only "401" and "200" are special and all
            // other codes fall to default.
            switch (String.valueOf(conn.getResponseCode())) {
                case "401":
                    // Same single 401 retry as in request, re-sending the whole body once.
                    if (retrying) {
                        response = parseError(readStream(conn.getErrorStream()));
                        break;
                    }
                    retrying = true;
                    response = upload(path, method, content, item_id, position);
                    retrying = false;
                    break;
                // Same reply parsing and cookie capture as the 200 case in request.
                case "200":
                    String result = readStream(conn.getInputStream());
                    response = parseResponse(result);
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    for (Map.Entry<String, List<String>> headerField : headerFields.entrySet()) {
                        for (String value : headerField.getValue()) {
                            if (value.startsWith("XSRF-TOKEN")) {
                                String xsrf_token = value.substring(value.indexOf("=") + 1, value.indexOf(";"));
                                xsrf_token = xsrf_token.replace("%3D", "=");
                                authentication.setX_xsrf_token(xsrf_token.trim());
                            }
                            if (value.startsWith("telnolix_xcsa_")) {
                                String telnolix_xcsa_ = value.substring(0, value.indexOf(";"));
                                telnolix_xcsa_ = telnolix_xcsa_.replace("%3D", "=");
                                authentication.setG_telnolix_xcsa_(telnolix_xcsa_.trim());
                            }
                        }
                    }
                    break;
                default:
                    String errorResult = readStream(conn.getErrorStream());
                    logger.debug("ServerConn-URL" + this.currentUrl);
                    logger.debug("ServerConn-RESPONSE" + errorResult);
                    logger.debug("ServerConn-CODE" + conn.getResponseCode());
                    logger.debug("ServerConn-METHOD" + method);
                    logger.debug("ServerConn-QUERY" + content);
                    response = parseError(errorResult);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.withError("server_error");
        }
        return response;
    }

    /**
     * Builds and connects a JSON request like request does, but returns the connection unread; any
     * failure is rethrown through sneakyThrow, so checked exceptions such as IOException leave
     * this method undeclared.
     */
    private HttpURLConnection openJsonConnection(String path, String method, JSONObject query) {
        try {
            if(query != null && method.equals("GET"))
                path += "?" + ItemFetcher.toQueryString(query);
            URL url = new URL(path);
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            String token = authentication.getAuthToken();
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (method.equals("POST")) {
                conn.setRequestProperty("X-XSRF-TOKEN", authentication.getX_xsrf_token());
                conn.setRequestProperty("Cookie", authentication.getG_telnolix_xcsa_());
            }
            if (query != null && method.equals("POST")) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query.toString());
                writer.close();
                os.close();
            }
            conn.connect();
            return conn;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds and connects the same multipart request as upload and returns it unread; IOExceptions
     * propagate to the caller as declared.
     */
    private HttpURLConnection openUploadConnection(String path, String method, byte[] content, int item_id, int position) throws IOException {
        URL url = new URL(path);
        HttpURLConnection conn;
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty(
                "Content-Type", "multipart/form-data;boundary=" + this.boundary);
        String token = authentication.getAuthToken();
        if (token != null)
            conn.setRequestProperty("Authorization", "Bearer " + token);
        if (method.equals("POST")) {
            conn.setRequestProperty("X-XSRF-TOKEN", authentication.getX_xsrf_token());
            conn.setRequestProperty("Cookie", authentication.getG_telnolix_xcsa_());
        }
        if (content.length != 0 && method.equals("POST")) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            DataOutputStream writer = new DataOutputStream(os);

            writer.writeBytes(this.boundaryPrefix + this.boundary + this.lineBreak);
            writer.writeBytes("Content-Disposition: form-data; name=\"" + this.contentKey +"\";filename=\"" + this.fileName + "\""+this.lineBreak);
            writer.writeBytes("Content-Type: application/octet-binary"+this.lineBreak);
            writer.writeBytes(this.lineBreak);
            writer.write(content);
            writer.writeBytes(lineBreak);

            writer.writeBytes(this.boundaryPrefix + this.boundary + this.lineBreak);
            writer.writeBytes("Content-Disposition: form-data; name=\"" +
                    this.itemIdKey + "\"" + this.lineBreak);
            writer.writeBytes(this.lineBreak);
            writer.writeBytes(String.valueOf(item_id));
            writer.writeBytes(this.lineBreak);

            writer.writeBytes(this.boundaryPrefix + this.boundary + this.lineBreak);
            writer.writeBytes("Content-Disposition: form-data; name=\"" +
                    this.positionKey + "\"" + this.lineBreak);
            writer.writeBytes(this.lineBreak);
            writer.writeBytes(String.valueOf(position));
            writer.writeBytes(this.lineBreak);
            writer.writeBytes(this.boundaryPrefix + this.boundary + this.boundaryPrefix + this.lineBreak);

            writer.flush();
            writer.close();
            os.close();
        }
        conn.connect();
        return conn;
    }

    /**
     * The currentUrl suffix picks one of three modes: content downloads are read as raw bytes and
     * base64 encoded so binary data survives as a String, the app version reply is read whole with
     * line breaks kept, and everything else has its lines joined without separators, e.g.
     * "{\n\"a\":1\n}" becomes "{\"a\":1}".
     */
    private String readStream(InputStream is) {
        StringBuilder result = new StringBuilder();
        try {
            if(currentUrl.endsWith(EndpointConfig.contentGetUrl)) {
                byte[] response = IOUtils.toByteArray(is);
                is.close();
                return CryptoUtil.base64EncodeText(response);
            } else if(currentUrl.endsWith(EndpointConfig.appVersionUrl)) {
                String response = IOUtils.toString(is);
                is.close();
                return response;
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    private Response parseResponse(String result){
        Response response;
        // Undoes the base64 step that readStream applied to content downloads and wraps the
        // decoded value without any JSON parsing.
        if(currentUrl.endsWith(EndpointConfig.contentGetUrl)) {
             return new Response(CryptoUtil.base64DecodeText(result));
        }
        try {
            logger.debug("Response: {}" + result);
            // The first character picks the shape: '[' gives an array Response, '{' gives an
            // object Response, and any other text is wrapped as a plain string; a 200 body such as
            // {"error":"x"} still yields an error Response.
            if(result.startsWith("["))
                response = new Response(new JSONArray(result));
            else if(result.startsWith("{")) {
                JSONObject json = new JSONObject(result);
                if(json.has("error"))
                    response = Response.withError(json.getString("error"));
                else
                    response = new Response(json);
            }
            else
                response = new Response(result);
        } catch (JSONException e) {
            e.printStackTrace();
            response = Response.withError("server_error");
        }
        return response;
    }
    /**
     * Reduces an error body to one error string: {"error":"[\"bad_id\",\"other\"]"} gives
     * "bad_id", {"error":"denied"} gives "denied", objects with an "email" or "nickname" key
     * return their whole JSON text, and non-JSON or any other object gives "server_error".
     */
    private static Response parseError(String result){
        Response response;
        try {
            if(result.startsWith("{")) {
                JSONObject json = new JSONObject(result);
                if(json.has("error")) {
                    String error = json.getString("error");
                    if(error.startsWith("[")) {
                        JSONArray errors = new JSONArray(error);
                        response = Response.withError(errors.getString(0));
                    }
                    else
                        response = Response.withError(error);
                }
                else if(json.has("email")){
                    response = Response.withError(json.toString());
                }
                else if(json.has("nickname")){
                    response = Response.withError(json.toString());
                }
                else
                    response = Response.withError("server_error");
            }
            else
                response = Response.withError("server_error");
        } catch (JSONException e) {
            e.printStackTrace();
            response = Response.withError("server_error");
        }
        return response;
    }

    // Hides the access token so it does not end up in the debug log.
    private static String maskQuery(JSONObject query) {
        if (query == null || !query.has("access_token")) {
            return String.valueOf(query);
        }
        try {
            JSONObject masked = new JSONObject(query.toString());
            masked.put("access_token", "***");
            return masked.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private boolean isDebugMode() {
        return false;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
