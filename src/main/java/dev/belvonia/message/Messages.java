package dev.belvonia.message;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The texts of the loaded language, parsed with MiniMessage. An empty text shows and sends
 * nothing; a missing key is warned about once and shown as the key itself.
 */
public final class Messages {

    private final Logger logger;
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    private volatile Language language;

    public Messages(Logger logger) {
        this.logger = logger;
    }

    /** Replaces the texts in place, so every holder of this instance sees the new language. */
    public void load(Language language) {
        this.language = language;
        warned.clear();
    }

    /** The unparsed text; the lines of a list are joined by line breaks. */
    public String raw(String key) {
        return String.join("\n", rawLines(key));
    }

    /** The unparsed lines: a list, or a single string as one line; an empty string gives none. */
    public List<String> rawLines(String key) {
        Language current = language;
        Object value = current == null ? null : current.texts().get(key);
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        if (value == null || value instanceof ConfigurationSection) {
            if (warned.add(key)) {
                logger.warning("Message '" + key + "' is missing in the language file - showing the key.");
            }
            return List.of(key);
        }
        String text = String.valueOf(value);
        return text.isEmpty() ? List.of() : List.of(text);
    }

    public Component get(String key, TagResolver... resolvers) {
        return parse(raw(key), resolvers);
    }

    public List<Component> getLines(String key, TagResolver... resolvers) {
        return rawLines(key).stream().map(line -> parse(line, resolvers)).toList();
    }

    public Component parse(String text, TagResolver... resolvers) {
        return MiniMessage.miniMessage().deserialize(text, TagResolver.resolver(resolvers));
    }

    /** Sends each line of the text as its own chat message. */
    public void send(CommandSender sender, String key, TagResolver... resolvers) {
        for (String line : rawLines(key)) {
            sender.sendMessage(parse(line, resolvers));
        }
    }
}
