/*
 * Entry point that performs no work when run.
 */
package evo.dev;

public class EmptyMain {
    public static void main(String[] args) {
    }
}
