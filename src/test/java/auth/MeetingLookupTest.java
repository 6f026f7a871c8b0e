package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import app.meeting.error.MeetingError;
import app.meeting.error.MeetingException;
import app.meeting.model2.MeetingJoinInfo;
import app.meeting.model2.MeetingStatus;
import app.util.ContextHelper;
import audio.MeetingMapper;
import call.audio.MeetingApiRepository;
import com.google.gson.Gson;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import net.evvotec.anymeeting.AppBuildInfo;
import net.evvotec.anymeeting.data.datasource.rest.CalendarApi;
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi;
import net.evvotec.anymeeting.data.datasource.rest.FirebirdHostApi;
import network.RetrofitServiceFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Looking a meeting up by its code (join form): what the details say, and a code the server doesn't know. */
@RunWith(RobolectricTestRunner.class)
public class MeetingLookupTest {

    private final FakeServer server = new FakeServer();

    private MeetingJoinInfo lookUp(String code) throws InterruptedException {
        RetrofitServiceFactory services = new RetrofitServiceFactory(
                new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()), server.client());
        String url = AppBuildInfo.INSTANCE.firebirdBaseUrl();
        MeetingApiRepository repository = new MeetingApiRepository(
                services.createService(FirebirdApi.class, url, null),
                services.createService(FirebirdHostApi.class, url, null),
                services.createService(CalendarApi.class, url, null),
                new MeetingMapper(new Gson(), new ContextHelper(RuntimeEnvironment.getApplication())));
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> repository.getMeetingInfoByCode(code, continuation));
    }

    @Test
    public void lockedMeetingOfTypeThreeIsReportedLockedAndNotSfu() throws Exception {
        server.answer("/api/meetings/123456789/detail", 200, "{\"code\":200,\"data\":{\"meetingCode\":\"123456789\","
                + "\"meetingType\":3,\"sfuEnabled\":true,\"locked\":true,\"meetingStarted\":true,"
                + "\"sessionStatusID\":2,\"meetingServerURI\":\"node.meetings.example\"}}");

        MeetingJoinInfo info = lookUp("123456789");

        assertEquals(MeetingStatus.LOCKED, info.getStatus());
        assertFalse(info.isSfuMeeting());
        assertEquals("https://node.meetings.example", info.getMeetingServerUrl());
        assertEquals(AppBuildInfo.INSTANCE.attendeeBaseUrl() + "/123456789", info.getAttendeeLoginUrl());
    }

    @Test
    public void unknownCodeFailsAsWrongMeetingCode() throws Exception {
        server.answer("/api/meetings/999/detail", 404,
                "{\"message\":\"The meeting associated with this meeting access code not found\",\"code\":404}");
        try {
            lookUp("999");
            fail("an unknown code must fail");
        } catch (MeetingException e) {
            assertEquals(MeetingError.MeetingErrorType.WRONG_MEETING_CODE, e.getMeetingError().getType());
        }
    }
}
