package pde.utilities;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An OutputStream that turns each line written to it into one log record. ServerConstants wraps
 * it in an auto-flushing PrintStream and installs it as System.out (INFO) and System.err
 * (SEVERE), so every println of the server process ends up in the server log.
 */
public class LoggingOutputStream extends ByteArrayOutputStream {

	/**
	 * The platform separator. Text ending only in another separator (e.g. "\n" on Windows) stays
	 * buffered until a platform separator arrives.
	 */
	private final String	lineSeparator	= System.getProperty("line.separator");
	private Logger			logger;
	private Level			level;

	public LoggingOutputStream(Logger logger, Level level) {
		super();
		this.logger = logger;
		this.level = level;
	}

	/**
	 * Called by the auto-flushing PrintStream after every write. Text is kept until a line is
	 * complete; the line is then logged without its line separator, and an empty line is dropped.
	 */
	@Override
	public synchronized void flush() {
		String record = this.toString();
		// A partial line stays in the buffer, and a later flush sees it joined with the rest of
		// the line.
		if (!record.endsWith(this.lineSeparator)) {
			return;
		}
		// The buffer is cleared before logging, so the same line is never logged twice.
		this.reset();

		record = record.substring(0, record.length() - this.lineSeparator.length());
		if (record.length() == 0) {
			return;
		}
		// Empty class and method names, so the record carries no caller location.
		this.logger.logp(this.level, "", "", record);
	}
}
