/*
 * Sends the app's JSON REST requests to the API host and wraps each answer in a RestResponse. Each
 * public method builds a RestCall and chains URL parameters, an HTTP method with its
 * Gson-serialized payload and an optional return type. It then calls execute, which runs the
 * request synchronously on the shared DefaultHttpClient. The note calls take the user id from
 * Prefs, so a stored id is expected before they run. Network, parse and I/O failures are not
 * thrown but reported as status -1.
 */
package net.selnelia;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import net.selnelia.domain.Article;
import net.selnelia.domain.Note;
import net.selnelia.domain.User;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class RestService {

	private static final String CREATE_USER_URL = "/api/user";

	private static final String ARTICLE_URL = "/api/article?title=%s&category=%s&lang=%s&country=%s";
	private static final String GET_USER_NOTES_URL = "/api/user/%s/note";

	private static final String CREATE_NOTE_URL = "/api/user/%s/note/%s";
    private static final String DELETE_NOTE_URL = "/api/user/%s/note/%s";

	private static final String TAG = "RestService";
	private static final String ENCODING = "UTF-8";

    /**
     * Shared by every RestCall of this service; execute resets its connection timeout on each
     * call.
     */
    private DefaultHttpClient httpClient = new DefaultHttpClient();

    private Context context;

	public RestService(Context context) {
        this.context = context;
	}

    public RestResponse<Void> uploadArticle(Article article, String lang, String country) {
        return new RestCall<Void>(ARTICLE_URL).withParams(article.getTitle(),
                article.getCategory().getTitle(), lang, country).doPut(null).execute();
    }

	public RestResponse<Note> uploadNote(Note note) {
		// Prefs.getLong yields 0 when no user id is stored, so the URL then carries 0 as the user
		// segment.
		Long userId = Prefs.getLong(context, Prefs.USER_ID);
		return new RestCall<Note>(CREATE_NOTE_URL)
                .withParams(userId.toString(), note.getId())
                .doPost(note).execute();
	}

    public RestResponse<Note> deleteNote(String noteId) {
        Long userId = Prefs.getLong(context, Prefs.USER_ID);
        return new RestCall<Note>(DELETE_NOTE_URL)
                .withParams(userId.toString(), noteId)
                .doDelete().execute();
    }

	public RestResponse<User> createUser(User user) {
		// withReturnType is what makes execute parse the response body; calls without it get a
		// null result even on success.
		return new RestCall<User>(CREATE_USER_URL).doPut(user).withReturnType(User.class).execute();
	}

    public RestResponse<Void> getArticle(Article article, String lang, String country) {
        return new RestCall<Void>(ARTICLE_URL).withParams(article.getTitle(),
                article.getCategory().getTitle(), lang, country).withReturnType(Void.class).execute();
    }

    public RestResponse<List<Note>> downloadNotes() {
        Long userId = Prefs.getLong(context, Prefs.USER_ID);
        // An anonymous TypeToken subclass keeps the generic List<Note> type, which Gson needs to
        // build Note elements instead of untyped maps.
        Type type = new TypeToken<List<Note>>() {}.getType();
        return new RestCall<List<Note>>(GET_USER_NOTES_URL).withParams(userId.toString()).withReturnType(type).execute();
    }

    /**
     * Builder for a single request: the configuring methods return this so calls chain, and
     * execute must come last because it formats the URL from the stored params.
     */
    public class RestCall<T> {
        private String url;
        /**
         * GET unless doPost, doPut or doDelete changes it.
         */
        private Method method = Method.GET;
        private String[] params;
        private Gson gson;
        private String jsonPayload;
        private Type returnType;
        private String acceptType;
        private String userAgent;

        private RestCall(String url) {
            this.url = url;
            if (!url.toLowerCase().startsWith("http")) {
                String host = context.getString(R.string.api_host);
                this.url = "https://".concat(host).concat(url);
            }
            gson = new Gson();
        }

        public RestCall<T> withParams(String... params) {
            this.params = params;
            return this;
        }

        public RestCall<T> withReturnType(Type type) {
            this.returnType = type;
            return this;
        }

        public RestCall<T> withGson(Gson gson) {
            this.gson = gson;
            return this;
        }

        public RestCall<T> accept(String accept) {
            this.acceptType = accept;
            return this;
        }

        public RestCall<T> asUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * Serializes the payload at once with the current gson, so withGson must be called before
         * doPost or doPut to affect the body.
         */
        public RestCall<T> doPost(Object payload) {
            this.jsonPayload = gson.toJson(payload);
            this.method = Method.POST;
            return this;
        }

        public RestCall<T> doPut(Object payload) {
            this.jsonPayload = gson.toJson(payload);
            this.method = Method.PUT;
            return this;
        }

        public RestCall<T> doDelete() {
            this.method = Method.DELETE;
            return this;
        }

        private String createUserAgent() {
            return "Android "+ Build.VERSION.RELEASE +"; "+Locale.getDefault()+"; "+ Build.MODEL;
        }

        /**
         * Each param is URL-encoded in UTF-8 and written back into the caller's array, then
         * substituted into the %s slots in order; a title of Milk & Eggs becomes Milk+%26+Eggs.
         */
        private void createUrl(String[] params) {
            if (params != null) {
                try {
                    for (int i = 0; i < params.length; i++) {
                        params[i] = URLEncoder.encode(params[i], ENCODING);
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Invalid Encoding", e);
                    throw new RuntimeException(e);
                }
                // The cast passes the array as the varargs list itself; with fewer params than %s
                // slots, String.format throws MissingFormatArgumentException.
                this.url = String.format(this.url, (Object[]) params);
            }
        }

        public RestResponse<T> execute() {
            // The timeout comes from Config and is applied to the shared client's params, so it
            // also holds for every later request through this service.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), Config.NETWORK_REQUEST_TIMEOUT_MS);

            RestResponse<T> result = new RestResponse<T>();
            createUrl(params);
            HttpUriRequest request;
            try {
                Log.d(TAG, "Executing request. URL is " +url);
                // HttpGet and its sibling classes throw IllegalArgumentException for a malformed
                // URI; in that case the empty response is returned with status -1.
                request = method.newRequest(url);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid URI", e);
                return result;
            }
            String credentials = Config.AUTH_USER.concat(":").concat("API_PASSWORD");
            // NO_WRAP keeps the Base64 text on one line, as a header value must be.
            String authorization = "Basic "+ new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));
            request.setHeader("Authorization", authorization);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-Type", "application/json");
            // Only POST and PUT requests can carry a body, and only when doPost or doPut set a
            // payload; GET and DELETE are sent without one.
            if (request instanceof HttpEntityEnclosingRequest && jsonPayload != null) {
                HttpEntityEnclosingRequest requestWithBody = (HttpEntityEnclosingRequest) request;
                StringEntity jsonEntity;
                try {
                    Log.d(TAG, jsonPayload);
                    jsonEntity = new StringEntity(jsonPayload, ENCODING);
                    jsonEntity.setContentType("application/json");
                    requestWithBody.setEntity(jsonEntity);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Invalid Encoding", e);
                    return result;
                }
            }
            try {
                HttpResponse response = httpClient.execute(request);
                // The status is stored before the body is read, so a later read failure overwrites
                // it with -1 in the catch below.
                int statusCode = response.getStatusLine().getStatusCode();
                result.setStatusCode(statusCode);
                Log.d(TAG, "Request response status is "+statusCode);
                if (response.getEntity() != null) {
                    String json = EntityUtils.toString(response.getEntity(), ENCODING);
                    Log.d(TAG, json);
                    // The body is parsed only for 2xx responses that have a return type; for a 404
                    // the body is logged and the result stays null.
                    if (!result.isError() && returnType != null) {
                        T object = gson.fromJson(json, returnType);
                        result.setResult(object);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error executing request", e);
                result.setStatusCode(-1);
            }
            return result;
        }
    }

    /**
     *
     * @param <T> class of object response should be marshalled to
     */
    public class RestResponse<T> {
        /**
         * -1 means no response was received, or its body could not be read.
         */
        private int statusCode = -1;
        private T result;

        private RestResponse() {}

        private void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Anything outside 200-299 counts as an error, so 204 is a success while 301 and -1 are
         * errors.
         */
        public boolean isError() {
            return statusCode == -1 || statusCode < 200 || statusCode >= 300;
        }

        public T getResult() {
            return result;
        }

        public void setResult(T result) {
            this.result = result;
        }
    }

    /**
     * Maps each verb onto its Apache HttpClient request class; every constant has a case, so
     * newRequest never returns null.
     */
    enum Method {
        PUT, GET, POST, DELETE;

        HttpUriRequest newRequest(String uri) {
            HttpUriRequest method = null;
            switch (this) {
                case POST:
                    method = new HttpPost(uri);
                    Log.d(TAG, "Request is POST");
                    break;
                case PUT:
                    method = new HttpPut(uri);
                    Log.d(TAG, "Request is PUT");
                    break;
                case GET:
                    method = new HttpGet(uri);
                    Log.d(TAG, "Request is GET");
                    break;
                case DELETE:
                    method = new HttpDelete(uri);
                    Log.d(TAG, "Request is DELETE");
                    break;
            }
            return method;
        }
    }

}
