/*
 * Checks that getWholeUrl joins base and path with exactly one slash for all four slash
 * combinations, and returns the path unchanged when the base is null.
 */
package com.garvabex.mobile.channel.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChannelUtilsTest
{
    @Test
    public void getWholeUrlJoinsWithExactlyOneSlash()
    {
        assertEquals("http://h/gw", ChannelUtils.getWholeUrl("http://h", "gw"));
        assertEquals("http://h/gw", ChannelUtils.getWholeUrl("http://h/", "gw"));
        assertEquals("http://h/gw", ChannelUtils.getWholeUrl("http://h", "/gw"));
        assertEquals("http://h/gw", ChannelUtils.getWholeUrl("http://h/", "/gw"));
        assertEquals("/gw", ChannelUtils.getWholeUrl(null, "/gw"));
    }
}
