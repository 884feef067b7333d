// Stand-in for Bukkit's MemorySection: only what BelvoNia calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in an ordered map; nested maps are sections. Each key can carry block comments
 * (a null line is a blank line) and inline comments.
 */
public class MemorySection implements ConfigurationSection {

    /**
     * Each section keeps its values in one ordered map, and keeps block and inline comments in two
     * side maps under the same keys. In this stub, paths always split on '.', and the separator
     * cannot be changed as it can in Bukkit. Reads fall back to the root's defaults under the full
     * dotted path.
     */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected final Map<String, List<String>> comments = new HashMap<>();
    protected final Map<String, List<String>> inlineComments = new HashMap<>();
    private final MemoryConfiguration root;
    private final String path;

    /** The root section; only a {@link MemoryConfiguration} may call this. */
    protected MemorySection() {
        root = (MemoryConfiguration) this;
        path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    /** The section that holds the last key of {@code path}, made on the way if {@code create}; else null if absent. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        for (int start = 0, dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            if (section.map.get(key) instanceof MemorySection child) {
                section = child;
            } else if (create) {
                MemorySection child = new MemorySection(section, key);
                section.map.put(key, child);
                section = child;
            } else {
                return null;
            }
        }
        return section;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /** The value stored in this section itself, without defaults. */
    private Object own(String path) {
        MemorySection holder = holder(path, false);
        return holder == null ? null : holder.map.get(last(path));
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection child) {
                child.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return own(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        // This stub consults the root's defaults even when an explicit def is given, whereas
        // Bukkit's get(path, def) returns def without looking at defaults; an empty path also
        // gives no section here, while Bukkit returns this section.
        Object value = own(path);
        if (value == null && root.defaults != null) {
            value = root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
        }
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection holder = holder(path, value != null);
        String key = last(path);
        if (holder == null) {
            return;
        }
        if (value == null) {
            holder.map.remove(key);
            holder.comments.remove(key);
            holder.inlineComments.remove(key);
        } else if (value instanceof MemorySection || value instanceof Map) {
            Map<?, ?> values = value instanceof MemorySection section ? section.map : (Map<?, ?>) value;
            MemorySection section = new MemorySection(holder, key);
            holder.map.put(key, section);
            values.forEach((k, v) -> section.set(String.valueOf(k), v));
        } else {
            holder.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, Map.of());
        return (ConfigurationSection) own(path);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section, this stub returns that defaults section itself,
        // whereas Bukkit creates an empty section at the path.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean
                        || value instanceof Character) {
                    strings.add(value.toString());
                }
            }
        }
        return strings;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public List<String> getComments(String path) {
        return notes(path, false);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        setNotes(path, lines, false);
    }

    @Override
    public List<String> getInlineComments(String path) {
        return notes(path, true);
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        setNotes(path, lines, true);
    }

    private List<String> notes(String path, boolean inline) {
        MemorySection holder = holder(path, false);
        List<String> lines = holder == null ? null
                : (inline ? holder.inlineComments : holder.comments).get(last(path));
        return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
    }

    private void setNotes(String path, List<String> lines, boolean inline) {
        MemorySection holder = holder(path, false);
        String key = last(path);
        if (holder != null && holder.map.containsKey(key)) {
            Map<String, List<String>> notes = inline ? holder.inlineComments : holder.comments;
            if (lines == null || lines.isEmpty()) {
                notes.remove(key);
            } else {
                notes.put(key, new ArrayList<>(lines));
            }
        }
    }
}
