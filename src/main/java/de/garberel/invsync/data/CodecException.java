package de.garberel.invsync.data;

/**
 * Stored or captured player data that cannot be encoded or decoded.
 *
 * <p>Checked, and deliberately not an IOException, so callers that also read files can tell an
 * unreadable payload from a failed read.
 */
public final class CodecException extends Exception {

    public CodecException(String message) {
        super(message);
    }

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
