package com.zallevo.mobile.manager;

/** Support information about this installation. The code calls none of its members. */
public interface SupportManager {
}
