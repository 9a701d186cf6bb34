/*
 * Declares an empty package-private class in the cache package, with no members.
 */
package org.welvevio.cache;

class CachedEdgeStore$1 {
}
