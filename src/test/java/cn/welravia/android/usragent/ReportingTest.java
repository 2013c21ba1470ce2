/*
 * Fills the library's stores through the agent calls, runs onUploadData and inspects what the
 * server received and what stays in the tables. Stored events travel to /upload with the project
 * key and device id, custom reports to /custom; a refused or failed send keeps rows, a successful
 * one empties them.
 */
package cn.welravia.android.usragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.welravia.android.usragent.db.CustomerActionDb;
import cn.welravia.android.usragent.db.UsrActionDb;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** onUploadData sends the stored events to /upload and the custom reports to /custom. */
public class ReportingTest extends HostAppTest {

    /**
     * Value of the parameter at the given index in an event's params array.
     */
    private static String param(JSONObject event, int index) throws Exception {
        return event.getJSONArray("params").getJSONObject(index).getString("value");
    }

    @Test
    public void uploadSendsStoredEventsAndScreenCountsThenEmptiesTheTable() throws Exception {
        // Queued work is drained before uploading so the resume, event and click are stored first.
        UsrActionAgent.onResume(activity);
        UsrActionAgent.onEvent(activity, "share", "weibo");
        UsrActionAgent.onClick(activity, "ok", 3);
        drain();
        UsrActionAgent.onUploadData(activity);
        drain();

        JSONObject report = new JSONObject(server.received("/upload").get(0));
        assertEquals("key-1", report.getString("projectid"));
        assertEquals(DeviceUuid.getDeviceUuid(), report.getString("termid"));
        JSONArray events = report.getJSONArray("events");
        // The newest events sit at the end, the share, then the click, then a type "9" screen
        // count, so they are read backwards from events.length().
        JSONObject click = events.getJSONObject(events.length() - 2);
        assertEquals("4", click.getString("type"));
        assertEquals("ok", param(click, 1));
        assertEquals("3", param(click, 2));
        JSONObject share = events.getJSONObject(events.length() - 3);
        assertEquals("weibo", param(share, 2));
        JSONObject screen = events.getJSONObject(events.length() - 1);
        assertEquals("9", screen.getString("type"));
        assertEquals("0", param(screen, 0));
        assertEquals("1", param(screen, 1));
        assertTrue(new UsrActionDb(activity).loadAll().isEmpty());
    }

    @Test
    public void refusedOrUnsentUploadKeepsTheRows() {
        // An empty app key; the upload that follows keeps the stored row.
        setMetaData(activity, "");
        UsrActionAgent.onEvent(activity, "share", "weibo");
        drain();
        UsrActionAgent.onUploadData(activity);
        drain();
        assertEquals(1, new UsrActionDb(activity).loadAll().size());

        setMetaData(activity, "key-1");
        // With the server stopped the send fails and nothing reaches /upload, so the row is kept.
        server.stop();
        UsrActionAgent.onUploadData(activity);
        drain();
        assertEquals(1, new UsrActionDb(activity).loadAll().size());
        assertTrue(server.received("/upload").isEmpty());
    }

    @Test
    public void customReportIsSentWithItsSetAttributesUnlessCollectionIsOff() throws Exception {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("item", "42");
        attributes.put("color", "red");
        Map<String, String> withEmptyValue = new LinkedHashMap<String, String>(attributes);
        // An attribute with a null value is not sent, so only item and color are expected.
        withEmptyValue.put("size", null);
        CustomActionAgent.sendCustomReport(activity, "buy", withEmptyValue);
        drain();
        UsrActionAgent.onUploadData(activity);
        drain();

        JSONObject event = new JSONObject(server.received("/custom").get(0)).getJSONArray("events").getJSONObject(0);
        assertEquals("buy", event.getString("type"));
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 0; i < event.getJSONArray("params").length(); i++) {
            JSONObject param = event.getJSONArray("params").getJSONObject(i);
            params.put(param.getString("id"), param.getString("value"));
        }
        // Map equality ignores order, so this checks the id and value pairs, not their sequence.
        assertEquals(attributes, params);
        assertTrue(new CustomerActionDb(activity).loadAll().isEmpty());

        UsrActionAgent.setUsrAgentActionSwitch(false);
        // Restored in finally so a failing step cannot leave collection off for the rest of the
        // run.
        try {
            CustomActionAgent.sendCustomReport(activity, "buy", attributes);
            drain();
        } finally {
            UsrActionAgent.setUsrAgentActionSwitch(true);
        }
        // Flushing finds nothing to write, showing the report was dropped while the switch was
        // off.
        CustomActionAgent.flushToDb(activity);
        assertTrue(new CustomerActionDb(activity).loadAll().isEmpty());
    }
}
