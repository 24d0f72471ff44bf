package net.ralnera.vivo_chat.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills named tags written {name} in a template. Example: from("{userName} entrou")
 * .with("userName", "ana").format() gives "ana entrou".
 */
public class TagFormat {

    private static final Pattern TAG = Pattern.compile("\\{(\\w+)\\}");

    private final String template;
    private final Map<String, Object> values = new HashMap<>();

    private TagFormat(String template) {
        this.template = template;
    }

    public static TagFormat from(String template) {
        return new TagFormat(template);
    }

    /**
     * A later value for the same name replaces the earlier one.
     */
    public TagFormat with(String name, Object value) {
        values.put(name, value);
        return this;
    }

    /**
     * Every tag is replaced in one pass over the template, so a value is inserted literally: a
     * "$", "\" or "{text}" inside it is never read as a tag or a group reference. A tag with no
     * value stays as written.
     */
    public String format() {
        Matcher matcher = TAG.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement = values.containsKey(name) ? String.valueOf(values.get(name)) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
