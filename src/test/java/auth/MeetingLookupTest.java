/*
 * Looks up meetings by code through MeetingApiRepository, over a plain OkHttpClient at the build's
 * meeting base URL, after StandIns.startIfNeeded. Each test checks either the mapped
 * MeetingJoinInfo for a code or the MeetingException it raises.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import okhttp3.OkHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import standin.StandIns;

/**
 * Looking a meeting up by its code (join form) at the meeting server's API, its stand-in: what the details say,
 * and a code the server doesn't know.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingLookupTest {

    /**
     * A fresh repository is built on every lookup; startIfNeeded runs first each time.
     */
    private MeetingJoinInfo lookUp(String code) throws InterruptedException {
        StandIns.startIfNeeded();
        RetrofitServiceFactory services = new RetrofitServiceFactory(
                new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()), new OkHttpClient());
        String url = AppBuildInfo.INSTANCE.firebirdBaseUrl();
        MeetingApiRepository repository = new MeetingApiRepository(
                services.createService(FirebirdApi.class, url, null),
                services.createService(FirebirdHostApi.class, url, null),
                services.createService(CalendarApi.class, url, null),
                new MeetingMapper(new Gson(), new ContextHelper(RuntimeEnvironment.getApplication())));
        // The suspend lookup runs to completion on the test thread. A failure arrives as an
        // exception thrown here.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> repository.getMeetingInfoByCode(code, continuation));
    }

    @Test
    public void lockedMeetingIsReportedLockedWithItsServer() throws Exception {
        MeetingJoinInfo info = lookUp("123123123");

        assertEquals(MeetingStatus.LOCKED, info.getStatus());
        assertTrue(info.isSfuMeeting());
        assertEquals("https://node.meetings.example:8443", info.getMeetingServerUrl());
        // The attendee link is the attendee base URL plus the code written in three groups of
        // three, joined by dashes.
        assertEquals(AppBuildInfo.INSTANCE.attendeeBaseUrl() + "/123-123-123", info.getAttendeeLoginUrl());
    }

    @Test
    public void aMeetingOnTheOldSystemIsNoSfuMeeting() throws Exception {
        assertFalse(lookUp("555555555").isSfuMeeting());
    }

    /**
     * An unknown code must surface as a MeetingException of type WRONG_MEETING_CODE.
     */
    @Test
    public void unknownCodeFailsAsWrongMeetingCode() throws Exception {
        try {
            lookUp("999999999");
            fail("an unknown code must fail");
        } catch (MeetingException e) {
            assertEquals(MeetingError.MeetingErrorType.WRONG_MEETING_CODE, e.getMeetingError().getType());
        }
    }
}
