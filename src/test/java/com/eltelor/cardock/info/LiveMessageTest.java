/*
 * Checks LiveMessage's JSON constructor. A full message fills mid, mType, user and a parsed date,
 * and an unreadable created_at leaves the date null without failing construction. Objects lacking
 * a user must make the constructor throw.
 */
package com.eltelor.cardock.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class LiveMessageTest {

	@Test
	public void parsesMessageWithItsUserAndRefusesOneWithout() throws Exception {
		LiveMessage m = new LiveMessage(new JSONObject("{\"mid\":\"7\",\"mtype\":\"1\",\"text\":\"jam\","
				+ "\"created_at\":\"Sat Dec 12 10:00:00  0800 2026\","
				+ "\"user\":{\"id\":\"42\",\"screen_name\":\"ann\"}}"));
		assertEquals("7", m.mid);
		// mtype "1" is read as the MTypeWeather constant.
		assertEquals(LiveMessage.MTypeWeather, m.mType);
		assertEquals("ann", m.user.screen_name);
		assertNotNull(m.create_at_date);

		// With a user present, the unreadable date text only leaves create_at_date null.
		LiveMessage undated = new LiveMessage(new JSONObject("{\"created_at\":\"soon\",\"user\":{}}"));
		assertNull(undated.create_at_date);

		// Neither object has a user. Reaching fail means the constructor accepted one; the
		// expected exception is swallowed.
		for (String json : new String[] { "{\"mid\":\"8\",\"text\":\"x\"}", "{}" }) {
			try {
				new LiveMessage(new JSONObject(json));
				fail("accepted " + json);
			} catch (Exception expected) {
			}
		}
	}
}
