// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.advancement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> awarded = new HashSet<>();

    public Collection<String> getAwardedCriteria() { return Set.copyOf(awarded); }

    public boolean revokeCriteria(String criterion) { return awarded.remove(criterion); }
}
