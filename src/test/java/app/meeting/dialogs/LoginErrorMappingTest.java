/*
 * Checks how UiLoginDataMapper.mapExceptionToPageError sorts the throwable of a failed login into
 * a PageError type. HTTP failures are real retrofit HttpExceptions built from an error Response,
 * so the mapper sees the same status code a server reply would give.
 */
package app.meeting.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import errors.PageError;
import errors.PageError.PageErrorType;
import java.net.UnknownHostException;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.HttpException;
import retrofit2.Response;

/** Which error the login screen shows for a failed login. */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorMappingTest {

    private final UiLoginDataMapper mapper = new UiLoginDataMapper(RuntimeEnvironment.getApplication());

    private static HttpException http(int code) {
        // Response.error takes a non-2xx code. The body is an empty JSON object because only the
        // status code is under test.
        return new HttpException(Response.error(code, ResponseBody.create("{}", MediaType.get("application/json"))));
    }

    @Test
    public void pageErrorKindFollowsTheFailure() {
        assertEquals(PageErrorType.AUTH, mapper.mapExceptionToPageError(http(401)).getType());
        // Both 400 and 401 are expected to count as AUTH, while 500 falls through to UNKNOWN.
        assertEquals(PageErrorType.AUTH, mapper.mapExceptionToPageError(http(400)).getType());
        assertEquals(PageErrorType.UNKNOWN, mapper.mapExceptionToPageError(http(500)).getType());
        // A failed host lookup is expected to be NETWORK whatever its message.
        assertEquals(PageErrorType.NETWORK,
                mapper.mapExceptionToPageError(new UnknownHostException("sts")).getType());
        assertEquals(PageErrorType.UNKNOWN,
                mapper.mapExceptionToPageError(new IllegalStateException("x")).getType());
    }

    @Test
    public void webViewPageErrorIsKept() {
        PageError error = new PageError(PageErrorType.NETWORK, null);
        // A PageError passed in as the throwable is expected back as the very same instance, not a
        // new copy.
        assertSame(error, mapper.mapExceptionToPageError(error));
    }
}
