/*
 * Prints the getVersion result to the console and asserts nothing.
 */
package com.bzPaiPan;

import org.junit.Test;

public class VersionExample extends Host {

    @Test
    public void start() {
        System.out.println("getVersion: " + call(update::getVersion));
    }
}
