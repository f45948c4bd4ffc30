package auth.pkce;

import kotlin.text.StringsKt;

public final class PkceValidator {
    public static final PkceValidator INSTANCE = new PkceValidator();

    private PkceValidator() {
    }

    public static final boolean isValid(String str) {
        // Null or empty input is never valid. Otherwise indexOf must return a negative value.
        int length = str != null ? str.length() : 0;
        return length != 0 && StringsKt.indexOf(str, ' ', 0, false) < 0;
    }
}
