package commands;

import text.StringUtils;

public final class CommandBuilder
{
    /**
     * The parts as one command line; each part carries its own spacing.
     */
    public static String concat(String... parts)
    {
        return StringUtils.join(new StringBuilder(), (Object[]) parts);
    }
}
