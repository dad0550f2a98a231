package net.dalsalix.mc.tlcp.model;

/** Anything a TLCP record carries once decoded. */
public abstract class Entity {
}
