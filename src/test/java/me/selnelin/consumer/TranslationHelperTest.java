/*
 * Checks how the helper turns a server error reply into alert text. An error description is shown
 * as given; otherwise each entry of the fields object becomes one line. Replies that are not JSON,
 * or that carry neither part, give an empty string.
 */
package me.selnelin.consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.selnelin.consumer.helper.TranslationHelper;

import static me.selnelin.consumer.AppTestSupport.context;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TranslationHelperTest {
    /**
     * A new helper is built for each test method, since JUnit makes a fresh instance of the class
     * per test.
     */
    private final TranslationHelper helper = new TranslationHelper(context());

    @Test
    public void errorDescriptionIsShownAsItIs() {
        // The reply holds both a description and a field error, and only the description appears.
        assertEquals("The user credentials were incorrect.", helper.getAlertMessage(
                "{\"error\":\"invalid_credentials\",\"error_description\":\"The user credentials were incorrect.\","
                        + "\"fields\":{\"email|required\":\"The email field is required.\"}}"));
    }

    @Test
    public void eachFieldErrorBecomesOneLineInTheAppsWordsOrTheServers() {
        // Lines follow the order of the fields and are joined by newlines, with none at the end;
        // each key pairs a field with a rule, as in "first_name|max:50".
        assertEquals("Please enter your email address.\n"
                        + "The first name may have at most 50 characters.\n"
                        + "The password must have at least 6 characters.\n"
                        + "This email address is already registered.\n"
                        + "Your old password is not correct.\n"
                        + "The verification code is invalid.",
                helper.getAlertMessage("{\"fields\":{"
                        + "\"email|required\":\"The email field is required.\","
                        + "\"first_name|max:50\":\"The first name may not be greater than 50 characters.\","
                        + "\"password|min:6\":\"The password must be at least 6 characters.\","
                        + "\"email|unique\":\"The email has already been taken.\","
                        + "\"current_password|password\":\"The current password is incorrect.\","
                        + "\"code|in\":\"The verification code is invalid.\"}}"));
    }

    @Test
    public void replyThatIsNotJsonGivesNoText() {
        assertEquals("", helper.getAlertMessage("<html>Bad gateway</html>"));
        // Valid JSON with an error code but no description or fields also gives "".
        assertEquals("", helper.getAlertMessage("{\"error\":\"server_error\"}"));
    }
}
