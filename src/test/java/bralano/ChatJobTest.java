/*
 * Checks BralaNoViewModel's chat flags by feeding a single MutableLiveData of
 * MeetingSecuritySettings through two Fakes. The meeting fake's getSelectedItem wraps it in a
 * ChatRecipientLiveData, and the config fake's observeVideoLayout returns it directly. Setting new
 * values on it then drives all three outputs under test.
 */
package bralano;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.MutableLiveData;
import app.chat.ChatRecipientLiveData;
import app.domain.meeting.MeetingConfigInteractor;
import app.domain.meeting.MeetingInteractor;
import app.meeting.model.MeetingSecuritySettings;
import app.screens.Fakes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat (job 23): whom a message goes to, and what the host's settings allow. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

    @Test
    public void messagesGoToEveryoneAtFirstAndTheSettingsAllowChatAndPrivateChat() {
        List<String> calls = new ArrayList<>();
        MutableLiveData<MeetingSecuritySettings> settings = new MutableLiveData<>();
        Map<String, Object> meeting = new HashMap<>();
        meeting.put("getSelectedItem", new ChatRecipientLiveData(settings));
        Map<String, Object> config = new HashMap<>();
        config.put("observeVideoLayout", settings);
        BralaNoViewModel chat = new BralaNoViewModel(Fakes.fake(MeetingInteractor.class, meeting, calls),
                Fakes.fake(MeetingConfigInteractor.class, config, calls));
        // Observers stay attached for the whole test so the view model's derived LiveData values
        // keep being computed.
        chat.getHasRecipient().observeForever(value -> { });
        chat.getChatEnabled().observeForever(value -> { });
        chat.getPrivateChatEnabled().observeForever(value -> { });
        // No recipient is set before any settings arrive.
        assertEquals(Boolean.FALSE, chat.getHasRecipient().getValue());

        // Chat on, private chat off; then the host turns chat off.
        settings.setValue(new MeetingSecuritySettings(true, true, true, true, true, true, false, false));
        // The first settings switch chat on and leave private chat off.
        assertEquals(Boolean.TRUE, chat.getChatEnabled().getValue());
        assertEquals(Boolean.FALSE, chat.getPrivateChatEnabled().getValue());
        settings.setValue(new MeetingSecuritySettings(true, true, true, true, false, true, false, true));
        // The two settings differ only in their fifth and eighth arguments, and both flags flip
        // between the two checks.
        assertEquals(Boolean.FALSE, chat.getChatEnabled().getValue());
        assertEquals(Boolean.TRUE, chat.getPrivateChatEnabled().getValue());
    }
}
