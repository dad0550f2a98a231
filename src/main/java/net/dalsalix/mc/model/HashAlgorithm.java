package net.dalsalix.mc.model;

public enum HashAlgorithm {
    Cmac8,
    Cmac2_8
}
