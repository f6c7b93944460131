package jp.evvetro.android;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import jp.evvetro.android.obfuscated.json.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void listFilesFlattenNestedObjectsAndKeepArraysAsText() throws Exception {
        JSONObject list = new JSONObject("{\"status_code\":2000,\"data\":{\"created\":\"2026/01/01\",\"tags\":[1,2]}}");
        HashMap<String, String> flat = JsonUtils.flattenJson(list);
        assertEquals("2000", flat.get("status_code"));
        assertEquals("[1,2]", flat.get("tags"));
        assertEquals("{\"created\":\"2026\\/01\\/01\",\"tags\":[1,2]}", JsonUtils.flattenJsonAsStrings(list).get("data"));
    }
}
