/*
 * Checks ChatTabMediator and NotesTabMediator, which combine meeting security settings with other
 * flags into tab icons. Each test starts from settings that allow both chat and notes, then
 * changes one input at a time, so each assertion pins down the input that changed.
 */
package app.meeting.observers;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import app.meeting.model.MeetingSecuritySettings;
import com.necam.mobilemeetings.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Icons of the meeting screen's chat and notes tabs (jobs 23, 26). */
@RunWith(RobolectricTestRunner.class)
public class MeetingTabsRulesTest {

    /**
     * Chat and notes are the fifth and sixth flags; all other flags stay fixed.
     */
    private static MeetingSecuritySettings settings(boolean chat, boolean notes) {
        return new MeetingSecuritySettings(true, true, true, true, chat, notes, false, true);
    }

    @Test
    public void chatShowsNewMessagesOnlyWhenAllowedAndNotEncrypted() {
        MutableLiveData<Boolean> unread = new MutableLiveData<>(true);
        MutableLiveData<MeetingSecuritySettings> security = new MutableLiveData<>(settings(true, true));
        MutableLiveData<Boolean> encrypted = new MutableLiveData<>(false);
        ChatTabMediator tab = new ChatTabMediator(unread, security, encrypted);
        tab.observeForever(icon -> { });
        // Unread messages with chat allowed and no encryption give the new-messages icon.
        assertEquals(R.drawable.ic_chat_new_messages, tab.getValue().getIconId());

        unread.setValue(false);
        assertEquals(R.drawable.ic_tab_chat, tab.getValue().getIconId());

        encrypted.setValue(true);
        // Encryption gives the disabled icon even with unread messages, and the description
        // changes with it.
        assertEquals(R.drawable.ic_tab_chat_disabled, tab.getValue().getIconId());
        assertEquals(R.string.cd_chat_disabled, tab.getValue().getDescriptionId());

        encrypted.setValue(false);
        security.setValue(settings(false, true));
        // With encryption off again, a chat flag of false still gives the disabled icon.
        assertEquals(R.drawable.ic_tab_chat_disabled, tab.getValue().getIconId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void notesIconIsEnabledOnlyWhenAllowedAndNotFullscreen() {
        MutableLiveData<MeetingSecuritySettings> security = new MutableLiveData<>(settings(true, true));
        MutableLiveData<Boolean> fullscreen = new MutableLiveData<>(false);
        // The double cast through Object lets getValue be compared with a drawable id; the cast is
        // unchecked, hence the suppression. The last argument, 2, is passed as it stands.
        MediatorLiveData<Object> icon = (MediatorLiveData<Object>) (Object) new NotesTabMediator(security, fullscreen, 2);
        icon.observeForever(value -> { });
        assertEquals(R.drawable.ic_tab_notes, icon.getValue());

        fullscreen.setValue(true);
        // Fullscreen alone disables the notes icon.
        assertEquals(R.drawable.ic_tab_notes_disabled, icon.getValue());

        fullscreen.setValue(false);
        security.setValue(settings(true, false));
        // After fullscreen ends, a notes flag of false keeps the icon disabled.
        assertEquals(R.drawable.ic_tab_notes_disabled, icon.getValue());
    }
}
