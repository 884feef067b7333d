package dev.belvonia.reward;

import dev.belvonia.item.ItemSettings;

import java.util.List;

import net.kyori.adventure.sound.Sound;

/**
 * A single reward of a calendar day. One day can contain several rewards of different kinds.
 *
 * <p>Every kind except {@link ItemReward} is <em>instant</em>: it takes no inventory space and
 * therefore does not decide whether a claim is refused.
 */
public sealed interface Reward {

    /** An item. */
    record ItemReward(ItemSettings item, String display) implements Reward {
    }

    /** A command that runs as console, i.e. a <b>real server command</b> like {@code eco give}. */
    record CommandReward(String command, String display) implements Reward {
    }

    /** Chat lines that are sent <b>only to the player</b>. */
    record MessageReward(List<String> lines) implements Reward {
    }

    /**
     * A sound played to the player. Like commands and messages it needs no slot, so it never
     * causes a claim to be refused.
     */
    record SoundReward(Sound sound) implements Reward {
    }
}
