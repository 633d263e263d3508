/*
 * Checks how ApiResponse turns an HTTP answer into a body or an HttpStatusException, using
 * hand-built HttpClient responses.
 */
package com.elbevik.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {

    @Test
    public void anErrorAnswerGivesTheApiCodeElseMinusOneOrTheHttpStatus() throws Exception {
        // The API code counts whether sent as text or as a number; JSON without a code gives the
        // HTTP status, a body that is not JSON gives -1, and no body gives the status.
        assertEquals(4001, errorCode(401, "{\"error\": \"Wrong password\", \"code\": \"4001\"}"));
        assertEquals(4001, errorCode(401, "{\"error\": \"Wrong password\", \"code\": 4001}"));
        assertEquals(404, errorCode(404, "{\"error\": \"Not found\"}"));
        assertEquals(-1, errorCode(502, "<html>Bad gateway</html>"));
        assertEquals(503, errorCode(503, null));

        ApiResponse response = new ApiResponse();
        response.handleResponse(answer(200, "12"));
        assertEquals("12", response.getBody());
        assertEquals(0, response.getState());
    }

    private static int errorCode(int status, String body) {
        return assertThrows(HttpStatusException.class, () -> new ApiResponse().handleResponse(answer(status, body)))
                .getStatusCode();
    }

    /**
     * With a null body no entity is set, so the no-body case really has none.
     */
    private static BasicHttpResponse answer(int status, String body) throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "Status " + status);
        if (body != null) {
            response.setEntity(new StringEntity(body, "UTF-8"));
        }
        return response;
    }
}
