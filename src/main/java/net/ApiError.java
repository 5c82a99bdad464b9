package net;

/**
 * A failed request: type is the HTTP or API code (401 = token invalid, -1 = no answer).
 */
public class ApiError extends Exception {
    public final int type;

    public ApiError(int type, String message) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
