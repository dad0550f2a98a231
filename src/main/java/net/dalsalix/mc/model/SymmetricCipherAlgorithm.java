package net.dalsalix.mc.model;

public enum SymmetricCipherAlgorithm {
    Aes
}
