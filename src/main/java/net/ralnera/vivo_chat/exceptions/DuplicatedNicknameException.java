/*
 * Checked exception that carries a suggested alternative nickname. It has no message, so callers
 * read getSuggestionNickname.
 */
package net.ralnera.vivo_chat.exceptions;

public class DuplicatedNicknameException extends Exception {
    private final String suggestionNickname;

    public DuplicatedNicknameException(String suggestionNickname) {
        this.suggestionNickname = suggestionNickname;
    }

    public String getSuggestionNickname() {
        return suggestionNickname;
    }
}
