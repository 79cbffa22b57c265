package com.renbelia.thegafferv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

public class NoticeRulesTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /** 2026-03-10 00:00 UTC. */
    private static final long DAY = 1_773_100_800_000L;
    private static final long HOUR = 3_600_000L;

    @Test
    public void quietHoursWrapMidnight() {
        assertTrue(NoticeRules.quiet(22));
        assertTrue(NoticeRules.quiet(0));
        assertTrue(NoticeRules.quiet(7));
        assertFalse(NoticeRules.quiet(8));
        assertFalse(NoticeRules.quiet(21));
        assertFalse(NoticeRules.mayShow(DAY + 7 * HOUR + 59 * 60_000L, DAY + 7 * HOUR + 59 * 60_000L,
            null, UTC));
        assertTrue(NoticeRules.mayShow(DAY + 12 * HOUR, DAY + 12 * HOUR, "2026-03-09", UTC));
        assertFalse(NoticeRules.mayShow(DAY + 13 * HOUR, DAY + 12 * HOUR, null, UTC));
    }

    @Test
    public void nextAllowedMovesOutOfQuietHoursTo0800() {
        assertEquals(DAY + 32 * HOUR, NoticeRules.nextAllowed(DAY + 23 * HOUR + HOUR / 2, UTC));
        assertEquals(DAY + 8 * HOUR, NoticeRules.nextAllowed(DAY + 3 * HOUR, UTC));
        assertEquals(DAY + 12 * HOUR, NoticeRules.nextAllowed(DAY + 12 * HOUR, UTC));
        assertEquals("2026-03-10", NoticeRules.day(DAY + 12 * HOUR, UTC));
        // A due day at or before the day already shown goes to 08:00 the day after.
        assertEquals(DAY + 32 * HOUR, NoticeRules.fireAt(DAY + 9 * HOUR, DAY, "2026-03-10", UTC));
    }

    @Test
    public void cleanKeepsNewlinesAndCutsToExactlyMax() {
        assertEquals("a b\nc", NoticeRules.clean(" a\t b\r\nc\u0007 ", 80));
        assertNull(NoticeRules.clean(" \t\u0000 ", 80));
        assertNull(NoticeRules.clean(null, 80));
        String cut = NoticeRules.clean("x".repeat(100), 80);
        assertEquals(80, cut.length());
        assertEquals("x".repeat(79) + "…", cut);
    }
}
