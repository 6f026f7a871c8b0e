/*
 * An OkHttp interceptor that answers every request inside the client, so nothing goes on the
 * network. Tests register answers with answer, build a client with client(), and read calls
 * afterwards. Lookup and recording both key on the encoded path and the Authorization header.
 */
package auth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/** Answers requests in the client itself, by path; records each request as "path body auth". */
class FakeServer implements Interceptor {
    /**
     * Each entry is "path body auth"; a missing header is written as null and a GET's body as
     * empty.
     */
    final List<String> calls = new ArrayList<>();
    private final Map<String, Object[]> answers = new HashMap<>();

    /**
     * The key is either a bare path or "path auth" for an answer tied to one token. Returns this
     * so answers can be chained.
     */
    FakeServer answer(String path, int code, String json) {
        answers.put(path, new Object[] {code, json});
        return this;
    }

    OkHttpClient client() {
        return new OkHttpClient.Builder().addInterceptor(this).build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Buffer body = new Buffer();
        // Requests such as GET have no body, which leaves the buffer empty.
        if (request.body() != null) request.body().writeTo(body);
        String path = request.url().encodedPath();
        calls.add(path + " " + body.readUtf8() + " " + request.header("Authorization"));
        // An answer for path plus header wins over one for the path alone. A path with neither
        // leaves answer null, and building the response then throws a NullPointerException.
        Object[] answer = answers.containsKey(path + " " + request.header("Authorization"))
                ? answers.get(path + " " + request.header("Authorization"))
                : answers.get(path);
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code((Integer) answer[0])
                .message("fake")
                .body(ResponseBody.create((String) answer[1], MediaType.get("application/json")))
                .build();
    }
}
