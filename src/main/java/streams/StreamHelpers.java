package streams;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

public final class StreamHelpers {

    private StreamHelpers() {
    }

    /** All the text of the reader. */
    public static String readText(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            text.append(buffer, 0, n);
        }
        return text.toString();
    }

    /** Closes the stream after {@code cause}; a failure to close is added to it as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
