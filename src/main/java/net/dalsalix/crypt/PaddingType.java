package net.dalsalix.crypt;

public enum PaddingType {
    None,
    Pkcs5
}
