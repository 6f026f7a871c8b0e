/*
 * Checks the Home calendar list's rows and how a calendar-connect link is mapped into navigation
 * arguments. The list test inflates the real screen and binds one meeting through the adapter. It
 * then forces measure and layout by hand, because the view is never attached to a window.
 */
package home;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.meeting.ExternalMeetingType;
import app.meeting.dialogs.ActivityDataMapper;
import app.meeting3.ScheduledMeetingData;
import com.necam.mobilemeetings.R;
import home.calendar.ui.CalendarAdapter;
import home.calendar.ui.CalendarCallbacks;
import java.lang.reflect.Proxy;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calendar list on Home: its rows below the header, and the calendar link it confirms. */
@RunWith(RobolectricTestRunner.class)
public class CalendarListTest {

    @Test
    public void theListShowsAMeetingRowBelowTheHeader() {
        // The app theme is applied so that theme attributes in the inflated layout resolve.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View screen = LayoutInflater.from(context).inflate(R.layout.calendar_fragment, null);
        RecyclerView list = screen.findViewById(R.id.calendarList);
        // A proxy that returns null for every call stands in for the callbacks; no row is clicked
        // in this test.
        CalendarAdapter adapter = new CalendarAdapter((CalendarCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {CalendarCallbacks.class}, (proxy, method, args) -> null));
        list.setAdapter(adapter);
        // One meeting, starting 3,600,000 ms (an hour) from now.
        adapter.setMeetings(Collections.singletonList(new ScheduledMeetingData(false, true, "Design sync",
                System.currentTimeMillis() + 3_600_000L, 1_800_000L, "Ann", true, false, null, null,
                ExternalMeetingType.BLUE_MEET, "111222333", null, null, null, null)));

        // Without an explicit measure and layout, the detached RecyclerView creates no child rows
        // to count.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);

        // Two children: the header at position 0 and the single meeting row at position 1.
        assertEquals(2, list.getChildCount());
        assertEquals("Design sync", ((TextView) list.getChildAt(1).findViewById(R.id.meetingTitle)).getText().toString());
    }

    @Test
    public void theCalendarLinkGoesToTheHomeTab() {
        String link = "https://meeting.meetings.example/m/calendar_connect?state=s1&code=c1";
        Bundle arguments = new Bundle();
        // putCalendarParams writes into the given bundle; the link is parsed to a Uri before it is
        // passed in.
        new ActivityDataMapper(RuntimeEnvironment.getApplication()).putCalendarParams(arguments, Uri.parse(link));

        assertEquals(R.navigation.nav_home, arguments.getInt("navigation_graph"));
        // The whole link, query included, is passed on unchanged for the confirmation step.
        assertEquals(link, arguments.getString("calendar_confirm_url"));
    }
}
