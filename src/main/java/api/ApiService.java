package api;

import data.QuizResponse;
import data.WordListResponse;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The word and quiz API. Word requests carry their time in seconds and a token built from it;
 * practice requests carry the date (yyyyMMdd) and a key built from it.
 */
public interface ApiService {
    @GET("words")
    Call<ResponseBody> getWords(@Query("time") int time, @Query("token") String token);

    /**
     * The page of words older than the date key (yyyyMMdd).
     */
    @GET("words/more")
    Call<WordListResponse> getMoreWords(@Query("after") String dateKey, @Query("time") int time, @Query("token") String token);

    /**
     * date is yyyyMMdd as an int, e.g. 20261213, and key must be built from that same value.
     */
    @GET("practice")
    Call<QuizResponse> getPracticeQuiz(@Query("date") int date, @Query("key") String key, @Query("tranche") int trancheId);

    @FormUrlEncoded
    @POST("score")
    Call<QuizResponse> submitScore(@Field("time") int time, @Field("token") String token, @Field("userId") int userId,
                                   @Field("quizId") int quizId, @Field("score") int score);
}
