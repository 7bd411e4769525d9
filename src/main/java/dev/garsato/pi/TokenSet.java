package dev.garsato.pi;

/**
 * Marker interface adding no members to Token.
 */
public interface TokenSet extends Token {
}
