package com.evvelix.mlbluetoothsdk.validation;

/** One check of a memory value, built by MemoryValidation from a threshold token. */
public abstract class ValidationRule<T> {
    public abstract boolean isValid(Object value);
}
