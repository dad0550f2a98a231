package net.dalsalix.mc.manager;

/** How far a firmware upload is: chunks done, share done, and whether activation began. */
public interface FirmwareUpgradeProgress {

    int getNofChunksCompleted();

    Float getProgress();

    boolean hasActivationStarted();
}
