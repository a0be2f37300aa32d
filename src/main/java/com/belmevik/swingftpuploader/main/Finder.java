/*
 * A visitor for Files.walkFileTree: each file whose last name element matches the glob is added to
 * the caller's list, at any depth, and the walk always goes on.
 */
package com.belmevik.swingftpuploader.main;

import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

/**
 * Walks a folder tree and collects the files whose names match a glob pattern, e.g. "*.temp".
 */
public class Finder extends SimpleFileVisitor<Path>
{
    private final PathMatcher matcher;
    private final ArrayList<Path> found;

    public Finder(String pattern, ArrayList<Path> found)
    {
        this.matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        this.found = found;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
    {
        Path name = file.getFileName();
        // getFileName is null for a root path, which is never added.
        if (name != null && matcher.matches(name))
        {
            found.add(file);
        }
        return FileVisitResult.CONTINUE;
    }
}
