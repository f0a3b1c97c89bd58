// Stand-in for the host platform's log factory: every logger writes to standard error.
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String format, Object[] args) {
                Throwable thrown = null;
                StringBuilder text = new StringBuilder();
                int arg = 0;
                for (int i = 0; format != null && i < format.length(); i++) {
                    if (format.startsWith("{}", i) && args != null && arg < args.length) {
                        text.append(args[arg++]);
                        i++;
                    } else {
                        text.append(format.charAt(i));
                    }
                }
                if (args != null && args.length > arg && args[args.length - 1] instanceof Throwable) {
                    thrown = (Throwable) args[args.length - 1];
                }
                if (thrown != null) {
                    StringWriter trace = new StringWriter();
                    thrown.printStackTrace(new PrintWriter(trace));
                    text.append(System.lineSeparator()).append(trace);
                }
                System.err.println(level + " " + name + " - " + text);
            }

            public void info(String message) { write("INFO", message, null); }
            public void info(String format, Object... args) { write("INFO", format, args); }
            public void warn(String message) { write("WARN", message, null); }
            public void warn(String format, Object... args) { write("WARN", format, args); }
            public void error(String message) { write("ERROR", message, null); }
            public void error(String format, Object... args) { write("ERROR", format, args); }
            public void error(Throwable throwable) { write("ERROR", "", new Object[] {throwable}); }
            public void error(String message, Throwable throwable) { write("ERROR", message, new Object[] {throwable}); }
            public void debug(String message) { }
            public void debug(String format, Object... args) { }
            public boolean isDebugEnabled() { return false; }
            public boolean isInfoEnabled() { return true; }
        };
    }
}
