package auth.pkce;

import l3.l_2;

public final class PkceValidator {
    public static final PkceValidator INSTANCE = new PkceValidator();

    private PkceValidator() {
    }

    public static final boolean isValid(String str) {
        // Null or empty input is never valid. Otherwise l_2.G must return a negative value.
        int length = str != null ? str.length() : 0;
        return length != 0 && l_2.G(str, ' ', 0, false, 6, null) < 0;
    }
}
