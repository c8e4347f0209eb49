package net.fenrilor.commons.log;

/**
 * Formats the log4j lines of the net.fenrilor classes. Like the program's own log lines, the
 * message code comes last in parentheses, e.g. "IOException:DivideFile() : java.io.IOException
 * (03451100)".
 */
public class LogFormat {

    /**
     * Joins a message code, a message and its detail into one line.
     * @param code    8-digit message code
     * @param message what happened
     * @param detail  further detail such as the exception text; an empty one is left out
     * @return the log line
     */
    public static String mainMsg(String code, String message, String detail) {
        if ("".equals(detail)) {
            return message + " (" + code + ")";
        }
        return message + " : " + detail + " (" + code + ")";
    }
}
