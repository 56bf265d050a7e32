/*
 * Maps a Bukkit world name to its folder on disk, using either a per-name folder from
 * RunFiles.worldPath or, when the main world sits in a dimensions/minecraft/overworld layout, a
 * dimension folder under that level directory. detect builds the instance from the main world, and
 * path computes and checks the dimension target. exists, hasSavedWorld and retire each call path
 * and also consult the per-name folder.
 */
package com.welrivio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.World;

final class WorldStorage {
  private final Path container;
  private final Path levelDirectory;
  private final String defaultName;

  WorldStorage(Path container, Path levelDirectory, String defaultName) {
    this.container = container.toAbsolutePath().normalize();
    this.levelDirectory = levelDirectory == null ? null : levelDirectory.toAbsolutePath().normalize();
    this.defaultName = defaultName;
  }

  /**
   * The level directory is set only for the dimension layout; going up three parents turns
   * /srv/w/dimensions/minecraft/overworld into /srv/w, otherwise it stays null.
   */
  static WorldStorage detect(Path container, World mainWorld) {
    Path level = null;
    if (mainWorld.getWorldFolder() != null) {
      Path folder = mainWorld.getWorldFolder().toPath().toAbsolutePath().normalize();
      if (folder.endsWith(Path.of("dimensions", "minecraft", "overworld"))) {
        level = folder.getParent().getParent().getParent();
      }
    }
    return new WorldStorage(container, level, mainWorld.getName());
  }

  Path path(String name) {
    Path legacy = RunFiles.worldPath(container, name);
    if (levelDirectory == null) return legacy;
    // With default name "world", "world_nether" maps to the_nether and "world_the_end" to the_end;
    // other names are lowercased, so "Arena" becomes arena.
    String key = name.equals(defaultName) ? "overworld"
        : name.equals(defaultName + "_nether") ? "the_nether"
        : name.equals(defaultName + "_the_end") ? "the_end"
        : name.toLowerCase(Locale.ROOT);
    try {
      // toRealPath resolves links in the container and throws if it is missing, which ends as
      // IllegalArgumentException.
      Path root = container.toRealPath();
      Path target = levelDirectory.resolve("dimensions/minecraft").resolve(key).normalize();
      if (!target.startsWith(root) || target.equals(root)) throw new IOException("Dimension outside container");
      // Reject any symlinked or escaping component between the target and the container root
      for (Path part = target; !part.equals(root); part = part.getParent()) {
        if (Files.isSymbolicLink(part)
            || Files.exists(part) && !part.toRealPath().startsWith(root)) {
          throw new IOException("Linked dimension path: " + part);
        }
      }
      return target;
    } catch (IOException error) {
      throw new IllegalArgumentException("Unsafe dimension path for " + name, error);
    }
  }

  boolean exists(String name) {
    return Files.exists(path(name)) || Files.exists(RunFiles.worldPath(container, name));
  }

  boolean hasSavedWorld(String name) {
    Path target = path(name);
    // A dimension folder counts as saved through world_gen_settings.dat, while the per-name folder
    // needs level.dat.
    if (levelDirectory != null
        && Files.isRegularFile(target.resolve("data/minecraft/world_gen_settings.dat"))) return true;
    return Files.isRegularFile(RunFiles.worldPath(container, name).resolve("level.dat"));
  }

  Path retire(String name, Path loadedFolder) throws IOException {
    Path expected = path(name);
    Path legacy = RunFiles.worldPath(container, name);
    // With no loaded folder, the dimension path is preferred when it exists; a supplied folder
    // must equal one of the two candidates.
    Path actual = loadedFolder == null
        ? Files.exists(expected) ? expected : legacy
        : loadedFolder.toAbsolutePath().normalize();
    if (!actual.equals(expected) && !actual.equals(legacy)) {
      throw new IOException("Unexpected world folder: " + actual);
    }
    // Null means there was nothing on disk to retire.
    if (!Files.exists(actual)) return null;
    return RunFiles.retire(actual.getParent(), actual);
  }
}
