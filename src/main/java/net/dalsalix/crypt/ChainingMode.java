package net.dalsalix.crypt;

public enum ChainingMode {
    CBC,
    ECB
}
