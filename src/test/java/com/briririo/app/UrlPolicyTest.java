package com.briririo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briririo.app.UrlPolicy.Back;
import com.briririo.app.UrlPolicy.Nav;
import org.junit.Test;

/**
 * Plain JUnit tests of UrlPolicy's decisions on URL strings: link navigation, Back, the cold-start
 * URL, and the door and homepage checks.
 */
public class UrlPolicyTest {
    private static final String TEACHER = "https://s1.campus.example/teacher/classes";

    @Test
    public void navigationKeepsLoginAndPanelsBlocksApexAndSendsTheRestOut() {
        assertEquals(Nav.ALLOW, UrlPolicy.decideNavigation("https://campus.example/login/otp"));
        assertEquals(Nav.ALLOW, UrlPolicy.decideNavigation(TEACHER));
        // The www host counts like the apex, and the near-miss path loginx is blocked without
        // closing.
        assertEquals(Nav.BLOCK_CLOSE, UrlPolicy.decideNavigation("https://www.campus.example/index.html"));
        assertEquals(Nav.BLOCK_STAY, UrlPolicy.decideNavigation("https://campus.example/loginx"));
        // A lookalike domain, a tel: link and a host containing a space all leave the app.
        assertEquals(Nav.EXTERNAL, UrlPolicy.decideNavigation("https://othercampus.example/login"));
        assertEquals(Nav.EXTERNAL, UrlPolicy.decideNavigation("tel:123"));
        assertEquals(Nav.EXTERNAL, UrlPolicy.decideNavigation("https://bad host/"));
    }

    @Test
    public void backExitsAtDoorApexZoneCrossingAndTokensElseStepsBack() {
        assertEquals(Back.EXIT, UrlPolicy.decideBack("https://campus.example/login", TEACHER));
        assertEquals(Back.EXIT, UrlPolicy.decideBack("https://campus.example/about", TEACHER));
        assertEquals(Back.EXIT, UrlPolicy.decideBack(TEACHER, "https://s1.campus.example/student/x"));
        // Exits when the previous entry carries a token query parameter or a door fragment
        // parameter, or when there is no previous entry. A doorway parameter does not match.
        assertEquals(Back.EXIT, UrlPolicy.decideBack(TEACHER, TEACHER + "?a=1&token=t"));
        assertEquals(Back.EXIT, UrlPolicy.decideBack(TEACHER, TEACHER + "?a=1#door=x"));
        assertEquals(Back.EXIT, UrlPolicy.decideBack(TEACHER, null));
        assertEquals(Back.GO_BACK, UrlPolicy.decideBack(TEACHER, TEACHER + "?doorway=1"));
    }

    @Test
    public void coldStartGoesToThePanelRootOrTheDoor() {
        assertEquals("https://s1.campus.example/teacher", UrlPolicy.coldStartUrl(TEACHER));
        // Cold start forces https and maps students/7 to the student root. A path outside the
        // zones goes to the host root, with the host lowercased.
        assertEquals("https://s1.campus.example/student", UrlPolicy.coldStartUrl("http://s1.campus.example/students/7"));
        assertEquals("https://s1.campus.example/", UrlPolicy.coldStartUrl("https://S1.campus.example/news"));
        // The site/about and setup pages reopen at the door instead.
        assertEquals(UrlPolicy.DOOR_URL, UrlPolicy.coldStartUrl("https://s1.campus.example/site/about"));
        assertEquals(UrlPolicy.DOOR_URL, UrlPolicy.coldStartUrl("https://s1.campus.example/setup"));
    }

    @Test
    public void doorAndHomepage() {
        // The door is recognised on the www host but not on a panel subdomain, and the homepage is
        // the apex with no path.
        assertTrue(UrlPolicy.isDoor("https://www.campus.example/login"));
        assertFalse(UrlPolicy.isDoor("https://s1.campus.example/login"));
        assertTrue(UrlPolicy.isHomepage("https://campus.example"));
        assertFalse(UrlPolicy.isHomepage("https://campus.example/login"));
    }
}
