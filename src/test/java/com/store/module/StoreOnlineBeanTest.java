/*
 * Tests StoreOnlineBean.parse on small JSON trees. Children inherit author, time and root URL from
 * the parent unless they set their own, and take the parent's id as their category. Relative paths
 * are prefixed with the root URL, and recommend ids resolve to the child objects. toJson writes
 * the tree back with the children under childModules.
 */
package com.store.module;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class StoreOnlineBeanTest {

    @Test
    public void childrenInheritAuthorTimeAndRootAndResolveTheirPaths() throws Exception {
        // The JSON uses unquoted keys and single quotes, which org.json accepts. The empty id in
        // recommend matches no child and does not appear in the result.
        StoreOnlineBean root = StoreOnlineBean.parse(new JSONObject("{id: 'pack', type: 1, author: 'Ann',"
                + " time: '2026-08-01', rootUrl: 'ink', recommend: ['b', ''], child: ["
                + " {id: 'a', type: 3, preview: 'p/1.png#p/2.png', stickerUrls: 's/1.png#s/2.png',"
                + "  story: 'url://story.html', version: 7},"
                + " {id: 'b', type: 3, author: 'Bo', rootUrl: '', icon: 'i.png', preview: 'one.png', story: 'Told.'}]}"), null);
        StoreOnlineBean a = root.getChildModules().get(0);
        StoreOnlineBean b = root.getChildModules().get(1);
        assertEquals("Ann", a.getAuthor());
        assertEquals("2026-08-01", a.getLastUpdate());
        assertEquals("pack", a.getCategoryId());
        assertEquals("ink", a.getRootUrl());
        // Each '#'-separated path gets the root prefix: p/1.png becomes ink/p/1.png.
        assertEquals("ink/p/1.png#ink/p/2.png", a.getPreview());
        assertEquals(Arrays.asList("ink/s/1.png", "ink/s/2.png"), a.getStickerUrls());
        assertEquals("url://ink/story.html", a.getStory());
        assertEquals(7, a.getVersioncode());
        // a has no icon, which comes out as an empty string rather than a root-prefixed path.
        assertEquals("", a.getIcon());

        assertEquals("Bo", b.getAuthor());
        // b's empty rootUrl still yields the joining slash, so i.png becomes /i.png.
        assertEquals("/i.png", b.getIcon());
        assertEquals("/one.png", b.getPreview());
        assertEquals("Told.", b.getStory());
        assertNull(b.getStickerUrls());
        // Without version or stickerUrls, the defaults are -1 and null.
        assertEquals(-1, b.getVersioncode());
        assertEquals(Collections.singletonList(b), root.getRecommends());
        // The recommend list holds the parsed child object itself.
        assertSame(b, root.getRecommends().get(0));
    }

    @Test
    public void toJsonCarriesTheTree() throws Exception {
        StoreOnlineBean root = StoreOnlineBean.parse(new JSONObject(
                "{name: 'sticker', type: 1, rootUrl: 'r', child: [{name: 'Pack', type: 3, stickerUrls: 'a.png'}]}"), null);
        JSONObject json = new JSONObject(root.toJson());
        assertEquals("sticker", json.getString("name"));
        JSONObject child = json.getJSONArray("childModules").getJSONObject(0);
        assertEquals("Pack", child.getString("name"));
        assertEquals(3, child.getInt("type"));
        // Sticker URLs are written out already joined with the root: a.png becomes r/a.png.
        assertEquals("r/a.png", child.getJSONArray("stickerUrls").getString(0));
    }
}
