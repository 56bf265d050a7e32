/*
 * Names and removes world folders. worldPath only resolves names that stay directly inside the
 * container. retire renames a folder to a hidden, unique name, and deleteRetired removes only a
 * folder that sits directly in the container under that prefix. So removal is a retire followed by
 * deleteRetired on the path retire returned.
 */
package com.welrivio;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.UUID;

final class RunFiles {
    // Hidden, and never a name that WelriVio gives a world.
    private static final String RETIRED_PREFIX = ".welrivio-retired-";

    private RunFiles() {}

    static Path worldPath(Path container, String name) {
        // Refusing empty names, dot segments and separators keeps the result exactly one level
        // below the container; "a/b" and ".." both throw.
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
            throw new IllegalArgumentException("Invalid world name: " + name);
        }
        return container.resolve(name);
    }

    static boolean isOwnedName(String name, String standbyPrefix, String worldPrefix) {
        // Since && binds before ||, either prefix counts, but only with more after it: with prefix
        // "run", "run7" is owned and "run" alone is not.
        return name.startsWith(standbyPrefix) && name.length() > standbyPrefix.length()
                || name.startsWith(worldPrefix) && name.length() > worldPrefix.length();
    }

    // One atomic rename, so the world's name is free at once and deletion can follow off the main thread.
    static Path retire(Path parent, Path folder) throws IOException {
        // The random UUID keeps two retirements of folders with the same name from colliding.
        Path retired = parent.resolve(RETIRED_PREFIX + folder.getFileName() + "-" + UUID.randomUUID());
        // ATOMIC_MOVE throws rather than falling back to a copy when the rename cannot be done in
        // one step, for example across file stores.
        return Files.move(folder, retired, StandardCopyOption.ATOMIC_MOVE);
    }

    // Links are deleted, never followed.
    static void deleteRetired(Path container, Path retired) throws IOException {
        Path folder = retired.toAbsolutePath().normalize();
        // Both sides are absolute and normalized, so a path with ".." in it cannot pass by its
        // spelling. A folder that was never retired, or one under another container, throws before
        // anything is deleted.
        if (!container.toAbsolutePath().normalize().equals(folder.getParent())
                || !folder.getFileName().toString().startsWith(RETIRED_PREFIX)) {
            throw new IOException("Not a retired world folder: " + retired);
        }
        Files.walkFileTree(folder, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                // walkFileTree follows no links by default, so a link arrives here as a file and
                // is removed itself while its target stays.
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error) throws IOException {
                // An error while listing a directory stops the walk and is rethrown, instead of
                // deleting that directory with entries possibly left in it.
                if (error != null) throw error;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
