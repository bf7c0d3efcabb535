/*
 * Checks Protocol's packet builders against exact strings and its answer parser on good and bad
 * lines. A packet reads "#", header, "#", semicolon fields and CRLF. The position helper fixes
 * every field, so one string pins their order: time, latitude, longitude, speed, bearing,
 * altitude, then the SOS flag as 0 or 1.
 */
package ru.rallerel.gelios.tracker.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;

/** The packets of jobs 4 to 11 and the reading of the server's lines. */
public class ProtocolTest {

    private static Position position(long time, boolean sos) {
        Position p = new Position();
        p.setTime(time);
        p.setLatitude(55.751244);
        p.setLongitude(37.618423);
        p.setSpeed(12.5f);
        p.setBearing(90);
        p.setAltitude(144);
        p.setSos(sos);
        return p;
    }

    // jobs 4, 5, 7, 10, 11, 16: login, position with its SOS mark, black box, photo header, ping
    @Test
    public void packetsCarryTheirFields() {
        assertEquals("#L#4242;NA\r\n", Protocol.createLoginMessage("4242", null));
        // Whole-number bearing and altitude print with .0, as in 90.0 and 144.0.
        assertEquals("#D#100;55.751244;37.618423;12.5;90.0;144.0;0\r\n", Protocol.createPositionMessage(100, position(100, false)));
        assertEquals("#D#100;55.751244;37.618423;12.5;90.0;144.0;1\r\n", Protocol.createPositionMessage(100, position(100, true)));
        // The black box packet starts with its own time, then one "|"-separated block per
        // position, each led by that position's time.
        assertEquals("#B#100|100;55.751244;37.618423;12.5;90.0;144.0;0|101;55.751244;37.618423;12.5;90.0;144.0;1\r\n",
                Protocol.createBlackBox(100, Arrays.asList(position(100, false), position(101, true))));
        assertEquals("#I#32767;0;2;77;a.jpeg\r\n", Protocol.createPhotoHeader(32767, 0, 2, 77, "a.jpeg"));
        assertEquals("#P#5\r\n", Protocol.createPingMessage(5));
        assertEquals("#AM#9;1\r\n", Protocol.createAnswerMessage(9, 1));
    }

    // jobs 8 and 9: message text of any character
    @Test
    public void messageTextStaysOnOneLineAndReadsBack() {
        TextMessage message = new TextMessage();
        message.setText("a;b\\c\nd\re");
        String packet = Protocol.createMessage(7, message);
        // The backslash doubles, and line feed and carriage return become \n and \r, while ";"
        // stays, so the text may hold semicolons because only the first one ends the time.
        assertEquals("#M#7;a;b\\\\c\\nd\\re\r\n", packet);
        // The packet still ends in CRLF, and the parsed data comes back without it and unescaped.
        Protocol.Answer answer = Protocol.parseAnswer(packet);
        assertEquals("M", answer.getHeader());
        assertEquals(7, answer.getTime());
        assertEquals("a;b\\c\nd\re", answer.getData());
    }

    // jobs 6, 7, 10: answers carry the time of what they answer
    @Test
    public void answersAreRead() {
        Protocol.Answer position = Protocol.parseAnswer("#AD#1700000000;1");
        assertEquals("AD", position.getHeader());
        assertEquals(1700000000L, position.getTime());
        assertEquals("1", position.getData());
        // Data is everything after the time, further semicolons included; with no data field it is
        // empty.
        assertEquals("3;1", Protocol.parseAnswer("#AI#77;3;1").getData());
        assertEquals("", Protocol.parseAnswer("#AP#5").getData());
    }

    // jobs 4 to 11: a line that can't be read is dropped
    @Test
    public void unreadableLinesGiveNull() {
        // Cases in order: null, empty, no leading "#", no second "#", empty header, a time that is
        // not a number, an empty time.
        for (String line : new String[]{null, "", "AD#1;1", "#AD", "##1;1", "#AD#x;1", "#AD#;1"}) {
            assertNull(line, Protocol.parseAnswer(line));
        }
    }
}
