package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;
import app.api.mapper.ApiMapper;
import app.api.mapper.LoginDataMapper;
import app.calendar.CalendarDialogs;
import app.meeting.ExternalMeetingType;
import app.meeting.ScheduledMeetingData;
import calendar.profile.ProfileInteractor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import meeting.error.MeetingError;
import meeting.error.MeetingException;
import meetingapi.MeetingApiRepository;
import net.evvotec.calendar.data.datasource.rest.CalendarApi;
import net.evvotec.calendar.data.datasource.rest.FirebirdApi;
import net.evvotec.calendar.data.datasource.rest.FirebirdHostApi;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import user.UserInfo;

/** The calendar list's filter and the calendar client's host calls. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

    private final Map<String, Object[]> answers = new HashMap<>();
    private final List<String> calls = new ArrayList<>();

    private <T> T api(Class<T> type) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Buffer body = new Buffer();
            if (chain.request().body() != null) chain.request().body().writeTo(body);
            String path = chain.request().method() + " " + chain.request().url().encodedPath();
            calls.add(path + " " + body.readUtf8());
            Object[] answer = answers.get(path);
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code((Integer) answer[0]).message("fake")
                    .body(ResponseBody.create((String) answer[1], MediaType.get("application/json"))).build();
        }).build();
        return new Retrofit.Builder().baseUrl("https://meeting.meetings.example").client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(type);
    }

    private static <T> T await(kotlin.jvm.functions.Function1<kotlin.coroutines.Continuation<? super T>, Object> call)
            throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
    }

    private static ScheduledMeetingData meeting(String code, boolean phone, boolean organizer, long startIn) {
        return new ScheduledMeetingData("", System.currentTimeMillis() + startIn, 1_800_000L, null, organizer,
                phone, null, null, ExternalMeetingType.ANYMEETING, code, null, null, null, null);
    }

    @Test
    public void listLeavesOutTheFinishedMeetingAndOthersPhoneCallsAndMarksWhatCanStart() {
        UserInfo user = new UserInfo("guid-1", "Ann", "ann@meetings.example", null, null, null, null, null,
                null, true, true);
        List<app.meeting3.ScheduledMeetingData> list = new CalendarDialogs(RuntimeEnvironment.getApplication())
                .filterMeetings(Arrays.asList(
                        meeting("111", false, true, 3_600_000L),
                        meeting("222", false, true, 600_000L),
                        meeting("333", true, false, 0L),
                        meeting("444", false, false, 3_600_000L)), user, "111", "444");

        assertEquals(2, list.size());
        assertTrue(list.get(0).isStarted());
        assertTrue(list.get(0).isCanBeStarted());
        assertEquals("Ann", list.get(0).getOrganizer());
        assertEquals("Untitled meeting", list.get(0).getMeetingTitle());
        assertFalse(list.get(1).isStarted());
        assertTrue(list.get(1).isCanBeStarted());
    }

    @Test
    public void activeMeetingEndsWithItsSessionAndUnauthorizedIsReported() throws Exception {
        MeetingApiRepository repository = new MeetingApiRepository(
                api(CalendarApi.class), api(FirebirdHostApi.class), new ApiMapper());
        ProfileInteractor interactor = new ProfileInteractor(
                new auth2.AuthRepository(api(FirebirdApi.class), api(FirebirdHostApi.class), new LoginDataMapper()),
                repository);

        answers.put("GET /api/host/meetings/active", new Object[] {200, "{\"data\":{\"meetingCode\":\"123\"}}"});
        this.<kotlin.Unit>await(interactor::checkActiveMeeting);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("123", interactor.getGetMeetingCode().getValue());
        answers.put("GET /api/host/meetings/active", new Object[] {404, "No active meeting found"});
        assertNull(this.<String>await(repository::getMeetingCode));

        answers.put("GET /api/meetings/123/detail", new Object[] {200, "{\"data\":{\"sessionID\":77}}"});
        answers.put("POST /api/meetings/123", new Object[] {200, "{}"});
        assertTrue(this.<Boolean>await(c -> interactor.endMeeting("123", c)));
        assertEquals("POST /api/meetings/123 sessionId=77&statusId=3", calls.get(calls.size() - 1));

        answers.put("GET /api/host/meetings/scheduled", new Object[] {401, "{}"});
        try {
            this.<List<ScheduledMeetingData>>await(interactor::getScheduledMeetings);
            fail("an unauthorized answer gave meetings");
        } catch (Exception expected) {
            assertEquals(MeetingError.ErrorType.NOT_AUTHORIZED, ((MeetingException) expected).getMeetingError().getType());
        }
        assertEquals(MeetingError.ErrorType.NOT_AUTHORIZED,
                interactor.getGetState().getValue().getContentIfNotHandled().getType());
    }
}
