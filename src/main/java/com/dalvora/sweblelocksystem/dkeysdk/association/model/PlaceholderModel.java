/*
 * Empty base class with no members; LockSession extends it.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.model;

public class PlaceholderModel {
}
