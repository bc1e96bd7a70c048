/*
 * Tests, under Robolectric, the rules of RequestURL's identity and tenant, and of
 * JSONParseHelper's chat envelope and parsers. RequestURL builds its identity query from the
 * number, the verify type and the tenant, and setNewTenant swaps the tenant. toChatJSON turns a
 * ChatBean into a kind/body envelope and keeps the bean itself as it was. The parsers read message
 * content text into beans, and some of them give null.
 */
package com.cyvonia.blld.android.company.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of RequestURL's identity and tenant, and of JSONParseHelper's chat envelope and parsers. */
@RunWith(RobolectricTestRunner.class)
public class ParseRulesTest {

    @Test
    public void identityAndTenant() {
        RequestURL req = new RequestURL();
        req.setNumber("13800000000");
        req.initIdentity(1);
        req.setTenant("a");
        // The identity puts the verify type given to initIdentity (1) before the number, and the
        // tenant last.
        assertEquals("?verifytype=1&verifycontent=13800000000&tenantid=a", req.getIdentity());
        // setNewTenant replaces the tenant in the identity rather than adding a second tenantid.
        req.setNewTenant("b");
        assertEquals("?verifytype=1&verifycontent=13800000000&tenantid=b", req.getIdentity());
        // req joins RequestURL.url and the path, with no identity query added.
        assertEquals(RequestURL.url + "/mobile/logout", req.req(RequestURL.Path.Logout));
    }

    @Test
    public void chatEnvelopeByType() throws Exception {
        ChatBean text = new ChatBean();
        // For type 0 the envelope's kind equals the type, the content goes to body.text, and to
        // and from each become an object with an id.
        text.type = 0;
        text.content = "hi";
        text.to = "u2";
        text.from = "u1";
        JSONObject env = JSONParseHelper.toChatJSON(text);
        assertEquals(0, env.getInt("kind"));
        JSONObject body = env.getJSONObject("body");
        assertEquals("hi", body.getString("text"));
        assertEquals("u2", body.getJSONObject("to").getString("id"));
        assertEquals("u1", body.getJSONObject("from").getString("id"));

        ChatBean voice = new ChatBean();
        // For type 3 the content is JSON. The sent voice object has no path, yet the bean's
        // content still has one, so toChatJSON changes only its output and not voice.content.
        voice.type = 3;
        voice.content = "{\"fileid\":\"f1\",\"length\":4,\"path\":\"/sd/a.amr\"}";
        JSONObject sent = JSONParseHelper.toChatJSON(voice).getJSONObject("body").getJSONObject("voice");
        assertEquals("f1", sent.getString("fileid"));
        assertFalse("the local path stays on the phone", sent.has("path"));
        assertTrue(voice.content.contains("path"));

        ChatBean broken = new ChatBean();
        // Content that is not JSON still gives an envelope, without a body and without throwing.
        broken.type = 4;
        broken.content = "not json";
        assertFalse(JSONParseHelper.toChatJSON(broken).has("body"));
    }

    @Test
    public void parsersOfMessageContent() throws Exception {
        // videoid becomes the file id and fileid the thumbId, length becomes the duration, and
        // mediaType 1 marks a video.
        PicInfo video = JSONParseHelper.parseVideo("{\"fileid\":\"thumb\",\"videoid\":\"vid\",\"length\":12}");
        assertEquals(1, video.mediaType);
        assertEquals("vid", video.getFileId());
        assertEquals("thumb", video.thumbId);
        assertEquals(12, video.duration);

        // Text that is not JSON is taken whole as the file id.
        PicInfo plain = JSONParseHelper.parsePicInfo("abc");
        assertEquals("abc", plain.getFileId());

        // The voice name is the last segment of path, so "a/b/c.amr" gives "c.amr".
        assertEquals("c.amr", JSONParseHelper.parseVoice("{\"fileid\":\"v\",\"path\":\"a/b/c.amr\"}").name);
        assertEquals(5, JSONParseHelper.parseFile("{\"fileid\":\"x\",\"name\":\"n.txt\",\"size\":5}").getSize());

        // A repair with only a type gives null, and one with a recordid gives that id. A purchase
        // with a recordid but no type gives null, and with type 1 it parses.
        assertNull(JSONParseHelper.parseRepair("{\"type\":1}"));
        assertEquals("r1", JSONParseHelper.parseRepair("{\"recordid\":\"r1\"}").id);
        assertNull(JSONParseHelper.parsePurchase("{\"recordid\":\"p1\"}"));
        assertEquals("p1", JSONParseHelper.parsePurchase("{\"type\":1,\"recordid\":\"p1\"}").id);
        // The pair whose k is empty is dropped, so two entries give one head.
        assertEquals(1, JSONParseHelper.getHeads(new org.json.JSONArray("[{\"k\":\"a\",\"v\":\"b\"},{\"k\":\"\",\"v\":\"c\"}]")).size());
    }
}
