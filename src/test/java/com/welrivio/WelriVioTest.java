/*
 * Drives the whole plug-in through Server.run with a script of console lines and captures standard
 * output. Tests then assert on the printed lines and on the config.yml and messages.yml written
 * under plugins/WelriVio. Each test gets its own temporary folder. A second run call in one test
 * reuses that folder and so acts as a server restart, which several tests use to check what
 * survives one.
 */
package com.welrivio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

// Each test plays the stand-in server as its console would, on a fresh server folder.
final class WelriVioTest {
    /**
     * Derived the way an offline-mode server derives player ids, so tests can read
     * deaths.<id>.count for Alice and Bob directly.
     */
    private static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();
    private static final String BOB = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8)).toString();

    @TempDir
    Path folder;

    /**
     * Output is swapped into a buffer for the script's duration and restored in finally, so a
     * failing run does not leave later tests printing into it. Lines are joined with "\n" and have
     * no trailing newline.
     */
    private String run(String... lines) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writing and decoding in UTF-8 with auto-flush makes the returned string hold exactly
        // what was printed.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Server.run(folder.toFile(), new BufferedReader(new StringReader(String.join("\n", lines))));
        } finally {
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private Path file(String name) {
        // file("") resolves to the data folder itself, which the legacy test lists.
        return folder.resolve("plugins/WelriVio/" + name);
    }

    private YamlConfiguration config() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(Files.readString(file("config.yml")));
        return config;
    }

    /**
     * This is read, set and written back on disk; the tests call it only between runs, so the next
     * run starts from the edited file.
     */
    private void editConfig(String path, Object value) throws Exception {
        YamlConfiguration config = config();
        config.set(path, value);
        Files.writeString(file("config.yml"), config.saveToString());
    }

    private static String last(String out, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(out);
        String found = null;
        while (matcher.find()) found = matcher.group(matcher.groupCount());
        return found;
    }

    private static String seed(String out, String world) {
        // The space after the name keeps "world" from also matching lines for "world_nether" or
        // "world_the_end".
        return last(out, "world " + world + " \\w+ seed (-?\\d+)");
    }

    private static long count(String out, String text) {
        // Counts matching lines, not occurrences, so a line holding the text twice counts once.
        return out.lines().filter(line -> line.contains(text)).count();
    }

    @Test
    void firstStartWritesConfigShowsSidebarAndPreparesStandby() throws Exception {
        String out = run("join Alice op", "status", "tick 101", "status");
        assertEquals("world", config().getString("state.active-world"));
        assertEquals(3, config().getInt("settings.countdown-seconds", 0));
        assertTrue(Files.exists(file("messages.yml")));
        assertTrue(out.contains("sidebar: Deaths - Run 1\n  Alice: 0"));
        // FreshRun.create draws again while the seed equals the reference world's, so standby and
        // active seeds must differ.
        assertNotEquals(seed(out, "world"), seed(out, "welrivio_standby_1"));
        // A new trio shares one seed, so the standby's end world prints the same seed as its
        // overworld.
        assertEquals(seed(out, "welrivio_standby_1"), seed(out, "welrivio_standby_1_the_end"));
    }

    @Test
    void restartKeepsTheRunRenewsTheStandbyAndReplacesAMissingActiveWorld() throws Exception {
        String first = run("tick 101", "status");
        String second = run("status", "tick 101", "status");
        assertEquals(seed(first, "world"), seed(second, "world"));
        // The restart's first folders line has no standby, so the earlier standby is gone at start
        // and a new one, with a new seed, follows the ticks.
        assertFalse(second.lines().filter(line -> line.startsWith("folders:")).findFirst().orElseThrow().contains("standby"));
        assertNotEquals(seed(first, "welrivio_standby_1"), seed(second, "welrivio_standby_1"));

        // Points the saved state at run 7's world, which has no folder, to check that startup
        // keeps the name and generates that world.
        editConfig("state.active-world", "welrivio_standby_7");
        editConfig("state.current-cycle", 7);
        String third = run("status");
        assertTrue(third.contains("Saved active world is unavailable: welrivio_standby_7"));
        assertEquals("welrivio_standby_7", config().getString("state.active-world"));
        assertTrue(third.contains("world welrivio_standby_7_nether NETHER"));
    }

    @Test
    void deathIsCountedWithoutDropsOrDeathMessage() throws Exception {
        // Dying while holding an item must raise the count to 1 and print neither a drop nor a
        // death message.
        String out = run("join Alice op", "give Alice dirt", "die Alice", "status");
        assertEquals(1, config().getInt("deaths." + ALICE + ".count", 0));
        assertTrue(out.contains("  Alice: 1"));
        assertFalse(out.contains("dropped") || out.contains("fell out of the world"));
    }

    @Test
    void deathResetMovesAndWipesEveryoneThenRetiresTheOldRun() throws Exception {
        // Bob's death starts the countdown, with titles for the victim and the others. After the
        // reset, Alice's own death ends run 2 as well.
        String out = run("join Alice op", "join Bob", "tick 101", "give Alice dirt", "die Bob", "tick 100", "status",
                "die Alice", "tick 100", "status");
        assertTrue(out.contains("[console] chat: Bob died. Run 1 ends in 3 seconds."));
        assertTrue(out.contains("[Bob] title: 3 | You died") && out.contains("[Alice] title: 1 | Bob died"));
        assertTrue(out.contains("[Bob] respawned at welrivio_standby_1 0.5 65.0 0.5"));
        // Alice was alive at the reset, yet she too is moved to the new spawn, set to survival,
        // healed to 20, and left at level 0 with no items.
        assertTrue(out.contains("player Alice at welrivio_standby_1 0.5 65.0 0.5 SURVIVAL health 20.0 level 0 items 0\n"));
        assertTrue(out.contains("[Alice] title: Run 2 | A fresh world. Good luck."));
        assertTrue(out.contains("sidebar: Deaths - Run 2"));
        // Only this trio remains beside the default worlds, so the folders of the ended runs were
        // removed from disk.
        assertEquals("folders: plugins welrivio_standby_2 welrivio_standby_2_nether welrivio_standby_2_the_end world world_nether world_the_end",
                last(out, "(folders: .*)"));
        // Two death resets move current-cycle from 1 to 3.
        assertEquals(3, config().getInt("state.current-cycle", 0));
    }

    @Test
    void manualResetKeepsTheRunIgnoresDeathsAndTakesAFreeName() throws Exception {
        // A second resetworld during the countdown is refused, and Alice's death during a manual
        // reset is not counted. The third resetworld cannot reuse welrivio_standby_1, so FreshRun
        // takes welrivio_standby_1_2, and the run number stays 1.
        String out = run("join Alice op", "cmd Alice resetworld", "cmd Alice resetworld", "die Alice", "tick 70",
                "cmd Alice resetworld", "tick 70", "status");
        assertTrue(out.contains("[Alice] chat: A reset is already running."));
        assertTrue(out.contains("[Alice] title: 3 | The world is being reset"));
        assertEquals(0, config().getInt("deaths." + ALICE + ".count", -1));
        assertTrue(out.contains("player Alice at welrivio_standby_1_2 0.5 65.0 0.5"));
        assertEquals(1, config().getInt("state.current-cycle", 0));
    }

    @Test
    void resetDeathsClearsEveryCount() throws Exception {
        // Bob's single death must be cleared, with a notice to every player and a confirmation to
        // the admin.
        String out = run("join Alice op", "join Bob", "die Bob", "cmd Alice resetdeaths", "status");
        assertEquals(0, config().getInt("deaths." + BOB + ".count", -1));
        assertTrue(out.contains("  Bob: 0") && out.contains("[Bob] chat: All death counts were reset."));
        assertTrue(out.contains("[Alice] chat: Death counts reset."));
    }

    @Test
    void setDeathsForOnlineAndStoredPlayersWithItsRefusals() throws Exception {
        // After Bob quits, the console's lower-cased "bob" finds the stored name ignoring case,
        // and the reply uses "Bob". The last command has too few arguments, so false brings up the
        // usage text.
        String out = run("join Alice op", "join Bob", "cmd Alice setdeaths Bob 4", "status", "quit Bob",
                "cmd console setdeaths bob 2", "cmd Alice setdeaths Nobody 1", "cmd Alice setdeaths Bob x", "cmd Alice setdeaths Bob");
        assertTrue(out.contains("  Bob: 4") && out.contains("[console] chat: Bob now has 2 deaths."));
        assertEquals(2, config().getInt("deaths." + BOB + ".count", 0));
        assertTrue(out.contains("[Alice] chat: Unknown player: Nobody") && out.contains("[Alice] chat: Not a valid number: x"));
        assertTrue(out.contains("[Alice] chat: /setdeaths <player> <count>"));
    }

    @Test
    void setRunAndResetRunsMoveTheRunNumber() throws Exception {
        // setrun 0 falls below parse's minimum of 1; resetruns then returns both the sidebar and
        // the config to run 1.
        String out = run("join Alice op", "cmd Alice setrun 7", "status", "cmd Alice setrun 0", "cmd Alice resetruns", "status");
        assertTrue(out.contains("sidebar: Deaths - Run 7") && out.contains("[Alice] chat: Not a valid number: 0"));
        assertEquals("Deaths - Run 1", last(out, "sidebar: (.*)"));
        assertEquals(1, config().getInt("state.current-cycle", 0));
    }

    @Test
    void playersWithoutPermissionAreRefusedEveryAdminCommand() throws Exception {
        // Five admin commands give five refusals. After the ticks Bob is still in world, so the
        // refused resetworld started nothing.
        String out = run("join Bob", "cmd Bob resetdeaths", "cmd Bob setdeaths Bob 3", "cmd Bob setrun 4", "cmd Bob resetruns",
                "cmd Bob resetworld", "tick 70", "status");
        assertEquals(5, count(out, "[Bob] chat: You do not have permission to do that."));
        assertTrue(out.contains("player Bob at world ") && out.contains("sidebar: Deaths - Run 1\n  Bob: 0"));
    }

    @Test
    void setDeathsCompletesPlayerNamesForAdminsOnly() throws Exception {
        // "B" matches Bob but not Alice. The trailing space in Bob's line gives an empty first
        // argument, and he still gets [] for lacking permission.
        String out = run("join Alice op", "join Bob", "tab Alice setdeaths B", "tab Bob setdeaths ");
        assertTrue(out.contains("[Alice] tab: [Bob]") && out.contains("[Bob] tab: []"));
    }

    @Test
    void joiningFromAnEarlierRunMovesAndWipes() throws Exception {
        // Bob leaves holding an item before Alice's death resets the run, and on rejoining he is
        // moved into the new run, wiped, and has a count of 0.
        String out = run("join Alice op", "join Bob", "give Bob dirt", "quit Bob", "die Alice", "tick 100", "join Bob", "status");
        assertTrue(out.contains("player Bob at welrivio_standby_1 0.5 65.0 0.5 SURVIVAL health 20.0 level 0 items 0\n"));
        assertEquals(0, config().getInt("deaths." + BOB + ".count", -1));
    }

    @Test
    void respawnOutsideTheActiveRunGoesToItsSpawn() throws Exception {
        // The first run ends run 1 by death; the second run restarts in the same folder, so a
        // respawn from the end lands at the new run's spawn.
        run("join Alice op", "die Alice", "tick 100");
        String out = run("join Alice op", "respawn Alice end");
        assertTrue(out.contains("[Alice] respawned at welrivio_standby_1 0.5 65.0 0.5"));
    }

    @Test
    void portalsLeadIntoTheActiveRunAndCloseDuringAReset() throws Exception {
        // The nether portal divides by 8 (800 to 100) and returning restores 800. The end arrival
        // is the platform point 100.5 50 0.5, a mob's end gateway stays in world_the_end, and
        // after Bob's death the portal is closed.
        String out = run("join Alice op", "join Bob", "tp Alice world 800 64 0", "portal Alice nether", "status",
                "portal Alice nether", "status", "portal Alice end", "status", "mob world_the_end 1000 70 0 END_GATEWAY",
                "die Bob", "portal Alice end");
        assertTrue(out.contains("player Alice at world_nether 100.0 64.0 0.0"));
        assertTrue(out.contains("player Alice at world 800.0 64.0 0.0"));
        assertTrue(out.contains("player Alice at world_the_end 100.5 50.0 0.5"));
        assertTrue(out.contains("[mob] portal to world_the_end 1000.0 70.0 0.0"));
        assertTrue(out.contains("[Alice] portal closed"));
    }

    @Test
    void returnFromTheEndAfterTheDragonIsAVictoryOnce() throws Exception {
        // The portal is used repeatedly before and after the dragon dies, so returns after the
        // first victory must not repeat the announcement.
        String out = run("join Alice op", "portal Alice end", "portal Alice end", "status", "portal Alice end",
                "dragon world_the_end", "portal Alice end", "portal Alice end", "portal Alice end", "tick 21");
        assertTrue(out.contains("player Alice at world 0.0 64.0 0.0"));
        assertEquals(1, count(out, "[console] chat: Run 1 complete! Time 00:00, team: Alice, seed"));
        assertEquals(3, count(out, "[Alice] title: Victory! | Run 1 in 00:00"));
        YamlConfiguration config = config();
        assertEquals(1, config.getInt("wins.world.run", 0));
        // run("status") restarts in the same folder only to print the active world's seed for
        // comparison.
        assertEquals(seed(run("status"), "world"), config.getString("wins.world.seed"));
        assertEquals("Alice", config.getString("wins.world.team." + ALICE));
        assertEquals(ALICE, config.getString("wins.world.first-returner"));
        assertTrue(config.contains("wins.world.duration-millis"));
    }

    @Test
    void victoryFireworksDoNoDamage() throws Exception {
        String out = run("join Alice op", "dragon world_the_end", "portal Alice end", "portal Alice end", "tick 1",
                "hit Alice", "firework Alice", "hit Alice");
        // Of the three firework hits in the script, two must be cancelled and one must do damage.
        assertEquals(2, count(out, "[Alice] hit by a firework: cancelled"));
        assertEquals(1, count(out, "[Alice] hit by a firework: damaged"));
    }

    @Test
    void runTimerCountsCarriesOverStopsAtVictoryAndRestarts() throws Exception {
        String out = run("join Alice op", "tick 41", "status");
        // Just over two seconds of ticks; the pattern accepts 00:02 or 00:03 so timing jitter
        // cannot fail it.
        assertTrue(last(out, "\\[Alice\\] tab: (.*)").matches("Hardcore run 1 \\| Time: 00:0[23]"));
        assertTrue(config().getLong("state.run-elapsed-millis") >= 2000);
        // The restart carries the saved elapsed time forward. The tab then shows the completed
        // time after victory and restarts near 00:00 for run 2.
        out = run("join Alice op", "tick 21", "status", "dragon world_the_end", "portal Alice end", "portal Alice end",
                "tick 40", "status", "die Alice", "tick 100", "status");
        assertTrue(out.matches("(?s).*\\[Alice\\] tab: Hardcore run 1 \\| Time: 00:0[34]\n.*"));
        assertTrue(out.contains("[Alice] tab: Hardcore run 1 | Completed in"));
        assertTrue(last(out, "\\[Alice\\] tab: (.*)").matches("Hardcore run 2 \\| Time: 00:0[0-2]"));
    }

    @Test
    void configurationIsTakenOverOrKeptWhenBroken() throws Exception {
        // The legacy config is copied unconverted because WelriVio has none yet, so current-cycle
        // 5 is kept.
        Path legacy = Files.createDirectories(folder.resolve("plugins/HardcoreReset")).resolve("config.yml");
        Files.writeString(legacy, "state:\n  current-cycle: 5\n");
        run("status");
        assertEquals(5, config().getInt("state.current-cycle", 0));
        // Only config.yml and messages.yml exist, so no temporary file from ConfigStore.save is
        // left behind.
        assertEquals(List.of("config.yml", "messages.yml"), Files.list(file("")).map(p -> p.getFileName().toString()).sorted().toList());

        // Unparsable YAML must be reported, left byte for byte as written, and stop the plug-in
        // from showing a sidebar.
        Files.writeString(file("config.yml"), "state: [broken");
        String out = run("join Alice op", "status");
        assertTrue(out.contains("Invalid config.yml; original file retained"));
        assertEquals("state: [broken", Files.readString(file("config.yml")));
        assertFalse(out.contains("sidebar:"));
    }

    @Test
    void editedMessagesShowAndBrokenEntriesFallBack() throws Exception {
        // An empty script only starts the server, which copies messages.yml out for editing.
        run();
        // Each replace must find the exact bundled text, or it changes nothing and the assertions
        // below fail.
        String messages = Files.readString(file("messages.yml"))
                .replace("<red><bold><victim></bold> died. Run <run> ends in <seconds> seconds.</red>", "<victim> is gone")
                .replace("header: \"<gold>Hardcore run <run></gold>\"", "header: [one, two]");
        Files.writeString(file("messages.yml"), messages);
        String out = run("join Alice op", "die Alice", "tick 20", "status");
        assertTrue(out.contains("messages.yml entry tab.header is missing or not text"));
        assertTrue(out.contains("[Alice] chat: Alice is gone"));
        // The header, now a list, falls back to the bundled text, while the edited death message
        // is used as written.
        assertTrue(out.contains("[Alice] tab: Hardcore run 1 |"));
    }

    @Test
    void worldPathAndDeleteRetiredRefuseUnsafePaths() throws Exception {
        // Each name would resolve outside a single level below the folder.
        for (String name : List.of("", ".", "..", "a/b")) {
            assertThrows(IllegalArgumentException.class, () -> RunFiles.worldPath(folder, name));
        }
        Path world = Files.createDirectories(folder.resolve("welrivio_standby_1"));
        Path kept = Files.writeString(folder.resolve("kept.txt"), "kept");
        Files.createSymbolicLink(world.resolve("link"), kept);
        // A folder without the retired prefix is refused before anything is deleted.
        assertThrows(IOException.class, () -> RunFiles.deleteRetired(folder, world));
        Path retired = RunFiles.retire(folder, world);
        // A retired folder checked against the wrong container is refused too.
        assertThrows(IOException.class, () -> RunFiles.deleteRetired(folder.resolve("plugins"), retired));
        RunFiles.deleteRetired(folder, retired);
        assertFalse(Files.exists(retired));
        // The link inside the world was deleted, but the file it pointed to survives.
        assertTrue(Files.exists(kept));
    }
}
