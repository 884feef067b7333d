// Stand-in for Bukkit's YamlConfiguration: only what BelvoNia calls, backed by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML: block and inline comments of every key, and the comments at the end of
 * the file, are kept from load to save.
 */
public class YamlConfiguration extends FileConfiguration {

    private List<String> footer = List.of();

    /** Turns single nodes into Java values (Integer, Long, Double, Boolean, String, List, Map). */
    private static final class Values extends SafeConstructor {
        Values(LoaderOptions options) {
            super(options);
        }

        Object of(Node node) {
            return constructObject(node);
        }
    }

    /** Loads {@code reader}; a read or YAML error is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration", e);
        }
        return config;
    }

    /** Loads {@code file}; a missing file, a read or YAML error gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // A missing file raises NoSuchFileException here and is logged as SEVERE below,
            // whereas Bukkit does not log a missing file.
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        // These default options keep SnakeYAML's limits on alias count and input size, which
        // Bukkit raises to Integer.MAX_VALUE, so a large or alias-heavy file that Bukkit loads can
        // fail here.
        LoaderOptions options = new LoaderOptions();
        options.setProcessComments(true);
        Node root;
        try {
            root = new Yaml(options).compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof MappingNode)) {
            throw new InvalidConfigurationException("The top level is not a map of keys");
        }
        map.clear();
        comments.clear();
        inlineComments.clear();
        footer = List.of();
        if (root instanceof MappingNode mapping) {
            try {
                read(this, mapping, new Values(options));
            } catch (YAMLException | ClassCastException e) {
                throw new InvalidConfigurationException(e.getMessage(), e);
            }
            footer = text(mapping.getEndComments());
        }
    }

    private static void read(ConfigurationSection section, MappingNode mapping, Values values) {
        for (NodeTuple tuple : mapping.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            String key = String.valueOf(values.of(keyNode));
            // Every nested map becomes a section here, even one carrying Bukkit's "==" type key,
            // which Bukkit would turn into a ConfigurationSerializable object.
            if (valueNode instanceof MappingNode child) {
                read(section.createSection(key), child, values);
            } else {
                section.set(key, values.of(valueNode));
            }
            section.setComments(key, text(keyNode.getBlockComments()));
            List<String> inline = text(keyNode.getInLineComments());
            inline.addAll(text(valueNode.getInLineComments()));
            section.setInlineComments(key, inline);
        }
    }

    /** Comment lines without their leading "# "; a blank line becomes null. */
    private static List<String> text(List<CommentLine> lines) {
        List<String> text = new ArrayList<>();
        for (CommentLine line : lines == null ? List.<CommentLine>of() : lines) {
            String value = line.getValue();
            text.add(line.getCommentType() == CommentType.BLANK_LINE ? null
                    : value.startsWith(" ") ? value.substring(1) : value);
        }
        return text;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        options.setProcessComments(true);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
        MappingNode root = write(this, yaml);
        root.setEndComments(lines(footer, CommentType.BLOCK));
        if (map.isEmpty() && footer.isEmpty()) {
            return "";
        }
        StringWriter out = new StringWriter();
        yaml.serialize(root, out);
        // Blank comment lines come out indented; block scalars never hold space-only lines.
        return out.toString().replaceAll("(?m)^ +$", "");
    }

    private static MappingNode write(ConfigurationSection section, Yaml yaml) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node keyNode = yaml.represent(key);
            Node valueNode = value instanceof ConfigurationSection child ? write(child, yaml) : yaml.represent(value);
            keyNode.setBlockComments(lines(section.getComments(key), CommentType.BLOCK));
            (valueNode instanceof ScalarNode ? valueNode : keyNode)
                    .setInLineComments(lines(section.getInlineComments(key), CommentType.IN_LINE));
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** SnakeYAML comment lines for {@code text}: "# " plus the text, or a blank line for null. */
    private static List<CommentLine> lines(List<String> text, CommentType type) {
        List<CommentLine> lines = new ArrayList<>();
        for (String line : text) {
            lines.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
        }
        return lines;
    }
}
