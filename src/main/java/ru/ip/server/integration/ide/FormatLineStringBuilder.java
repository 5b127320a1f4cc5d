/*
 * Collects generated code line by line, putting the prefix before each line and a newline after
 * it.
 */
package ru.ip.server.integration.ide;

public class FormatLineStringBuilder {
    private final StringBuilder builder = new StringBuilder();
    private final String prefix;

    public FormatLineStringBuilder () {
        this("");
    }

    public FormatLineStringBuilder (String prefix) {
        this.prefix = prefix;
    }

    public FormatLineStringBuilder append(String line) {
        // Passing the line as an argument to "%s" keeps any percent sign in it from being read as
        // a format specifier.
        return appendf("%s", line);
    }

    public FormatLineStringBuilder appendf(String template, String... args) {
        builder.append(prefix)
                .append(String.format(template, (Object[]) args))
                .append("\n");
        return this;
    }

    /**
     * For text that is already indented and may span several lines; a prefix would reach only its
     * first line.
     */
    public FormatLineStringBuilder appendWithoutPrefix(String line) {
        builder.append(line).append("\n");
        return this;
    }

    @Override
    public String toString(){
        return builder.toString();
    }
}
