/*
 * Declares an empty package-private class with no fields or methods.
 */
package net.dalsalix.mc.auth;

class TapkeyApiScopes {
}
