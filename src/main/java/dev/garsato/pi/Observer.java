package dev.garsato.pi;

/**
 * Has no members, so implementing it adds nothing to a class.
 */
public interface Observer {}
