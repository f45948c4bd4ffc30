/*
 * Parses keyword definition lines of the form keyword@word into entries whose keyword is split
 * into single-character tokens, then selects or formats those entries. parseKeywordLines builds a
 * ParsedKeywords holding the entries and the keywords joined by '/'. filterByNames and
 * resolveNames pick entries by their word, and formatMatches turns picked entries back into
 * space-separated token strings.
 */
package com.raltanix.service.speechsegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

abstract class KeywordMatcher {

    static final class ParsedKeywords {
        private final String text;
        private final List<KeywordEntry> entries;

        ParsedKeywords(String keywordsText, List<KeywordEntry> keywordEntries) {
            this.text = keywordsText;
            // The entry list is copied and wrapped, so later changes to the caller's list don't
            // reach it and the list from getEntries can't be modified.
            this.entries = Collections.unmodifiableList(new ArrayList<>(keywordEntries));
        }

        List<KeywordEntry> getEntries() {
            return entries;
        }

        String getText() {
            return text;
        }
    }

    static final class KeywordEntry {
        private final String word;
        private final List<String> tokens;

        KeywordEntry(String word, List<String> tokens) {
            this.word = word;
            // tokens 内容不可变
            this.tokens = Collections.unmodifiableList(new ArrayList<>(tokens));
        }

        String getWord() { return word; }

        List<String> getTokens() { return tokens; }
    }

    static ParsedKeywords parseKeywordLines(List<String> lines) {
        List<KeywordEntry> parsed = new ArrayList<>();
        List<String> keywordTexts = new ArrayList<>();
        if (lines == null) {
            return new ParsedKeywords("", parsed);
        }
        for (Iterator<String> iterator = lines.iterator(); iterator.hasNext(); ) {
            String line = iterator.next();
            if (line == null) {
                continue;
            }
            line = line.trim();
            // After trimming, blank lines and lines starting with '#' are skipped, and so are
            // lines without '@' or with nothing on either side of it.
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            // Only the first '@' splits the line: in "ab@c@d" the keyword is "ab" and the word is
            // "c@d".
            int at = line.indexOf('@');
            if (at < 0) {
                continue;
            }
            String keyword = line.substring(0, at).trim();
            String word = line.substring(at + 1).trim();
            if (keyword.length() == 0 || word.length() == 0) {
                continue;
            }
            List<String> tokens = splitCharacters(keyword);
            if (tokens.isEmpty()) {
                continue;
            }
            // The text list keeps the keyword as written, inner spaces included, while the tokens
            // drop them: "a b@x" gives text "a b" and tokens [a, b].
            keywordTexts.add(keyword);
            parsed.add(new KeywordEntry(word, tokens));
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < keywordTexts.size(); index++) {
            if (index > 0) builder.append('/');
            builder.append(keywordTexts.get(index));
        }
        return new ParsedKeywords(builder.toString(), parsed);
    }

    static List<KeywordEntry> filterByNames(ParsedKeywords parsed, String names) {
        if (parsed == null || names == null) {
            return Collections.emptyList();
        }
        // Names come from a comma list, trimmed, with blanks and repeats dropped. The result
        // follows entry order, not name order, and includes every entry that shares a wanted word.
        Set<String> wanted = new LinkedHashSet<>();
        String[] rawNames = names.split(",");
        for (int index = 0; index < rawNames.length; index++) {
            String name = rawNames[index] == null ? "" : rawNames[index].trim();
            if (!name.isEmpty()) wanted.add(name);
        }
        if (wanted.isEmpty()) {
            return Collections.emptyList();
        }
        List<KeywordEntry> result = new ArrayList<>();
        for (Iterator<KeywordEntry> iterator = parsed.getEntries().iterator(); iterator.hasNext(); ) {
            KeywordEntry entry = iterator.next();
            if (wanted.contains(entry.getWord())) {
                result.add(entry);
            }
        }
        return result;
    }

    static List<KeywordEntry> resolveNames(ParsedKeywords parsed, String expression) {
        if (parsed == null || expression == null || expression.trim().isEmpty()) {
            return Collections.emptyList();
        }
        // All or nothing: the result follows expression order, takes the first entry for each
        // name, repeats that entry as often as the name is listed, and is empty as soon as one
        // name is missing.
        List<KeywordEntry> result = new ArrayList<>();
        // The limit -1 keeps empty parts, so "x," or ",x" yields an empty name; parsing never
        // stores an empty word, so that name matches nothing and the whole result is empty.
        String[] parts = expression.split(",", -1);
        for (int i = 0; i < parts.length; i++) {
            String name = parts[i].trim();
            KeywordEntry found = null;
            for (Iterator<KeywordEntry> iterator = parsed.getEntries().iterator(); iterator.hasNext(); ) {
                KeywordEntry entry = iterator.next();
                if (entry.getWord().equals(name)) {
                    found = entry;
                    break;
                }
            }
            if (found == null) {
                return Collections.emptyList();
            }
            result.add(found);
        }
        return result;
    }

    static String formatMatches(List<KeywordEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return "";
        }
        // Identical token strings from different entries appear once, in first-seen order; entries
        // [a, b] and [c] give "a b/c".
        Set<String> seen = new LinkedHashSet<>();
        for (Iterator<KeywordEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
            KeywordEntry entry = iterator.next();
            if (entry == null || entry.getTokens().isEmpty()) {
                continue;
            }
            StringBuilder keyword = new StringBuilder();
            for (Iterator<String> tokenIterator = entry.getTokens().iterator(); tokenIterator.hasNext(); ) {
                String token = tokenIterator.next();
                if (keyword.length() > 0) keyword.append(' ');
                keyword.append(token);
            }
            seen.add(keyword.toString());
        }
        StringBuilder result = new StringBuilder();
        for (Iterator<String> keywordIterator = seen.iterator(); keywordIterator.hasNext(); ) {
            String keyword = keywordIterator.next();
            if (result.length() > 0) result.append('/');
            result.append(keyword);
        }
        return result.toString();
    }

    private static List<String> splitCharacters(String keyword) {
        // Splitting on the empty pattern yields one piece per UTF-16 char, and trimming drops
        // whitespace pieces, so "a b" gives [a, b].
        String[] pieces = keyword.split("");
        List<String> tokens = new ArrayList<>();
        for (int index = 0; index < pieces.length; index++) {
            String token = pieces[index].trim();
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
