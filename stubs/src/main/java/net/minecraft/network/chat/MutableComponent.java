// Stand-in for Minecraft's MutableComponent: a component that takes siblings and formatting.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    /** The language used by getString(): translation of a key, or null when there is none (then the key is shown). */
    public static volatile Function<String, String> language = key -> null;
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String literal) { return append(Component.literal(literal)); }

    public MutableComponent withStyle(ChatFormatting... styles) {
        for (ChatFormatting f : styles) formats.add(f);
        return this;
    }

    public String getKey() { return key; }
    public Object[] getArgs() { return args.clone(); }
    public Set<ChatFormatting> getFormats() { return formats; }
    @Override public List<Component> getSiblings() { return siblings; }

    @Override public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : translate());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String translate() {
        String template = language.apply(key);
        if (template == null) return key;
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(template);
        int last = 0, next = 0;
        while (m.find()) {
            out.append(template, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) {
                out.append('%');
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // Here any conversion letter is filled like %s, and an index outside the arguments
            // adds nothing; Minecraft accepts only %s and %%, and treats another letter or a
            // missing argument as a format error, so it substitutes nothing.
            if (index >= 0 && index < args.length) out.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
        }
        return out.append(template.substring(last)).toString();
    }

    @Override public String toString() { return getString(); }
}
