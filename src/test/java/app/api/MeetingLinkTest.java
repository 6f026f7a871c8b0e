/*
 * Runs calendar JSON through ApiMapper.mapMeetings and checks the meeting URL kept for each
 * meeting. The meeting code pattern and the company email pattern are then checked directly. Each
 * meeting in the input spans the next hour from now, so the mapper's filter for today keeps it.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.api.mapper.ApiMapper;
import app.meeting.ScheduledMeetingData;
import android.os.SystemClock;
import app.util.Patterns;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.Date;
import java.util.List;
import meeting3.ScheduledMeeting;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Meeting links of the calendar: a link on the meeting host gives its code, other links stay whole. */
@RunWith(RobolectricTestRunner.class)
public class MeetingLinkTest {

    private final ApiMapper mapper = new ApiMapper();

    private String meeting(String conferenceUrl) {
        // The start is now and the end is 3,600,000 ms (one hour) later. Both are formatted with
        // the mapper's own server format so the mapper can read them back.
        long now = System.currentTimeMillis();
        return "{\"title\":\"Weekly\",\"conferenceUrl\":\"" + conferenceUrl + "\",\"startTime\":\""
                + mapper.formatServerDate(new Date(now)) + "\",\"endTime\":\""
                + mapper.formatServerDate(new Date(now + 3_600_000L)) + "\",\"isHost\":true}";
    }

    private List<ScheduledMeetingData> map(String... meetings) {
        // Only meetings of today are listed; the framework's clock is set to the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Gson builds the list from a JSON array of the given objects. The TypeToken keeps the
        // List<ScheduledMeeting> element type that Java generics erase.
        List<ScheduledMeeting> input = new Gson().fromJson("[" + String.join(",", meetings) + "]",
                new TypeToken<List<ScheduledMeeting>>() {}.getType());
        return mapper.mapMeetings(input);
    }

    @Test
    public void linkOnTheMeetingHostGivesItsCodeAndOtherLinksStayWhole() {
        List<ScheduledMeetingData> result = map(
                meeting("https://meeting.meetings.example/join/123456789"),
                meeting("https://meeting.meetings.example/987654321"),
                meeting("https://video.other.example/j/42"));

        // All three meetings pass the filter for today, and their input order is kept.
        assertEquals(3, result.size());
        // On the meeting host, a join path and a bare path both reduce to the trailing code:
        // 123456789 and 987654321.
        assertEquals("123456789", result.get(0).getMeetingUrl());
        assertEquals("987654321", result.get(1).getMeetingUrl());
        // A link on another host is returned whole, not cut down to a code.
        assertEquals("https://video.other.example/j/42", result.get(2).getMeetingUrl());
    }

    @Test
    public void bareCodesAreCodesAndShortcutsAreNot() {
        // Nine digits are a code both as written together and in dashed groups.
        assertTrue(Patterns.meetingCodePattern().matcher("123456789").matches());
        assertTrue(Patterns.meetingCodePattern().matcher("123-456-789").matches());
        // Letters are not a code, and neither is a full link, even one that ends in digits.
        assertFalse(Patterns.meetingCodePattern().matcher("ann").matches());
        assertFalse(Patterns.meetingCodePattern().matcher("https://meeting.other.example/join/123").matches());
    }

    @Test
    public void companyAddressesAreThoseOfTheBuildsDomain() {
        // Case is ignored in the domain, and subdomains of it match.
        assertTrue(Patterns.companyEmailPattern().matcher("Ann@Meetings.Example").matches());
        assertTrue(Patterns.companyEmailPattern().matcher("ann@eu.meetings.example").matches());
        // A domain that only ends with the same text fails, and so does the domain followed by a
        // further suffix, so the match is bound at both ends.
        assertFalse(Patterns.companyEmailPattern().matcher("ann@notmeetings.example").matches());
        assertFalse(Patterns.companyEmailPattern().matcher("ann@meetings.example.org").matches());
    }
}
