/*
 * Holds the top-level strings of one configuration section, keyed by name, and turns them into
 * Adventure components from legacy ampersand colour codes. The "prefix" entry is prepended to chat
 * messages and to text. A missing or empty key makes chat return null, which send treats as "say
 * nothing". Plain instead renders the key name itself.
 */
package de.garberel.invsync.util;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Renders configured messages using legacy ampersand colours and simple
 * placeholders ({@code {name}}).
 */
@SuppressWarnings("PMD.AvoidCatchingGenericException")
public final class Messages {
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    /**
     * Filled once in the constructor and only read afterwards.
     */
    private final Map<String, String> raw = new HashMap<>();
    private final String prefix;

    public Messages(final ConfigurationSection section) {
        if (section != null) {
            for (final String key : section.getKeys(false)) {
                this.raw.put(key, section.getString(key, ""));
            }
        }
        this.prefix = this.raw.getOrDefault("prefix", "");
    }

    /** Builds a chat message, prefixed. Returns null if the key is blank (silent). */
    public Component chat(final String key, final Object... placeholders) {
        final String value = this.raw.get(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        // The prefix is added after substitution, so placeholders and "\n" inside the prefix stay
        // unchanged.
        return LEGACY.deserialize(this.prefix + replace(value, placeholders));
    }

    /** Builds a non-prefixed message; falls back to the key itself if it is blank. */
    public Component plain(final String key, final Object... placeholders) {
        final String value = this.raw.get(key);
        // A missing or empty entry shows the key name itself; placeholders are still applied to
        // it.
        return LEGACY.deserialize(replace(value == null || value.isEmpty() ? key : value, placeholders));
    }

    public void send(final CommandSender to, final String key, final Object... placeholders) {
        final Component message = chat(key, placeholders);
        if (message != null) {
            to.sendMessage(message);
        }
    }

    /** Legacy-coloured text with the prefix. */
    public Component text(final String legacy) {
        // The argument gets no placeholder or "\n" handling.
        return LEGACY.deserialize(this.prefix + legacy);
    }

    private static String replace(final String value, final Object... placeholders) {
        // Turns the two characters backslash and n, as written in the config, into a real line
        // break.
        String result = value.replace("\\n", "\n");
        // Placeholders are name/value pairs. ("count", 3) turns "{count} saved" into "3 saved". A
        // trailing unpaired name is ignored, and a null value becomes "null".
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            result = result.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        return result;
    }
}
