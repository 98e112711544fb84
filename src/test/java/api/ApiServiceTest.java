package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.feed.AppInstallUtils;
import common.DateUtils;
import data.QuizResponse;
import data.SavedWord;
import data.WordListResponse;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private ApiServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("api.default.url", "http://localhost:" + server.getPort() + "/");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("api.default.url");
    }

    @Test
    public void wordsPagesPracticeAndScores() throws Exception {
        ApiService api = ApiClient.getRegionalClient().create(ApiService.class);
        int time = AppInstallUtils.currentTimeSeconds();
        String token = AppInstallUtils.buildTokenHash(context, time);

        String body = api.getWords(time, token).execute().body().string();
        WordListResponse first = new Gson().fromJson(body, WordListResponse.class);
        assertEquals(ApiServer.PAGE_SIZE, first.words.size());
        SavedWord last = first.words.get(first.words.size() - 1);
        assertTrue(first.words.get(0).date.compareTo(last.date) > 0);

        WordListResponse next = api.getMoreWords(last.date.replace("-", ""), time, token).execute().body();
        assertFalse(next.words.isEmpty());
        assertTrue(next.words.get(0).date.compareTo(last.date) < 0);

        int date = DateUtils.getCurrentDateInt();
        QuizResponse practice = api.getPracticeQuiz(date, DateUtils.getRequestKey(context, date), 1).execute().body();
        assertEquals(2, practice.trancheId);
        assertEquals(ApiServer.TRANCHE_SIZE, practice.questions.size());

        QuizResponse newUser = api.submitScore(time, token, 0, 7, 30).execute().body();
        assertEquals("newuser", newUser.userStatus);
        QuizResponse knownUser = api.submitScore(time, token, newUser.userId, 8, 40).execute().body();
        assertEquals("success", knownUser.status);
        assertEquals("existinguser", knownUser.userStatus);
        assertEquals(newUser.userId, knownUser.userId);
    }

    @Test
    public void wrongTokenOrKeyIsRefused() throws Exception {
        ApiService api = ApiClient.getDefaultClient().create(ApiService.class);
        int time = AppInstallUtils.currentTimeSeconds();
        Response<?> words = api.getWords(time, AppInstallUtils.buildTokenHash(context, time - 1)).execute();
        assertEquals(403, words.code());
        assertNull(words.body());

        int date = DateUtils.getCurrentDateInt();
        Response<QuizResponse> practice = api.getPracticeQuiz(date - 10000, DateUtils.getRequestKey(context, date - 10000), 0).execute();
        assertFalse(practice.isSuccessful());
    }
}
