// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/** Plug-in loggers print "[time LEVEL]: [Name] message" to standard output. */
public final class StandInLog {
    private StandInLog() {
    }

    public static Logger logger(String name) {
        Logger logger = Logger.getLogger("standin." + name);
        if (logger.getHandlers().length == 0) {
            Formatter formatter = new Formatter() {
                @Override
                public String format(LogRecord record) {
                    String line = "[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " "
                            + record.getLevel() + "]: [" + name + "] " + formatMessage(record) + System.lineSeparator();
                    if (record.getThrown() != null) {
                        StringWriter trace = new StringWriter();
                        record.getThrown().printStackTrace(new PrintWriter(trace));
                        line += trace;
                    }
                    return line;
                }
            };
            Handler handler = new StreamHandler(System.out, formatter) {
                @Override
                public synchronized void publish(LogRecord record) {
                    super.publish(record);
                    flush();
                }
            };
            logger.addHandler(handler);
            logger.setUseParentHandlers(false);
        }
        return logger;
    }
}
