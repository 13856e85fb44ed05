package CVS.ExtensionsManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One log entry: time, level and source on the first line, then the message and the stack trace
 * of a thrown exception, if any.
 */
public class CVSFormatter extends Formatter {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		sb.append(' ').append(record.getLevel().getName());
		if (record.getSourceClassName() != null) {
			sb.append(' ').append(record.getSourceClassName());
			if (record.getSourceMethodName() != null)
				sb.append('.').append(record.getSourceMethodName());
		}
		sb.append(LINE_SEPARATOR).append(formatMessage(record)).append(LINE_SEPARATOR);
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
