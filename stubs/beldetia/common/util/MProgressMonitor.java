/*
 * Stand-in for the maker's utility library: the progress monitor type. The framework only hands
 * it on, so it has no members.
 */
package beldetia.common.util;

/**
 * Receives progress reports of long tasks.
 */
public interface MProgressMonitor {
}
