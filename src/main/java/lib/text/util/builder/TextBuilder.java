package lib.text.util.builder;

/**
 * 日志和提示文字的拼接
 */
public final class TextBuilder {

    private final StringBuilder text = new StringBuilder();

    public static TextBuilder begin(Object first) {
        return new TextBuilder().append(first);
    }

    public TextBuilder append(Object value) {
        text.append(value);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
