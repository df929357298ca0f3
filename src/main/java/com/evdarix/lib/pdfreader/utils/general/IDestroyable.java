package com.evdarix.lib.pdfreader.utils.general;

/**
 * An object that holds resources to release once it is no longer used
 */
public interface IDestroyable {
    void destroy();
}
