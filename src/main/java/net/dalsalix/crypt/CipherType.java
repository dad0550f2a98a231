package net.dalsalix.crypt;

public enum CipherType {
    Aes
}
