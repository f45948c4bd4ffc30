package auth.pkce;

import kotlin.text.StringsKt;

public final class PkceValidator {
    public static final PkceValidator INSTANCE = new PkceValidator();

    private PkceValidator() {
    }

    public static final boolean isValid(String value) {
        // Null or empty input is never valid. Otherwise indexOf must return a negative value.
        int length = value != null ? value.length() : 0;
        return length != 0 && StringsKt.indexOf(value, ' ', 0, false) < 0;
    }
}
