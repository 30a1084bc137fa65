/*
 * Wraps a Retrofit client that posts an OCRContent as JSON to the "api/CardRecognition" path under
 * a given base URL. It hands the raw response text, or the failure, to a RemoteCallback. Each
 * instance builds its own OkHttpClient with 30-second timeouts and an interceptor that replaces
 * the User-Agent with a string built once from device Build fields. send is asynchronous and
 * returns before the reply arrives.
 */
package core_a.core_a.core_a.core_b.core_c.core_a;

import android.os.Build;

import com.miterio.cgimagerecognitioncore.control.recognizer.cg.OCRContent;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class RemoteClient {
    /**
     * Built once when the class loads. The device fields differ from phone to phone, while the
     * application details are fixed text.
     */
    public static final String USER_AGENT =
        "Brand: " + Build.BRAND +
        " CPU: " + Arrays.toString(Build.SUPPORTED_ABIS) +
        " Manufacturer: " + Build.MANUFACTURER +
        " Model: " + Build.MODEL +
        " Fingerprint: " + Build.FINGERPRINT +
        " OS: " + Build.VERSION.SDK_INT +
        " Application ID: com.miterio.cgimagerecognitioncore" +
        " Version Name: 2.1.210205.43" +
        " Version Code: 43" +
        " Build Type: release" +
        " Is Debug: false";
    public Api api;

    public RemoteClient(String baseUrl) {
        // Converter order matters, because Retrofit asks each converter in turn. The scalars
        // converter comes first and returns the String response body as plain text. The OCRContent
        // request body is not a scalar, so it falls through to Gson, which serializes it to JSON.
        Retrofit retrofit = new Retrofit.Builder()
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(baseUrl)
            .client(createClient())
            .build();
        api = retrofit.create(Api.class);
        UnusedApi unusedApi = retrofit.create(UnusedApi.class);
    }

    /**
     * Every RemoteClient gets a new client from here, so each construction has its own timeouts
     * and interceptor.
     */
    public static OkHttpClient createClient() {
        return new OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    // Removing the header before adding it leaves exactly one User-Agent header.
                    // Calling addHeader alone would keep any earlier value alongside the new one.
                    Request request = chain.request().newBuilder()
                            .removeHeader("User-Agent")
                            .addHeader("User-Agent", getUserAgent())
                            .build();
                    return chain.proceed(request);
                }
            })
            .build();
    }

    public static String getUserAgent() {
        return RemoteClient.USER_AGENT;
    }

    public void send(OCRContent requestJson, final RemoteCallback callback) {
        Call<String> call = api.postContent(requestJson);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // body() is null when the HTTP status is not successful, so the callback then
                // receives null rather than the error body.
                callback.onResponse(response.body());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Reached for transport errors such as a timeout, and also when the body cannot be
                // converted.
                callback.onFailure(t);
            }
        });
    }

    /**
     * The POST path is relative, so it is appended after the base URL's final slash and keeps the
     * base path instead of replacing it.
     */
    public interface Api {
        @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
        })
        @POST("api/CardRecognition")
        Call<String> postContent(@Body OCRContent content);
    }

    public interface UnusedApi {}
}
