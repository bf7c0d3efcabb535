package ru.rallerel.gelios.tracker.core.network;

import java.util.List;
import java.util.Locale;

import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;

/**
 * The packets of the tracking server, one text line each: "#HEADER#fields\r\n", fields split by
 * ';'. Client packets: L (login), D (position), B (black box, positions split by '|'), M (message),
 * I (photo part header, its raw bytes follow the line), P (ping), AM (acknowledgement of a server
 * message). Server lines: "#HEADER#time;data" where time is that of what is answered; headers AL,
 * AD, AB, AM, AI, AP and M (a server message, its text as data). Free text is escaped so that it
 * stays on one line: '\' as "\\", line feed as "\n", carriage return as "\r".
 */
public class Protocol {

    private static final String END = "\r\n";

    public static String createLoginMessage(String uniqueId, String password) {
        return "#L#" + escape(uniqueId) + ";" + (password == null ? "NA" : escape(password)) + END;
    }

    public static String createPositionMessage(long time, Position position) {
        return "#D#" + time + ";" + positionFields(position) + END;
    }

    public static String createBlackBox(long time, List<Position> positions) {
        StringBuilder sb = new StringBuilder("#B#").append(time);
        for (Position position : positions) {
            sb.append('|').append(position.getTime()).append(';').append(positionFields(position));
        }
        return sb.append(END).toString();
    }

    public static String createMessage(long time, TextMessage message) {
        return "#M#" + time + ";" + escape(message.getText()) + END;
    }

    public static String createPhotoHeader(int length, int index, long lastIndex, long id, String text) {
        return "#I#" + length + ";" + index + ";" + lastIndex + ";" + id + ";" + escape(text) + END;
    }

    public static String createPingMessage(long time) {
        return "#P#" + time + END;
    }

    public static String createAnswerMessage(long time, int result) {
        return "#AM#" + time + ";" + result + END;
    }

    /**
     * Gives null for a line that is not "#HEADER#time" or "#HEADER#time;data" with a numeric time.
     */
    public static Answer parseAnswer(String line) {
        if (line == null) return null;
        line = line.trim();
        int headerEnd = line.indexOf('#', 1);
        if (!line.startsWith("#") || headerEnd < 2) return null;
        String body = line.substring(headerEnd + 1);
        int split = body.indexOf(';');
        try {
            long time = Long.parseLong(split < 0 ? body : body.substring(0, split));
            return new Answer(line.substring(1, headerEnd), time, split < 0 ? "" : unescape(body.substring(split + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String positionFields(Position p) {
        return String.format(Locale.US, "%.6f;%.6f;%.1f;%.1f;%.1f;%d", p.getLatitude(), p.getLongitude(),
                p.getSpeed(), p.getBearing(), p.getAltitude(), p.isSos() ? 1 : 0);
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    static String unescape(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char n = text.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static class Answer {
        private final String header;
        private final long time;
        private final String data;

        Answer(String header, long time, String data) {
            this.header = header;
            this.time = time;
            this.data = data;
        }

        public String getHeader() {
            return header;
        }

        public long getTime() {
            return time;
        }

        public String getData() {
            return data;
        }

        @Override
        public String toString() {
            return "Answer{" + header + ", time=" + time + ", data=" + data + '}';
        }
    }
}
