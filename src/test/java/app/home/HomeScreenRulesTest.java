package app.home;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import androidx.lifecycle.MutableLiveData;
import org.robolectric.RuntimeEnvironment;
import app.domain.meeting.ProfileInteractor;
import app.meeting.dialogs.MeetingDialogMapper;
import app.screens.Fakes;
import app.util.ContextHelper;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The home screen's meeting-room card: when its button enters a running meeting. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenRulesTest {

    @Test
    public void aRunningMeetingIsEnteredUntilItIsTheOneJustFinished() {
        Context context = RuntimeEnvironment.getApplication();
        ProfileInteractor profile = Fakes.fake(ProfileInteractor.class, new HashMap<>(), new ArrayList<>());
        HomeContentViewModel viewModel = new HomeContentViewModel(profile, new MeetingDialogMapper(context, new ContextHelper(context)));
        viewModel.getHasActiveMeeting().observeForever(value -> { });
        MutableLiveData<String> activeCode = (MutableLiveData<String>) profile.getEmailLiveData();

        activeCode.setValue("123456789");
        assertEquals(Boolean.TRUE, viewModel.getHasActiveMeeting().getValue());

        viewModel.setMeetingCode("123456789");
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, viewModel.getHasActiveMeeting().getValue());
    }
}
