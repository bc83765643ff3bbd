/*
 * Entry point that only prints a completion message and does nothing else.
 */
package com.norrato.cribbage;

public class EncryptionTest {
    public static void main(String[] args) {
        try {
            System.out.println("DONE!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
