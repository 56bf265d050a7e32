// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

// What a sender receives is printed in plain text as it arrives.
public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);

    @Override
    default void sendMessage(Component message) {
        System.out.println("[" + getName() + "] chat: " + plain(message));
    }

    @Override
    default void showTitle(Title title) {
        System.out.println("[" + getName() + "] title: " + plain(title.title()) + " | " + plain(title.subtitle()));
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
