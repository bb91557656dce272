/*
 * Holds one compile-time flag, set to false.
 */
package uk.solvizo.onelesson.teacher;

final class BuildProfile {
    static final boolean LAN = false;
}
