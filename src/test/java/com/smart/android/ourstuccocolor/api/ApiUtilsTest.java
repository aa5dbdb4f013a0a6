/*
 * Tests ApiUtils against the Backend test server. Before each test the server is reset and five
 * App_PaletteMain rows are seeded, and the row named ab4 is marked stopped. Each test sends a
 * request through the one shared callback, then blocks in await until the callback has recorded an
 * answer. The tests cover a filtered and paged list, a second identical POST that the server
 * answers with an Errno, and a request made while the server is stopped.
 */
package com.smart.android.ourstuccocolor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ApiUtils against the backend stand-in: the list filter, an Errno reply and a missing connection. */
@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest {
    /**
     * One-element arrays let the anonymous callback write results that the test methods then read;
     * answer becomes non-null once either callback method has run.
     */
    private final ApiResult[] answer = new ApiResult[1];
    private final boolean[] succeeded = new boolean[1];

    /**
     * Only success sets succeeded, so a test tells the two paths apart by that flag while answer
     * holds the result in both cases.
     */
    private final ApiUtils.ApiCallBack callBack = new ApiUtils.ApiCallBack() {
        @Override
        public void success(ApiResult result) {
            succeeded[0] = true;
            answer[0] = result;
        }

        @Override
        public void failure(ApiResult result) {
            answer[0] = result;
        }
    };

    @Before
    public void setUp() throws Exception {
        // The server is started first and then reset, so each test begins from the same data
        // whatever the previous test left behind.
        Backend.startFor(RuntimeEnvironment.getApplication());
        Backend.reset();
        // One name contains an apostrophe so the filter's quoting is exercised with a quote inside
        // a value.
        String[] names = {"ab1", "ab'2", "ab3", "ab4", "xy5"};
        for (String name : names) {
            Backend.exec("insert into App_PaletteMain (OrgNum, Number, Name, ClientNum, StopFlag, VRRoomNum) values (?, ?, ?, ?, ?, ?)",
                    "02", "P" + name, name, "C000001", 0, "VR1");
        }
        // With ab4 stopped, the filter's StopFlag=0 leaves ab1, ab'2 and ab3.
        Backend.exec("update App_PaletteMain set StopFlag = ? where Name = ?", 1, "ab4");
    }

    /**
     * Fails the test if Backend.await reports that no answer arrived; otherwise returns the
     * recorded result.
     */
    private ApiResult await() {
        assertTrue(Backend.await(() -> answer[0] != null));
        return answer[0];
    }

    @Test
    public void listAppliesStrWhereSortAndPaging() {
        // Traced: ab4 is stopped, xy5 fails like ab%, and no row equals ab'x, so total is 3. Sort
        // direction 1 gives descending names ab3, ab1, ab'2 (the apostrophe sorts before digits).
        // Page 2 of size 2 then holds only ab'2.
        PagerFilter filter = new PagerFilter() {{
            setStrWhere("OrgNum=#02# and StopFlag=0 and Name like #ab%# and Name <> #ab'x#");
            setSortField("Name");
            setSortDirection(1);
            setPageSize(2);
            setPageIndex(2);
        }};
        ApiUtils.getInstance().request("App_PaletteMain", filter, callBack);
        // The Data string is parsed as JSON, and the fields come back in camel case (orgNum,
        // vrRoomNum) rather than as the column names.
        JSONObject data = JSONObject.parseObject(await().Data);
        assertEquals(3, data.getIntValue("total"));
        JSONArray list = data.getJSONArray("recordList");
        assertEquals(1, list.size());
        JSONObject row = list.getJSONObject(0);
        assertEquals("ab'2", row.getString("name"));
        assertEquals("02", row.getString("orgNum"));
        assertEquals("VR1", row.getString("vrRoomNum"));
        assertTrue(row.getIntValue("id") > 0);
    }

    @Test
    public void errnoOfTheServerGoesToFailure() throws Exception {
        JSONObject sub = new JSONObject();
        sub.put("SampleNum", "S1");
        sub.put("L", 50);
        // The ab1 row, carrying its server ID, becomes the main part of the AddPaletteColor body.
        JSONObject main = Backend.rows("select ID from App_PaletteMain where Name = ?", "ab1").get(0);
        JSONObject body = new JSONObject();
        body.put("main", main);
        body.put("sub", sub);
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain", "AddPaletteColor", body, callBack);
        assertTrue(await() != null && succeeded[0]);
        // Both slots are cleared, or else await would return the first answer at once.
        answer[0] = null;
        succeeded[0] = false;
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain", "AddPaletteColor", body, callBack);
        // The server's errno arrives unchanged in the result handed to failure.
        assertEquals(50003, await().Errno);
        assertTrue(!succeeded[0]);
    }

    @Test
    public void noConnectionFailsWithReadableMessage() throws Exception {
        // With the server stopped, ApiUtils must answer through failure with Errno -1 and its
        // fixed network message.
        Backend.stop();
        try {
            ApiUtils.getInstance().request("App_PaletteMain", new PagerFilter(), callBack);
            ApiResult result = await();
            assertEquals(-1, result.Errno);
            assertEquals("网络连接失败，请检查网络！", result.Errmsg);
        } finally {
            // The restart runs even when an assertion fails, so later tests find the server
            // running.
            Backend.startFor(RuntimeEnvironment.getApplication());
        }
    }
}
