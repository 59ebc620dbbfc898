/*
 * Checks JSON written and read through GsonHelpers for two protocol types. One is a game event
 * whose black area is a list of board positions; the other is statistics data, whose builder
 * values go out under the keys system, event and params.
 */
package net.alromex.protocols.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import net.alromex.protocols.json.play.GameEventResponse;
import net.alromex.sgf.BoardPosition;
import net.alromex.util.GsonHelpers;

public class ProtocolJsonTest {

    /** A server game event as the app reads it: the move played, the areas as SGF point lists. */
    @Test
    public void gameEventRoundTripThroughGsonHelpers() {
        GameEventResponse sent = new GameEventResponse();
        sent.setBarea(Arrays.asList(BoardPosition.getSGFPositionNew("aa"), BoardPosition.getSGFPositionNew("cd")));
        sent.setScoring(true);
        String json = GsonHelpers.toJson(sent);
        // The positions are written as one string of joined two-letter SGF points, so aa and cd
        // become "aacd".
        assertTrue(json, json.contains("\"barea\":\"aacd\""));

        // The replace inserts a play object at the start of the JSON with colour "w", number 2 and
        // position "pass", which reads back as color 2 and a pass position.
        GameEventResponse read = GsonHelpers.fromJson(json.replace("{", "{\"play\":{\"c\":\"w\",\"n\":2,\"p\":\"pass\"},"),
                GameEventResponse.class);
        // The sent list is turned into a set because the read area is compared as a set, without
        // order.
        assertEquals(new HashSet<>(sent.getBarea()), read.getBarea());
        assertTrue(read.isScoring());
        assertFalse(read.isResponding());
        assertEquals(2, read.getPlay().getColor());
        assertTrue(read.getPlay().getPosition().isPass());
    }

    /** Statistics events: the callers' names for system, event and parameters reach the uploaded JSON. */
    @Test
    public void statisticsBuilderNamesReachTheJson() {
        StatisticsData d = StatisticsData.builder().category("help").action("showhelp").value("openpage", 3).build();
        String json = GsonHelpers.getGson().toJson(d);
        assertTrue(json, json.contains("\"system\":\"help\""));
        assertTrue(json, json.contains("\"event\":\"showhelp\""));
        assertTrue(json, json.contains("\"params\":{\"openpage\":3}"));
    }
}
