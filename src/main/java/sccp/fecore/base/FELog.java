/*
 * Writes formatted messages to the Android log, filtered by the shared static LogLevel. Each
 * method logs only when LogLevel is at or above its threshold: 1 for Std, 2 for Info, i and w, and
 * 3 for Debug, DebugRaw and d. The exception is e, which always logs. Std, Info, Debug and
 * DebugRaw use the shared TerminalTag, while i, w, d and e take a tag per call. Both settings are
 * plain static fields, so a change affects later calls from every caller.
 */
package sccp.fecore.base;

import android.util.Log;

/**
 * @Title: FELog
 * @Classname: FELog
 * @Description: 用于终端输出日志
 */

public class FELog {

    /**
     * Levels are ordered, so a higher LogLevel lets every lower threshold through, and LevelNone
     * silences every method except e.
     */
    public static final int LevelNone = 0;
    public static final int LevelStd = 1;
    public static final int LevelInfo = 2;
    public static final int LevelDebug = 3;

    /**
     * 日志标签和输出等级
     */
    public static String TerminalTag = "SCCP";

    /**
     * 默认为标准级别
     */
    public static int LogLevel = LevelStd;

    /**
     * 重新定义日志标签<Br>
     * 为了便于区分, DEBUG请使用 Debug:XXXX INFO:XXXX <Br>
     * 如SetTerminalTag("Debug:SCCP")
     *
     * @param tag
     */
    public static void SetTerminalTag(String tag) {
        TerminalTag = tag;
    }

    /**
     * 设置日志输出等级
     *
     * @param level
     */
    public static void SetTerminalLogLevel(int level) {
        LogLevel = level;
    }

    /**
     * 标准级别终端输出<Br>
     *
     * @param fmt
     * @param logobj
     */
    public static void Std(String fmt, Object... logobj) {
        // Std also goes out through Log.i, like Info; only the LogLevel threshold differs.
        if (LogLevel >= LevelStd) {
            // Each newline becomes the two characters backslash and n, so one message stays on one
            // log line; DebugRaw, i, w, d and e keep real newlines.
            String logString = String.format("%s", String.format(fmt, logobj)).replaceAll("\n", "\\\\n");
            Log.i(TerminalTag, logString);
        }
    }

    /**
     * 详细级别终端输出<Br>
     *
     * @param fmt
     * @param logobj
     */
    public static void Info(String fmt, Object... logobj) {
        if (LogLevel >= LevelInfo) {
            String logString = String.format("%s", String.format(fmt, logobj)).replaceAll("\n", "\\\\n");
            Log.i(TerminalTag, logString);
        }
    }

    /**
     * Debug级别终端输出
     *
     * @param fmt
     * @param logobj
     */
    public static void Debug(String fmt, Object... logobj) {
        if (LogLevel >= LevelDebug) {
            String logString = String.format("%s", String.format(fmt, logobj)).replaceAll("\n", "\\\\n");
            Log.d(TerminalTag, logString);
        }
    }

    /**
     * Same gate and priority as Debug, but newlines are kept as they are.
     */
    public static void DebugRaw(String fmt, Object... logobj) {
        if (LogLevel >= LevelDebug) {
            String logString = String.format("%s", String.format(fmt, logobj));
            Log.d(TerminalTag, logString);
        }
    }

    /**
     * 详细级别终端输出<Br>
     *
     * @param fmt
     * @param logobj
     */
    public static void i(String tag, String fmt, Object... logobj) {
        if (LogLevel >= LevelInfo) {
            String logString = String.format("%s", String.format(fmt, logobj));
            Log.i(tag, logString);
        }
    }

    /**
     * 详细级别终端输出<Br>
     *
     * @param fmt
     * @param logobj
     */
    public static void w(String tag, String fmt, Object... logobj) {
        // Logs at warning priority, but is gated at LevelInfo rather than by a separate warning
        // level.
        if (LogLevel >= LevelInfo) {
            String logString = String.format("%s", String.format(fmt, logobj));
            Log.w(tag, logString);
        }
    }

    /**
     * Debug级别终端输出<Br>
     *
     * @param fmt
     * @param logobj
     */
    public static void d(String tag, String fmt, Object... logobj) {
        if (LogLevel >= LevelDebug) {
            String logString = String.format("%s", String.format(fmt, logobj));
            Log.d(tag, logString);
        }
    }

    /**
     * 报错级别终端输出<Br>
     *
     * @param fmt
     * @param logobj
     */
    public static void e(String tag, String fmt, Object... logobj) {
        // There is no LogLevel check, so errors are written even at LevelNone; as in every method
        // here, a format string that does not match its arguments throws from String.format before
        // anything is logged.
        String logString = String.format("%s", String.format(fmt, logobj));
        Log.e(tag, logString);
    }
}
