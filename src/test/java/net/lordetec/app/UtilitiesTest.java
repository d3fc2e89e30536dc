/*
 * Checks Utilities.getData against the site: an encrypted, URL-encoded operation name with a start
 * and end range gives JSON rows, and anything else gives null.
 */
package net.lordetec.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Test
    public void getDataGivesTheRowsOfTheOperationAndNullWhenTheSiteRefuses() throws Exception {
        AppTestSupport.startSite();
        String news = URLEncoder.encode(Utilities.encryptData("news"), "UTF-8");
        String rows = Utilities.getData(news, "&start=10&end=20");
        // The window from 10 starts at postId 111 and leaves postId 110 out.
        assertTrue(rows.startsWith("[{\"postId\":111,"));
        assertFalse(rows.contains("\"postId\":110,"));

        assertNull(Utilities.getData(URLEncoder.encode(Utilities.encryptData("no_such_operation"), "UTF-8"), "&start=0&end=10"));
        assertNull(Utilities.getData("not-encrypted", "&start=0&end=10"));
    }
}
