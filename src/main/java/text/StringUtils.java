package text;

public final class StringUtils
{
    /**
     * Appends the parts to the builder and returns its text.
     */
    public static String join(StringBuilder builder, Object... parts)
    {
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
